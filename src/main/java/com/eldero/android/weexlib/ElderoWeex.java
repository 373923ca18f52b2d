/*
 * Boots the Weex engine for the host application and offers static helpers around it. The
 * initJSSDK overloads all end in the six-argument form. That form stores the URL settings, starts
 * the engine with the HTTP and image adapters, and registers the native modules under the names
 * pages call them by. It then loads app config and plugins. refreshToken reads the stored
 * "userInfo" through the engine's storage adapter, trades it for new tokens and writes the merged
 * result back, while the remaining methods open the login and user-centre Weex pages.
 */
package com.eldero.android.weexlib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.alibaba.android.bindingx.plugin.weex.BindingX;
import com.alibaba.weex.plugin.loader.WeexPluginContainer;
import com.eldero.android.complat.http.callback.RequestCallBack;
import com.eldero.android.extend.DefaultWXHttpAdapter;
import com.eldero.android.extend.GlideImageAdapter;
import com.eldero.android.extend.WXEventModule;
import com.eldero.android.util.AppConfig;
import com.eldero.android.utils.Constant;
import com.eldero.android.utils.ElderoJSSDKUtil;
import com.eldero.android.weexlib.captcha.CaptchaModule;
import com.eldero.android.weexlib.certify.SweepFaceModule;
import com.eldero.android.weexlib.communication.CommunicationModule;
import com.eldero.android.weexlib.crypto.CryptoModule;
import com.eldero.android.weexlib.device.DeviceModule;
import com.eldero.android.weexlib.device.GetLocationModule;
import com.eldero.android.weexlib.intent.WXPageActivity;
import com.eldero.android.weexlib.jislogin.JisLoginModule;
import com.eldero.android.weexlib.launcher.LauncherModule;
import com.eldero.android.weexlib.login.LoginModule;
import com.eldero.android.weexlib.navigator.WXNavigatorModule;
import com.eldero.android.weexlib.notification.NotificationModule;
import com.eldero.android.weexlib.pay.PayModule;
import com.eldero.android.weexlib.qrcode.QRCodeModule;
import com.eldero.android.weexlib.request.RequestModule;
import com.eldero.android.weexlib.storage.StorageModule;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.appfram.storage.IWXStorageAdapter;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;

import org.json.JSONException;
import org.json.JSONObject;

public class ElderoWeex {

    /**
     * Shortest form; it delegates with an empty app key and no URL, adapter, platform or tenant
     * settings.
     */
    public static void initJSSDK(Application application) {
        initJSSDK(application, "");
    }

    public static void initJSSDK(Application application, String appKey) {
        initJSSDK(application, appKey, null, null, null, null);
    }

    /**
     * Passes null for base URL and SSO adapter while still setting platform and tenant.
     */
    public static void initJSSDK(Application application, String appKey, String platform, String tenantId) {
        initJSSDK(application, appKey, null, null, platform, tenantId);
    }

    public static void initJSSDK(Application application, String appKey, String baseUrl, String ssoAdpter, String platform, String tenantId) {
        // URL settings are stored before the engine starts, so modules and pages created
        // afterwards see the configured endpoints.
        Constant.initUrl(appKey, baseUrl, ssoAdpter, platform, tenantId);
        // These two option values are fixed here and never come from the arguments.
        WXSDKEngine.addCustomOptions("appName", "WXSample");
        WXSDKEngine.addCustomOptions("appGroup", "WXApp");
        WXSDKEngine.initialize(application,
                new InitConfig.Builder()
                        .setHttpAdapter(new DefaultWXHttpAdapter())
                        .setImgAdapter(new GlideImageAdapter(application))
                        .build()
        );
        // All registrations share one catch, so a WXException from any of them skips every
        // registration after it, BindingX included. The config and plugin steps below still run.
        try {
            WXSDKEngine.registerModule("event", WXEventModule.class);
            WXSDKEngine.registerModule("DHCommunication", CommunicationModule.class);
            WXSDKEngine.registerModule("DHDevice", DeviceModule.class);
            WXSDKEngine.registerModule("DHLocation", GetLocationModule.class);
            WXSDKEngine.registerModule("DHLauncher", LauncherModule.class);
            WXSDKEngine.registerModule("DHUser", LoginModule.class);
            WXSDKEngine.registerModule("DHNotification", NotificationModule.class);
            WXSDKEngine.registerModule("DHPay", PayModule.class);
            WXSDKEngine.registerModule("DHQRScan", QRCodeModule.class);
            WXSDKEngine.registerModule("DHRequest", RequestModule.class);
            WXSDKEngine.registerModule("DHStorage", StorageModule.class);
            WXSDKEngine.registerModule("crypto", CryptoModule.class);
            WXSDKEngine.registerModule("captcha", CaptchaModule.class);
            WXSDKEngine.registerModule("navigator", WXNavigatorModule.class);
            WXSDKEngine.registerModule("auth", SweepFaceModule.class);
            // The host app can supply its own jislogin module by naming a class under this
            // meta-data key in its manifest. When the key is absent or the class cannot be loaded,
            // the bundled JisLoginModule is registered instead.
            Class jisLoginClass = getClassByKey(application,"HANWEBJSSDK_JISLOGIN");
            if (jisLoginClass == null){
                WXSDKEngine.registerModule("jislogin", JisLoginModule.class);
            }else {
                WXSDKEngine.registerModule("jislogin", jisLoginClass);
            }
            BindingX.register();


        } catch (WXException e) {
            e.printStackTrace();
        }
        // Runs whether or not module registration threw.
        AppConfig.init(application);
        WeexPluginContainer.loadAll(application);
    }

