/*
 * Lays a full-size grid of rotated text cells over an activity's content view as a watermark.
 * addWaterMarkView checks the activity and then calls createWaterMarkView, which stacks
 * createRowView rows, each a horizontal line of createColumnView cells, all styled from one
 * WatermarkConfig. The root carries a fixed id that waterMarkExist looks for, so addWaterMarkView
 * adds at most one watermark per content view. The config is kept in a static field that
 * updateTimestamp reads to rewrite every cell's text with the current time. The cells are
 * RotateTextView instances imported from the uexvideo util package.
 */
package org.sytavik.wbpalmstar.plugin.uexpdf.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.sytavik.wbpalmstar.plugin.uexvideo.util.RotateTextView;

public class WaterMarkView {

    /**
     * Holds the config from the latest createWaterMarkView call and is shared by every activity.
     * updateTimestamp reads it, so that method needs a watermark to have been created first.
     */
    private static WatermarkConfig mWatermarkConfig;

    /**
     * This id is set only on the root layout, and waterMarkExist searches the content view for it.
     */
    private static final int VIEW_ID_WATERMARK = 0x20161114;

    /**
     * Holds mutable style settings that every cell of one watermark reads. Its context must be an
     * Activity, because addWaterMarkView casts it.
     */
    public static class WatermarkConfig {
        private int columns = 3;
        private int rows = 4;
        private Drawable backgrund = new ColorDrawable(Color.TRANSPARENT);
        private String text = "";
        private int textColor = 0x66999999;
        private int textSize = 16;
        private Typeface typeface = Typeface.DEFAULT;
        private int degrees = 325;
        private int alpha = 0;

        private Context context = null;

        public WatermarkConfig(Activity activity) {
            setContext(activity);
            int defaultAlpha = 50;
            // This overwrites the textColor initializer, so callers wanting another color must
            // call setTextColor after construction.
            textColor = Color.argb(defaultAlpha, 199, 237, 204);
        }

        /**
         * Formats the current time as year-month-day hour:minute:second in the default time zone.
         * It builds a new formatter on each call, and each cell calls it separately.
         */
        public String getDateString() {
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
            return dateFormat.format(date.getTime());
        }

        public int getColumns() {
            return columns;
        }

        public void setColumns(int columns) {
            this.columns = columns;
        }

        public int getRows() {
            return rows;
        }

        public void setRows(int rows) {
            this.rows = rows;
        }

        public Drawable getBackgrund() {
            return backgrund;
        }

        public void setBackgrund(Drawable backgrund) {
            this.backgrund = backgrund;
        }

        /**
         * Null and empty text both give an empty string, so the cell then shows a space and the
         * date instead of "null".
         */
        public String getText() {
            return TextUtils.isEmpty(text) ? "" : text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getTextColor() {
            return textColor;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        public int getTextSize() {
            return textSize;
        }

        public void setTextSize(int textSize) {
            this.textSize = textSize;
        }

        public int getDegrees() {
            return degrees;
        }

        public void setDegrees(int degrees) {
            this.degrees = degrees;
        }

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            Log.e("WaterMarkView", "alpha is " + alpha);
            this.alpha = alpha;
        }

        /**
         * After setTypeface(null), this lazily recreates a normal default typeface so cells never
         * get null.
         */
        public Typeface getTypeface() {
            if (null == typeface) {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            }
            return typeface;
        }

        public void setTypeface(Typeface typeface) {
            this.typeface = typeface;
        }

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }
    }

    /**
     * 加入水印view
     *
     * @param config 水印配置。
     * @return 返回创建的水印view。
     */
    public static LinearLayout addWaterMarkView(WatermarkConfig config) {
        if (config == null || config.context == null) {
            return null;
        }
        // The cast holds when the constructor's activity is still the context, but setContext can
        // store any Context.
        Activity activity = (Activity) config.context;
        if (activity instanceof ActivityGroup) {
            Log.e("WaterMarkView", "ActivityGroup ignore");
            return null;
        }
        ViewGroup contentView = getContentView(activity);
        // Stops when the content view is missing or already holds a view with the watermark id, so
        // repeated calls do not stack layers.
        if (contentView == null || waterMarkExist(contentView)) {
            Log.e("WaterMarkView", "water mark exists " + activity.getClass().getName());
            return null;
        }
        LinearLayout ll = createWaterMarkView(config);
        // The watermark is added as the last child, so by default drawing order it draws above the
        // views already present.
        contentView.addView(ll);
        Log.e("WaterMarkView", "water mark not exists, create waterMark " + activity.getClass().getName());
        return ll;
    }

