/*
 * Shows a horizontal strip of coupon specials above a vertical shopping feed, both filled from a
 * LiveMarketController that is kept on the application object so later instances can reuse it.
 * onCreateView shows a blocking progress dialog, then either reuses the cached controller when its
 * data is still within its window or builds a new one with this fragment as its listener, so the
 * load callbacks land in onSuccessfulLoad or onLoadFailed, which close the dialog. A location
 * request runs alongside; the answer either pushes coordinates into the existing controller and
 * refreshes both lists, or forces a fresh controller. Coupon taps are passed on to the host's
 * fragment listener.
 */
package com.peldalio.fuelbook.fragment;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.LiveMarketFeedAdapter;
import com.peldalio.fuelbook.adapters.SpecialsAdapter;
import com.peldalio.fuelbook.adapters.viewholder.LiveMarketFeedBuyViewHolder;
import com.peldalio.fuelbook.adapters.viewholder.SpecialsViewHolder;
import com.peldalio.fuelbookshared.controller.LiveMarketController;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import java.util.ArrayList;

import timber.log.Timber;

public class NewLiveMarketFragment extends FBBaseFragment implements
        IFBBaseFragment,
        LiveMarketController.LiveMarketControllerListener,
        SpecialsAdapter.OnCouponClickedListener,
        LiveMarketFeedAdapter.onMuteListener {

    private RecyclerView specials;
    private RecyclerView feed;

    private TextView noContent;

    private SpecialsAdapter specialsAdapter;
    private LiveMarketFeedAdapter feedAdapter;

    /**
     * The same instance that getMarketController stores on the application object, so replacing it
     * here also replaces the shared one.
     */
    private LiveMarketController _marketController;
    private Location currentLocation;

    /**
     * Set when a location was requested, so the location callbacks below act only after this
     * fragment asked.
     */
    private boolean shouldStartMarketTaskOnLocationReceived = false;

    public NewLiveMarketFragment() {

    }


    /**
     * The dialog must exist before getMarketController runs, because a fresh cached controller
     * calls onSuccessfulLoad at once, and that is what dismisses the dialog; created later, it
     * would never close.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The Slide transition class exists only from API 21, so older devices get no enter
        // animation.
        if (Build.VERSION.SDK_INT >= 21) {
            setEnterTransition(new Slide(Gravity.BOTTOM));
        }
        View v = inflater.inflate(R.layout.fragment_live_market, container, false);

        specials = (RecyclerView) v.findViewById(R.id.recycler_specials);
        specials.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        feed = (RecyclerView) v.findViewById(R.id.recycler_feed);
        feed.setLayoutManager(new LinearLayoutManager(getContext()));

        // The white-label build clears the feed background to transparent.
        if (((FBBaseActivity) getActivity()).isPFJWhiteLabel()) {
            feed.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }

        noContent = (TextView) v.findViewById(R.id.tv_no_content);

        _progressDialog = new ProgressDialog(getContext());
        _progressDialog.setTitle(R.string.please_wait);
        _progressDialog.setMessage(getResources().getString(R.string.lm_retrieving_info));
        _progressDialog.setCancelable(false);
        _progressDialog.show();

        // The controller is fetched before monitorLocationUpdates, which only pushes a known
        // location into a controller that already exists.
        getMarketController(false);

        monitorLocationUpdates(false);

        return v;
    }

    /**
     * With a known location, its coordinates go straight to the controller for coupons; without
     * one, the flag is raised and the host is asked, so onLocationRetrieved or
     * noLocationPermission continues the work.
     */
    private void monitorLocationUpdates(boolean restart) {
        if (currentLocation != null) {
            if (_marketController != null) {
                _marketController.setLatLongForCoupons(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
        } else {
            shouldStartMarketTaskOnLocationReceived = true;
            locationAwareFragmentListener.requestLocation();
        }
    }

    /**
     * Reuse needs all three conditions: a cached controller, data within its window, and no forced
     * update; otherwise a new controller is built with the location's latitude and longitude, or
     * null for both when no location is known. forceUpdate true therefore always builds a new one.
     */
    private void getMarketController(boolean forceUpdate) {
        _marketController = FuelbookApp.getLiveMarketController();

        if (_marketController != null && _marketController.isDataWithinWindow() && !forceUpdate) {
            onSuccessfulLoad();
        } else {
            _marketController = new LiveMarketController(getContext(),
                    currentLocation != null ? Double.valueOf(currentLocation.getLatitude()) : null,
                    currentLocation != null ? Double.valueOf(currentLocation.getLongitude()) : null,
                    NewLiveMarketFragment.this);

            FuelbookApp.setLiveMarketController(_marketController);
        }
    }

    /**
     * The position must be laid out on screen, since the holder found there is cast and used
     * directly.
     */
    public void reAlphaCouponElements(int position) {
        RecyclerView.ViewHolder vh = specials.findViewHolderForAdapterPosition(position);
        ((SpecialsViewHolder) vh).alphaInNonTransitioningElements();
    }

    public void reAlphaBuyElements(int position) {
        RecyclerView.ViewHolder vh = feed.findViewHolderForAdapterPosition(position);
        ((LiveMarketFeedBuyViewHolder) vh).showNonTransitioningElements();
    }

    /**
     * LOCATION UPDATES
     */
    @Override
    public void onLocationRetrieved(Location location) {
        currentLocation = location;

        // Locations that arrive without a pending request from this fragment are stored but
        // trigger nothing.
        if (shouldStartMarketTaskOnLocationReceived) {
            // A controller that already has coordinates only gets new ones and a redraw; one built
            // without a location is replaced by a forced rebuild that now has coordinates.
            if (_marketController != null && _marketController.hasLatLong()) {
                _marketController.setLatLongForCoupons(location.getLatitude(), location.getLongitude());

                if (specialsAdapter != null)
                    specialsAdapter.notifyDataSetChanged();

                if (feedAdapter != null)
                    feedAdapter.notifyDataSetChanged();
            } else {
                getMarketController(true);
            }
        }
    }

    @Override
    public void noLocationPermission() {
        // Without permission the controller is fetched without forcing, so a fresh cached one is
        // reused and otherwise one is built with null coordinates.
        if (shouldStartMarketTaskOnLocationReceived) {
            getMarketController(false);
        }

    }


    /**
     * Adapters are created once and kept for later loads; each load swaps their contents through
     * an edit, removeAll, add, commit sequence.
     */
    @Override
    public void onSuccessfulLoad() {

        if (specialsAdapter == null) {
            specialsAdapter = new SpecialsAdapter();
            specialsAdapter.setListener(this);
            specials.setAdapter(specialsAdapter);
        }

        if (feedAdapter == null) {
            feedAdapter = new LiveMarketFeedAdapter();
            feedAdapter.setListener(this);
            feed.setAdapter(feedAdapter);
        }

        // A null coupon list leaves the adapter's previous contents in place.
        if (_marketController.getCoupons() != null) {
            specialsAdapter.edit().removeAll().add(_marketController.getCoupons()).commit();
        }
        if (specialsAdapter.getItemCount() > 0) {
            // The PFJ white label shows specials only on its Offers tab, even when coupons exist;
            // a detached fragment also hides them.
            if (getActivity() != null && (!((FBBaseActivity) getActivity()).isPFJWhiteLabel() || this instanceof PFJOffersFragment)) {
                specials.setVisibility(View.VISIBLE);
            } else {
                specials.setVisibility(View.GONE);
            }
        } else {
            specials.setVisibility(View.GONE);
        }

        // A null shopping list likewise keeps the previous feed items, and the feed is hidden only
        // when the adapter ends up empty.
        if (_marketController.getShopping() != null) {
            feedAdapter.edit().removeAll().add(_marketController.getShopping()).commit();
        }
        if (feedAdapter.getItemCount() > 0) {
            feed.setVisibility(View.VISIBLE);
        } else {
            feed.setVisibility(View.GONE);
        }

        // An exception from dismiss is logged, and the field is cleared only when dismiss returns
        // normally.
        if (_progressDialog != null) {
            try {
                _progressDialog.dismiss();
                _progressDialog = null;
            } catch (Exception ex) {
                Timber.e(ex);
            }
        }
    }

    /**
     * A failed load only closes the dialog; both lists keep whatever they showed before.
     */
    @Override
    public void onLoadFailed() {
        if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }

    @Override
    public void onCouponClicked(TMCoupon coupon, ArrayList<Pair<View, String>> pairs, int position) {
        fragmentListener.showCouponInspectFragment(coupon, pairs, position);
    }

    @Override
    public void muteOtherViews(int playingPosition) {
        int position;
        for (int i = 0; i < feed.getChildCount(); i++) {
            View v = feed.getChildAt(i);
            position = feed.getChildAdapterPosition(v);
        }
    }
}
