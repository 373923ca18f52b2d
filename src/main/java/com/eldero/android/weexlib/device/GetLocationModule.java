/*
 * Weex module that reports the current position, or its distance to a given point. Both JavaScript
 * methods store the mode in type and the callback in mCallback. getLocation then builds a new
 * locator bound to the handler and starts it once location permission is granted. The handler
 * receives the locator's result or timeout message, stops the locator and answers the stored
 * callback. Mode, target point and callback are fields, so a second call before the first answer
 * replaces them and only the latest caller is answered.
 */
package com.eldero.android.weexlib.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.eldero.android.complat.utils.ToastUtils;
import com.eldero.android.utils.AMapLocationUtils;
import com.eldero.android.utils.ElderoCallback;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLocationModule extends WXModule {
    private Disposable mDisposable;
    /**
     * Keeps at least one integer digit and exactly two decimals; for example, 3.14159 formats as
     * "3.14" and 0.5 as "0.50".
     */
    private DecimalFormat df = new DecimalFormat("######0.00");
    private AMapLocationUtils mLocationUtils;
    /**
     * Callback of the latest request, which the handler answers when the location arrives.
     */
    private JSCallback mCallback;
    /**
     * Target point for distance mode, set by distance and read when the result arrives.
     */
    private double latitude;
    private double longitude;
    /**
     * "0" selects current-position mode and "1" selects distance mode. The handler tests only for
     * "0", so any other value is treated as distance.
     */
    private String type;

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (mLocationUtils != null) {
            mLocationUtils.destroyLocation();
        }
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    @JSMethod
    public void currentLoaction(JSCallback callback) {
        type = "0";
        mCallback = callback;
        getLocation();
    }

    @JSMethod
    public void distance(String options, JSCallback callback) {
        type = "1";
        mCallback = callback;
        try {
            JSONObject object = new JSONObject(options);
            // optDouble yields NaN for a missing or non-numeric key, and that NaN goes on into the
            // distance calculation. Only invalid JSON is answered with an error.
            latitude = object.optDouble("latitude");
            longitude = object.optDouble("longitude");
            getLocation();
        } catch (JSONException e) {
            error("经纬度有误", callback);
            e.printStackTrace();
        }
    }

    private void getLocation() {
        // A new locator is made on every call; a previous one is destroyed first, and the last is
        // cleaned up on destroy.
        if (mLocationUtils != null) {
            mLocationUtils.destroyLocation();
        }
        mLocationUtils = new AMapLocationUtils(handler);
        // When the context is not an Activity, no permission request is made and the locator is
        // never started, so no answer arrives.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity) mWXSDKInstance.getContext();
            RxPermissions rxPermissions = new RxPermissions(activity);
            mDisposable = rxPermissions
                    .request(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe(granted -> {
                        if (granted) {
                            mLocationUtils.startLocation();
                        } else {
                            // A refused permission only shows a toast; the stored callback is not
                            // answered.
                            ToastUtils.showShort("您已拒绝权限，无法使用定位组件");
                        }
                    });
        }
    }


    // 456: location result, 123: location timeout
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case AMapLocationUtils.MSG_LOCATION:
                    // The locator is stopped after the first fix, so each request gets one answer.
                    if (mLocationUtils != null) {
                        mLocationUtils.stopLocation();
                    }
                    Bundle bundle = msg.getData();
                    Map<String, Object> result = new HashMap<>();
                    // Missing values default to 0 for coordinates and to empty text for the
                    // address fields.
                    result.put("latitude", bundle.getDouble("latitude", 0));
                    result.put("longitude", bundle.getDouble("longitude", 0));
                    result.put("detailAddres", bundle.getString("addrStr", ""));
                    result.put("cityName", bundle.getString("city", ""));
                    result.put("region", bundle.getString("district", ""));

                    if ("0".equals(type)) {
                        success(result, "定位成功！", mCallback);

                    } else {
                        double latitude2 = bundle.getDouble("latitude", 0);
                        double longitude2 = bundle.getDouble("longitude", 0);
                        // Measures from the target point stored by distance to the fresh fix; for
                        // example, a result of 12.3456 is answered as "12.35km".
                        double distance = mLocationUtils.compusedistance(latitude, longitude, latitude2, longitude2);
                        success(df.format(distance) + "km", "定位成功！", mCallback);
                    }
                    break;
                case AMapLocationUtils.MSG_TIMEOUT:
                    if (mLocationUtils != null) {
                        mLocationUtils.stopLocation();
                    }
                    // A timeout answers with an error. The stopped locator stays until the next
                    // request or onActivityDestroy destroys it.
                    error("定位超时", mCallback);
                    break;
                default:
                    break;
            }
        }
    };

    private void success(Object data, String message, JSCallback callback) {
        if (callback != null) {
            callback.invoke(ElderoCallback.success(data, message));
        }
    }

    private void error(String msg, JSCallback callback) {
        if (callback != null) {
            callback.invoke(ElderoCallback.error(msg));
        }
    }

}
