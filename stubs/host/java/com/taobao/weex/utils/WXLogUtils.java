// Stand-in for the Weex SDK's WXLogUtils, which no registry serves.
package com.taobao.weex.utils;

import android.util.Log;

/**
 * Weex logging, written to android.util.Log.
 */
public class WXLogUtils {

    public static void eTag(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
