/*
 * Drives the uexFileUpload plug-in's preview call from a fresh page and checks the preview screen,
 * then the video player it opens. The call gets four annexes: a photo, two non-photo files and a
 * video with a cover. ExampleHost.call invokes the method reflectively and settles, so the screen
 * the plug-in starts is already on top when top() is read. The test checks the title counter, the
 * watermark and which pages zoom. It then moves the pager to the video, taps its play view, and
 * checks that the player gets the same video address and its own watermark.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.ExampleHost;
import org.sytavik.wbpalmstar.engine.ExampleHost.Page;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.activity.PreviewActivity;
import org.sytavik.wbpalmstar.plugin.uexvideo.VideoPlayerActivity;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.sytavik.wbpalmstar.engine.ExampleHost.top;
import static org.sytavik.wbpalmstar.engine.ExampleHost.texts;

/**
 * The page's preview of annexes, and the video player it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /**
     * The id that the watermark grid carries on a screen's content view, the same id WaterMarkTest
     * counts.
     */
    private static final int WATER_MARK_ID = 0x20161114;

    @Test
    public void previewPagesFromTheOrderAndPlaysTheVideoUnderTheWatermark() throws Exception {
        Page page = ExampleHost.startPage();
        String video = "http://127.0.0.1:9/files/v.mp4";
        // The order value " 1 " has surrounding spaces, yet the pager lands on item 1 and the
        // title reads 2/4. So the order is taken as a zero-based index after trimming. attenFType
        // 40 marks the photo, 10 the two other files and 20 the video.
        ExampleHost.call(ExampleHost.plugin("uexFileUpload", page), "preview", "{\"order\":\" 1 \",\"waterMark\":\"Zhang\",\"annexList\":["
                + "{\"attenUrl\":\"http://127.0.0.1:9/files/a.jpg\",\"attenFType\":40,\"attenMode\":\"jpg\"},"
                + "{\"attenUrl\":\"http://127.0.0.1:9/files/b.pdf\",\"attenFType\":10,\"attenMode\":\"pdf\"},"
                + "{\"attenUrl\":\"http://127.0.0.1:9/files/c.mp3\",\"attenFType\":10,\"attenMode\":\"mp3\"},"
                + "{\"attenUrl\":\"" + video + "\",\"attenFType\":20,\"attenMode\":\"mp4\",\"videoCoverUrl\":\"http://127.0.0.1:9/files/v.jpg\"}]}");
        Activity preview = top();
        assertTrue(preview instanceof PreviewActivity);
        // The counter is the current item plus one over the annex count: 1 + 1 = 2 of 4.
        assertTrue(texts(preview.getWindow().getDecorView()).contains("2/4"));
        assertNotNull(preview.findViewById(WATER_MARK_ID));
        ViewPager pager = preview.findViewById(EUExUtil.getResIdID("view_pager"));
        assertEquals(1, pager.getCurrentItem());
        // Each instantiateItem call builds a page into a throwaway container. Only the photo at 0
        // is zoomable; the file at 1 is also shown as a PhotoView, but zoom is off.
        assertTrue(((PhotoView) pager.getAdapter().instantiateItem(new FrameLayout(preview), 0)).canZoom());
        assertFalse(((PhotoView) pager.getAdapter().instantiateItem(new FrameLayout(preview), 1)).canZoom());

        pager.setCurrentItem(3);
        // Settling runs the page-change work so the title follows the pager to 3 + 1 = 4.
        ExampleHost.settle();
        assertTrue(texts(preview.getWindow().getDecorView()).contains("4/4"));
        // tap settles, so the player screen the video view asks for is opened and on top
        // afterwards.
        ExampleHost.tap("iv_video");
        Activity player = top();
        assertTrue(player instanceof VideoPlayerActivity);
        // The player's content frame holds the VideoView as its first child, and the shadow
        // reports the address that was set.
        VideoView videoView = (VideoView) ((FrameLayout) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(video, shadowOf(videoView).getVideoURIString());
        assertNotNull(player.findViewById(WATER_MARK_ID));
    }
}
