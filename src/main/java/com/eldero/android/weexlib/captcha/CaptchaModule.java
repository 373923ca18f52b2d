/*
 * Weex module that makes captcha images and shows a captcha dialog. Both answer JavaScript through
 * a shared helper that wraps data and message with ElderoCallback.success.
 */
package com.eldero.android.weexlib.captcha;

import android.app.Dialog;
import android.content.Context;

import com.eldero.android.complat.utils.CaptchaUtils;
import com.eldero.android.complat.widget.dialog.JmCaptchaDialog;
import com.eldero.android.utils.ElderoCallback;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaModule extends WXModule {

    @JSMethod
    public void generateCaptchaWithSize(String options, JSCallback callback) {
        try {
            JSONObject object = new JSONObject(options);
            // Missing sizes read as 0 through optInt. Invalid JSON is only logged and the callback
            // is never invoked.
            int width = object.optInt("width");
            int height = object.optInt("height");
            String base64 = CaptchaUtils.getInstance().bitmapToBase64(width, height);
            success(base64, "", callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JSMethod
    public void showCaptcha(JSCallback callback) {
        // Without a context no dialog can be built, so the call ends without answering.
        if (mWXSDKInstance.getContext() == null) {
            return;
        }
        Context context = mWXSDKInstance.getContext();
        Dialog captchaDialog = new JmCaptchaDialog.Builder(context)
            .setPositiveButton(() -> success("", "验证成功", callback))
            .create();
        captchaDialog.show();
    }

    private void success(Object data, String message, JSCallback callback) {
        if (callback != null) {
            callback.invoke(ElderoCallback.success(data, message));
        }
    }

}
