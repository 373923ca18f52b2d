// Stand-in for the Weex SDK's engine, which no registry serves.
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.appfram.storage.IWXStorageAdapter;
import com.taobao.weex.appfram.storage.PreferencesStorageAdapter;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine: its start, its options and the registry of modules by name, from which each
 * WXSDKInstance creates the modules its page calls.
 */
public class WXSDKEngine {

    private static final Map<String, Class<? extends WXModule>> sModules = new HashMap<>();
    private static IWXStorageAdapter sStorageAdapter;

    /** Options for the pages' scripts; no script here reads them. */
    public static void addCustomOptions(String key, String value) {
    }

    public static void initialize(Application application, InitConfig config) {
        // Config is ignored and no JS framework starts, unlike Weex; only the default storage is
        // made.
        sStorageAdapter = new PreferencesStorageAdapter(application);
    }

    public static IWXStorageAdapter getIWXStorageAdapter() {
        return sStorageAdapter;
    }

    public static void registerModule(String name, Class<? extends WXModule> moduleClass) throws WXException {
        if (name == null || name.isEmpty() || moduleClass == null) {
            throw new WXException("A module needs a name and a class");
        }
        if (!WXModule.class.isAssignableFrom(moduleClass)) {
            throw new WXException(moduleClass.getName() + " is not a WXModule");
        }
        sModules.put(name, moduleClass);
    }

    /** The class registered under name, or null. */
    public static Class<? extends WXModule> getModuleClass(String name) {
        return sModules.get(name);
    }
}
