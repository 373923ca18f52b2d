// Stand-in for the Weex SDK's WXException, which no registry serves.
package com.taobao.weex.common;

/**
 * Thrown when the engine refuses a registration.
 */
public class WXException extends Exception {

    public WXException(String message) {
        super(message);
    }
}