    /**
     * Filled in by the storage callback in refreshToken with the user info that call read.
     */
    private static String userinfosdata;

    /**
     * 刷新token
     *
     * @param callback token获取完成的回调
     */
    public static void refreshToken(final RequestCallBack<String> callback) {
        // The caller's callback is answered at most once per call: with success after the new
        // tokens are saved, or with failure on a bad reply or a failed request.
        try {
            final IWXStorageAdapter storageAdapter = WXSDKEngine.getIWXStorageAdapter();
            // The storage read may be asynchronous, so the check and the request run in its
            // callback, on the value this read found. A missing "data" entry throws inside the
            // callback.
            storageAdapter.getItem("userInfo", result -> {
                userinfosdata = result.get("data").toString();
                if (userinfosdata == null || "".equals(userinfosdata)) {
                    return;
                }
                try {
                    // Parsed first so the new tokens can later be merged into it, keeping every
                    // other stored field of the user info.
                    final JSONObject userInfoJson = new JSONObject(userinfosdata);
                    // The stored user-info text is handed to the request unchanged, not the parsed
                    // object.
                    ElderoJSSDKUtil.postJisInterface("getTokenbyRefreshtoken", userinfosdata, false)
                            .execute(new RequestCallBack<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        // The reply's "data" field is itself JSON text that is
                                        // parsed a second time. For example, a reply
                                        // {"data":"{\"token\":\"t1\",\"refreshtoken\":\"r1\"}"}
                                        // yields token t1 and refresh token r1, and a missing key
                                        // in either layer throws JSONException.
                                        String data = new JSONObject(result).getString("data");
                                        JSONObject jsonObject = new JSONObject(data);
                                        userInfoJson.put("token", jsonObject.getString("token"));
                                        userInfoJson.put("refreshtoken", jsonObject.getString("refreshtoken"));
                                        // The stored userInfo is replaced only after both fields
                                        // parse. A malformed reply leaves storage as it was and is
                                        // answered as a failure.
                                        storageAdapter.setItem("userInfo", userInfoJson.toString(), null);
                                        if (callback != null) {
                                            // The caller receives the inner data text from the
                                            // reply, not the merged user info that was stored.
                                            callback.onSuccess(data);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (callback != null) {
                                            // Parse failures are reported with code -1, while
                                            // request failures keep their own code below.
                                            callback.onFail(-1, e.getMessage());
                                        }
                                    }
                                }

                                @Override
                                public void onFail(int code, String msg) {
                                    if (callback != null) {
                                        // Passes the request layer's code and message through
                                        // unchanged, and stored user info is left as it was.
                                        callback.onFail(code, msg);
                                    }
                                }
                            });
                } catch (JSONException e) {
                    // Stored user info that is not JSON is only logged and the callback is not
                    // invoked.
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            // A failure before the storage answers is only logged and the callback is not invoked.
            e.printStackTrace();
        }
    }


    /**
     * Starts the login page as a new screen; the context only launches it and gets no result back.
     */
    public static void intnetLogin(Context context) {
        WXPageActivity.intentActivity(context, Constant.LOGIN_WEEX_URL, "用户登录");
    }

    public static void intentUserInfo(Context context) {
        WXPageActivity.intentActivity(context, Constant.USERCENTER_WEEX_URL, "用户中心");
    }

    /**
     * Needs an Activity so the login page's result comes back to its onActivityResult under the
     * given request code.
     */
    public static void intnetLoginForResult(Activity activity, int requestCode) {
        WXPageActivity.intentActivityForResult(activity, Constant.LOGIN_WEEX_URL, "用户登录", requestCode);
    }

    public static void intentUserInfoForResult(Activity activity, int requestCode) {
        WXPageActivity.intentActivityForResult(activity, Constant.USERCENTER_WEEX_URL, "用户中心", requestCode);
    }

    /**
     * Reads a class name from the application's manifest meta-data and loads it by name. The cast
     * to a WXModule subtype is unchecked, so the type is not verified here. Returns null when the
     * package lookup fails, the key is missing or the class is not found.
     */
    private static Class<? extends WXModule> getClassByKey(Application context, String key){
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data at all.
            String keyClassName = appInfo.metaData == null ? null : appInfo.metaData.getString(key);
            if (keyClassName != null){
                try {
                    return (Class<? extends WXModule>) Class.forName(keyClassName);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
