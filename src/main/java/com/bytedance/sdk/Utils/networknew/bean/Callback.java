package com.bytedance.sdk.Utils.networknew.bean;

/**
 * Receives the result of a MyHttpTool request on the main thread.
 */
public interface Callback<T> {

    void onSucceed(T result);

    void onFailed(Throwable t);
}
