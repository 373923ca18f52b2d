package com.eldero.android.extend;

import android.app.Application;

import com.taobao.weex.adapter.IWXImgLoaderAdapter;

/**
 * The image loading adapter handed to the Weex engine.
 */
public class GlideImageAdapter implements IWXImgLoaderAdapter {

    /**
     * Nothing is kept from the application; the constructor sets no state.
     */
    public GlideImageAdapter(Application application) {
    }
}
