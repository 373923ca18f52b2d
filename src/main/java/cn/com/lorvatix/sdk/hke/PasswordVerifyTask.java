/*
 * Verifies an encrypted password together with an encrypted client random through
 * conn.verifyPassword. Success is reported as the integer 0, and a native failure is rethrown as
 * the HKEException that JniResult built from its code.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.HkeErrors;

class PasswordVerifyTask extends ApiRequest<Integer> {

    private final String encryptedPassword;
    private final String encryptedClientRandom;

    /**
     * Both values are passed to the native layer as given, with no decoding in Java.
     */
    PasswordVerifyTask(String encryptedPassword, String encryptedClientRandom,
                       ApiListener.SuccessCallback<Integer> success, ApiListener.ErrorCallback error) {
        super(success, error);
        this.encryptedPassword = encryptedPassword;
        this.encryptedClientRandom = encryptedClientRandom;
    }

    @Override
    ApiListener<Integer> execute(NativeApiConnection conn) throws HKEException {
        JniResult<Void> jniResult =
                conn.verifyPassword(encryptedPassword, encryptedClientRandom);

        if (jniResult.isSuccess()) {
            // The native call returns no data, so success always carries the fixed value 0.
            return ApiListener.success(0);
        } else {
            // A wrong-password code in the 8000 range arrives here as HKEPasswordInvalidException,
            // with the remaining retries already set by JniResult.
            throw jniResult.getException();
        }
    }

    @Override
    void validate() throws HKEException {
        HkeErrors.checkParam(!TextUtils.isEmpty(encryptedPassword),
                "verifyPassword", "encryptedPassword must not be empty");
        HkeErrors.checkParam(!TextUtils.isEmpty(encryptedClientRandom),
                "verifyPassword", "encryptedClientRandom must not be empty");
    }
}
