package stubs.hke;

import android.content.Context;

import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.data.JniResult;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native methods of the "hke" library behind CertificatesManager; HkeServer
 * answers them.
 */
@Implements(className = "cn.com.lorvatix.sdk.hke.CertificatesManager", isInAndroidSdk = false)
public class ShadowCertificatesManager {

    @Implementation
    protected void initialize(Context ctx, String orgId, String appId, String adr_id, String inside2pub,
                              String outside2pub, int type, int isLocal) {
        HkeServer.get().initialize(ctx, orgId, appId, type);
    }

    @Implementation
    protected JniResult<List<CFCACertificate>> getCertificatesCore() {
        return HkeServer.get().getCertificates();
    }

    @Implementation
    protected String getLocalCertSN(String orgId, String appId, String userId, String key_pub, String se_pub) {
        return HkeServer.get().getLocalCertSN(orgId, userId);
    }
}
