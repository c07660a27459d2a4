package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Part of the NoHttp replacement (see com.yanzhenjie.nohttp.NoHttp): sends requests on worker
 * threads and tells the listener on the main thread.
 */
public enum AsyncRequestExecutor {
    INSTANCE;

    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    public <T> void execute(int what, Request<T> request, SimpleResponseListener<T> listener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Response<T> response = request.perform();
            mainHandler.post(() -> {
                if (response.isSucceed()) {
                    listener.onSucceed(what, response);
                } else {
                    listener.onFailed(what, response);
                }
                listener.onFinish(what);
            });
        });
    }
}
