/*
 * Builds a JSON body from the name and ID card number and shows a non-cancelable loading dialog.
 * It then posts the body, without a token, to the authWithFace interface. Both callbacks close the
 * dialog before the listener is told anything, so the listener never runs while it is still shown.
 */
package com.eldero.android.utils;

import android.app.Activity;

import com.eldero.android.complat.http.callback.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity check by face: sends the name and ID card number to the JIS face check
 * (authWithFace) and reports its verdict {"result": true or false, "message": ...}.
 */
public class AuthWithFaceModel {

    public interface OnAuthListener {
        void onResult(boolean isSuccess, String msg);
    }

    private final Activity mActivity;

    public AuthWithFaceModel(Activity activity) {
        mActivity = activity;
    }

    /**
     * A JSONException while putting the two strings is only printed, and the request still goes
     * out. A null name or idcard leaves that key out, because org.json's put removes a key whose
     * value is null.
     */
    public void authWithFace(String name, String idcard, final OnAuthListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("name", name);
            params.put("idcard", idcard);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LoadingUtils.show(mActivity, "认证中...");
        ElderoJSSDKUtil.postJisInterface("authWithFace", params.toString(), false).execute(new RequestCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                LoadingUtils.cancel();
                try {
                    // A body that is not a JSON object is reported as a failure with a fixed
                    // message. A body without "result" reads as false, and one without "message"
                    // gives an empty string.
                    JSONObject verdict = new JSONObject(result);
                    listener.onResult(verdict.optBoolean("result"), verdict.optString("message"));
                } catch (JSONException e) {
                    listener.onResult(false, "认证结果有误");
                }
            }

            @Override
            public void onFail(int code, String msg) {
                LoadingUtils.cancel();
                listener.onResult(false, msg);
            }
        });
    }
}
