// Stand-in for the DCloud SDK's RuningAcitvityUtil, which no registry serves.
package io.dcloud.common.util;

import android.app.Activity;

/**
 * The running activity that holds a page: the page's activity, or the one it is embedded in.
 */
public class RuningAcitvityUtil {

    public static Activity getTopRuningActivity(Activity activity) {
        while (activity.getParent() != null) {
            activity = activity.getParent();
        }
        return activity;
    }
}
