// Stand-in for the Weex SDK's InitConfig, which no registry serves.
package com.taobao.weex;

import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;

/**
 * The adapters handed to WXSDKEngine.initialize.
 */
public class InitConfig {

    final IWXHttpAdapter httpAdapter;
    final IWXImgLoaderAdapter imgAdapter;

    private InitConfig(Builder builder) {
        httpAdapter = builder.httpAdapter;
        imgAdapter = builder.imgAdapter;
    }

    public static class Builder {
        private IWXHttpAdapter httpAdapter;
        private IWXImgLoaderAdapter imgAdapter;

        public Builder setHttpAdapter(IWXHttpAdapter adapter) {
            httpAdapter = adapter;
            return this;
        }

        public Builder setImgAdapter(IWXImgLoaderAdapter adapter) {
            imgAdapter = adapter;
            return this;
        }

        public InitConfig build() {
            return new InitConfig(this);
        }
    }
}
