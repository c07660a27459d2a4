package org.sytavik.wbpalmstar.plugin.uexFileUpload.callback;

import android.support.v7.widget.RecyclerView;

/**
 * Receives swipe-to-delete and drag-to-swap events for RecyclerView items.
 */
public interface OnItemTouchCallbackListener {
    /**
     * 当某一个Item被滑动删除的时候被调用
     *
     * @param viewHolder
     * @param position
     */
    void onSwiped(RecyclerView.ViewHolder viewHolder, int position);

    /**
     * 当两个Item位置互换的时候被调用
     *
     * @param recyclerView
     * @param srcViewHolder
     * @param targetViewHolder
     */
    boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcViewHolder, RecyclerView.ViewHolder targetViewHolder);
}
