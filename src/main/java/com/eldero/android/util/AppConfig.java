package com.eldero.android.util;

import android.app.Application;

import com.eldero.android.utils.Constant;

/**
 * Keeps the application for the utilities that need a context. ElderoWeex.initJSSDK calls init
 * last, which also applies the app's configured JIS base URL when none was given.
 */
public class AppConfig {

    private static Application sApplication;

    public static void init(Application application) {
        sApplication = application;
        // Leaves a base URL set by initUrl alone; only a null one takes the manifest value.
        Constant.useConfiguredBaseUrl(application);
    }

    public static Application getApplication() {
        return sApplication;
    }
}
