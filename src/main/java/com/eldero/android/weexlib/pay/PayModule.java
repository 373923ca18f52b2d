package com.eldero.android.weexlib.pay;

import com.taobao.weex.common.WXModule;

/**
 * The "DHPay" module. Registered by ElderoWeex; it has no JS method yet.
 */
public class PayModule extends WXModule {
}
