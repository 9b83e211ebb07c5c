package com.peldalio.fuelbook.fragment;

import com.peldalio.fuelbook.FBBaseActivity;

/**
 * The PFJ Offers tab: the market's offers, the specials that News (NewLiveMarketFragment) hides
 * in the PFJ build.
 */
public class PFJOffersFragment extends NewLiveMarketFragment {

    @Override
    public void onResume() {
        // Set on every resume, so the title is back after returning from another screen.
        super.onResume();
        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Offers");
    }
}
