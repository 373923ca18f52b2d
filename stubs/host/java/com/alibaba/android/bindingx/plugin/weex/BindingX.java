// Stand-in for BindingX's Weex plug-in, which no registry serves.
package com.alibaba.android.bindingx.plugin.weex;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;

/**
 * register() adds the "bindingx" module to the engine; this app's pages bind no expressions, so
 * the module has no JS method.
 */
public class BindingX {

    public static void register() throws WXException {
        WXSDKEngine.registerModule("bindingx", BindingXModule.class);
    }

    /**
     * No methods, unlike BindingX's bind and unbind.
     */
    public static class BindingXModule extends WXModule {
    }
}
