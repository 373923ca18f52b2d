// Stand-in for the Weex SDK's image loader adapter type, which no registry serves.
package com.taobao.weex.adapter;

/**
 * The engine's image loading adapter type; nothing here calls a member of it.
 */
public interface IWXImgLoaderAdapter {
}
