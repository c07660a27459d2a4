package com.yanzhenjie.nohttp;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Part of the NoHttp replacement (see NoHttp): sends a Bitmap as a JPEG.
 */
public class BitmapBinary extends BasicBinary {

    private final Bitmap bitmap;

    public BitmapBinary(Bitmap bitmap, String fileName) {
        super(fileName, "image/jpeg");
        this.bitmap = bitmap;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
            throw new IOException("bitmap not compressed");
        }
    }
}
