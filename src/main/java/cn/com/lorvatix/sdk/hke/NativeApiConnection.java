/*
 * Bridges SDK tasks to the native hke library. Each request is handed this object and calls the
 * matching native method, which returns a JniResult holding either data or an error. The object
 * also exposes the fingerprint key alias and the certificates manager that was initialized
 * natively.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.JniResult;

class NativeApiConnection implements NativeConnector, ApiConnection {
    static {
        // Loads the same library as CertificatesManager; a second load of an already loaded
        // library has no further effect.
        System.loadLibrary("hke");
    }

    private final CertificatesManager certificatesManager;

    NativeApiConnection(CertificatesManager certificatesManager) {
        // Kept so tasks can reach the certificates manager through this connection.
        this.certificatesManager = certificatesManager;
    }

    native JniResult<String> signMessageByFingerprint(String bizMsg, String bizSignMsg, String sender);

    native JniResult<String> signMessage(String bizMsg, String bizSignMsg, String sender, String pwd);

    native JniResult<AuthenticateInfo> authenticate(String signedInfo);

    native JniResult<String> requestServerRandom(String certssn, String orgid, String orgCert, String bizMsg, String cliRan, String pwd, String certssn_action, String orgid_action, String orgCert_action, String bizMsg_action, String extraData);

    native JniResult<Void> setPassword(String shapwd, String cliRan);

    native JniResult<Void> verifyPassword(String shapwd, String cliRan);

    native JniResult<Void> changePassword(String old_shapwd, String new_encpwd, String enpwd, String cliRan);

    native JniResult<Void> activateFingerprint(String pwd, String cliRan);

    native JniResult<Void> deactivateFingerprint();

    native JniResult<Void> downloadCertificate();

    native String getFingerprintAuthInfo();

    native String getFingerprintAlias();

    @Override
    public ApiListener execute(ApiRequest request) throws HKEException {
        // Double dispatch: the request chooses which native call to make, and any HKEException it
        // throws propagates to the caller.
        return request.execute(this);
    }

    @Override
    public String fingerprintAlias() {
        // Wraps the native alias lookup for generateFingerprintSignatureObject, which rejects an
        // empty result.
        return getFingerprintAlias();
    }

    CertificatesManager getCertificatesManager() {
        return certificatesManager;
    }
}
