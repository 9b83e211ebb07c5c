/*
 * Shows one kind of search filter as a selectable list, chosen by the ordinal stored in the
 * fragment arguments. onCreateView reads that kind and decides whether a Sort action exists and
 * which sort options it offers. onResume then builds the adapter for the kind and the current sort
 * option, sets the action bar title and shows the empty view when the list has no rows. The Sort
 * and Clear menu actions cast the adapter back to the concrete class that onResume picked, so the
 * two type checks must stay in step. Adapters that receive this fragment as listener close the
 * screen through selectThresholdReached.
 */
package com.peldalio.fuelbook.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.ChainAdapter;
import com.peldalio.fuelbook.adapters.GoodyearServiceAdapter;
import com.peldalio.fuelbook.adapters.HighwayAdapter;
import com.peldalio.fuelbook.adapters.IMultiSelectAdapterListener;
import com.peldalio.fuelbook.adapters.ServiceAdapter;
import com.peldalio.fuelbook.adapters.SingleStateServiceAdapter;
import com.peldalio.fuelbook.adapters.StateAdapter;
import com.peldalio.fuelbookshared.controller.HighwayController;
import com.peldalio.fuelbookshared.controller.StateController;

import java.util.ArrayList;

public class SearchFilterListFragment extends FBBaseFragment implements IMultiSelectAdapterListener {

    /**
     * Only the ordinal of a constant travels in the arguments, and values() maps it back, so the
     * position of each constant is what identifies the filter kind.
     */
    public enum filterType {
        state,
        highway,
        chain,
        service,
        singleState,
        goodyearServices
    }

    private static final String TYPE = "type";

    private ListView listView;

    private TextView _noConnection;

    private BaseAdapter _adapter;
    private ProgressBar _progBar;
    private filterType type;
    private ArrayList<String> searchOptions;
    /**
     * Label of the active sort option, taken from searchOptions. It stays null until the first
     * onResume defaults it to the first option, and it is kept across resumes so a rebuilt adapter
     * keeps the chosen sort.
     */
    private String selectedSearchType;


    /**
     * Decides whether onCreateOptionsMenu adds the Sort action.
     */
    private boolean isSortable = false;

    /**
     * Item ids matched in onOptionsItemSelected to tell Sort from Clear.
     */
    private static final int MI_SORT =603;
    private static final int MI_CLEAR = 604;

    /**
     * Stores the kind as an int ordinal because the arguments Bundle holds primitives. For
     * example, highway is passed as 1.
     */
    public static SearchFilterListFragment newInstance(filterType type){
        SearchFilterListFragment fragment = new SearchFilterListFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(TYPE, type.ordinal());
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.filter_list, container, false );
        _noConnection = view.findViewById(R.id.no_connection);
        // Reads the kind before the filter config below, which depends on it.
        type = filterType.values()[getArguments().getInt(TYPE)];
        _progBar = view.findViewById(R.id.progbar);
        listView = view.findViewById(R.id.list_view);

