/*
 * Connects RecyclerView's ItemTouchHelper to an ItemTouchHelperAdapter. A long-press drag moves an
 * item in any direction and reports each step to the adapter, and touch swiping is turned off. The
 * adapter must be an ImageRecyclerAdapter and each view holder an ItemTouchHelperViewHolder, or
 * the casts below throw ClassCastException.
 */
package com.dralatra.android.fiveseconds;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

	@Override
	public boolean isItemViewSwipeEnabled() {
	
		return false;
	}
	
	@Override
    public boolean isLongPressDragEnabled() {
        // Checked each time a long press starts, so the adapter can switch dragging on and off at
        // run time.
        return ((ImageRecyclerAdapter)mAdapter).isAllowDrag();
    }

	@Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags =  ItemTouchHelper.DOWN | ItemTouchHelper.UP | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT ;
        // Swipe directions are declared, but isItemViewSwipeEnabled returns false, so a touch
        // swipe never starts.
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true accepts the move; the helper calls this again each time the dragged item
        // passes over another one.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // We only want the active item to change
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            ItemTouchHelperViewHolder itemViewHolder =
                    (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemSelected();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Called when the drag ends, after the item's view has been reset, so the holder can undo
        // its selected look.
        super.clearView(recyclerView, viewHolder);

        ItemTouchHelperViewHolder itemViewHolder =
                (ItemTouchHelperViewHolder) viewHolder;
        itemViewHolder.onItemClear();
    }
}
