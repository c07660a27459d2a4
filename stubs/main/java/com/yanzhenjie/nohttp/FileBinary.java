package com.yanzhenjie.nohttp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Part of the NoHttp replacement (see NoHttp): sends a file's bytes.
 */
public class FileBinary extends BasicBinary {

    private final File file;

    public FileBinary(File file, String fileName, String mimeType) {
        super(fileName, mimeType);
        this.file = file;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        Files.copy(file.toPath(), out);
    }
}
