package com.eldero.android.weexlib.crypto;

import com.taobao.weex.common.WXModule;

/**
 * The "crypto" module. Registered by ElderoWeex; it has no JS method yet.
 */
public class CryptoModule extends WXModule {
}
