// Stand-in for the Weex SDK's InitConfig, which no registry serves.
package com.taobao.weex;

import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;

/**
 * The adapters handed to WXSDKEngine.initialize; with no page rendered here, none is used.
 */
public class InitConfig {

    public static class Builder {

        /**
         * Adapters are dropped, unlike Weex, which keeps them.
         */
        public Builder setHttpAdapter(IWXHttpAdapter adapter) {
            return this;
        }

        public Builder setImgAdapter(IWXImgLoaderAdapter adapter) {
            return this;
        }

        public InitConfig build() {
            return new InitConfig();
        }
    }
}
