/*
 * Signs a business text in the native layer after fingerprint authentication. execute takes the
 * fingerprint alias and the fingerprint auth info from the NativeApiConnection and fails with a
 * coded HKEException if either is empty. Otherwise it signs the auth info bytes with the given
 * KeyStore and Signature through FingerprintKeyHelper. The business text, its signature and that
 * fingerprint signature then go to conn.signMessageByFingerprint, whose result becomes the success
 * value. validate checks the constructor inputs.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.FingerprintKeyHelper;
import cn.com.lorvatix.sdk.hke.util.HkeErrors;

import java.security.KeyStore;
import java.security.Signature;

class FingerprintSignTask extends ApiRequest<String> {

    private final String businessText;
    private final String businessTextSignature;
    /**
     * validate checks this for null, but keyStore is never checked here and is passed on as given.
     */
    private final Signature signature;
    private final KeyStore keyStore;

    FingerprintSignTask(String businessText, String businessTextSingature,
                        Signature signature, KeyStore keyStore,
                        ApiListener.SuccessCallback<String> success, ApiListener.ErrorCallback error) {
        super(success, error);
        this.businessText = businessText;
        this.businessTextSignature = businessTextSingature;
        this.signature = signature;
        this.keyStore = keyStore;
    }

    @Override
    ApiListener<String> execute(NativeApiConnection conn) throws HKEException {
        // The alias is used as the userId for calculateSignature, so a null or empty alias stops
        // the task with code 269090819 before any key is touched.
        String userId = conn.getFingerprintAlias();
        if (TextUtils.isEmpty(userId)) {
            throw new HKEException(269090819,
                    HkeErrors.formatMessage(269090819, "ACTIVATE_FINGERPRINT", "UserId is empty"));
        }
        // The same empty check applies here, but with code 269090817, so callers can tell a
        // missing alias from missing auth info.
        String fpSignMessage = conn.getFingerprintAuthInfo();
        if (TextUtils.isEmpty(fpSignMessage)) {
            String errMsg = "FingerprintAuthInfo is empty, please check fingerprintState before calling " +
                    "signBusinessMessageByFingerprint";
            throw new HKEException(269090817,
                    HkeErrors.formatMessage(269090817, "signBusinessMessageByFingerprint", errMsg));
        }

        // getBytes() uses the platform default charset, so the bytes being signed depend on it.
        String fingerprintAuthSign = FingerprintKeyHelper.calculateSignature(keyStore, signature,
                fpSignMessage.getBytes(), userId);
        JniResult<String> jniResult = conn.signMessageByFingerprint(
                businessText, businessTextSignature, fingerprintAuthSign);

        if (jniResult.isSuccess()) {
            return ApiListener.success(
                    jniResult.getOrThrow()
            );
        } else {
            // This rethrows the exception JniResult built from the native code, which keeps its
            // code and subclass, such as HKEPasswordInvalidException.
            throw jniResult.getException();
        }
    }

    @Override
    void validate() throws HKEException {
        HkeErrors.checkParam(!TextUtils.isEmpty(businessText),
                "signBusinessMessageByFingerprint", "businessText must not be empty");
        HkeErrors.checkParam(!TextUtils.isEmpty(businessTextSignature),
                "signBusinessMessageByFingerprint", "businessTextSignature must not be empty");
        HkeErrors.checkParam(signature != null,
                "signBusinessMessageByFingerprint", "signature must not be null");
    }
}
