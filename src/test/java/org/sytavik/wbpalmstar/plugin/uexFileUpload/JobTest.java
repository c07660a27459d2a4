package org.sytavik.wbpalmstar.plugin.uexFileUpload;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.wbpalmstar.engine.ExampleHost;
import org.sytavik.wbpalmstar.engine.ExampleHost.Page;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.activity.AllActivity;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.activity.PreviewActivity;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.activity.PreviewJobActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.server.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.sytavik.wbpalmstar.engine.ExampleHost.dialog;
import static org.sytavik.wbpalmstar.engine.ExampleHost.tap;
import static org.sytavik.wbpalmstar.engine.ExampleHost.tapItem;
import static org.sytavik.wbpalmstar.engine.ExampleHost.texts;
import static org.sytavik.wbpalmstar.engine.ExampleHost.top;
import static org.sytavik.wbpalmstar.engine.ExampleHost.until;

/**
 * Writing a job with attachments, saving it as a draft and submitting it.
 */
@RunWith(RobolectricTestRunner.class)
public class JobTest {

    private static final String HANDLED = "javascript:if(uexFileUpload.submitJobHandle){uexFileUpload.submitJobHandle('');}";
    private Page page;
    private EUExBase plugin;
    private SchoolServer server;
    private String pdf;

