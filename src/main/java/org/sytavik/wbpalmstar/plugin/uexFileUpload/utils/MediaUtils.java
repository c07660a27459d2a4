package org.sytavik.wbpalmstar.plugin.uexFileUpload.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Frames of the device's videos.
 */
public class MediaUtils {

    /**
     * The first frame of the video at path, from the device's decoder, or null when it gives
     * none. id is the video's row in the media store.
     */
    public static Bitmap getVideoThumbnail(String path, int id) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
