package org.sytavik.wbpalmstar.plugin.uexvideo.util;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

/**
 * A TextView drawn turned by the given degrees about its centre; the watermark's label. The
 * uexpdf watermark uses it too.
 */
public class RotateTextView extends TextView {

    private int degrees;

    public RotateTextView(Context context) {
        super(context);
    }

    public void setDegrees(int degrees) {
        this.degrees = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(degrees, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
