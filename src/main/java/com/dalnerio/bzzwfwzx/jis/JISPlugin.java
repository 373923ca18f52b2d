/*
 * Runs an external login from JS and relays the result back. login stores the webview and callback
 * ID in static fields, and onLoginWithInfo parses the info string as JSON and fires the stored
 * callback.
 */
package com.dalnerio.bzzwfwzx.jis;

import com.eldero.android.weexlib.ElderoWeex;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.RuningAcitvityUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class JISPlugin extends StandardFeature {
    static String loginCallbackId;
    static IWebview iWebview;
    public void login(IWebview iWebview, JSONArray array){
        JISPlugin.iWebview = iWebview;
        loginCallbackId = array.optString(0);
        ElderoWeex.intnetLogin(RuningAcitvityUtil.getTopRuningActivity(iWebview.getActivity()));
    }

    public static void onLoginWithInfo(String infoStr){
        try {
            JSONObject object = new JSONObject(infoStr);
            JSUtil.execCallback(iWebview, loginCallbackId, object, JSUtil.OK, false);

        }catch (Exception e){
            // A parse failure is only printed, and JS receives no callback.
            e.printStackTrace();
        }

    }
}
