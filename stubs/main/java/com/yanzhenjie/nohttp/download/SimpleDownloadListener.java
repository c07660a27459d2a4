package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.Headers;

/**
 * Part of the NoHttp replacement (see com.yanzhenjie.nohttp.NoHttp): told on the main thread
 * how a download goes.
 */
public class SimpleDownloadListener {

    public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
    }

    public void onProgress(int what, int progress, long fileCount, long speed) {
    }

    public void onDownloadError(int what, Exception exception) {
    }

    public void onFinish(int what, String filePath) {
    }
}
