/*
 * Native-backed holder of certificate state. The constructor builds a device identity JSON and
 * reads two public keys from the key store manager. It passes them to native initialize, together
 * with the org and app IDs, the service type and a locale flag. Listing certificates calls the
 * native core method and unwraps its result.
 */
package cn.com.lorvatix.sdk.hke;

import android.content.Context;

import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.data.DeviceInfo;
import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.KeyStoreManager;
import cn.com.lorvatix.sdk.hke.util.Keep;

import java.util.List;
import java.util.Locale;

@Keep
final class CertificatesManager {

    static {
        // Loads the native hke library when the class is initialized, so the native methods below
        // can link.
        System.loadLibrary("hke");
    }

    private native void initialize(Context ctx, String orgId, String appId, String adr_id, String inside2pub,
                                   String outside2pub, int type, int isLocal);

    private native JniResult<List<CFCACertificate>> getCertificatesCore();

    public native String getLocalCertSN(String orgId, String appId, String userId, String key_pub, String se_pub);

    List<CFCACertificate> getCertificates() throws HKEException {
        // Unwraps the native result; the failing case is reported through the declared
        // HKEException instead of a list.
        return getCertificatesCore().getOrThrow();
    }

    CertificatesManager(Context context, String orgId, String appId, HKEServiceType type, DeviceInfo deviceInfo,
                        KeyStoreManager keyStoreManager) {
        String identityJson = deviceInfo.buildIdentityJson(context);
        String keyStorePublicKey = keyStoreManager.getKeyStorePublicKey();
        String sePublicKey = keyStoreManager.getSePublicKey();
        // The flag is 0 when the default locale language is "zh" and 1 otherwise; for example,
        // en_US gives 1.
        int isLocal = Locale.getDefault().getLanguage().equals("zh") ? 0 : 1;
        // The service type is passed by ordinal: PRODUCT is 0, TEST 1 and DEBUG 2. Reordering the
        // enum changes what native code receives.
        initialize(context, orgId, appId, identityJson, keyStorePublicKey, sePublicKey, type.ordinal(), isLocal);
    }
}
