package org.sytavik.wbpalmstar.engine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.EUExFileUpload;
import org.sytavik.wbpalmstar.plugin.uexmusicplayer.EUExMusicPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import stubs.device.Decoder;
import stubs.device.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The shortest example host: it does the engine's part and no more. It starts the engine
 * (resources, the device's media store and decoder), creates a page Activity with its browser view and the
 * named plug-in, calls the named method with the page's JSON, lets Android start the screen that
 * the call asks for, and prints that screen (its class and visible texts) and every
 * "javascript:" callback.
 *
 * mvn -q test -Dtest=ExampleHost -Dcall=uexFileUpload.selectFile -Djson='{...}' [-Dmedia=folder]
 *
 * With -Dcall naming an Activity class instead, Android starts it with the JSON's keys as
 * string extras.
 *
 * The files of -Dmedia go into the device's DCIM folder, where the media store finds them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** The page, with the scripts its browser view was given, in order. */
    public static class Page {
        public final Activity activity;
        public final EBrowserView browserView;
        public final List<String> callbacks = new ArrayList<>();

        Page(Activity activity) {
            this.activity = activity;
            browserView = new EBrowserView(activity) {
                @Override
                public void loadUrl(String url) {
                    callbacks.add(url);
                    System.out.println("callback: " + url);
                    super.loadUrl(url);
                }
            };
        }
    }

    /** Starts the engine and opens a page, as the app does before a page calls a plug-in. */
    public static Page startPage() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        EUExUtil.init(activity);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Decoder.install();
        return new Page(activity);
    }

    /** Puts a file where the device's camera would, so the media store lists it. */
    public static File addMedia(File file) throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        File copy = new File(dcim, file.getName());
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (copy.getName().toLowerCase().endsWith(".mp4")) {
            Decoder.register(copy);
        }
        return copy;
    }

    /** The plug-in that a page names, as the engine creates it. */
    public static EUExBase plugin(String name, Page page) {
        if (name.equals("uexFileUpload")) {
            return new EUExFileUpload(page.activity, page.browserView);
        }
        return new EUExMusicPlayer(page.activity, page.browserView);
    }

    /** Calls a plug-in's method with the page's JSON as params[0], as the engine does. */
    public static void call(EUExBase plugin, String method, String json) throws Exception {
        plugin.getClass().getMethod(method, String[].class).invoke(plugin, (Object) new String[]{json});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the Activity that `from` asked Android for, if any, and returns it. */
    public static Activity next(Activity from) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no such activity: " + intent.getComponent().getClassName(), e);
        }
    }

    /** Starts an Activity by class name with the given string extras, as Android does. */
    public static Activity start(String className, JSONObject extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(className));
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, extras.getString(key));
        }
        return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup().get();
    }

    /** The visible texts under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void run() throws Exception {
        String call = System.getProperty("call", "");
        Page page = startPage();
        String media = System.getProperty("media");
        if (media != null) {
            File[] files = new File(media).listFiles();
            for (File file : files == null ? new File[0] : files) {
                addMedia(file);
            }
        }
        Activity screen;
        if (call.startsWith("uex")) {
            int dot = call.indexOf('.');
            call(plugin(call.substring(0, dot), page), call.substring(dot + 1), System.getProperty("json", "{}"));
            screen = next(page.activity);
        } else {
            screen = start(call, new JSONObject(System.getProperty("json", "{}")));
        }
        if (screen != null) {
            System.out.println("screen: " + screen.getClass().getName() + " " + texts(screen.getWindow().getDecorView()));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
    }
}
