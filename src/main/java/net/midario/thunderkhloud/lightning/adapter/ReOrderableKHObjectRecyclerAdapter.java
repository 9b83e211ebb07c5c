/*
 * Adapter whose items are kept sorted by their stored sort position and can be reordered by
 * swapping those positions. The touch callback calls onItemMove once per drag step. hasReOrdered
 * turns true after the first swap and is not reset here, so callers can check whether any
 * reordering has happened since construction.
 */
package net.midario.thunderkhloud.lightning.adapter;

import androidx.recyclerview.widget.RecyclerView;

import net.midario.thunderkhloud.lightning.model.SortableKHLoudObject;
import net.midario.thunderkhloud.lightning.model.SortableKHLoudObjectComparator;

import timber.log.Timber;

public abstract class ReOrderableKHObjectRecyclerAdapter<M extends SortableKHLoudObject, VH extends RecyclerView.ViewHolder> extends KHObjectRecyclerAdapter<M, VH> {

    private boolean hasReOrdered;

    public ReOrderableKHObjectRecyclerAdapter(Class clazz) {
        // Ordering by sort position makes each item's index follow its sort position.
        super(clazz, new SortableKHLoudObjectComparator<>());
        hasReOrdered = false;
    }

    public boolean isHasReOrdered() {
        return hasReOrdered;
    }

    /**
     * Both positions must be valid indexes into objects. The two objects swap sort positions, then
     * both are re-sorted.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        SortableKHLoudObject firstSortableObject = objects.get(fromPosition);
        SortableKHLoudObject secondSortableObject = objects.get(toPosition);
        // Example: dragging index 2 (sort position 5) onto index 1 (sort position 3) gives the
        // first item 3 and the second 5. Re-sorting then moves each item to the other's index.
        int firstSortPosition = firstSortableObject.getSortPosition();
        firstSortableObject.setSortPosition(secondSortableObject.getSortPosition());
        secondSortableObject.setSortPosition(firstSortPosition);
        Timber.d("swap %d %s with %d %s", fromPosition, firstSortableObject.getDisplayName(), toPosition, secondSortableObject.getDisplayName());

        // Batching merges both recalculations into one set of change notifications.
        objects.beginBatchedUpdates();
        objects.recalculatePositionOfItemAt(toPosition);
        objects.recalculatePositionOfItemAt(fromPosition);
        objects.endBatchedUpdates();

        hasReOrdered = true;
        return true;
    }
}
