package com.yanzhenjie.nohttp.rest;

/**
 * Part of the NoHttp replacement (see com.yanzhenjie.nohttp.NoHttp): told on the main thread
 * how a request went; then onFinish.
 */
public class SimpleResponseListener<T> {

    public void onSucceed(int what, Response<T> response) {
    }

    public void onFailed(int what, Response<T> response) {
    }

    public void onFinish(int what) {
    }
}
