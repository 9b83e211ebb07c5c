/*
 * Feeds a list of states or provinces into a checkable list and keeps a multi-selection in step
 * with a FuelPriceSearchController. The controller supplies the rows, chosen by state type, and
 * the starting selection. Each tap toggles a state, writes the whole selection back to the
 * controller and redraws the rows. Whenever a toggle leaves three or more states selected, the
 * listener is told.
 */
package com.peldalio.fuelbook.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.view.BaseListItemViewHolder;
import com.peldalio.fuelbookshared.controller.FuelPriceSearchController;
import com.peldalio.fuelbookshared.controller.StateController;
import com.peldalio.fuelbookshared.model.TMState;

import java.util.ArrayList;

public class StateAdapter extends BaseAdapter implements View.OnClickListener  {
    protected Activity _activity;

    /**
     * Selected states. This stays null when no controller was given, which makes the toggle and
     * clear methods do nothing.
     */
    protected ArrayList<TMState> _selectedStates;
    IMultiSelectAdapterListener listener;

    private FuelPriceSearchController _controller;
    private ArrayList<TMState> _currentStates;
    /**
     * Selection size at which onClick notifies the listener. Nothing here stops further selections
     * past it.
     */
    private static final int MAX_SELECTED_COUNT = 3;

    /**
     * With a null controller every field but the activity and listener stays null, and the list
     * shows no rows. Otherwise a non-empty selection from the controller becomes this adapter's
     * selection list, and an empty one is replaced by a new list.
     */
    public StateAdapter(Activity activity, FuelPriceSearchController controller, StateController.StateType stateType, IMultiSelectAdapterListener listener) {
        _activity = activity;
        this.listener = listener;
        if (controller != null) {
            _selectedStates = controller.getSelectedStates().size() > 0 ? controller.getSelectedStates() : new ArrayList<TMState>();
            _controller =controller;
            _currentStates = _controller.getStates(stateType);
        }
    }

    /**
     * Swaps the rows for another state type while keeping the selection. Invalidating tells the
     * list view its old rows no longer apply.
     */
    public void setStateType(StateController.StateType stateType) {
        if (_controller != null) {
            _currentStates = _controller.getStates(stateType);
            this.notifyDataSetInvalidated();
        }
    }

    /**
     * Toggles membership using contains and remove, then pushes the full selection to the
     * controller so both agree before the rows are redrawn with new check marks.
     */
    protected void addOrRemoveState(TMState state) {
        if (state != null && _selectedStates != null) {
            if (_selectedStates.contains(state)) {
                _selectedStates.remove(state);
            } else {
                _selectedStates.add(state);
            }

            _controller.setSelectedStates(_selectedStates);
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the selection in place and publishes the empty list to the controller.
     */
    public void clearSelections() {
        if (_selectedStates != null) {
            _selectedStates.clear();
            _controller.setSelectedStates(_selectedStates);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        if (_currentStates != null)
            return _currentStates.size();

        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end yield null rather than an exception.
        if (_currentStates != null && _currentStates.size() > position)
            return _currentStates.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        TMState state = _currentStates.get(position);
        BaseListItemViewHolder holder = null;

        if (cell == null) {
            // A new row stores its holder as the view tag, so recycled rows skip the view lookups.
            // onClick relies on this tag too.
            cell = LayoutInflater.from(_activity).inflate(R.layout.base_list_item, parent, false);
            holder = new BaseListItemViewHolder(cell, BaseListItemViewHolder.ListType.image);
            cell.setTag(holder);
        } else {
            holder = (BaseListItemViewHolder)cell.getTag();
        }

        // Every branch either sets or clears the flag image, so a recycled row never keeps the
        // flag of the state it showed before.
        if (state.isUs()) {
            holder.setImageResource(StateController.StateType.US.getImageResource());
        } else if (state.isCanada()) {
            holder.setImageResource(StateController.StateType.CANADA.getImageResource());
        } else {
            holder.clearImage();
        }
        // The title reads abbreviation, dash, name, for example "ON - Ontario".
        holder.setTitle(state.getAbbrevitation() + " - " + state.getName());
        holder.setChecked((_selectedStates.contains(state)));
        cell.setOnClickListener(this);
        // The holder carries its state so a click can tell which state the row shows.
        holder.setTag(state);

        return cell;
    }

    @Override
    public void onClick(View view) {
        // Reads the state back through the cell tag (the holder) and the holder tag (the state),
        // both set in getView.
        addOrRemoveState((TMState)((BaseListItemViewHolder)view.getTag()).getTag());
        // Fires on any toggle that leaves at least three selected, including a deselect that goes
        // from four down to three.
        if (_selectedStates != null && _selectedStates.size() >= MAX_SELECTED_COUNT)
            listener.selectThresholdReached();
    }
}
