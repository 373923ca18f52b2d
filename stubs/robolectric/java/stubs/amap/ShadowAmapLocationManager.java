// Stand-in for the AMap location client's device and server (its location manager com.loc.d),
// which want AMap's servers and deliver nothing under Robolectric.
package stubs.amap;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The part of the AMap client that finds the device (AmapLocationManager, behind the public
 * AMapLocationClient): the position comes from Android's LocationManager (the newest last known
 * fix of the gps and network providers at start, then their updates at the option's interval), the
 * address from Geocoder when the option needs one. Each fix reaches the listeners on the client's
 * looper as an AMapLocation with error code 0 (a once-location stops after it); no fix, no answer. A test sets the device's fixes
 * with ShadowLocationManager and the addresses with shadowOf(geocoder()).setFromLocation.
 */
@Implements(className = "com.loc.d", isInAndroidSdk = false)
public class ShadowAmapLocationManager {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static Context sGeocoderContext;
    private static Geocoder sGeocoder;

    private final List<AMapLocationListener> mListeners = new ArrayList<>();
    private final LocationListener mUpdates = this::deliver;
    private Context mContext;
    private Handler mHandler;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private boolean mStarted;

    /** The Geocoder the stand-in's server asks for addresses, one per application. */
    public static synchronized Geocoder geocoder() {
        Context app = RuntimeEnvironment.getApplication();
        if (sGeocoderContext != app) {
            sGeocoderContext = app;
            sGeocoder = new Geocoder(app);
        }
        return sGeocoder;
    }

    @Implementation
    protected void __constructor__(Context context, Intent intent, Looper looper) {
        mContext = context;
        mHandler = new Handler(looper != null ? looper : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    @Implementation
    protected void a(AMapLocationClientOption option) {
        mOption = option.clone();
    }

    @Implementation
    protected void a(AMapLocationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /** startLocation */
    @Implementation
    protected void b() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                newest = last;
            }
            manager.requestLocationUpdates(provider, mOption.getInterval(), 0, mUpdates, mHandler.getLooper());
        }
        // Without a last known fix nothing is delivered until an update comes, while AMap's client
        // answers a failed location with a nonzero error code.
        if (newest != null) {
            Location fix = newest;
            mHandler.post(() -> deliver(fix));
        }
    }

    /** stopLocation */
    @Implementation
    protected void c() {
        mStarted = false;
        ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mUpdates);
        mHandler.removeCallbacksAndMessages(null);
    }

    /** onDestroy */
    @Implementation
    protected void d() {
        c();
        mListeners.clear();
    }

    private void deliver(Location fix) {
        if (!mStarted) {
            return;
        }
        AMapLocation location = new AMapLocation(fix);
        // Only the GPS and network types are given here; AMap's client also reports other types,
        // such as Wi-Fi and cached fixes.
        location.setLocationType(LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                ? AMapLocation.LOCATION_TYPE_GPS : AMapLocation.LOCATION_TYPE_NETWORK);
        if (mOption.isNeedAddress()) {
            try {
                List<Address> found = geocoder().getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    location.setAddress(address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "");
                    location.setProvince(address.getAdminArea());
                    location.setCity(address.getLocality());
                    location.setDistrict(address.getSubLocality());
                }
            } catch (IOException e) {
                location.setErrorInfo(e.getMessage());
            }
        }
        for (AMapLocationListener listener : new ArrayList<>(mListeners)) {
            listener.onLocationChanged(location);
        }
        if (mOption.isOnceLocation()) {
            c();
        }
    }
}
