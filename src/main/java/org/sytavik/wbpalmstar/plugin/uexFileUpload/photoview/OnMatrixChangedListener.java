/*
 * Callback handed a RectF when a matrix change is reported.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.photoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener {
    void onMatrixChanged(RectF rect);
}
