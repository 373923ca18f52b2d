// Stand-in for the DCloud SDK's IWebview (the web view of a uni-app page), which no registry serves.
package io.dcloud.common.DHInterface;

import android.app.Activity;

/**
 * The page that called a feature: the activity it shows in, and the page side of a callback.
 */
public interface IWebview {

    Activity getActivity();

    /**
     * Runs the page's callback callbackId with message (a String, a number or a JSONObject) and
     * status JSUtil.OK or JSUtil.ERROR; keepCallback leaves the callback for further answers.
     */
    void onCallback(String callbackId, int status, Object message, boolean keepCallback);
}
