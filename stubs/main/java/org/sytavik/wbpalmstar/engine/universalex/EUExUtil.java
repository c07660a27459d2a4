package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

/**
 * Stand-in for the engine's resource helper: looks resources up by name in the app's package.
 * The engine calls init with the app's context when it starts.
 */
public class EUExUtil {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static int getResLayoutID(String name) {
        return getResID(name, "layout");
    }

    public static int getResIdID(String name) {
        return getResID(name, "id");
    }

    public static int getResDrawableID(String name) {
        return getResID(name, "drawable");
    }

    public static int getResStyleID(String name) {
        return getResID(name, "style");
    }

    public static int dipToPixels(int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static int getResID(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
