package com.eldero.android.extend;

import com.taobao.weex.common.WXModule;

/**
 * The "event" module. Registered by ElderoWeex; it has no JS method yet.
 */
public class WXEventModule extends WXModule {
}
