package org.sytavik.wbpalmstar.plugin.uexFileUpload.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * The current local time, e.g. "2026-12-16 16:39".
     */
    public static String getNowTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * A duration in milliseconds as minutes and seconds, e.g. 65000 gives "01:05"; an hour or
     * more gives hours too, e.g. "1:02:05".
     */
    public static String getTimeFromMillisecond(long millisecond) {
        long seconds = millisecond / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
