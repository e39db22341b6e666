/*
 * Callbacks that let a list row mark itself as selected and clear that mark again.
 */
package com.dralatra.android.fiveseconds;

public interface ItemTouchHelperViewHolder
{
    void onItemSelected();
    void onItemClear();
}
