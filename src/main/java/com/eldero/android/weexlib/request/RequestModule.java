package com.eldero.android.weexlib.request;

import com.taobao.weex.common.WXModule;

/**
 * The "DHRequest" module. Registered by ElderoWeex; it has no JS method yet.
 */
public class RequestModule extends WXModule {
}
