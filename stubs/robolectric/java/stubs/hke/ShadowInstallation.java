package stubs.hke;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native Installation.id of the "hke" library: a random id kept in the app's
 * files, made on first use.
 */
@Implements(className = "cn.com.lorvatix.sdk.hke.util.Installation", isInAndroidSdk = false)
public class ShadowInstallation {

    @Implementation
    protected static String id(Context context) {
        return HkeServer.installationId(context);
    }
}
