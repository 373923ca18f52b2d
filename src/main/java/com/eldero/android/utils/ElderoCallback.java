/*
 * Success and error maps carry the same three keys, so a script can branch on result alone. Error,
 * and success called with only a message, put an empty string in data. The two-argument success
 * stores data exactly as given.
 */
package com.eldero.android.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the map a module hands to JSCallback.invoke: {"result": true or false, "data": ...,
 * "message": ...}.
 */
public class ElderoCallback {

    public static Map<String, Object> success(Object data, String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", data);
        result.put("message", msg);
        return result;
    }

    public static Map<String, Object> success(String msg) {
        return success("", msg);
    }

    public static Map<String, Object> error(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("result", false);
        result.put("data", "");
        result.put("message", msg);
        return result;
    }
}
