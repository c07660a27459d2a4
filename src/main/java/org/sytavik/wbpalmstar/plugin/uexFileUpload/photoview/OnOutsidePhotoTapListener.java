/*
 * Callback receiving the ImageView for a tap reported outside the photo.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.photoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {
    void onOutsidePhotoTap(ImageView imageView);

}
