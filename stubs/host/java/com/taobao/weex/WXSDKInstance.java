// Stand-in for the Weex SDK's WXSDKInstance with the host's part, which no registry serves.
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One rendered page. It creates each module its page calls once (by the registered name, with
 * itself injected), calls a @JSMethod by name with JSON arguments, and forwards its activity's
 * results and destruction to the modules it created.
 */
public class WXSDKInstance {

    private final Context mContext;
    private final Map<String, WXModule> mModules = new LinkedHashMap<>();

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** There is no JS engine here: the page's script is played by callModuleMethod. */
    public void renderByUrl(String pageName, String url, Map<String, Object> options, String jsonInitData) {
    }

    /**
     * Calls moduleName.methodName as a page does: jsonArgs is a JSON array of the arguments that
     * are not functions; each JSCallback parameter takes the next of callbacks.
     */
    public Object callModuleMethod(String moduleName, String methodName, String jsonArgs, JSCallback... callbacks) {
        WXModule module = getModule(moduleName);
        Method method = null;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(JSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("Module " + moduleName + " has no JS method " + methodName);
        }
        JSONArray args = jsonArgs == null ? new JSONArray() : (JSONArray) JSON.parse(jsonArgs, Feature.OrderedField);
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int arg = 0;
        int callback = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == JSCallback.class) {
                values[i] = callback < callbacks.length ? callbacks[callback++] : null;
            } else {
                Object value = arg < args.size() ? args.get(arg++) : null;
                if (types[i] == String.class && value != null && !(value instanceof String)) {
                    values[i] = JSON.toJSONString(value);
                } else {
                    values[i] = TypeUtils.castToJavaBean(value, types[i]);
                }
            }
        }
        try {
            // Invoked on the caller's thread, while Weex by default runs a @JSMethod on the UI
            // thread.
            return method.invoke(module, values);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private WXModule getModule(String name) {
        WXModule module = mModules.get(name);
        if (module == null) {
            Class<? extends WXModule> moduleClass = WXSDKEngine.getModuleClass(name);
            if (moduleClass == null) {
                throw new IllegalArgumentException("No module registered as " + name);
            }
            try {
                module = moduleClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create module " + name, e);
            }
            module.mWXSDKInstance = this;
            mModules.put(name, module);
        }
        return module;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXModule module : mModules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onActivityDestroy() {
        for (WXModule module : mModules.values()) {
            module.onActivityDestroy();
        }
        mModules.clear();
    }
}
