package com.eldero.android.extend;

import com.taobao.weex.adapter.IWXHttpAdapter;

/**
 * The network adapter handed to the Weex engine.
 */
public class DefaultWXHttpAdapter implements IWXHttpAdapter {
}
