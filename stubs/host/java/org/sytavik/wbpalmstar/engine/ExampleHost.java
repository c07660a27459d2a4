package org.sytavik.wbpalmstar.engine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.EUExFileUpload;
import org.sytavik.wbpalmstar.plugin.uexmusicplayer.EUExMusicPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.device.Decoder;
import stubs.device.MediaStoreProvider;
import stubs.server.SchoolServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The shortest example host: it does the engine's part and no more. It starts the engine
 * (resources, the device's media store and decoder) and the school server replacement, creates a
 * page Activity with its browser view and the named plug-in, calls the named method with the
 * page's JSON, lets Android start the screens that the plug-in asks for, taps what -Dtaps names,
 * and prints the screen on top (its class and visible texts) and every "javascript:" callback.
 *
 * mvn -q test -Dtest=ExampleHost -Dcall=uexFileUpload.selectFile -Djson='{"host":"$SERVER",...}'
 *     [-Dmedia=folder] [-Dtaps=item:0,tv_upload]
 *
 * "$SERVER" in the JSON stands for the school server's address. The files of -Dmedia go into the
 * device's DCIM folder, where the media store finds them. Taps: a view's id name or text,
 * item:N for the N-th tile of the screen's list, drag:N:M to drag the N-th tile onto the M-th,
 * swipe:N to fling the N-th tile sideways, text:ID=TEXT to type into a field, back for the back
 * key; also wait:N (seconds), page:METHOD (the page calls the plug-in's method) and
 * phone:ringing|offhook|idle (a phone call's state). A disabled view is not tapped. With -Dcall
 * naming an Activity class instead, Android starts it with the JSON's keys as string extras.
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

    /** Android's part: the open screens, oldest first, and who started each for which request. */
    private static final List<Activity> screens = new ArrayList<>();
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private static final Map<Activity, IntentForResult> requests = new HashMap<>();
    private static final Map<Activity, Activity> starters = new HashMap<>();

    /** Starts the engine and opens a page, as the app does before a page calls a plug-in. The ringer is on. */
    public static Page startPage() {
        screens.clear();
        controllers.clear();
        requests.clear();
        starters.clear();
        Activity activity = Robolectric.setupActivity(Activity.class);
        screens.add(activity);
        EUExUtil.init(activity);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Decoder.install();
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        return new Page(activity);
    }

    /** The school server replacement on a free port, storing files in a new folder. */
    public static SchoolServer startServer() throws Exception {
        return new SchoolServer(0, Files.createTempDirectory("school").toFile());
    }

    /** Puts a file where the device's camera would, so the media store lists it. */
    public static File addMedia(File file) throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        File copy = new File(dcim, file.getName());
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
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
        settle();
    }

    /** Starts an Activity by class name with the given string extras, as Android does. */
    public static Activity start(String className, JSONObject extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(className));
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, extras.getString(key));
        }
        open(new IntentForResult(intent, -1));
        return top();
    }

    /** The screen on top. */
    public static Activity top() {
        return screens.get(screens.size() - 1);
    }

    /**
     * Runs the main thread's due work, starts the screens that were asked for (a singleTask one
     * that is open comes back to the top with the new intent), and closes finished screens,
     * handing their results to whoever started them for a result.
     */
    public static void settle() {
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            IntentForResult started = shadowOf(screens.get(0)).getNextStartedActivityForResult();
            if (started != null) {
                open(started);
                changed = true;
            }
            for (Activity screen : new ArrayList<>(screens)) {
                if (screen.isFinishing()) {
                    close(screen);
                    changed = true;
                }
            }
        }
    }

    private static void open(IntentForResult started) {
        Activity starter = top();
        try {
            Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
            boolean singleTask = false;
            try {
                singleTask = RuntimeEnvironment.getApplication().getPackageManager()
                        .getActivityInfo(started.intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
            } catch (PackageManager.NameNotFoundException e) {
                // another program's screen, such as the PDF viewer, declared by the host app
            }
            for (int i = 0; i < screens.size(); i++) {
                Activity open = screens.get(i);
                if (singleTask && type.isInstance(open) && !open.isFinishing()) {
                    for (Activity above : new ArrayList<>(screens.subList(i + 1, screens.size()))) {
                        above.finish();
                        close(above);
                    }
                    controllers.get(open).newIntent(started.intent);
                    return;
                }
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, started.intent).setup();
            screens.add(controller.get());
            controllers.put(controller.get(), controller);
            requests.put(controller.get(), started);
            starters.put(controller.get(), starter);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start " + started.intent, e);
        }
    }

    private static void close(Activity screen) {
        if (!screens.remove(screen)) {
            return;
        }
        IntentForResult request = requests.get(screen);
        Activity starter = starters.get(screen);
        if (request != null && request.requestCode >= 0 && starter != null && !starter.isFinishing()) {
            shadowOf(starter).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
    }

    /** Settles until the condition holds, for up to 30 seconds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The dialog on top, if one is showing. */
    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * Taps the view with that id name, or else that text, in the dialog on top or the top screen.
     * As with a touch, a disabled view does nothing.
     */
    public static void tap(String name) {
        View view = view(name);
        if (!view.isEnabled()) {
            System.out.println("disabled: " + name);
            return;
        }
        view.performClick();
        settle();
    }

    /** Types the text into the field with that id name, in the dialog on top or the top screen. */
    public static void type(String name, String text) {
        ((TextView) view(name)).setText(text);
        settle();
    }

    private static View view(String name) {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        View view = find(root, EUExUtil.getResIdID(name), name);
        if (view == null) {
            throw new IllegalStateException("no view " + name + " on " + texts(root));
        }
        return view;
    }

    /** The top screen's list, scrolled to its n-th tile and laid out. */
    public static RecyclerView grid(int n) {
        RecyclerView list = top().findViewById(EUExUtil.getResIdID("recycler_view"));
        list.scrollToPosition(n);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list;
    }

    /** Taps the n-th tile of the top screen's list. */
    public static void tapItem(int n) {
        grid(n).findViewHolderForAdapterPosition(n).itemView.performClick();
        settle();
    }

    /** Long-presses the from-th tile of the top screen's list and drags it a little past the to-th. */
    public static void drag(int from, int to) {
        RecyclerView list = grid(from);
        View start = list.findViewHolderForAdapterPosition(from).itemView;
        View end = list.findViewHolderForAdapterPosition(to).itemView;
        float dx = end.getX() - start.getX();
        float dy = end.getY() - start.getY();
        dx += Math.signum(dx) * end.getWidth() / 3f;
        dy += Math.signum(dy) * end.getHeight() / 3f;
        touch(list, start, dx, dy, ViewConfiguration.getLongPressTimeout() + 100, 50);
    }

    /** Flings the n-th tile of the top screen's list sideways across its width, with no long press. */
    public static void swipe(int n) {
        RecyclerView list = grid(n);
        View tile = list.findViewHolderForAdapterPosition(n).itemView;
        touch(list, tile, tile.getWidth(), 0, 0, 5);
    }

    /** A finger put on the tile's middle, held, then moved by dx and dy in 20 steps, and lifted. */
    private static void touch(RecyclerView list, View tile, float dx, float dy, long holdMillis, long stepMillis) {
        float x = tile.getX() + tile.getWidth() / 2f;
        float y = tile.getY() + tile.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        for (int step = 1; step <= 20; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * step / 20, y + dy * step / 20, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle();
    }

    private static View find(View view, int id, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((id != 0 && view.getId() == id) || (view instanceof TextView && ((TextView) view).getText().toString().equals(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible texts under a view, in layout order, with the address each web view shows. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof WebView) {
            texts.add(((WebView) view).getUrl());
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
        Page page = startPage();
        SchoolServer server = startServer();
        System.out.println("school server: " + server.getAddress());
        String media = System.getProperty("media");
        File[] files = media == null ? null : new File(media).listFiles();
        for (File file : files == null ? new File[0] : files) {
            addMedia(file);
        }
        String call = System.getProperty("call", "");
        String json = System.getProperty("json", "{}").replace("$SERVER", server.getAddress());
        EUExBase plugin = null;
        if (call.startsWith("uex")) {
            int dot = call.indexOf('.');
            plugin = plugin(call.substring(0, dot), page);
            call(plugin, call.substring(dot + 1), json);
        } else {
            start(call, new JSONObject(json));
        }
        for (String step : System.getProperty("taps", "").split(",")) {
            quiet();
            if (step.startsWith("wait:")) {
                for (int i = 0; i < Integer.parseInt(step.substring(5)); i++) {
                    quiet();
                }
            } else if (step.startsWith("page:")) {
                call(plugin, step.substring(5), "{}");
            } else if (step.startsWith("phone:")) {
                // in the order of TelephonyManager.CALL_STATE_IDLE, _RINGING and _OFFHOOK (0, 1, 2)
                String[] states = {"idle", "ringing", "offhook"};
                shadowOf(page.activity.getSystemService(TelephonyManager.class)).setCallState(Arrays.asList(states).indexOf(step.substring(6)));
                settle();
                System.out.println("player " + (Decoder.players.get(Decoder.players.size() - 1).isPlaying() ? "playing" : "paused"));
            } else if (step.startsWith("item:")) {
                tapItem(Integer.parseInt(step.substring(5)));
            } else if (step.startsWith("drag:")) {
                drag(Integer.parseInt(step.split(":")[1]), Integer.parseInt(step.split(":")[2]));
            } else if (step.startsWith("swipe:")) {
                swipe(Integer.parseInt(step.substring(6)));
            } else if (step.startsWith("text:")) {
                type(step.substring(5, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
            } else if (step.equals("back")) {
                top().onBackPressed();
            } else if (!step.isEmpty()) {
                tap(step);
            }
        }
        quiet();
        System.out.println("screen: " + top().getClass().getName() + " " + texts(top().getWindow().getDecorView()));
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        server.stop();
    }

    /** Lets a second pass on the device (its main looper and media player) and for background work. */
    private static void quiet() throws InterruptedException {
        long end = SystemClock.uptimeMillis() + 1000;
        while (SystemClock.uptimeMillis() < end) {
            settle();
            Thread.sleep(20);
        }
    }
}
