package com.dalnerio.bzzwfwzx;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.dalnerio.bzzwfwzx.hke.HKEPlugin;
import com.eldero.android.weexlib.ElderoWeex;

/**
 * The application: sets up the HKE SDK, starts push, and starts the Weex engine with the JS SDK's
 * modules under the app key of the manifest meta-data JIS_APP_KEY (the JIS base URL is the
 * meta-data JIS_BASE_URL).
 */
public class MyApplicatioin extends Application {

    public static final String META_APP_KEY = "JIS_APP_KEY";

    private static MyApplicatioin instance;

    public static MyApplicatioin getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // instance is set first, so getInstance() is non-null for anything these init calls reach.
        // HKE starts before push and Weex.
        super.onCreate();
        instance = this;
        HKEPlugin.initHKEInstance(this);
        JPushInterface.init(this);
        ElderoWeex.initJSSDK(this, appKey());
    }

    /**
     * No meta-data, no key, or a failed package lookup all give "", which is passed on as the app
     * key.
     */
    private String appKey() {
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? "" : metaData.getString(META_APP_KEY, "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
