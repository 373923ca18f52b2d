/*
 * Implements Weex navigation calls. close finishes the hosting Activity, push opens a Weex bundle
 * URL in a new WXPageActivity, and pop and popAll hand stack handling to RouterTracker. close, pop
 * and popAll act only when the Weex context is an Activity; push casts it inside its try block.
 * Option strings are parsed with fastjson using the url, title and hideBar keys. Callbacks receive
 * either a result JSONObject or the WX_SUCCESS or WX_FAILED strings.
 */
package com.eldero.android.weexlib.navigator;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eldero.android.weexlib.intent.WXPageActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.utils.WXLogUtils;

public class WXNavigatorModule extends WXModule {

    private final static String TAG = "Navigator";
    /**
     * Keys read from the JSON options passed in by JS.
     */
    private final static String URL = "url";
    private final static String TITLE = "title";
    private final static String HIDEBAR = "hideBar";

    /**
     * Keys and values used in replies to JS callbacks.
     */
    private final static String CALLBACK_MESSAGE = "message";
    private final static String CALLBACK_RESULT = "result";
    private final static String MSG_SUCCESS = "WX_SUCCESS";
    private final static String MSG_FAILED = "WX_FAILED";

    @JSMethod
    public void close(JSONObject options, JSCallback callback) {
        // When the Activity is finished, the callback receives this object empty. Only the
        // non-Activity case fills in the failure result and message.
        JSONObject result = new JSONObject();
        if (mWXSDKInstance.getContext() instanceof Activity) {
            ((Activity) mWXSDKInstance.getContext()).finish();
        } else {
            result.put(CALLBACK_RESULT, MSG_FAILED);
            result.put(CALLBACK_MESSAGE, "Close page failed.");
        }
        if (callback != null) {
            callback.invoke(result);
        }
    }

    @JSMethod
    public void push(String resultStr, JSCallback callback) {
        if (!TextUtils.isEmpty(resultStr)) {
            try {
                JSONObject jsonObject = JSON.parseObject(resultStr);
                String url = jsonObject.getString(URL);
                String title = jsonObject.getString(TITLE);
                Boolean hideBar = jsonObject.getBoolean(HIDEBAR);

                // Only URLs containing ".js" or ".bundle.wx" open a page. Anything else, including
                // a missing url, is ignored with no reply. A missing hideBar key is passed on as
                // null, and the callback is invoked only on the failure paths.
                if (!TextUtils.isEmpty(url) && (url.contains(".js") || url.contains(".bundle.wx"))) {
                    // 跳转到新的页面中
                    Activity activity = (Activity) mWXSDKInstance.getContext();
                    WXPageActivity.intentActivity(activity, url, title, hideBar);
                }
            } catch (Exception e) {
                // Parse errors and a failed cast of the context both end here and answer
                // WX_FAILED.
                WXLogUtils.eTag(TAG, e);
                if (callback != null) {
                    callback.invoke(MSG_FAILED);
                }
            }
        } else {
            if (callback != null) {
                callback.invoke(MSG_FAILED);
            }
        }
    }

    @JSMethod
    public void pop(String resultStr, JSCallback callback) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            try {
                JSONObject jsonObject = JSON.parseObject(resultStr);
                String url = jsonObject.getString(URL);
                // A url selects an entry in RouterTracker to pop back to; otherwise only the top
                // page is popped. Any exception, such as malformed JSON, falls back to a plain
                // pop. The callback is not used.
                if (!TextUtils.isEmpty(url)) {
                    RouterTracker.getInstance().pop(url);
                } else {
                    RouterTracker.getInstance().pop();
                }
            } catch (Exception e) {
                WXLogUtils.eTag(TAG, e);
                RouterTracker.getInstance().pop();
            }
        }
    }

    @JSMethod
    public void popAll(String resultStr, JSCallback callback) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            // The callback is answered before popAll runs, so JS gets WX_SUCCESS first. resultStr
            // is not read.
            if (callback != null) {
                callback.invoke(MSG_SUCCESS);
            }
            RouterTracker.getInstance().popAll();
        }
    }
}
