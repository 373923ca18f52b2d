package com.eldero.android.weexlib.launcher;

import com.taobao.weex.common.WXModule;

/**
 * The "DHLauncher" module. Registered by ElderoWeex; it has no JS method yet.
 */
public class LauncherModule extends WXModule {
}
