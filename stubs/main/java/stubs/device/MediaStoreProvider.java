/*
 * Answers the picker's image and video queries with matching files found directly in the DCIM
 * folder, taken in path order, one row per file filled from the requested columns; ids count every
 * listed file, and nothing is stored.
 */
package stubs.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plain stand-in for the device's media store (authority "media"): answers the image, video and
 * video-thumbnail queries of the picker with the picture and video files in the device's DCIM
 * folder. Ids follow the files' names; date_added is the file's time in seconds; a video's
 * duration comes from the device's decoder (MediaMetadataRetriever), and is empty (null) for a
 * video it has not read. No thumbnails are stored.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "mkv", "webm", "mov");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean video = uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        if (!video && !uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            return new MatrixCursor(projection);
        }
        List<Object[]> rows = new ArrayList<>();
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                if ((video ? VIDEOS : IMAGES).contains(suffix)) {
                    rows.add(row(projection, i + 1, files[i], video));
                }
            }
        }
        // Selection and its arguments are ignored, and only a "<column> desc" order is applied,
        // compared as numbers, unlike the platform media provider, which applies all of them as
        // SQL.
        if (sortOrder != null && sortOrder.endsWith(" desc")) {
            int column = Arrays.asList(projection).indexOf(sortOrder.substring(0, sortOrder.length() - 5));
            rows.sort((a, b) -> Long.compare(Long.parseLong(b[column].toString()), Long.parseLong(a[column].toString())));
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    private Object[] row(String[] projection, int id, File file, boolean video) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case MediaStore.MediaColumns._ID:
                    row[i] = id;
                    break;
                case MediaStore.MediaColumns.DATA:
                    row[i] = file.getPath();
                    break;
                case MediaStore.MediaColumns.DATE_ADDED:
                    row[i] = file.lastModified() / 1000;
                    break;
                case MediaStore.MediaColumns.DURATION:
                    row[i] = video ? duration(file) : Long.valueOf(0);
                    break;
            }
        }
        return row;
    }

    private Long duration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? null : Long.valueOf(duration);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given here, and insert, delete and update change nothing, unlike the
        // platform media provider.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
