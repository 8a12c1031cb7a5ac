/*
 * Connects ItemTouchHelper gestures on the waterfall list to an ItemTouchListener: long-press or
 * handle drags move rows vertically, and horizontal swipes remove them. Each move or swipe is
 * passed on as adapter positions, and the listener must update its data and notify the
 * RecyclerView itself.
 */
package com.calldorado.android.ui.debugDialogItems.waterfall;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public final class ItemTouchCallback
        extends ItemTouchHelper.Callback {

    private final ItemTouchListener adapter;

    public ItemTouchCallback(ItemTouchListener adapter) {
        this.adapter = adapter;
    }

    @Override
    public final boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public final boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView,
                             RecyclerView.ViewHolder viewHolder) {
        // Up and down are the drag directions; start and end are the swipe directions.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());

        // Returning true tells ItemTouchHelper the move was applied, so it keeps tracking the row
        // from its new position.
        return true;
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // The swipe direction is ignored, so a swipe either way removes the row.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
