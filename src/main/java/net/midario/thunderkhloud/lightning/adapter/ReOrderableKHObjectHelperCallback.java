/*
 * Connects ItemTouchHelper drag gestures to a ReOrderableKHObjectRecyclerAdapter. A long press
 * starts a vertical drag, and each step of the drag is forwarded to the adapter as a move between
 * adapter positions. The dragged holder is told when it becomes active and when it is released.
 * Both of those callbacks cast the holder to iItemTouchHelperViewHolder, so every row used with
 * this callback must implement it.
 */
package net.midario.thunderkhloud.lightning.adapter;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import net.midario.thunderkhloud.lightning.adapter.viewholder.iItemTouchHelperViewHolder;

public class ReOrderableKHObjectHelperCallback extends ItemTouchHelper.Callback {

    private ReOrderableKHObjectRecyclerAdapter adapter;

    public ReOrderableKHObjectHelperCallback(ReOrderableKHObjectRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Swipe flags of 0 allow no swipe direction, so a gesture never makes ItemTouchHelper call
        // onSwiped.
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Positions are read at the moment of each move, so they already reflect earlier swaps in
        // the same drag. Returning true tells ItemTouchHelper that the move was applied.
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes a null holder when the state returns to IDLE, so only active
        // states reach the cast.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            iItemTouchHelperViewHolder itemViewHolder = (iItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemSelected();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        iItemTouchHelperViewHolder itemViewHolder = (iItemTouchHelperViewHolder) viewHolder;
        itemViewHolder.onItemClear();
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Don't do anything.
    }
}
