package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.RequestMethod;

/**
 * Part of the NoHttp replacement (see com.yanzhenjie.nohttp.NoHttp): a file to fetch into
 * folder/fileName. The file is always fetched whole; isRange is taken for the library's
 * signature only.
 */
public class DownloadRequest {

    final String url;
    final RequestMethod method;
    final String folder;
    final String fileName;
    final boolean deleteOld;

    public DownloadRequest(String url, RequestMethod method, String folder, String fileName, boolean isRange,
                           boolean isDeleteOld) {
        this.url = url;
        this.method = method;
        this.folder = folder;
        this.fileName = fileName;
        this.deleteOld = isDeleteOld;
    }
}
