/*
 * Runs one request against the native layer and returns its outcome.
 */
package cn.com.lorvatix.sdk.hke;

interface NativeConnector {

    ApiListener execute(ApiRequest apiRequest) throws HKEException;
}
