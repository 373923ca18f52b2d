/*
 * Serves Weex JavaScript login, logout, user-info and ticket calls from the "userinfo" string in
 * the "user_info" preference store, where an empty value means logged out. loginApp either answers
 * at once or opens the login page in WXPageActivity and keeps its callback in mCallback. When that
 * page returns RESULT_OK, onActivityResult rechecks the store and continues into getTicket with
 * the saved callback. getTicket returns either the stored info or, for type 1, the parsed reply of
 * the "generateTicket" interface. All replies go through ElderoCallback via the private helpers,
 * which drop null callbacks.
 */
package com.eldero.android.weexlib.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.eldero.android.complat.http.callback.RequestCallBack;
import com.eldero.android.complat.utils.SPUtils;
import com.eldero.android.complat.utils.ToastUtils;
import com.eldero.android.utils.Constant;
import com.eldero.android.utils.ElderoCallback;
import com.eldero.android.utils.ElderoJSSDKUtil;
import com.eldero.android.weexlib.intent.WXPageActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.json.JSONObject;

/**
 * @ClassName LoginModule
 * @Description 登录模块类
 **/
public class LoginModule extends WXModule {

    /**
     * Callback from the latest loginApp call, held until the login page returns. A later loginApp
     * call overwrites it, and onActivityResult reuses it.
     */
    private JSCallback mCallback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the login page's request code together with RESULT_OK is handled, so a cancelled
        // page leaves mCallback unanswered. The result intent's data is not read; login state
        // comes from the preference store instead.
        if (requestCode == WXPageActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String userInfo = SPUtils.init("user_info").getString("userinfo", "");
            if (TextUtils.isEmpty(userInfo)) {
                error("未登录", mCallback);
            } else {
                getTicket(mCallback);
            }
        }
    }

    /**
     * 应用登录接口
     */
    @JSMethod
    public void loginApp(JSCallback callback) {
        // Saved before the check so that the login-page path can answer it later from
        // onActivityResult.
        mCallback = callback;
        Activity activity = (Activity) mWXSDKInstance.getContext();
        String userInfo = SPUtils.init("user_info").getString("userinfo", "");
        if (!TextUtils.isEmpty(userInfo)) {
            success("已登录", callback);
        } else {
            // No reply is sent on this path. The answer comes later through onActivityResult.
            WXPageActivity.intentActivity(activity, Constant.LOGIN_WEEX_URL, "用户登录");
        }
    }

    /**
     * 应用注销接口
     */
    @JSMethod
    public void logoutApp(JSCallback callback) {
        String userInfo = SPUtils.init("user_info").getString("userinfo", "");
        if (TextUtils.isEmpty(userInfo)) {
            error("未登录", callback);
        } else {
            // Reached only when user info is stored. With no stored info the call reports an error
            // and ElderoJSSDKUtil is not called.
            ElderoJSSDKUtil.LoginOut();
            success("注销成功", callback);
        }
    }

    /**
     * 获取用户信息接口
     */
    @JSMethod
    public void getUserInfo(JSCallback callback) {
        String userInfo = SPUtils.init("user_info").getString("userinfo", "");
        if (TextUtils.isEmpty(userInfo)) {
            error("未登录", callback);
        } else {
            // The raw stored JSON string is returned as result data without being parsed.
            success(userInfo, "已登录", callback);
        }
    }

    /**
     * 获取票据接口
     */
    @JSMethod
    public void getTicket(JSCallback callback) {
        String userInfo = SPUtils.init("user_info").getString("userinfo", "");
        if (TextUtils.isEmpty(userInfo)) {
            error("未登录", callback);
        } else {
            // Type defaults to 1 when absent, so users without a stored type go through the ticket
            // request. Any other type gets the stored user info instead of a ticket.
            int type = SPUtils.init("user_info").getInt("type", 1);
            if (type == 1) {
                // Exceptions from building the request, such as stored text that is not valid
                // JSON, are only logged. In that case the callback gets no reply.
                try {
                    requestTicket(callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                success(userInfo, "已登录", callback);
            }
        }
    }

    /**
     * 请求拿票据
     */
    private void requestTicket(final JSCallback callback) throws Exception {
        String userinfo = SPUtils.init("user_info").getString("userinfo", "");
        if (userinfo != null && !"".equals(userinfo)) {
            JSONObject jsonObject = new JSONObject(userinfo);
            // The request body is the stored user JSON with an added "proxyapp" field set to
            // Constant.APPMARK. For example, {"usertype":1} is sent as
            // {"usertype":1,"proxyapp":APPMARK}.
            jsonObject.put("proxyapp", Constant.APPMARK);
            ElderoJSSDKUtil.postJisInterface("generateTicket", jsonObject.toString(), true).execute(new RequestCallBack<String>() {
                @Override
                public void onSuccess(String result) {
                    // The response text is parsed with fastjson, so JS receives an object rather
                    // than a string.
                    LoginModule.this.success(JSON.parseObject(result), "请求票据接口成功！", callback);
                }

                @Override
                public void onFail(int respCode, String errorMsg) {
                    // On failure a toast is shown and the JS callback gets the error.
                    ToastUtils.showShort("请求票据接口失败");
                    LoginModule.this.error("请求票据接口失败", callback);
                }
            });
        }
    }

    /**
     * Variant that carries result data. The two-argument overload below sends only a message.
     */
    private void success(Object resultData, String resultInfo, JSCallback callback) {
        if (callback != null) {
            callback.invoke(ElderoCallback.success(resultData, resultInfo));
        }
    }

    private void success(String resultInfo, JSCallback callback) {
        if (callback != null) {
            callback.invoke(ElderoCallback.success(resultInfo));
        }
    }

    private void error(String resultInfo, JSCallback callback) {
        if (callback != null) {
            callback.invoke(ElderoCallback.error(resultInfo));
        }
    }
}
