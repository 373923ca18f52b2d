// Stand-in for the DCloud SDK's StandardFeature (the base of a native plug-in), which no registry serves.
package io.dcloud.common.DHInterface;

import android.content.Context;

/**
 * A feature that pages call as plus.bridge.exec(feature, action, [callbackId, ...]): the host
 * creates it once for its page, attaches the page's context, calls each action as a public method
 * (IWebview, JSONArray), and forwards the page's pause and resume.
 */
public class StandardFeature {

    private Context mContext;

    /** Called by the host when it creates the feature. */
    public void attach(Context context) {
        mContext = context;
    }

    public Context getDPluginContext() {
        return mContext;
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
