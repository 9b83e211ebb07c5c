/*
 * Base holder for rows made of a label and an action image, both supplied by subclasses. The
 * helpers set content and share one click listener across the row, the label and the action. All
 * three views are tagged with the adapter position, so the shared listener can read the row from
 * whichever view was clicked via getTag.
 */
package net.midario.thunderkhloud.lightning.adapter.viewholder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRecyclerViewHolder extends RecyclerView.ViewHolder {

    public BaseRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    public abstract TextView getLabel();

    public abstract ImageView getAction();

    public void setLabel(String text) {
        getLabel().setText(text);
    }

    public void setActionDrawable(Drawable drawable) {
        getAction().setImageDrawable(drawable);
    }

    public void setActionDrawableInt(int drawable) {
        getAction().setImageResource(drawable);
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        itemView.setOnClickListener(clickListener);
        getLabel().setOnClickListener(clickListener);
        getAction().setOnClickListener(clickListener);
    }

    /**
     * Holders are recycled, so this must run on every bind; otherwise the tags keep the previous
     * row's position.
     */
    public void setPosition(int position) {
        itemView.setTag(position);
        getLabel().setTag(position);
        getAction().setTag(position);
    }

}
