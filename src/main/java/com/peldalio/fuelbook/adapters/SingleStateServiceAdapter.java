/*
 * Presents the states of one StateType as a single-choice list, with a country icon, an
 * abbreviation-and-name title and a checkmark. The selection lives in the
 * TMServiceSearchController, and the adapter mirrors it in _selectedState for drawing. Clicking a
 * row toggles that state in the controller and redraws the list. After any click that leaves a
 * state selected, the listener's selectThresholdReached is called. setStateType swaps in another
 * state list from the controller.
 */
package com.peldalio.fuelbook.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.TMServiceSearchController;
import com.peldalio.fuelbook.view.BaseListItemViewHolder;
import com.peldalio.fuelbookshared.controller.StateController;
import com.peldalio.fuelbookshared.model.TMState;

import java.util.ArrayList;

public class SingleStateServiceAdapter  extends BaseAdapter implements View.OnClickListener {
    private IMultiSelectAdapterListener listener;
    /**
     * This is a copy of the controller's selection that is read when drawing checkmarks. Every
     * change to the selection goes through the controller first and then refreshes this field.
     */
    protected TMState _selectedState;
    protected Activity _activity;
    private TMServiceSearchController _controller;
    private ArrayList<TMState> _currentStates;


    public SingleStateServiceAdapter(Activity activity, TMServiceSearchController controller, StateController.StateType stateType, IMultiSelectAdapterListener listener) {
        super();
        this.listener = listener;
        _activity = activity;
        // Without a controller, _currentStates stays null, so getCount returns 0 and no rows are
        // drawn.
        if (controller != null) {
            _selectedState = controller.getSelectedState();
            _controller = controller;
            _currentStates = _controller.getStates(stateType);
        }
    }

    public void setStateType(StateController.StateType type) {
        if (_controller != null) {
            _currentStates = _controller.getStates(type);
            // Invalidated rather than changed, because the whole list object is replaced by the
            // states of another type.
            notifyDataSetInvalidated();
        }
    }


    protected void addOrRemoveState(TMState state) {
        // The toggle compares by reference, so clicking the selected state again clears it, and
        // clicking any other state replaces the selection.
        if (_controller.getSelectedState()==(state)) {
            _controller.setSelectedState(null);
        }
        else {
            _controller.setSelectedState(state);
        }

        _selectedState = _controller.getSelectedState();
        notifyDataSetChanged();
    }

    public void clearSelections() {
        // _selectedState mirrors the controller's selection, so checkmarks in getView follow
        // clicks and clearing.
        _selectedState = null;

        _controller.setSelectedState(null);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (_currentStates != null) {
            return _currentStates.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (_currentStates != null && _currentStates.size() > position) {
            return _currentStates.get(position);
        }
        else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TMState state = _currentStates.get(position);

        BaseListItemViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(_activity);
            View view = inflater.inflate(R.layout.base_list_item, parent, false);

            viewHolder = new BaseListItemViewHolder(view, BaseListItemViewHolder.ListType.image);

            view.setTag(viewHolder);

            convertView = view;
        }
        else {
            viewHolder = (BaseListItemViewHolder)convertView.getTag();
        }

        // US and Canadian states show their country's image; any other state clears the image so a
        // recycled row loses its old icon.
        if (state.isUs()) {
            viewHolder.setImageResource(StateController.StateType.US.getImageResource());
        }
        else if (state.isCanada()) {
            viewHolder.setImageResource(StateController.StateType.CANADA.getImageResource());
        }
        else {
            viewHolder.clearImage();
        }

        viewHolder.setTitle(state.getAbbrevitation() + " - " + state.getName());

        boolean isChecked = false;
        // The checkmark uses equals against the mirrored selection, so at most the matching state
        // shows as checked.
        if (_selectedState != null && _selectedState.equals(state)) {
            isChecked = true;
        }

        viewHolder.setChecked(isChecked);

        convertView.setOnClickListener(this);
        viewHolder.setTag(state);

        return convertView;
    }

    @Override
    public void onClick(View view) {
        BaseListItemViewHolder viewHolder = (BaseListItemViewHolder)view.getTag();

        TMState state = (TMState)viewHolder.getTag();
        addOrRemoveState(state);

        // With single selection, any click that selects a state counts as reaching the threshold,
        // and a click that deselects does not call the listener.
        if (_controller.getSelectedState() != null) {
            listener.selectThresholdReached();
        }
    }
}
