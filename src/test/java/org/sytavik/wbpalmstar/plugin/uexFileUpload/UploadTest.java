/*
 * Tests the uexFileUpload selectFile flow: the media grid, checking tiles, the upload button
 * count, preview, the album list and uploads. Uploads go to the school server replacement, and the
 * results are the scripts the page receives. Each test opens a page and a new server and seeds
 * four media files. tearDown stops whichever server the field holds, including one a test swapped
 * in. With isMore true, the checked items are saved as class annexes. With false, one photo comes
 * back to the page as its uploaded item and nothing is saved.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload;

import android.os.Environment;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.sytavik.wbpalmstar.engine.ExampleHost;
import org.sytavik.wbpalmstar.engine.ExampleHost.Page;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.activity.AlbumActivity;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.activity.AllActivity;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.activity.PreviewActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ConcurrentModificationException;
import java.util.List;

import stubs.server.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.sytavik.wbpalmstar.engine.ExampleHost.tap;
import static org.sytavik.wbpalmstar.engine.ExampleHost.tapItem;
import static org.sytavik.wbpalmstar.engine.ExampleHost.texts;
import static org.sytavik.wbpalmstar.engine.ExampleHost.top;
import static org.sytavik.wbpalmstar.engine.ExampleHost.until;

/**
 * Picking photos and videos and uploading them to the school server as class annexes.
 * The grid shows, newest first: photos a and b, then a 15 s and a 25 s video.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private Page page;
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        page = ExampleHost.startPage();
        server = ExampleHost.startServer();
        // The timestamps are 10 s apart, so the grid order is fixed, newest first: a.jpg 0, b.jpg
        // 1, short.mp4 2, long.mp4 3. Tests tap tiles by these indexes.
        long now = System.currentTimeMillis();
        Fixtures.media("a.jpg", now);
        Fixtures.media("b.jpg", now - 10000);
        Fixtures.media("short.mp4", now - 20000);
        Fixtures.media("long.mp4", now - 30000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void selectFile(boolean isMore) throws Exception {
        selectFile(server.getAddress(), isMore);
    }

    /**
     * This overload lets a test point the plug-in at a different server, such as the one from
     * Fixtures.emptyVideoUploads.
     */
    private void selectFile(String host, boolean isMore) throws Exception {
        ExampleHost.call(ExampleHost.plugin("uexFileUpload", page), "selectFile", "{\"host\":\"" + host
                + "\",\"token\":\"t\",\"classId\":\"c1\",\"isMore\":" + isMore + "}");
    }

    /**
     * Reads the text of the view with that id name on the top screen; it throws if that view is no
     * TextView.
     */
    private String text(String id) {
        return ((TextView) top().findViewById(EUExUtil.getResIdID(id))).getText().toString();
    }

    /**
     * The callback script first tests whether the function exists and then calls it. Matching name
     * plus "(" waits for the call itself, not the bare check.
     */
    private void untilCallback(String name) throws Exception {
        until(() -> page.callbacks.stream().anyMatch(js -> js.contains(name + "(")));
    }

    @Test
    public void checkedPhotosAreSavedAsClassAnnexes() throws Exception {
        selectFile(true);
        tapItem(0);
        tapItem(1);
        // The upload label carries the number of checked items: two taps give 2.
        assertEquals("上传(2)", text("tv_upload"));
        tap("tv_upload");
        untilCallback("uexFileUpload.saveClassAnnexSuccess");
        List<JsonObject> annexes = server.annexes("c1");
        assertEquals(2, annexes.size());
        // Photos are saved with attenFType 40, as in the preview test.
        assertEquals("40", annexes.get(0).get("attenFType").getAsString());
        assertTrue(annexes.get(0).get("attenName").getAsString().endsWith(".jpg"));
        assertTrue(page.callbacks.contains("javascript:if(uexFileUpload.saveClassAnnexSuccess){uexFileUpload.saveClassAnnexSuccess('');}"));
        // After the upload, every picker screen has closed and the page is on top again.
        assertTrue(top() == page.activity);
    }

    @Test
    public void aSinglePhotoComesBackAsItsUploadedItem() throws Exception {
        selectFile(false);
        // In single mode, tapping tile 1 and then tile 0 leaves only a.jpg, as the filename check
        // shows, so the later tap replaces the earlier choice.
        tapItem(1);
        tapItem(0);
        tap("tv_upload");
        untilCallback("uexFileUpload.solaImageUploadSuccess");
        // The first script the page got carries the uploaded item's JSON with its server url,
        // suffix and filename.
        String js = page.callbacks.get(0);
        assertTrue(js, js.contains("\"url\":\"" + server.getAddress() + "/files/"));
        assertTrue(js, js.contains("\"suffix\":\"jpg\""));
        assertTrue(js, js.contains("\"filename\":\"a_"));
        assertTrue(server.annexes("c1").isEmpty());
    }

    @Test
    public void previewUploadsOnlyThePhotosStillChecked() throws Exception {
        selectFile(true);
        tapItem(0);
        tapItem(1);
        tap("tv_preview");
        assertTrue(top() instanceof PreviewActivity);
        // The preview opens on the first of the two checked photos; unchecking it there drops the
        // grid's upload count from 2 to 1.
        assertEquals("1/2", text("tv_title"));
        tap("iv_check");
        assertEquals("上传(1)", text("tv_upload"));
        tap("tv_upload");
        untilCallback("uexFileUpload.saveClassAnnexSuccess");
        assertEquals(1, server.annexes("c1").size());
    }

    @Test
    public void aPhotoUncheckedInThePreviewStaysUncheckedInTheGridAndAVideosPreviewKeepsTheChecks() throws Exception {
        selectFile(true);
        tapItem(0);
        tapItem(1);
        tap("tv_preview");
        tap("iv_check");
        top().onBackPressed();
        ExampleHost.settle();
        assertTrue(top() instanceof AllActivity);
        // Tapping a video tile opens a preview rather than checking it. Backing out of that
        // preview must leave the one remaining photo check, so the upload saves exactly 1 annex.
        tapItem(2);
        assertTrue(top() instanceof PreviewActivity);
        top().onBackPressed();
        ExampleHost.settle();
        tap("tv_upload");
        untilCallback("uexFileUpload.saveClassAnnexSuccess");
        assertEquals(1, server.annexes("c1").size());
    }

    @Test
    public void albumCountsAndOpensTheVideoGrid() throws Exception {
        selectFile(true);
        // The back view on the grid leads to the album list, which counts 2 photos and 2 videos
        // and opens the video-only grid.
        tap("iv_back");
        assertTrue(top() instanceof AlbumActivity);
        assertEquals("（2）", text("tv_photo_num"));
        assertEquals("（2）", text("tv_video_num"));
        tap("ll_video");
        assertTrue(top() instanceof AllActivity);
        assertTrue(texts(top().getWindow().getDecorView()).contains("所有视频"));
        tap("tv_cancel");
        assertTrue(top() == page.activity);
        List<Throwable> unclosed = null;
        // ShadowCloseGuard.getErrors can throw ConcurrentModificationException while the finalizer
        // adds a report, so the read is retried until a whole list comes back. The assertion then
        // requires that no unclosed Cursor was reported after the picker closed.
        while (unclosed == null) {
            try {
                unclosed = ShadowCloseGuard.getErrors();
            } catch (ConcurrentModificationException e) {
                // the finalizer reported another object meanwhile
            }
        }
        assertTrue(unclosed.stream().noneMatch(e -> e.getMessage().contains("Cursor")));
    }

    @Test
    public void aVideoTheMediaStoreHasNoLengthForIsLeftOut() throws Exception {
        // The file is written straight into DCIM, without the Decoder.register that
        // ExampleHost.addMedia does. The media store therefore finds no length for it, and the
        // grid keeps the 4 seeded items.
        Files.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "unread.mp4").toPath(), new byte[16]);
        selectFile(true);
        assertEquals(4, ExampleHost.grid(0).getAdapter().getItemCount());
    }

    @Test
    public void aVideoOverTwentySecondsCannotBeUploaded() throws Exception {
        selectFile(true);
        // Tile 3 is the 25 s video. It opens a preview with the 20-second tip and a disabled
        // upload view, which ExampleHost.tap would skip.
        tapItem(3);
        assertTrue(top() instanceof PreviewActivity);
        assertEquals("只能上传20秒内的视频", text("tv_tips"));
        assertFalse(top().findViewById(EUExUtil.getResIdID("tv_upload")).isEnabled());
    }

    @Test
    public void aVideoIsSavedWithItsCover() throws Exception {
        selectFile(true);
        // Tile 2 is the 15 s video. It is saved with attenFType 20, an .mp4 name and a .jpg cover
        // url.
        tapItem(2);
        tap("tv_upload");
        untilCallback("uexFileUpload.saveClassAnnexSuccess");
        JsonObject annex = server.annexes("c1").get(0);
        assertEquals("20", annex.get("attenFType").getAsString());
        assertTrue(annex.get("attenName").getAsString().endsWith(".mp4"));
        assertTrue(annex.get("videoCoverUrl").getAsString().endsWith(".jpg"));
    }

    @Test
    public void aVideoUploadAnsweredWithNoFileIsNoSuccess() throws Exception {
        // That server answers video uploads without a file. The plug-in must show the retry dialog
        // and send no script to the page.
        selectFile(Fixtures.emptyVideoUploads(), true);
        tapItem(2);
        tap("tv_upload");
        until(() -> ExampleHost.dialog() != null && texts(ExampleHost.dialog().getWindow().getDecorView()).contains("重新上传"));
        assertTrue(page.callbacks.isEmpty());
    }

    @Test
    public void aRefusedUploadIsRetriedFromTheErrorDialog() throws Exception {
        selectFile(true);
        // The port is the text after the address's last colon, so the replacement server can be
        // bound to the same address the plug-in already holds. Stopping the server before tapping
        // makes the first upload fail. Tapping the retry text then reaches the new server, and tap
        // finds it by text since no id has that name.
        int port = Integer.parseInt(server.getAddress().substring(server.getAddress().lastIndexOf(':') + 1));
        File folder = Files.createTempDirectory("school").toFile();
        server.stop();
        tapItem(0);
        tap("tv_preview");
        tap("tv_upload");
        until(() -> ExampleHost.dialog() != null && texts(ExampleHost.dialog().getWindow().getDecorView()).contains("重新上传"));
        server = new SchoolServer(port, folder);
        tap("重新上传");
        untilCallback("uexFileUpload.saveClassAnnexSuccess");
        assertEquals(1, server.annexes("c1").size());
    }
}
