/*
 * An ItemTouchHelper built on a CustomItemTouchHelperCallback that wraps the given listener. Call
 * attachToRecyclerView on it to put it to work.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.utils;

import android.support.v7.widget.helper.ItemTouchHelper;

import org.sytavik.wbpalmstar.plugin.uexFileUpload.callback.CustomItemTouchHelperCallback;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.callback.OnItemTouchCallbackListener;

public class CustomItemTouchHelper extends ItemTouchHelper {
    public CustomItemTouchHelper(OnItemTouchCallbackListener onItemTouchCallbackListener) {
        super(new CustomItemTouchHelperCallback(onItemTouchCallbackListener));
    }
}
