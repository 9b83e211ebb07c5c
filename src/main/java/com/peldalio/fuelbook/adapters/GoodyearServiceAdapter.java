/*
 * Shows a checkable list of service names and keeps the checked set in sync with the app-wide
 * service search controller. The constructor adopts the controller's current selection when it is
 * non-empty. Each row click toggles that row's name in the set, writes the set back to the
 * controller and redraws the list so the check marks follow the selection.
 */
package com.peldalio.fuelbook.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.TMServiceSearchController;
import com.peldalio.fuelbook.view.BaseListItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class GoodyearServiceAdapter extends BaseAdapter implements View.OnClickListener
    {
    /**
     * View type compared against getItemViewType. BaseAdapter's default returns 0 for every
     * position, so every row takes the normal path.
     */
    private static final int            NORMAL_ROW      = 0;

    private Activity                    _activity;
    private List<String>                _services;
    private List<String>                _selectedServices;
    /**
     * Taken from FuelbookApp when the adapter is created. Reads and writes of the selection both
     * go through this one controller.
     */
    private TMServiceSearchController   _controller     = FuelbookApp.getServiceSearchController();

    public GoodyearServiceAdapter(Activity activity, List<String> services)
        {
        super();
        _activity = activity;
        _services = services;
        // An empty controller selection is replaced by a new list. That list reaches the
        // controller only on the first toggle, through setSelectedServices.
        _selectedServices = (_controller.getSelectedServices().size() > 0) ? _controller.getSelectedServices() : new ArrayList<String>();
        }

    private void addOrRemoveService(String service)
        {
        if (service != null)
            {
            // A name already selected is removed, otherwise it is added, so a second tap on the
            // same row undoes the first.
            if (_selectedServices.contains(service))
                {
                _selectedServices.remove(service);
                }
            else
                {
                _selectedServices.add(service);
                }
            
            _controller.setSelectedServices(_selectedServices);
            
            notifyDataSetChanged();
            }
        }

    @Override
    public int getCount()
        {
        return (_services != null) ? _services.size() : 0;
        }

    @Override
    public Object getItem(int position)
        {
        return (_services != null) ? _services.get(position) : null;
        }

    @Override
    public long getItemId(int position)
        {
        return position;
        }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
        {
        String service = _services.get(position);

        if (getItemViewType(position) == NORMAL_ROW)
            {
            BaseListItemViewHolder holder;

            if (convertView == null)
                {
                convertView = LayoutInflater.from(_activity).inflate(R.layout.base_list_item, parent, false);

                holder = new BaseListItemViewHolder(convertView, BaseListItemViewHolder.ListType.noImageNoSubtitle);
                // The holder is stored on the row view so recycled rows reuse it, and onClick
                // reads it back from the view's tag.
                convertView.setTag(holder);
                }
            else
                {

                holder = (BaseListItemViewHolder) convertView.getTag();
                }
            holder.setTitle(service);
            holder.setChecked(_selectedServices.contains(service));

            convertView.setOnClickListener(this);
            // The service name rides on the holder's tag, so onClick gets the name now shown
            // rather than whatever the recycled row held before.
            holder.setTag(service);
            }

        return convertView;
        }

    @Override
    public void onClick(View v)
        {
        String service = (String) ((BaseListItemViewHolder) v.getTag()).getTag();
        addOrRemoveService(service);
        }
    }
