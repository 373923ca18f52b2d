/*
 * Activates fingerprint login by signing the native layer's fingerprint authentication info with a
 * key-store key. The public key and the signature are then passed back to the native layer. The
 * dispatcher calls validate first, which only requires a signature object, then execute, which
 * reads the alias and the auth info, signs, and calls activateFingerprint. An empty alias, empty
 * auth info or a failed native result ends in an HKEException that goes to the error callback;
 * success yields 0.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.FingerprintKeyHelper;
import cn.com.lorvatix.sdk.hke.util.HkeErrors;

import java.security.KeyStore;
import java.security.Signature;

class ActivateFingerprintTask extends ApiRequest<Integer> {

    /**
     * Signing engine used with the key stored under the alias; validate rejects null here.
     */
    private final Signature signature;
    private final KeyStore keyStore;

    ActivateFingerprintTask(
            Signature signature,
            KeyStore keyStore,
            ApiListener.SuccessCallback<Integer> successCallback,
            ApiListener.ErrorCallback errorCallback) {
        super(successCallback, errorCallback);
        this.signature = signature;
        this.keyStore = keyStore;
    }

    @Override
    ApiListener<Integer> execute(NativeApiConnection nativeApiConnection) throws HKEException {
        // The alias names the key-store entry used for both the signature and the public key
        // below.
        final String alias = nativeApiConnection.getFingerprintAlias();
        if (TextUtils.isEmpty(alias)) {
            throw new HKEException(269090819,
                    HkeErrors.formatMessage(
                            269090819,
                            "ACTIVATE_FINGERPRINT", "UserId is empty"));
        }

        final String info = nativeApiConnection.getFingerprintAuthInfo();
        if (TextUtils.isEmpty(info)) {
            throw new HKEException(269090817,
                    HkeErrors.formatMessage(
                            269090817,
                            "ACTIVATE_FINGERPRINT", "FingerprintAuthInfo is empty, please check fingerprintState before calling activateFingerprint"));
        }
        // getBytes uses the platform default charset, which on Android is UTF-8.
        final String authInfoSignature = FingerprintKeyHelper.calculateSignature(
                keyStore, signature, info.getBytes(), alias);
        final String keyPub = FingerprintKeyHelper.getPublicKey(keyStore, alias);
        JniResult<Void> result = nativeApiConnection.activateFingerprint(keyPub, authInfoSignature);
        if (!result.isSuccess()) {
            throw result.getException();
        }

        return ApiListener.success(0);
    }

    @Override
    void validate() throws HKEException {
        HkeErrors.checkParam(signature != null, "ACTIVATE_FINGERPRINT", "signature must not be null");
    }
}
