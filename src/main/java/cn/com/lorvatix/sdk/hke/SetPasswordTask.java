/*
 * Sets the user's password through the native layer from an encrypted password and its encrypted
 * client random. validate requires both to be non-empty and checks the password first. execute
 * passes them through the package-visible getters and returns 0 on success; a failed native result
 * is thrown as its exception to the error callback.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.HkeErrors;

class SetPasswordTask extends ApiRequest<Integer> {
    private final String encryptedPassword;
    private final String encryptedClientRandom;

    SetPasswordTask(String encryptedPassword,
                    String encryptedClientRandom,
                    ApiListener.SuccessCallback<Integer> successCallback,
                    ApiListener.ErrorCallback errorCallback) {
        super(successCallback, errorCallback);
        this.encryptedPassword = encryptedPassword;
        this.encryptedClientRandom = encryptedClientRandom;
    }

    @Override
    ApiListener<Integer> execute(
            NativeApiConnection nativeApiConnection) throws HKEException {
        // Reads through the getters, so a subclass that overrides them changes what is sent
        // without changing what validate checked.
        JniResult<Void> result = nativeApiConnection.setPassword(getEncryptedPassword(),
                getEncryptedClientRandom());
        if (!result.isSuccess()) {
            throw result.getException();
        }
        return ApiListener.success(0);
    }

    @Override
    void validate() throws HKEException {
        HkeErrors.checkParam(!TextUtils.isEmpty(encryptedPassword), "setPassword", "encryptedPassword must not be empty");
        HkeErrors.checkParam(!TextUtils.isEmpty(encryptedClientRandom), "setPassword", "encryptedClientRandom must not be empty");
    }

    String getEncryptedPassword() {
        return encryptedPassword;
    }

    String getEncryptedClientRandom() {
        return encryptedClientRandom;
    }
}
