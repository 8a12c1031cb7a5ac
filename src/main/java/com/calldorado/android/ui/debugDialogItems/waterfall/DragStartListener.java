/*
 * Callback the adapter uses to ask its host to start dragging a row.
 */
package com.calldorado.android.ui.debugDialogItems.waterfall;

import android.support.v7.widget.RecyclerView;

public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
