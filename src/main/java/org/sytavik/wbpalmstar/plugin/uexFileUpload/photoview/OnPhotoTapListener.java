/*
 * Callback receiving the tapped ImageView and the tap's x and y.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    void onPhotoTap(ImageView view, float x, float y);
}
