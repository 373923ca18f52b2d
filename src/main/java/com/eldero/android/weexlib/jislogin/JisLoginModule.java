/*
 * Exposes login actions to Weex JavaScript and leaves the app-specific part to a subclass. The
 * calls that carry user info parse the JSON string, pass it with its integer "usertype" to
 * ElderoJSSDKUtil, and then hand the raw string to the matching abstract overload. logout clears
 * state through ElderoJSSDKUtil before calling the abstract logout. Alipay login runs an
 * OpenAuthTask on the module's Activity and reports the outcome to the JS callback through success
 * or error.
 */
package com.eldero.android.weexlib.jislogin;

import android.app.Activity;

import com.alipay.sdk.app.OpenAuthTask;
import com.eldero.android.utils.ElderoCallback;
import com.eldero.android.utils.ElderoJSSDKUtil;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName JisLoginModule
 * @Description jssdk登录模块类
 **/
public abstract class JisLoginModule extends WXModule {

    @JSMethod
    public void alipayLogin(final JSCallback callback) {
        Map map = new HashMap();
        map.put("url", "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id=YOUR_ALIPAY_APP_ID&scope=auth_user&state=init");

        // The Weex context is cast to Activity, so the instance must be hosted by an Activity. The
        // result arrives later in the lambda, not when execute returns.
        new OpenAuthTask(((Activity) mWXSDKInstance.getContext())).execute("jssdk_weex", OpenAuthTask.BizType.AccountAuth, map, (resultCode, resultMessage, bundle) -> {
            // Only OpenAuthTask.OK counts as success. The "auth_code" string from the result
            // bundle becomes the result data, and every other code goes to error with the code and
            // message only.
            if (resultCode == OpenAuthTask.OK) {
                success(resultCode, resultMessage, bundle.getString("auth_code"), callback);                 //授权码
            } else {
                error(resultCode, resultMessage, callback);
            }
        }, true);
    }
    /**
     * 带信息的登录
     */
    @JSMethod
    public void loginWithInfo(String userinfo, JSCallback callback) {
        // A parse failure or a missing "usertype" is only logged. Control still reaches the
        // abstract overload below, so the subclass runs even when ElderoJSSDKUtil was not given
        // the user. The callback is not invoked here.
        try {
            JSONObject userinfojson=new JSONObject(userinfo);
            int userType = userinfojson.getInt("usertype");
            ElderoJSSDKUtil.TransmittingUserInfo(userinfo,userType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loginWithInfo(userinfo);
    }

    public abstract void loginWithInfo(String userinfo);

    /**
     * 带信息的更新
     */
    @JSMethod
    public void updateWithInfo(String userinfo, JSCallback callback) {
        // Same flow as loginWithInfo. Bad JSON skips the transfer to ElderoJSSDKUtil, but
        // updateWithInfo(String) still runs, and the callback is not used.
        try {
            JSONObject userinfojson=new JSONObject(userinfo);
            int userType = userinfojson.getInt("usertype");
            ElderoJSSDKUtil.TransmittingUserInfo(userinfo,userType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateWithInfo(userinfo);
    }
    public abstract void updateWithInfo(String userinfo);

    /**
     * 退出登录
     */
    @JSMethod
    public void logout(JSCallback callback) {
        // Shared login state is cleared first, then the subclass hook runs. The JS callback is
        // never invoked.
        ElderoJSSDKUtil.LoginOut();
        logout();
    }
    public abstract void logout();




    /**
     * Both helpers ignore a null callback. The formatted text embeds resultCode and resultMessage,
     * so JS can see them even though only resultData is sent as structured data.
     */
    private void success(int resultCode, String resultMessage, Object resultData, JSCallback callback) {
        if (callback != null) {

            String resultInfo = String.format("业务成功，结果码: %s,结果信息: %s", resultCode, resultMessage);

            callback.invoke(ElderoCallback.success(resultData, resultInfo));
        }
    }

    private void error(int resultCode, String resultMessage, JSCallback callback) {
        if (callback != null) {

            String resultInfo = String.format("业务失败，结果码: %s,结果信息: %s", resultCode, resultMessage);

            callback.invoke(ElderoCallback.error(resultInfo));
        }
    }
}
