/*
 * Changes the user's password through the native layer, passing the old and the new encrypted
 * password, each with its client random. validate rejects an empty or null value in any of the
 * four fields. The fields are checked in declaration order, so the first failing one is reported.
 * execute runs only after validate passes and returns 0 on success; a failed native result is
 * thrown as its HKEException to the error callback.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.HkeErrors;

class ChangePasswordTask extends ApiRequest<Integer> {
    private final String originalEncryptedPassword;
    private final String originalClientRandom;
    private final String newEncryptedPassword;
    private final String newClientRandom;

    ChangePasswordTask(String originalEncryptedPassword,
                       String originalClientRandom,
                       String newEncryptedPassword,
                       String newClientRandom,
                       ApiListener.SuccessCallback<Integer> successCallback,
                       ApiListener.ErrorCallback errorCallback) {
        super(successCallback, errorCallback);
        this.originalEncryptedPassword = originalEncryptedPassword;
        this.originalClientRandom = originalClientRandom;
        this.newEncryptedPassword = newEncryptedPassword;
        this.newClientRandom = newClientRandom;

    }

    @Override
    ApiListener<Integer> execute(
            NativeApiConnection nativeApiConnection) throws HKEException {
        // The native call takes the original password and its random before the new password and
        // its random.
        JniResult<Void> result =
                nativeApiConnection.changePassword(
                        originalEncryptedPassword,
                        originalClientRandom,
                        newEncryptedPassword,
                        newClientRandom);
        if (!result.isSuccess()) {
            throw result.getException();
        }

        return ApiListener.success(0);
    }

    @Override
    void validate() throws HKEException {
        // Each check gives the operation name and the message used if its condition fails.
        HkeErrors.checkParam(!TextUtils.isEmpty(originalEncryptedPassword), "changePassword",
                "originalEncryptedPassword must not be empty");
        HkeErrors.checkParam(!TextUtils.isEmpty(originalClientRandom), "changePassword",
                "originalEncryptedCilentRandom must not be empty");
        HkeErrors.checkParam(!TextUtils.isEmpty(newEncryptedPassword), "changePassword",
                "newEncryptedPassword must not be empty");
        HkeErrors.checkParam(!TextUtils.isEmpty(newClientRandom), "changePassword",
                "newEncryptedCilentRandom must not be empty");

    }
}
