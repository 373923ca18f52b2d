package com.eldero.android.weexlib.storage;

import com.taobao.weex.common.WXModule;

/**
 * The "DHStorage" module. Registered by ElderoWeex; it has no JS method yet.
 */
public class StorageModule extends WXModule {
}
