/*
 * Row holder made of a label and a checkbox. toView binds the text and the checked state, and
 * makes a click on the row or the label toggle the checkbox. It also tags the checkbox with the
 * item id, so a checked-change listener can tell which item changed.
 */
package net.midario.thunderkhloud.lightning.adapter.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SelectableViewHolder extends RecyclerView.ViewHolder {

    public SelectableViewHolder(View itemView) {
        super(itemView);
    }

    public abstract TextView getLabel();

    public abstract CheckBox getIsChecked();

    public void toView(String label, boolean isChecked, long id) {
        View.OnClickListener clickLabel = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // performClick toggles the box and fires its listener the same way a real tap
                // does.
                getIsChecked().performClick();
            }
        };
        itemView.setOnClickListener(clickLabel);
        getLabel().setOnClickListener(clickLabel);

        // The tag is a boxed Long id, not a position.
        getIsChecked().setTag(id);

        getLabel().setText(label);
        // If a listener is already set, a state change made here fires it during binding as well.
        getIsChecked().setChecked(isChecked);
    }

    public void setIsCheckedListener(CompoundButton.OnCheckedChangeListener clickListener) {
        getIsChecked().setOnCheckedChangeListener(clickListener);
    }
}
