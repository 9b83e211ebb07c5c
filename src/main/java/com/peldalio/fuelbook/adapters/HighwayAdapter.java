/*
 * Backs a checkable list of highways of one type, with the selection held in a
 * FuelPriceSearchController. The constructor picks up any saved selection and loads the highways
 * for the given type. setHighwayType swaps the shown list while keeping the selection. Each tap
 * toggles a highway, pushes the selection to the controller and tells the listener when three or
 * more are selected.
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
import com.peldalio.fuelbookshared.controller.HighwayController;
import com.peldalio.fuelbookshared.model.TMHighway;

import java.util.ArrayList;

public class HighwayAdapter extends BaseAdapter implements View.OnClickListener
    {
    /**
     * Not a hard cap: taps still add highways past this count. The listener is only told after
     * each tap that leaves the selection at or above it.
     */
    private static final int            MAX_SELECTED_COUNT      = 3;
    private IMultiSelectAdapterListener listener;
    private Activity                    _activity;

    private ArrayList<TMHighway>         _currentHighways;
    private ArrayList<TMHighway>         _selectedHighways;
    private FuelPriceSearchController    _controller;

    public HighwayAdapter(Activity activity, FuelPriceSearchController stateController, HighwayController.HighwayType highwayType, IMultiSelectAdapterListener listener)
        {
        this.listener = listener;
        _activity = activity;
        // Adopts the controller's selection only when the controller exists and its list is
        // non-null and non-empty. Otherwise it starts from a new empty list.
        _selectedHighways = (stateController != null && stateController.getSelectedHighways() != null && stateController.getSelectedHighways().size() > 0) ? stateController.getSelectedHighways() : new ArrayList<TMHighway>();

        _controller = stateController;

        // With a null controller the current list stays null, so getCount reports 0.
        // setHighwayType and any toggle need a non-null controller.
        if (_controller != null)
            {
            _currentHighways = _controller.getHighways(highwayType);
            }
        }

    public void setHighwayType(HighwayController.HighwayType type)
        {
        _currentHighways = _controller.getHighways(type);
        // The whole backing list is replaced here, so the list is invalidated instead of just
        // marked changed.
        notifyDataSetInvalidated();
        }

    private void addOrRemoveState(TMHighway highway)
        {
        if (highway != null)
            {
            if (_selectedHighways.contains(highway))
                {
                _selectedHighways.remove(highway);
                }
            else
                {
                _selectedHighways.add(highway);
                }

            _controller.setSelectedHighways(_selectedHighways);

            notifyDataSetChanged();
            }
        }

    public void clearSelections()
        {
        // Empties the same list object the adapter holds and passes it back to the controller,
        // then redraws so every check mark clears.
        _selectedHighways.clear();
        _controller.setSelectedHighways(_selectedHighways);
        notifyDataSetChanged();
        }

    @Override
    public int getCount()
        {
        return (_currentHighways != null) ? _currentHighways.size() : 0;
        }

    @Override
    public Object getItem(int position)
        {
        // Positions at or past the end return null instead of throwing.
        return (_currentHighways != null && _currentHighways.size() > position) ? _currentHighways.get(position) : null;
        }

    @Override
    public long getItemId(int position)
        {
        return position;
        }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
        {
        TMHighway highway = _currentHighways.get(position);
        BaseListItemViewHolder holder;

        if (convertView == null)
            {
            convertView = LayoutInflater.from(_activity).inflate(R.layout.base_list_item, parent, false);

            holder = new BaseListItemViewHolder(convertView, BaseListItemViewHolder.ListType.image);
            convertView.setTag(holder);
            }
        else
            {
            holder = (BaseListItemViewHolder) convertView.getTag();
            }

        holder.setTitle(highway.getName());
        holder.setImageResource(highway.getHighwayType().getImageResource());
        holder.setChecked(_selectedHighways.contains(highway));

        convertView.setOnClickListener(this);
        // The highway travels on the holder's tag so onClick finds it from the clicked view,
        // whatever position the recycled row had before.
        holder.setTag(highway);

        return convertView;
        }

    @Override
    public void onClick(View v)
        {
        TMHighway highway = (TMHighway) ((BaseListItemViewHolder) v.getTag()).getTag();

        addOrRemoveState(highway);

        // Checked after the toggle. With two selected, tapping a third gives 3 and notifies. With
        // four selected, removing one still leaves 3 and notifies again. Dropping from 3 to 2 does
        // not notify.
        if (_selectedHighways.size() >= MAX_SELECTED_COUNT)
            {
            listener.selectThresholdReached();
            }
        }
    }
