/*
 * Hosts a ListView of service locations whose ServiceLocationAdapter is created later by the
 * parent result fragment through createAdapter. The adapter and the handler may arrive in either
 * order, before or after the view exists. Each setter forwards to whatever already exists, and
 * both onCreateView and onResume attach any adapter present.
 */
package com.peldalio.fuelbook.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.ServiceLocationAdapter;

public class ServiceLocationsListFragment extends Fragment {
    private ListView listView;
    private ServiceLocationAdapter adapter;
    private final static String GOODYEAR_PHONE_NUMBER = "goodyearPhoneNumber";
    private TMServiceLocationListItemViewHolder.ServiceLocationListItemHandler handler;

    public static ServiceLocationsListFragment newInstance(String goodyearPhoneNumber) {
        ServiceLocationsListFragment toRet = new ServiceLocationsListFragment();
        Bundle args = new Bundle();
        args.putString(GOODYEAR_PHONE_NUMBER, goodyearPhoneNumber);
        toRet.setArguments(args);
        return toRet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View toRet = inflater.inflate(R.layout.fragment_service_locations_list, container, false);
        listView = (ListView) toRet.findViewById(R.id.list_view);
        // Needed when createAdapter ran before the view existed, because listView was still null
        // at that time.
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        return toRet;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches the adapter on each return to the fragment so the list shows the current
        // adapter.
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
    }

    public void setHandler(TMServiceLocationListItemViewHolder.ServiceLocationListItemHandler handler) {
        this.handler = handler;
        if (adapter != null) {
            adapter.setHandler(handler);
        }
    }

    public void createAdapter(ServiceLocationsResultFragment parent) {
        // Requires the arguments from newInstance, because the phone number is read from them. The
        // stored handler, possibly still null, is passed on.
        this.adapter = new ServiceLocationAdapter(parent, getArguments().getString(GOODYEAR_PHONE_NUMBER));
        this.adapter.setHandler(this.handler);
        if (this.listView != null) {
            listView.setAdapter(this.adapter);
        }
    }
}
