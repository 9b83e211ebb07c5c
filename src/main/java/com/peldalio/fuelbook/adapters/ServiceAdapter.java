/*
 * Lists services as checkable rows, and toggling a row adds or removes the service in the search
 * controller's selected-services list. The constructor may sort the list by name and then records,
 * for each service category, the index where it first appears. getItemViewType and getView use
 * that map to show a section title on that row. onClick toggles the service, and the listener is
 * notified while the selection holds three or more services.
 */
package com.peldalio.fuelbook.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.view.BaseListItemViewHolder;
import com.peldalio.fuelbookshared.controller.FuelPriceSearchController;
import com.peldalio.fuelbookshared.model.TMService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ServiceAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * This is the selection size at which selectThresholdReached fires; toggling itself does not
     * check it.
     */
    private static final int MAX_SELECTED_COUNT = 3;
    private static final int NORMAL_ROW = 0;
    private static final int TITLE_ROW = 1;
    private static final int VIEW_COUNT = 2;
    private IMultiSelectAdapterListener listener;
    private FuelPriceSearchController _controller;
    private ArrayList<TMService> _services;
    private ArrayList<TMService> _selectedServices;
    /**
     * Maps each category's first index in the list to the category name; only those indices are
     * title rows.
     */
    private HashMap<Integer, String> _indexToName;
    private boolean isPFJ;
    private boolean isWhiteLabel;

    public ServiceAdapter(Activity activity, ArrayList<TMService> data, IMultiSelectAdapterListener listener) {
        super();
        this.listener = listener;
        _controller = FuelbookApp.getSearchController();
        FBBaseActivity baseActivity = (FBBaseActivity)activity;
        isPFJ = baseActivity.isPFJWhiteLabel();
        isWhiteLabel = baseActivity.isWhiteLabel();
        _services = data;
        // Collections.sort reorders the passed list in place, and it runs before the category map
        // is built, so the recorded indices match the sorted order.
        if(isPFJ)
            Collections.sort(_services, new Comparator<TMService>() {
            @Override
            public int compare(TMService o1, TMService o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        // When the controller already has selections, its list object is used here, so the adapter
        // and the controller change the same list.
        if (_controller != null) {
            if (_controller.getSelectedServices().size() > 0) {
                _selectedServices = _controller.getSelectedServices();
            }
            else {
                _selectedServices = new ArrayList<>();
            }
        }
        _indexToName = new HashMap<>();
        // The first item always opens a section. For example, categories [Fuel, Fuel, Wash, Fuel]
        // give {0: Fuel, 2: Wash}, and index 3 adds nothing because Fuel is already a value.
        if (data != null && data.size() > 0) {
            String name = data.get(0).getServiceCategory();
            _indexToName.put(0, name);
            int dataCount = data.size();
            for (int i = 1; i < dataCount; i++) {
                name = data.get(i).getServiceCategory();
                if (!_indexToName.values().contains(name)) {
                    _indexToName.put(i, name);
                }
            }
        }
    }

    /**
     * A second click removes the service. The list is pushed back to the controller and the rows
     * are redrawn so the checkmarks follow.
     */
    private void addOrRemoveService(TMService  service) {
        if (service != null) {
            if (_selectedServices.contains(service)) {
                _selectedServices.remove(service);
            }
            else {
                _selectedServices.add(service);
            }
            _controller.setSelectedServices(_selectedServices);


            notifyDataSetChanged();
        }
    }

    public void clearSelections() {
        _selectedServices.clear();
        _controller.setSelectedServices(_selectedServices);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (_services != null) {
            return _services.size();
        }
        else {
            return 0;
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Any position present in the category map is a title row and every other position is a
        // normal row, which gives the two types that getViewTypeCount declares.
        String value = _indexToName.get(position);
        if (value != null) {
            return TITLE_ROW;
        }
        return NORMAL_ROW;
    }



    @Override
    public Object getItem(int position) {
        if (_services != null) {
            return _services.get(position);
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

        TMService service = _services.get(position);

        BaseListItemViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.base_list_item, parent, false);

            viewHolder = new BaseListItemViewHolder(view, BaseListItemViewHolder.ListType.noImageNoSubtitle);

            view.setTag(viewHolder);

            convertView = view;
        }
        else {
            viewHolder = (BaseListItemViewHolder)convertView.getTag();
        }

        viewHolder.setTitle(service.getName());
        viewHolder.setChecked(_selectedServices.contains(service));

        // The service rides on the holder's tag, and onClick reads it back from the clicked view's
        // tag, so one listener serves every row.
        convertView.setOnClickListener(this);
        viewHolder.setTag(service);

        int type = getItemViewType(position);
        // Section titles are hidden entirely in the PFJ case. White-label builds replace the
        // category with "Products" for Truck and "Cards Accepted" for any other category.
        if (type != NORMAL_ROW && !isPFJ) {  // title
            viewHolder.setSectionTitleVisible(true);
            if(isWhiteLabel)
                viewHolder.setSectionTitle(service.getServiceCategory().equalsIgnoreCase("Truck") ? "Products" : "Cards Accepted");
            else
                viewHolder.setSectionTitle(service.getServiceCategory());

        }
        else {  // normal row
            viewHolder.setSectionTitleVisible(false);
        }

        return convertView;
    }

    @Override
    public void onClick(View view) {
        BaseListItemViewHolder viewHolder = (BaseListItemViewHolder)view.getTag();

        TMService service = (TMService)viewHolder.getTag();
        addOrRemoveService(service);

        // The check runs after every toggle. With four selected, a click that deselects one leaves
        // three and still notifies the listener.
        if (_selectedServices.size() >= MAX_SELECTED_COUNT) {
            if (listener != null) {
                listener.selectThresholdReached();
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }
}
