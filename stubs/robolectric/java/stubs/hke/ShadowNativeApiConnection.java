package stubs.hke;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.JniResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native methods of the "hke" library behind NativeApiConnection; HkeServer
 * answers them (its top comment gives the rules).
 */
@Implements(className = "cn.com.lorvatix.sdk.hke.NativeApiConnection", isInAndroidSdk = false)
public class ShadowNativeApiConnection {

    @Implementation
    protected JniResult<String> signMessage(String bizMsg, String bizSignMsg, String sender, String pwd) {
        return HkeServer.get().signMessage(bizMsg, sender, pwd);
    }

    @Implementation
    protected JniResult<AuthenticateInfo> authenticate(String signedInfo) {
        return HkeServer.get().authenticate(signedInfo);
    }

    /** The SDK passes orgID first and userID third. */
    @Implementation
    protected JniResult<String> requestServerRandom(String certssn, String orgid, String orgCert, String bizMsg,
                                                    String cliRan, String pwd, String certssn_action,
                                                    String orgid_action, String orgCert_action,
                                                    String bizMsg_action, String extraData) {
        return HkeServer.get().requestServerRandom(certssn, orgCert);
    }

    @Implementation
    protected JniResult<Void> setPassword(String shapwd, String cliRan) {
        return HkeServer.get().setPassword(shapwd);
    }

    @Implementation
    protected JniResult<Void> verifyPassword(String shapwd, String cliRan) {
        return HkeServer.get().verifyPassword(shapwd);
    }

    /** The SDK passes the old password first and the new one second. */
    @Implementation
    protected JniResult<Void> changePassword(String old_shapwd, String new_encpwd, String enpwd, String cliRan) {
        return HkeServer.get().changePassword(old_shapwd, new_encpwd);
    }

    @Implementation
    protected JniResult<Void> downloadCertificate() {
        return HkeServer.get().downloadCertificate();
    }

    @Implementation
    protected JniResult<String> signMessageByFingerprint(String bizMsg, String bizSignMsg, String sender) {
        return HkeServer.get().signMessageByFingerprint(bizMsg, sender);
    }

    /** The SDK passes the fingerprint public key first and its signature of the challenge second. */
    @Implementation
    protected JniResult<Void> activateFingerprint(String pwd, String cliRan) {
        return HkeServer.get().activateFingerprint(pwd, cliRan);
    }

    @Implementation
    protected JniResult<Void> deactivateFingerprint() {
        return HkeServer.get().deactivateFingerprint();
    }

    @Implementation
    protected String getFingerprintAuthInfo() {
        return HkeServer.get().fingerprintChallenge();
    }

    @Implementation
    protected String getFingerprintAlias() {
        return HkeServer.get().fingerprintAlias();
    }
}
