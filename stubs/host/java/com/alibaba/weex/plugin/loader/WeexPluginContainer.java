// Stand-in for the Weex plug-in loader, which no registry serves.
package com.alibaba.weex.plugin.loader;

import android.content.Context;

/**
 * Loads the Weex plug-ins an app bundles besides its own modules; this app bundles none, so there
 * is nothing to load.
 */
public class WeexPluginContainer {

    public static void loadAll(Context context) {
    }
}
