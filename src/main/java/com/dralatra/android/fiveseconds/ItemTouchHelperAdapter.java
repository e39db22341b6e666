/*
 * Callbacks through which a list adapter learns that an item was dismissed or moved between
 * positions.
 */
package com.dralatra.android.fiveseconds;

public interface ItemTouchHelperAdapter
{
    void onItemDismiss(int position);
    void onItemMove(int fromPosition, int toPosition);
}
