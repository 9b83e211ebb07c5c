/*
 * Lists fuel chains as checkable rows and keeps the set of checked chains in step with the shared
 * FuelPriceSearchController. Each row click toggles its chain, writes the whole selection back to
 * the controller and redraws the list. After each click, the listener is told whenever three or
 * more chains are selected.
 */
package com.peldalio.fuelbook.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.view.BaseListItemViewHolder;
import com.peldalio.fuelbookshared.controller.FuelPriceSearchController;
import com.peldalio.fuelbookshared.model.TMChain;

import java.util.ArrayList;

public class ChainAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Selections are not capped. Reaching this count only fires selectThresholdReached, and it
     * fires again on every later click while the count stays at three or more, including a click
     * that removes a chain and goes from 4 to 3.
     */
    private static final int MAX_SELECTED_COUNT = 3;
    private Activity _activity;
    private ArrayList<TMChain> _chains;
    private ArrayList<TMChain> _selectedChains;
    private FuelPriceSearchController _controller;

    private IMultiSelectAdapterListener listener;

    /**
     * Membership is decided by the list's contains and remove, so TMChain equality defines a
     * match; a null chain changes nothing and triggers no redraw.
     */
    private void addOrRemoveService(TMChain chain) {
        if (chain != null) {
            if (_selectedChains.contains(chain)) {
                _selectedChains.remove(chain);
            } else {
                _selectedChains.add(chain);
            }
            _controller.setSelectedChains(_selectedChains);
            notifyDataSetChanged();
        }
    }

    public ChainAdapter(Activity activity, ArrayList<TMChain> chains, IMultiSelectAdapterListener listener) {
        super();

        this.listener = listener;
        _controller = FuelbookApp.getSearchController();
        _activity = activity;

        _chains = chains;
        if (_controller != null) {
            // A non-empty controller list is reused as-is, so toggles here change that same list
            // before it is set back on the controller.
            _selectedChains = (_controller.getSelectedChains().size() > 0) ? _controller.getSelectedChains() : new ArrayList<TMChain>();
        } else {
            _selectedChains = new ArrayList<>();
        }
    }


    /**
     * Empties the selection in place, which also empties the controller's list when the two are
     * the same object, then pushes it and redraws.
     */
    public void clearSelections() {
        _selectedChains.clear();
        _controller.setSelectedChains(_selectedChains);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        return (_chains != null) ? _chains.size() : 0;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        return (_chains != null) ? _chains.get(i) : null;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        TMChain chain = (TMChain) _chains.get(i);
        BaseListItemViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(_activity);
            view = inflater.inflate(R.layout.base_list_item, viewGroup, false);
            holder = new BaseListItemViewHolder(view, BaseListItemViewHolder.ListType.noImageNoSubtitle);

            // The holder is kept in the row's tag, and onClick reads it back to find the row's
            // chain.
            view.setTag(holder);
        } else {
            holder = (BaseListItemViewHolder) view.getTag();
        }

        holder.setTitle(chain.getName());
        holder.setChecked(_selectedChains.contains(chain));

        view.setOnClickListener(this);

        // The chain goes on the holder rather than the row, because the row's own tag already
        // holds the holder.
        holder.setTag(chain);
        return view;
    }

    @Override
    public void onClick(View v) {
        // get the chain of the clicked row
        BaseListItemViewHolder holder = (BaseListItemViewHolder) v.getTag();
        TMChain selectedChain = (TMChain) holder.getTag();
        addOrRemoveService(selectedChain);

        if (_selectedChains.size() >= MAX_SELECTED_COUNT && listener != null) {
            listener.selectThresholdReached();
        }


    }
}
