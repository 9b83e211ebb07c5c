/*
 * Sorted-list adapter base for rows with a checkable control. On bind, each holder gets its label,
 * its checked state from the subclass, and its item id, and this adapter becomes its check
 * listener. Check changes are posted to a Handler, and the subclass's onItemChecked receives the
 * item id read from the button's tag.
 */
package net.midario.thunderkhloud.lightning.adapter;

import android.os.Handler;
import android.widget.CompoundButton;

import java.util.Comparator;

import net.midario.thunderkhloud.lightning.adapter.viewholder.SelectableViewHolder;
import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject;

public abstract class BaseSelectableRecyclerAdapter<M extends KHLoudBaseObject, VH extends SelectableViewHolder>
        extends KHObjectRecyclerAdapter<M, VH> implements CompoundButton.OnCheckedChangeListener
{
    /**
     * The Handler binds to the Looper of the thread that creates the adapter, and the posted
     * callbacks run there.
     */
    private Handler handler = new Handler();

    protected abstract boolean getItemChecked(int position);

    protected abstract void onItemChecked(long id, boolean checked);

    public BaseSelectableRecyclerAdapter(Class timelineComponentClass, Comparator comparator)
    {
        super(timelineComponentClass, comparator);
    }

    @Override
    public void onBindViewHolder(VH holder, int position)
    {
        // The item id is handed to the holder so that a later check event can name its item
        // without relying on position.
        holder.toView(getItemLabel(position), getItemChecked(position), objects.get(position).getId());
        holder.setIsCheckedListener(this);
    }

    protected String getItemLabel(int position)
    {
        return objects.get(position).getDisplayName();
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
    {
        // Posting defers onItemChecked, which may notify the adapter, until the current pass ends;
        // RecyclerView throws if it is notified while it computes a layout.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The button's tag must be a Long item id; the cast unboxes it.
                onItemChecked((long) buttonView.getTag(), isChecked);
            }
        });
    }
}
