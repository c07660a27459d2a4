/*
 * Callback receiving the x and y distances of a drag.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.photoview;

public interface OnViewDragListener {

    void onDrag(float dx, float dy);
}
