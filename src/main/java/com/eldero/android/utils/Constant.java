package com.eldero.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The JS SDK's settings: the app mark, platform, tenant and SSO adapter, the JIS base URL, and the
 * login and user-center page URLs built from them. A null base URL falls back to the one the app
 * configures in its manifest meta-data under JIS_BASE_URL.
 */
public class Constant {

    public static final String META_JIS_BASE_URL = "JIS_BASE_URL";

    public static String APPMARK;
    public static String PLATFORM;
    public static String TENANT_ID;
    public static String SSO_ADAPTER;
    /** Ends with "/"; the interface name is appended to it. */
    public static String JIS_BASE_URL;
    public static String LOGIN_WEEX_URL;
    public static String USERCENTER_WEEX_URL;

    public static void initUrl(String appKey, String baseUrl, String ssoAdapter, String platform, String tenantId) {
        APPMARK = appKey;
        SSO_ADAPTER = ssoAdapter;
        PLATFORM = platform;
        TENANT_ID = tenantId;
        setBaseUrl(baseUrl);
    }

    /**
     * Applies the manifest's JIS_BASE_URL when initUrl was given none.
     */
    public static void useConfiguredBaseUrl(Context context) {
        // A base URL from initUrl wins over the manifest.
        if (JIS_BASE_URL != null) {
            return;
        }
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                // A missing key, or one that is not a string, yields null, which leaves both page
                // URLs null.
                setBaseUrl(metaData.getString(META_JIS_BASE_URL));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void setBaseUrl(String baseUrl) {
        // Adds the slash when missing: "api" becomes "api/". Null stays null and makes both page
        // URLs null.
        JIS_BASE_URL = baseUrl == null || baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        // The page URLs use the settings as they stand now, so APPMARK and the others must be set
        // first, as initUrl does.
        LOGIN_WEEX_URL = page("login.js");
        USERCENTER_WEEX_URL = page("usercenter.js");
    }

    private static String page(String name) {
        if (JIS_BASE_URL == null) {
            return null;
        }
        StringBuilder url = new StringBuilder(JIS_BASE_URL).append("weex/").append(name);
        String[][] params = {{"appmark", APPMARK}, {"platform", PLATFORM}, {"tenantid", TENANT_ID},
                {"ssoadapter", SSO_ADAPTER}};
        // Empty values are left out and the first kept one takes "?". Example with only APPMARK "a
        // b" and PLATFORM "android": base + "weex/login.js?appmark=a%20b&platform=android".
        char separator = '?';
        for (String[] param : params) {
            if (!TextUtils.isEmpty(param[1])) {
                url.append(separator).append(param[0]).append('=').append(Uri.encode(param[1]));
                separator = '&';
            }
        }
        return url.toString();
    }
}
