package org.sytavik.wbpalmstar.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.sytavik.wbpalmstar.engine.ExampleHost;
import org.sytavik.wbpalmstar.engine.ExampleHost.Page;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.activity.AllActivity;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.activity.EditActivity;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.activity.UploadJobActivity;
import org.sytavik.wbpalmstar.plugin.ueximage.crop.WebViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.sytavik.wbpalmstar.engine.ExampleHost.texts;

/**
 * Each start opens its screen, called as the engine calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartsTest {

    private static final String HOST = "\"host\":\"http://127.0.0.1:9\",\"token\":\"t\"";
    private Page page;

    @Before
    public void setUp() {
        page = ExampleHost.startPage();
    }

    private Activity open(String plugin, String method, String json) throws Exception {
        ExampleHost.call(ExampleHost.plugin(plugin, page), method, json);
        return ExampleHost.top();
    }

    @Test
    public void selectFileOpensThePicker() throws Exception {
        Activity screen = open("uexFileUpload", "selectFile", "{" + HOST + ",\"isMore\":true}");
        assertTrue(screen instanceof AllActivity);
        assertTrue(texts(screen.getWindow().getDecorView()).contains("所有照片和视频"));
    }

    @Test
    public void editClassAnnexOpensTheGridOfTheAnnexes() throws Exception {
        Activity screen = open("uexFileUpload", "editClassAnnex", "{" + HOST + ",\"classId\":\"c1\",\"annexList\":["
                + "{\"attenId\":\"1\",\"attenUrl\":\"http://127.0.0.1:9/a.jpg\",\"attenFType\":40,\"order\":\"1\"},"
                + "{\"attenId\":\"2\",\"attenUrl\":\"http://127.0.0.1:9/v.mp4\",\"attenFType\":20,\"order\":\"2\"}]}");
        assertTrue(screen instanceof EditActivity);
        RecyclerView grid = ExampleHost.grid(1);
        assertEquals(2, grid.getAdapter().getItemCount());
        int video = EUExUtil.getResIdID("iv_video");
        assertEquals(View.GONE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(video).getVisibility());
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(1).itemView.findViewById(video).getVisibility());
    }

    @Test
    public void submitJobOpensTheEditor() throws Exception {
        Activity screen = open("uexFileUpload", "submitJob", "{" + HOST + ",\"classTaskId\":\"1\",\"taskId\":\"2\","
                + "\"userId\":\"3\",\"userType\":\"1\",\"status\":\"0\",\"command\":\"0\"}");
        assertTrue(screen instanceof UploadJobActivity);
        assertTrue(texts(screen.getWindow().getDecorView()).contains("下一步"));
    }

    @Test
    public void playMusicShowsThePlayer() throws Exception {
        ExampleHost.call(ExampleHost.plugin("uexMusicPlayer", page), "playMusic",
                "{\"title\":\"下雪那天\",\"attenUrl\":\"http://127.0.0.1:9/a.mp3\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("下雪那天"));
    }

    @Test
    public void webViewActivityShowsTheLynPageAndKeepsLinksInside() throws Exception {
        Activity screen = ExampleHost.start(WebViewActivity.class.getName(),
                new JSONObject().put("LYN", "http://127.0.0.1:9/page.html"));
        WebView webView = screen.findViewById(EUExUtil.getResIdID("webView"));
        assertEquals("http://127.0.0.1:9/page.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:9/next.html"));
        assertEquals("http://127.0.0.1:9/next.html", shadowOf(webView).getLastLoadedUrl());
    }
}
