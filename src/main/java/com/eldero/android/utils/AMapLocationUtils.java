package com.eldero.android.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.eldero.android.util.AppConfig;

/**
 * Locates the device with the AMap client for a caller's handler: message 456 carries a Bundle
 * (latitude, longitude, addrStr, city, district) of the first good fix; 123 tells that none came
 * within TIMEOUT_MS of startLocation.
 */
public class AMapLocationUtils implements AMapLocationListener {

    public static final int MSG_LOCATION = 456;
    public static final int MSG_TIMEOUT = 123;
    public static final long TIMEOUT_MS = 15000;
    private static final double EARTH_RADIUS_KM = 6371.0;

    private final Handler mHandler;
    private AMapLocationClient mClient;

    public AMapLocationUtils(Handler handler) {
        mHandler = handler;
    }

    /**
     * Called once the person granted the location permission, which stands as the consent the
     * client requires before it is created. A client that cannot be created delivers nothing, so
     * the timeout answers.
     */
    public void startLocation() {
        // Any timeout still pending from an earlier start is dropped first, so one start leaves a
        // single timeout due TIMEOUT_MS (15 s) after this call.
        mHandler.removeMessages(MSG_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_MS);
        try {
            // The client is built once and reused across starts until destroyLocation clears it.
            if (mClient == null) {
                Context context = AppConfig.getApplication();
                // Both consent calls must come before the client is created, as the class requires
                // them first.
                AMapLocationClient.updatePrivacyShow(context, true, true);
                AMapLocationClient.updatePrivacyAgree(context, true);
                mClient = new AMapLocationClient(context);
                AMapLocationClientOption option = new AMapLocationClientOption();
                option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                option.setNeedAddress(true);
                // A fix every 2000 ms until stopped. Every good fix, not only the first, reaches
                // the handler.
                option.setInterval(2000);
                mClient.setLocationOption(option);
                mClient.setLocationListener(this);
            }
            mClient.startLocation();
        } catch (Exception e) {
            // A failure is only logged; the pending timeout then answers the caller.
            e.printStackTrace();
        }
    }

    public void stopLocation() {
        mHandler.removeMessages(MSG_TIMEOUT);
        if (mClient != null) {
            mClient.stopLocation();
        }
    }

    /**
     * After this, a later startLocation builds a new client.
     */
    public void destroyLocation() {
        stopLocation();
        if (mClient != null) {
            mClient.onDestroy();
            mClient = null;
        }
    }

    /**
     * A fix with an error code is skipped; the client keeps trying until stopped or timed out.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location == null || location.getErrorCode() != 0) {
            return;
        }
        // A good fix cancels the pending timeout, so no 123 follows it unless it had already
        // fired.
        mHandler.removeMessages(MSG_TIMEOUT);
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", location.getLatitude());
        bundle.putDouble("longitude", location.getLongitude());
        bundle.putString("addrStr", location.getAddress());
        bundle.putString("city", location.getCity());
        bundle.putString("district", location.getDistrict());
        Message message = mHandler.obtainMessage(MSG_LOCATION);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * Great-circle distance in km between two points given in degrees.
     */
    public double compusedistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine; min keeps rounding above 1 from making asin NaN. Example: (0, 0) to (0, 1)
        // gives about 111.19 km.
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
