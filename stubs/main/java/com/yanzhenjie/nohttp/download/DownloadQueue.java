/*
 * Each download is always fetched whole from the first byte: onStart always reports isResume as
 * false and a range size of 0, where NoHttp's own queue can resume a partly fetched file with a
 * range request.
 */
package com.yanzhenjie.nohttp.download;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.Headers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Part of the NoHttp replacement (see com.yanzhenjie.nohttp.NoHttp): runs downloads one at a
 * time on a worker thread and tells the listener on the main thread. The file is written under
 * a temporary name and renamed when complete.
 */
public class DownloadQueue {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void add(int what, DownloadRequest request, SimpleDownloadListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            File target = new File(request.folder, request.fileName);
            File part = new File(request.folder, request.fileName + ".part");
            HttpURLConnection conn = null;
            try {
                target.getParentFile().mkdirs();
                if (request.deleteOld) {
                    target.delete();
                }
                conn = (HttpURLConnection) new URL(request.url).openConnection();
                conn.setRequestMethod(request.method.name());
                int code = conn.getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code);
                }
                long total = conn.getContentLengthLong();
                Headers headers = new Headers(conn.getHeaderFields());
                main.post(() -> listener.onStart(what, false, 0, headers, total));
                long count = 0;
                long start = System.currentTimeMillis();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        count += n;
                        int progress = total > 0 ? (int) (count * 100 / total) : 0;
                        long speed = count * 1000 / Math.max(1, System.currentTimeMillis() - start);
                        long fileCount = count;
                        main.post(() -> listener.onProgress(what, progress, fileCount, speed));
                    }
                }
                if (!part.renameTo(target)) {
                    throw new IOException("cannot write " + target);
                }
                main.post(() -> listener.onFinish(what, target.getPath()));
            } catch (Exception e) {
                part.delete();
                main.post(() -> listener.onDownloadError(what, e));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }
}
