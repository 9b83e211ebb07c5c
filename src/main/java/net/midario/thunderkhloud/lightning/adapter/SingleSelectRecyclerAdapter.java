/*
 * Adapter that keeps at most one checked item. The selection is tracked by id rather than by
 * position, so it holds when the list is re-sorted. lastChecked starts at -1, and an object only
 * counts as selected when its id equals lastChecked.
 */
package net.midario.thunderkhloud.lightning.adapter;

import java.util.Comparator;

import net.midario.thunderkhloud.lightning.adapter.viewholder.SelectableViewHolder;
import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject;

public abstract class SingleSelectRecyclerAdapter<M extends KHLoudBaseObject, VH extends SelectableViewHolder> extends BaseSelectableRecyclerAdapter<M, VH> {

    private long lastChecked;

    public SingleSelectRecyclerAdapter(Class clazz, Comparator comparator) {
        super(clazz, comparator);
        lastChecked = -1;
    }

    @Override
    protected void onItemChecked(long id, boolean isChecked) {
        // Unchecks are ignored, so the checkbox can replace the selection but never clear it.
        // Checking the already selected id skips a redundant refresh.
        if (isChecked && lastChecked != id) {
            lastChecked = id;
            // A full refresh redraws every row, which unchecks the previously checked box.
            notifyDataSetChanged();
        }
    }

    @Override
    protected boolean getItemChecked(int position) {
        return objects.get(position).getId() == lastChecked;
    }

    public long getSelectedId() {
        return lastChecked;
    }

    /**
     * The id is not checked against objects. An id that is not in the list leaves no row checked.
     */
    public void setSelectedId(long id) {
        lastChecked = id;
        notifyDataSetChanged();
    }

    public void setSelectedObject(M object) {
        setSelectedId(object.getId());
    }

    public M getSelectedObject() {
        // Linear search by id. It returns null when nothing matches, which includes the initial
        // -1.
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i).getId() == lastChecked) {
                return objects.get(i);
            }
        }
        return null;
    }
}
