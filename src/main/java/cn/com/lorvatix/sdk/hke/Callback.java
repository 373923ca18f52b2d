/*
 * Delivers the outcome of an asynchronous task: onResult gets the data on success, and onError
 * gets the failure.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.Keep;

/**
 * 回调接口
 *
 * @param <T> 任务成功执行时返回的数据类型。
 */
@Keep
public interface Callback<T> {
    @Keep
    void onResult(T result);

    @Keep
    void onError(HKEException e);
}
