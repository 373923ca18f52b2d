// Stand-in for the AMap client's door to AMap's servers (its network manager com.loc.bj), which
// tests must not reach.
package stubs.amap;

import com.loc.bo;
import com.loc.bp;
import com.loc.l;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * AMap's servers are not here: every request the client sends them (privacy report, device id)
 * fails as an unknown host, the way it fails off line. Positions and addresses come from
 * {@link ShadowAmapLocationManager} instead.
 */
@Implements(className = "com.loc.bj", isInAndroidSdk = false)
public class ShadowAmapNetManager {

    @Implementation
    protected static bp a(bo request) throws l {
        // Fails unsent; AMap's own client sends it.
        throw new l("未知主机 - UnKnowHostException");
    }
}
