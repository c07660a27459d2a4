/*
 * Tap and delete callbacks whose empty defaults let subclasses override either.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.callback;

public abstract class OnItemClickListener {
    public void onItemClick(int position) {

    }

    public void onDel(int pos) {
    }
}
