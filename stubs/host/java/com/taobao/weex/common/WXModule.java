// Stand-in for the Weex SDK's WXModule, which no registry serves.
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

/**
 * Base of every module a page calls by its registered name. The instance that created the module
 * sets mWXSDKInstance and forwards its activity's results and destruction.
 */
public class WXModule {

    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Weex also forwards pause, resume and permission results; only these two here.
     */
    public void onActivityDestroy() {
    }
}
