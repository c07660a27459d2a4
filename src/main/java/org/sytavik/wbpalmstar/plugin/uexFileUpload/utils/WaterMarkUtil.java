/*
 * Overlays a repeated text watermark on an Activity by filling a WaterMarkView.WatermarkConfig
 * with a 3 by 3 grid, a fixed ARGB color, a -20 degree tilt and a 5 dp text size converted to
 * pixels, then passing the config to WaterMarkView.addWaterMarkView.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import org.sytavik.wbpalmstar.plugin.uexvideo.util.WaterMarkView;

public class WaterMarkUtil {

    /**
     * 添加水印
     *
     * @param context 上下文
     * @param watermarkText 水印文字
     */
    public static void addWaterMark(Activity context, String watermarkText) {

        int rows = 3;
        int columns = 3;
        int textcolor = Color.parseColor("#10000000");
        int textrotate = -20;
        // Converting from dp keeps the text about the same physical size on every screen density.
        int textsize = dip2px(context, 5);

        WaterMarkView.WatermarkConfig watermarkConfig = new WaterMarkView.WatermarkConfig(context);
        watermarkConfig.setColumns(columns);
        watermarkConfig.setRows(rows);
        watermarkConfig.setTextColor(textcolor);
        watermarkConfig.setText(watermarkText);
        watermarkConfig.setTextSize(textsize);
        watermarkConfig.setDegrees(textrotate);
        WaterMarkView.addWaterMarkView(watermarkConfig);
    }

    /**
     * dp转px
     *
     * @param context context
     * @param dpVal   dpVal
     * @return int
     */
    public static int dip2px(Context context, float dpVal) {
        // Rounds to the nearest pixel by adding 0.5 before the cast truncates: 5 dp at density 2.0
        // gives 10, and at density 1.5 gives 7.5 + 0.5 = 8.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpVal * scale + 0.5f);
    }
}
