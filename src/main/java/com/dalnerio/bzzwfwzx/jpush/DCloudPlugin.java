/*
 * Relays push registration IDs and opened-notification extras from JPush to JS. Callbacks live in
 * static fields, so the static transmit methods can reach the last registered webview. onPause and
 * onResume toggle shouldCacheMsg. While it is set, registration IDs are dropped, and extras are
 * stored in openNotificationExtras for onResume to send. Extras that arrive with no listener are
 * also kept, so getLaunchAppCacheNotification can hand them over and clear them.
 */
package com.dalnerio.bzzwfwzx.jpush;

import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.dalnerio.bzzwfwzx.MyApplicatioin;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class DCloudPlugin extends StandardFeature {

    public static final String TAG = "DCloudPlugin";
    /**
     * Holds at most one pending extras string, and a newer notification overwrites an older one.
     */
    static String openNotificationExtras;

    private static boolean shouldCacheMsg = false;

    private static DCloudCallback callback_getRegistrationIDAsync;
    private static DCloudCallback callback_onNotificationOpened;

    @Override
    public void onPause() {
        //应用进入后台，开始缓存收到的推送消息
        super.onPause();
        shouldCacheMsg = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        shouldCacheMsg = false;
        if (openNotificationExtras != null) {
            //在onResume中把推送消息回传给js
            transmitNotificationOpen(openNotificationExtras);
        }
    }

    static void transmitGetRegistrationId(String rId) {
        //如果应用进入后台，不回传
        if (shouldCacheMsg) return;

        if (callback_getRegistrationIDAsync != null) {
            // Posts to the UI thread of the stored webview's activity. The field is read again
            // inside run, so any callback registered in between is the one answered.
            callback_getRegistrationIDAsync.iWebview.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback_getRegistrationIDAsync != null) {
                        JSUtil.execCallback(callback_getRegistrationIDAsync.iWebview, callback_getRegistrationIDAsync.callbackID, rId, JSUtil.OK, false);
                    }
                }
            });
        }
    }

    /**
     * getRegistrationIDAsync
     * 已有registrationID时马上返回
     */
    public void getRegistrationIDAsync(IWebview webview, JSONArray array) {
        String callbackID = array.optString(0);
        String rId = JPushInterface.getRegistrationID(MyApplicatioin.getInstance());
        // An existing ID is answered at once. The callback is stored either way, so a later
        // transmitGetRegistrationId can answer it too, for example after an empty ID.
        if (!TextUtils.isEmpty(rId)) {
            JSUtil.execCallback(webview, callbackID, rId, JSUtil.OK, false);
        }
        callback_getRegistrationIDAsync = new DCloudCallback(webview, callbackID);
    }


    /**
     * onNotificationOpened
     */
    public void onNotificationOpened(IWebview webview, JSONArray array) {
        String callbackID = array.optString(0);
        callback_onNotificationOpened = new DCloudCallback(webview, callbackID);
    }

    static void transmitNotificationOpen(final String extras) {
        //如果应用进入后台，会缓存收到的推送消息
        if (shouldCacheMsg) {
            openNotificationExtras = extras;
            return;
        }
        if (callback_onNotificationOpened != null) {
            callback_onNotificationOpened.iWebview.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback_onNotificationOpened != null) {
                        // keepCallback true leaves this JS listener active for further
                        // notifications.
                        JSUtil.execCallback(callback_onNotificationOpened.iWebview, callback_onNotificationOpened.callbackID, extras, JSUtil.OK, true);
                    }
                }
            });
            // The cache is cleared only when a listener exists; otherwise the extras are kept for
            // getLaunchAppCacheNotification.
            openNotificationExtras = null;
        } else {
            openNotificationExtras = extras;
        }
    }

    /**
     * getLaunchAppCacheNotification
     */
    public void getLaunchAppCacheNotification(IWebview webview, JSONArray array) {
        try {
            // getString throws when index 0 is missing; the exception is caught and printed, and
            // no callback fires.
            String callbackID = array.getString(0);
            if (openNotificationExtras != null) {
                JSUtil.execCallback(webview, callbackID, openNotificationExtras, JSUtil.OK, false);
                openNotificationExtras = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Pairs a webview with the JS callback ID to answer on it.
     */
    public static class DCloudCallback {
        IWebview iWebview;
        String callbackID;

        public DCloudCallback(IWebview iWebview, String callbackID) {
            this.iWebview = iWebview;
            this.callbackID = callbackID;
        }
    }

}
