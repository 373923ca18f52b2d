// Stand-in for the Weex SDK's storage adapter, which no registry serves.
package com.taobao.weex.appfram.storage;

import java.util.Map;

/**
 * The pages' key-value storage. Each answer is a map {"result": "success" or "failed", "data": ...}.
 */
public interface IWXStorageAdapter {

    /**
     * Only setItem and getItem; Weex's adapter also has removeItem, length and getAllKeys.
     */
    void setItem(String key, String value, OnResultReceivedListener listener);

    void getItem(String key, OnResultReceivedListener listener);

    interface OnResultReceivedListener {
        void onReceived(Map<String, Object> data);
    }
}
