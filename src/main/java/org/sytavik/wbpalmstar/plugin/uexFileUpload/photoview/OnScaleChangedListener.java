/*
 * Callback receiving a scale factor and the focus point for it.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.photoview;

public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
