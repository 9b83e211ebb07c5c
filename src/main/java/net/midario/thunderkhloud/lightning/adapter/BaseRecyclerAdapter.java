/*
 * Sorted-list adapter base that fills each row holder with the item's display name and its
 * position. One shared click listener reads the position back from the clicked view's tag and
 * passes it to the subclass's onItemClick.
 */
package net.midario.thunderkhloud.lightning.adapter;

import android.view.View;

import java.util.Comparator;

import net.midario.thunderkhloud.lightning.adapter.viewholder.BaseRecyclerViewHolder;
import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject;

public abstract class BaseRecyclerAdapter<M extends KHLoudBaseObject, VH extends BaseRecyclerViewHolder> extends KHObjectRecyclerAdapter<M, VH>
{
    /**
     * A single listener serves all rows; the row is identified by the clicked view's tag.
     */
    View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag must be an Integer position, because any other type makes this cast throw a
            // ClassCastException.
            onItemClick((int) v.getTag());
        }
    };

    public BaseRecyclerAdapter(Class timelineComponentClass, Comparator comparator)
    {
        super(timelineComponentClass, comparator);
    }

    @Override
    public void onBindViewHolder(VH holder, int position)
    {
        holder.setLabel(getLabel(position));
        // Positions change as the sorted list inserts and moves items, so the position is set
        // again on every bind.
        holder.setPosition(position);
        holder.setOnClickListener(onClickListener);
    }

    protected String getLabel(int position)
    {
        return objects.get(position).getDisplayName();
    }

    protected abstract void onItemClick(int position);
}
