/*
 * Checks two watermark helpers, one from the video plug-in and one from the PDF plug-in. Each puts
 * a single 3x3 grid of rotated labels on an Activity's content view under the shared watermark id.
 * assertOneGrid counts the content view's direct children that carry the id and requires exactly
 * one. It then walks three row layouts of three RotateTextViews each. Each label must read the
 * given text, a space and a yyyy-MM-dd HH:mm:ss time, at a 10 px text size. The test applies each
 * helper twice, and also both helpers one after the other.
 */
package org.sytavik.wbpalmstar.plugin.uexvideo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.sytavik.wbpalmstar.plugin.uexvideo.util.RotateTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Both watermark helpers lay one 3x3 grid of turned "text date" labels over an Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class WaterMarkTest {

    private static void assertOneGrid(Activity activity, String text) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int marks = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            // Only direct children of the content view are counted, so calling a helper again must
            // not add a second grid beside the first.
            if (content.getChildAt(i).getId() == 0x20161114) {
                marks++;
            }
        }
        assertEquals(1, marks);
        LinearLayout grid = content.findViewById(0x20161114);
        assertEquals(3, grid.getChildCount());
        for (int row = 0; row < 3; row++) {
            LinearLayout line = (LinearLayout) grid.getChildAt(row);
            assertEquals(3, line.getChildCount());
            for (int column = 0; column < 3; column++) {
                View label = line.getChildAt(column);
                assertTrue(label instanceof RotateTextView);
                assertTrue(((RotateTextView) label).getText().toString().matches(text + " \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
                // 5 dp at density 2, in pixels
                assertEquals(10, ((RotateTextView) label).getTextSize(), 0.5);
            }
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void eachHelperLaysOneGridOnce() {
        Activity video = Robolectric.setupActivity(Activity.class);
        org.sytavik.wbpalmstar.plugin.uexvideo.util.WaterMarkUtil.addWaterMark(video, "Zhang");
        org.sytavik.wbpalmstar.plugin.uexvideo.util.WaterMarkUtil.addWaterMark(video, "Zhang");
        // The PDF helper, run after the video helper, must leave the existing grid and its first
        // text in place, so one grid with that text remains.
        org.sytavik.wbpalmstar.plugin.uexpdf.util.WaterMarkUtil.addWaterMark(video, "Li");
        assertOneGrid(video, "Zhang");

        Activity pdf = Robolectric.setupActivity(Activity.class);
        // The PDF helper alone, applied twice on a fresh Activity, must also produce just one
        // grid.
        org.sytavik.wbpalmstar.plugin.uexpdf.util.WaterMarkUtil.addWaterMark(pdf, "Li");
        org.sytavik.wbpalmstar.plugin.uexpdf.util.WaterMarkUtil.addWaterMark(pdf, "Li");
        assertOneGrid(pdf, "Li");
    }
}