    /**
     * 检查是否已经加入水印view
     *
     * @param contentView activity的content view。
     * @return true：已加入。 false：未加入。
     */
    public static boolean waterMarkExist(ViewGroup contentView) {
        View watermarkView = contentView.findViewById(VIEW_ID_WATERMARK);
        return watermarkView != null;
    }

    /**
     * 获取activity的content view。
     *
     * @param ctx Activity。
     * @return content view。
     */
    private static ViewGroup getContentView(Activity ctx) {
        ViewGroup vg = ctx.findViewById(android.R.id.content);
        if (vg == null) {
            Log.i("WaterMarkView", "content view is null");
            return null;
        }
        return vg;
    }

    /**
     * 修改水印的时间戳。
     *
     * @param waterMarkView 水印view。
     */
    public static void updateTimestamp(LinearLayout waterMarkView) {
        if (waterMarkView == null) {
            return;
        }
        // Expects the tree from createWaterMarkView: each child is cast to a row LinearLayout, and
        // only RotateTextView cells in a row are rewritten.
        for (int i = 0; i < waterMarkView.getChildCount(); i++) {
            LinearLayout linearLayout = (LinearLayout) waterMarkView.getChildAt(i);
            //行
            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                View v = linearLayout.getChildAt(j);
                //行中每列
                if (v instanceof RotateTextView) {
                    RotateTextView rotateTextView = (RotateTextView) v;
                    // The text comes from the static config, meaning the latest
                    // createWaterMarkView call, not necessarily the one that built this view.
                    rotateTextView.setText(mWatermarkConfig.getText() + " " + mWatermarkConfig.getDateString());
                }
            }
        }
    }

    /**
     * 创建水印view。
     *
     * @param config 水印配置。
     * @return 返回创建的水印view。
     */
    public static LinearLayout createWaterMarkView(WatermarkConfig config) {
        if (config == null || config.getContext() == null) {
            return null;
        }
        mWatermarkConfig = config;
        LinearLayout layout = new LinearLayout(config.getContext());
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        llParams.gravity = Gravity.CENTER;
        layout.setLayoutParams(llParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Rows stack vertically. With addWaterMark's 3 rows and 3 columns this gives 9 cells, and
        // a row count of zero or less leaves the layout empty.
        for (int i = 0; i < config.getRows(); i++) {
            layout.addView(createRowView(config));
        }
        layout.setId(VIEW_ID_WATERMARK);
        return layout;
    }

    /**
     * 创建水印行view。
     *
     * @param config 水印配置。
     * @return 返回创建的水印行view。
     */
    private static LinearLayout createRowView(WatermarkConfig config) {
        LinearLayout llLine = new LinearLayout(config.getContext());
        // A height of 0 with weight 1 gives each row an equal share of the height; for example, 3
        // rows in 900 pixels get 300 each.
        LinearLayout.LayoutParams llLineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1);
        llLineParams.gravity = Gravity.CENTER;
        llLine.setLayoutParams(llLineParams);
        llLine.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < config.getColumns(); i++) {
            llLine.addView(createColumnView(config));
        }
        return llLine;
    }

    /**
     * 创建水印列view。
     *
     * @param config 水印配置。
     * @return 返回创建的水印列view。
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static RotateTextView createColumnView(WatermarkConfig config) {
        RotateTextView tv = new RotateTextView(config.getContext());
        // Weight 1 on every cell splits the row's spare width equally, spreading the columns
        // across the full width.
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1);
        tvParams.gravity = Gravity.CENTER;
        tv.setLayoutParams(tvParams);
        // setBackground exists only from API 16 (Jelly Bean), so older devices take the
        // setBackgroundDrawable branch.
        if (config.getBackgrund() == null) {
            config.setBackgrund(new ColorDrawable(Color.TRANSPARENT));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tv.setBackground(config.backgrund);
        } else {
            tv.setBackgroundDrawable(config.backgrund);
        }
        tv.setGravity(Gravity.CENTER);
        tv.setText(config.getText() + " " + config.getDateString());
        int color = config.getTextColor();
        int alpha = config.getAlpha();
        // alpha 0 means not set; fall back to the text color's own alpha
        if (alpha == 0) {
            alpha = Color.alpha(color);
        }
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Only the alpha channel is replaced. For example, the constructor's color has alpha 50,
        // so an alpha left at 0 keeps 50, while setAlpha(128) gives the same red, green and blue
        // at 128.
        color = Color.argb(alpha, red, green, blue);
        tv.setTextColor(color);
        // addWaterMark gives the size in pixels (dip2px).
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.getTextSize());
        // The angle is passed to RotateTextView unchanged: addWaterMark sets -20, while the config
        // default is 325.
        tv.setDegrees(config.getDegrees());
        tv.setTypeface(config.getTypeface());
        return tv;
    }
}
