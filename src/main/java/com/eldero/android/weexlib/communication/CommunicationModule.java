/*
 * Weex module that turns JSON requests from pages into dialer, SMS and mail screens. Each method
 * reads one field from the JSON, trims it and starts an intent from the page's Activity.
 */
package com.eldero.android.weexlib.communication;

import android.app.Activity;
import android.widget.Toast;

import com.eldero.android.complat.utils.IntentUtils;
import com.eldero.android.complat.utils.StringUtils;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationModule extends WXModule {
    @JSMethod
    public void call(String model) {
        try {
            JSONObject jsonObject = new JSONObject(model);
            // getString throws when "phone" is missing, so nothing is started and the failure is
            // only logged.
            String phone = jsonObject.getString("phone").trim();
            Activity activity = (Activity) mWXSDKInstance.getContext();
            activity.startActivity(IntentUtils.getDialIntent(phone));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JSMethod
    public void sendSMS(String model) {
        try {
            JSONObject jsonObject = new JSONObject(model);
            String phone = jsonObject.getString("phone").trim();
            Activity activity = (Activity) mWXSDKInstance.getContext();
            activity.startActivity(IntentUtils.getSendSmsIntent(phone));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JSMethod
    public void sendEmail(String model) {
        // Stays empty when parsing fails, and the emptiness check below then skips launching.
        String to = "";
        try {
            JSONObject jsonObject = new JSONObject(model);
            to = jsonObject.getString("to").trim();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!StringUtils.isEmpty(to)) {
            Activity activity = (Activity) mWXSDKInstance.getContext();
            // Starting the mail intent fails when no app can handle it. Any exception here becomes
            // a short toast instead of escaping.
            try {
                activity.startActivity(IntentUtils.getSendMailIntent(to));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, "尚未找到邮件应用！", Toast.LENGTH_SHORT).show();
            }
        }

    }

}
