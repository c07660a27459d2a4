package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Plain stand-in for the SiliCompressor video compressor (not served by any registry here). That
 * library transcodes with the device's video codec, which none here has, so compressVideo copies
 * the video into the given folder under a new name and returns its path, as the real one returns
 * the path of the file it wrote there.
 */
public class SiliCompressor {

    private SiliCompressor() {
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor();
    }

    public String compressVideo(String videoFilePath, String destinationDir) throws IOException {
        File out = new File(destinationDir, "VIDEO_" + System.currentTimeMillis() + ".mp4");
        Files.copy(new File(videoFilePath).toPath(), out.toPath());
        return out.getPath();
    }
}
