package com.yanzhenjie.nohttp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Part of the NoHttp replacement (see NoHttp): a file part of a multipart request.
 */
public abstract class BasicBinary {

    private final String fileName;
    private final String mimeType;

    protected BasicBinary(String fileName, String mimeType) {
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public abstract void writeTo(OutputStream out) throws IOException;
}
