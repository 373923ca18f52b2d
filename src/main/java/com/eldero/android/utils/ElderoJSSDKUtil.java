package com.eldero.android.utils;

import com.eldero.android.complat.http.JisRequest;
import com.eldero.android.complat.utils.SPUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, kept in the "user_info" preferences (userinfo: the user's JSON, type: the
 * user type), and requests to the JIS interfaces.
 */
public class ElderoJSSDKUtil {

    /**
     * A POST of params (JSON) to the JIS base URL + name; with withToken the stored user's token
     * goes along in the "token" header.
     */
    public static JisRequest postJisInterface(String name, String params, boolean withToken) {
        String token = null;
        if (withToken) {
            try {
                // A stored user without a token field leaves the token null. An empty stored
                // string fails to parse; the failure is only logged, and the request goes without
                // a token.
                token = new JSONObject(SPUtils.init("user_info").getString("userinfo", "")).optString("token", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // JIS_BASE_URL must be set before any request; it already ends with "/".
        return new JisRequest(Constant.JIS_BASE_URL + name, params, token);
    }

    public static void TransmittingUserInfo(String userinfo, int usertype) {
        SPUtils.init("user_info").put("userinfo", userinfo).put("type", usertype);
    }

    public static void LoginOut() {
        // Clears the whole user_info file, both userinfo and type.
        SPUtils.init("user_info").clear();
    }
}
