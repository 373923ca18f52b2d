// Stand-in for the DCloud SDK's JSUtil (answers to a page's bridge calls), which no registry serves.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

/**
 * Answers a page: execCallback runs the page's callback with a message and a status; wrapJsVar
 * makes a synchronous return value a JS literal.
 */
public class JSUtil {

    public static final int OK = 1;
    public static final int ERROR = 2;

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        webview.onCallback(callbackId, status, message, keepCallback);
    }

    public static void execCallback(IWebview webview, String callbackId, int message, int status, boolean keepCallback) {
        webview.onCallback(callbackId, status, message, keepCallback);
    }

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keepCallback) {
        webview.onCallback(callbackId, status, message, keepCallback);
    }

    /** A JS string literal of value. */
    public static String wrapJsVar(String value) {
        return JSONObject.quote(value);
    }
}
