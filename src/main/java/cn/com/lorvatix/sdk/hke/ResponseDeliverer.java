/*
 * Hands a finished request's result or error to its callbacks.
 */
package cn.com.lorvatix.sdk.hke;

interface ResponseDeliverer {

    void postResponse(ApiRequest request, ApiListener response);

    void postError(ApiRequest request, HKEException error);

}
