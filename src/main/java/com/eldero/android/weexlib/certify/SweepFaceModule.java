/*
 * Weex module that runs a face check for a name and ID number and relays the result to JavaScript
 * as success or error.
 */
package com.eldero.android.weexlib.certify;

import android.app.Activity;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.eldero.android.utils.AuthWithFaceModel;
import com.eldero.android.utils.ElderoCallback;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class SweepFaceModule extends WXModule {
    /**
     * Expects JSON with name and idcard. A passed check is answered through success with the text
     * "扫脸成功", a failed one through error with the server's message.
     */
    @JSMethod
    public void authWithFace(String model, JSCallback callback) {
        try {
            // Invalid JSON throws fastjson's JSONException, which is only logged with no answer. A
            // missing name or idcard field comes through as null rather than throwing.
            JSONObject object = JSONObject.parseObject(model);
            String name = object.getString("name");
            String idcard = object.getString("idcard");
            // The cast requires the instance's context to be an Activity.
            new AuthWithFaceModel((Activity) mWXSDKInstance.getContext()).authWithFace(name, idcard,(isSuccess, msg) -> {
                if (isSuccess) {
                    success(msg, callback);
                } else if (callback != null) {
                    callback.invoke(ElderoCallback.error(msg));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void success(Object data, JSCallback callback) {
        if (callback != null) {
            callback.invoke(ElderoCallback.success(data, "扫脸成功"));
        }
    }
}
