/*
 * Builds a watermark config that tiles the user name as a 3-by-3 grid of faint text tilted by -20
 * degrees, then hands it to WaterMarkView.addWaterMarkView. The result is not returned, and a
 * repeat call on the same activity adds nothing.
 */
package org.sytavik.wbpalmstar.plugin.uexvideo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

public class WaterMarkUtil {

    /**
     * Add water mark.
     *
     * @param ctx      the ctx
     * @param userName the user name
     */
    public static void addWaterMark(Activity ctx, String userName){
        int columns = 3;
        int rows = 3;
        int fontColor = Color.parseColor("#10000000");
        int degree = -20;

        int textSize = dip2px(ctx, 5); //dp
        WaterMarkView.WatermarkConfig config = new WaterMarkView.WatermarkConfig(ctx);

        config.setColumns(columns);
        config.setRows(rows);
        config.setTextColor(fontColor);
        config.setText(userName);
        config.setTextSize(textSize);
        config.setDegrees(degree);

        WaterMarkView.addWaterMarkView(config);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 5 dp at density
        // 2.0 gives 10.5, which becomes 10, and at density 1.5 it gives 8.
        return (int) (dpValue * scale + 0.5f);
    }
}
