package com.eldero.android.complat.http.callback;

/**
 * Answer of a request, delivered on the main thread: the body on success, else the HTTP code (or
 * -1 when no answer came) and a message.
 */
public interface RequestCallBack<T> {

    void onSuccess(T result);

    /**
     * code is -1 when the request failed before any status came.
     */
    void onFail(int code, String msg);
}
