/*
 * Signs a business text with the certificate chosen by serial number and a password by delegating
 * to conn.signMessage. The success value is the returned string, and a nonzero native code becomes
 * the matching HKEException.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.util.HkeErrors;

class MessageSignTask extends ApiRequest<String> {

    private final String businessText;
    private final String businessTextSignature;
    private final String certSerialNumber;
    private final String password;

    MessageSignTask(String businessText,
                    String businessTextSignature,
                    String certSerialNumber,
                    String password,
                    ApiListener.SuccessCallback<String> success,
                    ApiListener.ErrorCallback error) {
        super(success, error);
        this.businessText = businessText;
        this.businessTextSignature = businessTextSignature;
        this.certSerialNumber = certSerialNumber;
        this.password = password;
    }

    @Override
    ApiListener<String> execute(NativeApiConnection conn) throws HKEException {
        // getOrThrow throws the mapped HKEException for any nonzero code, so no explicit success
        // branch is needed here.
        return ApiListener.success(conn.signMessage(businessText, businessTextSignature, certSerialNumber, password
        ).getOrThrow());
    }

    @Override
    void validate() throws HKEException {
        // Only the two business inputs are checked, so a null or empty certSerialNumber or
        // password is passed to conn.signMessage unchanged.
        HkeErrors.checkParam(!TextUtils.isEmpty(businessText),
                "signMessageWithBusinessMessage", "businessText must not be empty");
        HkeErrors.checkParam(!TextUtils.isEmpty(businessTextSignature),
                "signMessageWithBusinessMessage", "businessTextSignature must not be empty");
    }
}
