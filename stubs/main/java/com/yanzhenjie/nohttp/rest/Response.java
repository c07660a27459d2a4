package com.yanzhenjie.nohttp.rest;

/**
 * Part of the NoHttp replacement (see com.yanzhenjie.nohttp.NoHttp): the parsed answer of a
 * request, or the reason it failed.
 */
public class Response<T> {

    private final int responseCode;
    private final T result;
    private final Exception exception;

    Response(int responseCode, T result, Exception exception) {
        this.responseCode = responseCode;
        this.result = result;
        this.exception = exception;
    }

    public T get() {
        return result;
    }

    boolean isSucceed() {
        return exception == null;
    }

    @Override
    public String toString() {
        return "Response{code=" + responseCode + ", result=" + result + ", exception=" + exception + "}";
    }
}
