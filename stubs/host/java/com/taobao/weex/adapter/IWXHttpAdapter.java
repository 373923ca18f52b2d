// Stand-in for the Weex SDK's HTTP adapter type, which no registry serves.
package com.taobao.weex.adapter;

/**
 * The engine's network adapter type; nothing here calls a member of it.
 */
public interface IWXHttpAdapter {
}
