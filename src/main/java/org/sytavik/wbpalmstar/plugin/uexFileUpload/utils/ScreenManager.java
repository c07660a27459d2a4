package org.sytavik.wbpalmstar.plugin.uexFileUpload.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * The plug-in's open screens, so that a finished upload can close them all at once.
 */
public class ScreenManager {

    private static ScreenManager instance;
    private final Stack<Activity> activities = new Stack<>();

    public static ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    public void pushActivity(Activity activity) {
        activities.push(activity);
    }

    /**
     * Finishes every screen pushed since the last call, newest first.
     */
    public void popAllActivitys() {
        while (!activities.isEmpty()) {
            Activity activity = activities.pop();
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