        ((FBBaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ///////////////////// filter config...
        if (type == filterType.state||type == filterType.singleState) {
            // State lists can be sorted only outside the white-label build, but their sort options
            // are loaded either way because onResume reads searchOptions.get(0).
            isSortable = !((FBBaseActivity)getActivity()).isWhiteLabel();
            searchOptions = StateController.StateType.getFilterTypes();
        } else if (type == filterType.highway) {
            isSortable = true;
            searchOptions = HighwayController.HighwayType.getFilterTypes();
            // The white-label build drops the last highway sort option from the list.
            if(((FBBaseActivity)getActivity()).isWhiteLabel()) {
                searchOptions.remove(searchOptions.size()-1);
            }
        }else{
            // Chain, service and goodyearServices leave searchOptions null. The Sort action is
            // never added for them, so the popup loop is not reached.
            isSortable = false;
        }
        // Rebuilds the menu so that it reflects the isSortable value just computed.
        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        String title;
        // Recovers the kind if the field is null, using the same decoding as onCreateView.
        if (type==null) type = filterType.values()[getArguments().getInt(TYPE)];

        if (type == filterType.state) {
            // searchOptions was filled in onCreateView for this kind, so onCreateView must run
            // before this line.
            if (selectedSearchType == null) {
                selectedSearchType = (searchOptions.get(0));
            }
            title = getResources().getString(R.string.select_3_prompt);
            _adapter = new StateAdapter(getActivity(),FuelbookApp.getSearchController(), StateController.StateType.getStateType(selectedSearchType),this);
        } else if (type == filterType.singleState){
            if (selectedSearchType == null) {
                selectedSearchType = (searchOptions.get(0));
            }
            // Unlike the plain state list, this one is fed by the service search controller.
            _adapter = new SingleStateServiceAdapter(getActivity(),FuelbookApp.getServiceSearchController(), StateController.StateType.getStateType(selectedSearchType),this);
            title = "Select a state";
        }else if (type == filterType.chain) {
            title = getResources().getString(R.string.select_3_prompt);
            // Falls back to an empty list when there is no search controller, which gives a count
            // of 0 and shows the no-connection view.
            ArrayList chains = new ArrayList<>();
            if(FuelbookApp.getSearchController() != null) {
                chains = FuelbookApp.getSearchController().getChains();
            }
            _adapter = new ChainAdapter(getActivity(), chains,this);
        } else if (type == filterType.highway) {
            title = getResources().getString(R.string.select_3_prompt);
            if (selectedSearchType == null) {
                selectedSearchType = (searchOptions.get(0));
            }
            _adapter = new HighwayAdapter(getActivity(), FuelbookApp.getSearchController(), HighwayController.HighwayType.getHighwayType(selectedSearchType),this);
        } else if(type==filterType.goodyearServices){
            // This adapter gets no listener, so it never calls selectThresholdReached.
            _adapter = new GoodyearServiceAdapter(getActivity(), FuelbookApp.getServiceSearchController().getAvailableServices());
            title = "Available Services";
        }else  { // service
            title = getResources().getString(R.string.select_3_prompt);
            ArrayList services = new ArrayList<>();
            if(FuelbookApp.getSearchController() != null) {
                services = FuelbookApp.getSearchController().getServices();
            }
            _adapter = new ServiceAdapter(getActivity(),  services,this);
        }

        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle(title);
        if(((FBBaseActivity)getActivity()).isWhiteLabel()) {
            ((FBBaseActivity) getActivity()).getSupportActionBar().setIcon(null);
        }

        Log.d("SFLA", "the filter adapter is: " + _adapter);
        listView.setAdapter(_adapter);
        _progBar.setVisibility(View.GONE);

        // The empty-state view is only ever made visible here. Nothing in this method hides it
        // again when a later resume produces rows.
        if (_adapter != null && _adapter.getCount()<=0) {
            Log.d("SFLA", "No adapter, or no results; getListAdapter is: " + listView.getAdapter()+" and it's count is: "+listView.getAdapter().getCount());
            _noConnection.setVisibility(View.VISIBLE);
            _progBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        ((FBBaseActivity)getActivity()).isWhiteLabel();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu, so only Clear and possibly Sort are shown while
        // this fragment is active.
        menu.clear();

        final MenuItem item = menu.add(Menu.NONE, MI_CLEAR, Menu.NONE, "Clear");
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        if(isSortable){
            final MenuItem item2 = menu.add(Menu.NONE, MI_SORT,Menu.NONE, "Sort");
            item2.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }


    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }else if(item.getItemId()== MI_SORT){

            // create popup menu
            PopupMenu popup = new PopupMenu(getContext(), getActivity().findViewById(item.getItemId()));
            for(String option : searchOptions){
                popup.getMenu().add(option);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.select_3_prompt));
                    // The popup item title is the option string itself. It is stored and mapped
                    // back to a type through the same lookup that onResume uses.
                    String selectedFilter = menuItem.getTitle().toString();
                    selectedSearchType = selectedFilter;
                    // Updates the existing adapter in place instead of rebuilding it. The cast
                    // holds because onResume created this adapter class for this kind.
                    if(type == filterType.state){
                        ((StateAdapter) _adapter).setStateType(StateController.StateType.getStateType(selectedFilter));

                    }else if(type == filterType.singleState){
                        ((SingleStateServiceAdapter) _adapter).setStateType(StateController.StateType.getStateType(selectedFilter));

                    }else if(type == filterType.highway){
                        ((HighwayAdapter) _adapter).setHighwayType(HighwayController.HighwayType.getHighwayType(selectedFilter));

                    }
                    return true;
                }

            });
            popup.show();


        }else if(item.getItemId()== MI_CLEAR){
            // goodyearServices has no branch, so Clear does nothing for it.
            if(type == filterType.state) {
                ((StateAdapter) _adapter).clearSelections();
            }else if(type==filterType.singleState){
                ((SingleStateServiceAdapter) _adapter).clearSelections();
            }else if(type ==filterType.highway){
                ((HighwayAdapter) _adapter).clearSelections();
            }else if(type==filterType.chain){
                ((ChainAdapter) _adapter).clearSelections();
            }else if(type==filterType.service){
                ((ServiceAdapter) _adapter).clearSelections();
            }

        }
        // Reports every item as handled, including ids that match no branch.
        return true;

    }

    @Override
    public void selectThresholdReached() {
        // Called by the adapters that were given this fragment as listener. It leaves the screen
        // as if back was pressed.
        getActivity().onBackPressed();
    }

}
