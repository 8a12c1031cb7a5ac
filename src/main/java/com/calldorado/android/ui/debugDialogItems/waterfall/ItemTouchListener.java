/*
 * Receives row removals and moves, as adapter positions, from ItemTouchCallback.
 */
package com.calldorado.android.ui.debugDialogItems.waterfall;

public interface ItemTouchListener {

    void onItemDismiss(int position);

    void onItemMove(int fromPosition, int toPosition);
}
