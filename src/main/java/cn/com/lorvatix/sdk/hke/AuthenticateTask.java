/*
 * Authenticates with the native layer using a server random signature. It then adds the locally
 * held certificates to the returned AuthenticateInfo and resolves its fingerprint state against
 * the local key store. validate requires a non-empty signature. execute calls authenticate, fills
 * in the certificates and rewrites the server fingerprint state before returning the info as the
 * success result.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.FingerprintKeyHelper;
import cn.com.lorvatix.sdk.hke.util.HkeErrors;

import java.security.KeyStore;
import java.util.List;

class AuthenticateTask extends ApiRequest<AuthenticateInfo> {
    private final String serverRandomSignature;
    private final KeyStore keyStore;

    AuthenticateTask(String serverRandomSignature,
                     KeyStore keyStore,
                     ApiListener.SuccessCallback<AuthenticateInfo> successCallback,
                     ApiListener.ErrorCallback errorCallback) {
        super(successCallback, errorCallback);
        this.serverRandomSignature = serverRandomSignature;
        this.keyStore = keyStore;
    }

    // Maps the server's fingerprint state to the local one; a state set on the
    // server also depends on whether a key is stored locally for the alias.
    private static void resolveFingerprintState(AuthenticateInfo authenticateInfo,
                                                KeyStore keyStore, String alias) throws FingerprintSecurityException {
        int state = authenticateInfo.getServerFingerprintState();
        // Any server state other than 1, 2 or 3 ends as the disabled state.
        int resolve = HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_DISABLE;
        switch (state) {
            case 1:
                resolve = HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_NOT_SET;
                break;
            case 2:
                // For example, state 2 with no key stored under the alias gives NEED_UPDATE, while
                // a stored key gives READY.
                final String publicKey = FingerprintKeyHelper.getPublicKey(keyStore, alias);
                resolve = TextUtils.isEmpty(publicKey)
                        ? HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_NEED_UPDATE
                        : HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_READY;
                break;
            case 3:
                resolve = HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_NOT_AVAILABLE;
                break;
            default:
                break;
        }

        // Overwrites the server value in place, so callers only see the resolved state.
        authenticateInfo.setServerFingerprintState(resolve);

    }

    @Override
    ApiListener<AuthenticateInfo> execute(
            NativeApiConnection nativeApiConnection) throws HKEException {
        JniResult<AuthenticateInfo> result = nativeApiConnection.authenticate(
                serverRandomSignature);
        // Any exception raised here goes to the dispatcher's error path before the certificates or
        // the fingerprint state are touched.
        final AuthenticateInfo authenticateInfo = result.getOrThrow();
        final List<CFCACertificate> cfcaCertificates = nativeApiConnection
                .getCertificatesManager().getCertificates();
        authenticateInfo.setCertificates(cfcaCertificates);

        // Same connection call that ActivateFingerprintTask uses for its key, so the state
        // reflects whether a key is stored under that alias.
        final String alias = nativeApiConnection.getFingerprintAlias();
        resolveFingerprintState(authenticateInfo, keyStore, alias);
        return ApiListener.success(authenticateInfo);
    }

    @Override
    void validate() throws HKEException {
        HkeErrors.checkParam(!TextUtils.isEmpty(serverRandomSignature),
                "authenticateWithServerSignature", "serverRandomSignature must not be empty");
    }
}