    @Before
    public void setUp() throws Exception {
        page = ExampleHost.startPage();
        plugin = ExampleHost.plugin("uexFileUpload", page);
        server = ExampleHost.startServer();
        long now = System.currentTimeMillis();
        Fixtures.media("a.jpg", now);
        Fixtures.media("short.mp4", now - 10000);
        pdf = Fixtures.upload(server, "w.pdf", "%PDF-1.4 homework".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A draft saved by an earlier visit, with the given attachments. */
    private void draft(String attachList) throws Exception {
        Fixtures.post(server, "/api/task/save", "{\"classTaskId\":\"1\",\"taskId\":\"2\",\"userId\":\"3\",\"userType\":\"1\","
                + "\"title\":\"作业一\",\"content\":\"读课文\",\"action\":10,\"attachList\":" + attachList + "}");
    }

    private JsonObject draft() throws Exception {
        String answer = new String(new URL(server.getAddress() + "/api/task/draft/1/2/3/1?token=t").openStream().readAllBytes(), StandardCharsets.UTF_8);
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("body");
    }

    private String attachment(String mode, String type, String url) {
        return "{\"attenFType\":\"" + type + "\",\"attenMode\":\"" + mode + "\",\"attenName\":\"w." + mode + "\",\"attenUrl\":\"" + url + "\"}";
    }

    private void submitJob(String status) throws Exception {
        submitJob(server.getAddress(), status);
    }

    private void submitJob(String host, String status) throws Exception {
        ExampleHost.call(plugin, "submitJob", "{\"token\":\"t\",\"host\":\"" + host + "\",\"classTaskId\":\"1\","
                + "\"taskId\":\"2\",\"userId\":\"3\",\"userType\":\"1\",\"status\":\"" + status + "\",\"command\":\"0\"}");
        if (!status.equals("0")) {
            until(() -> ((EditText) top().findViewById(EUExUtil.getResIdID("et_title"))).getText().toString().equals("作业一"));
        }
    }

    private int tiles() {
        return ((RecyclerView) top().findViewById(EUExUtil.getResIdID("recycler_view"))).getAdapter().getItemCount();
    }

    @Test
    public void aSavedJobOpensAgainAsTheDraft() throws Exception {
        draft("[" + attachment("pdf", "10", pdf) + "]");
        submitJob("10");
        assertEquals(2, tiles());
        tapItem(1);
        assertTrue(top() instanceof AllActivity);
        tapItem(1);
        tap("tv_upload");
        tapItem(2);
        tapItem(1);
        assertEquals("最多只能选择一个视频", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof AllActivity);
        tapItem(0);
        tap("tv_upload");
        assertEquals(4, tiles());
        tap("tv_save");
        until(() -> page.callbacks.contains(HANDLED));
        assertTrue(top() == page.activity);

        JsonArray attachList = draft().getAsJsonArray("attachList");
        assertEquals(10, draft().get("action").getAsInt());
        assertEquals(pdf, attachList.get(0).getAsJsonObject().get("attenUrl").getAsString());
        assertEquals("20", attachList.get(1).getAsJsonObject().get("attenFType").getAsString());
        assertTrue(attachList.get(1).getAsJsonObject().get("videoCoverUrl").getAsString().endsWith(".jpg"));
        assertEquals("40", attachList.get(2).getAsJsonObject().get("attenFType").getAsString());

        submitJob("10");
        assertEquals(4, tiles());
        assertEquals("读课文", ((EditText) top().findViewById(EUExUtil.getResIdID("et_content"))).getText().toString());
    }

    @Test
    public void aDraftWithAttachmentsAndNoContentCanBeSavedAgain() throws Exception {
        Fixtures.post(server, "/api/task/save", "{\"classTaskId\":\"1\",\"taskId\":\"2\",\"userId\":\"3\",\"userType\":\"1\","
                + "\"title\":\"作业一\",\"content\":\"\",\"action\":10,\"attachList\":[" + attachment("pdf", "10", pdf) + "]}");
        submitJob("10");
        assertTrue(top().findViewById(EUExUtil.getResIdID("tv_next")).isEnabled());
        assertTrue(top().findViewById(EUExUtil.getResIdID("tv_save")).isEnabled());
    }

    @Test
    public void aVideoUploadAnsweredWithNoFileShowsTheErrorDialog() throws Exception {
        submitJob(Fixtures.emptyVideoUploads(), "0");
        ExampleHost.type("et_title", "作业二");
        tapItem(0);
        tapItem(1);
        tap("tv_upload");
        tap("tv_save");
        until(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("保存草稿失败"));
        assertTrue(page.callbacks.isEmpty());
    }

    @Test
    public void aPdfDownloadThatBreaksOffIsReported() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = socket; Socket client = s.accept()) {
                client.getInputStream().read(new byte[8192]);
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\n%PDF\r\n".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        draft("[" + attachment("pdf", "10", "http://127.0.0.1:" + socket.getLocalPort() + "/w.pdf") + "]");
        submitJob("10");
        tapItem(0);
        until(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(dialog());
    }

    @Test
    public void aPreviewedJobIsSubmitted() throws Exception {
        draft("[" + attachment("jpg", "40", pdf.replace("w.pdf", "p.jpg")) + "]");
        submitJob("10");
        tap("tv_next");
        assertTrue(top() instanceof PreviewJobActivity);
        assertTrue(texts(top().getWindow().getDecorView()).containsAll(List.of("作业一", "读课文")));
        tap("tv_submit");
        tap("提交");
        until(() -> page.callbacks.contains(HANDLED));
        assertEquals(20, draft().get("action").getAsInt());
        assertEquals(1, draft().getAsJsonArray("attachList").size());
    }

    @Test
    public void aFailedSaveIsRetriedFromTheErrorDialog() throws Exception {
        submitJob("0");
        ((EditText) top().findViewById(EUExUtil.getResIdID("et_title"))).setText("标题");
        EditText content = top().findViewById(EUExUtil.getResIdID("et_content"));
        content.setText("字".repeat(3001));
        assertEquals(3000, content.getText().length());
        int port = Integer.parseInt(server.getAddress().substring(server.getAddress().lastIndexOf(':') + 1));
        server.stop();
        tap("iv_back");
        assertTrue(texts(dialog().getWindow().getDecorView()).containsAll(List.of("保存", "不保存", "取消")));
        tap("保存");
        until(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("保存草稿失败"));
        server = new SchoolServer(port, Files.createTempDirectory("school").toFile());
        tap("重新保存");
        until(() -> page.callbacks.contains(HANDLED));
        assertEquals("标题", draft().get("taskName").getAsString());
    }

    @Test
    public void attachmentsOpenTheirViewersAndCanBeRemoved() throws Exception {
        String mp3 = Fixtures.upload(server, "s.mp3", Fixtures.mp3(10));
        draft("[" + attachment("pdf", "10", pdf) + "," + attachment("mp3", "10", mp3) + ","
                + attachment("jpg", "40", pdf.replace("w.pdf", "p.jpg")) + "]");
        submitJob("10");
        tapItem(0);
        until(() -> top() instanceof MuPDFActivity);
        String shown = texts(top().getWindow().getDecorView()).get(0);
        assertTrue(shown, shown.endsWith("(17 bytes)"));
        top().finish();
        ExampleHost.settle();
        tapItem(1);
        until(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("w.mp3"));
        SeekBar seekBar = dialog().findViewById(EUExUtil.getResIdID("seek_bar"));
        until(() -> seekBar.getProgress() == seekBar.getMax());
        tap("iv_close");
        tapItem(2);
        assertTrue(top() instanceof PreviewActivity);
        assertEquals("3/3", ((TextView) top().findViewById(EUExUtil.getResIdID("tv_title"))).getText().toString());
        top().finish();
        ExampleHost.settle();
        ExampleHost.grid(0).findViewHolderForAdapterPosition(0).itemView.findViewById(EUExUtil.getResIdID("iv_del")).performClick();
        ExampleHost.settle();
        assertEquals(3, tiles());
        tap("tv_save");
        until(() -> page.callbacks.contains(HANDLED));
        JsonArray attachList = draft().getAsJsonArray("attachList");
        assertEquals(2, attachList.size());
        assertEquals(mp3, attachList.get(0).getAsJsonObject().get("attenUrl").getAsString());
    }
}
