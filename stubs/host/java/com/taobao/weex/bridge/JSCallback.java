// Stand-in for the Weex SDK's JSCallback, which no registry serves.
package com.taobao.weex.bridge;

/**
 * The page's function handed to a module method; invoke answers the page.
 */
public interface JSCallback {

    /**
     * Weex's JSCallback also has invokeAndKeepAlive, which is missing here.
     */
    void invoke(Object data);
}
