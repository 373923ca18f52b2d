/*
 * Turns off fingerprint login through the native layer and takes no inputs, so validate has
 * nothing to check. Success yields 0, and a failed native result is thrown to the error callback.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.data.JniResult;

class DeactivateFingerprintTask extends ApiRequest<Integer> {

    DeactivateFingerprintTask(
            ApiListener.SuccessCallback<Integer> successCallback,
            ApiListener.ErrorCallback errorCallback) {
        super(successCallback, errorCallback);
    }

    @Override
    ApiListener<Integer> execute(NativeApiConnection nativeApiConnection) throws HKEException {
        JniResult<Void> result = nativeApiConnection.deactivateFingerprint();
        if (!result.isSuccess()) {
            throw result.getException();
        }

        return ApiListener.success(0);
    }

    @Override
    void validate() throws HKEException {

    }
}
