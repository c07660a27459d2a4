/*
 * Callback reporting a position and its new checked state.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.callback;

public interface OnCheckListener {
    void onCheck(int position, boolean isChecked);
}
