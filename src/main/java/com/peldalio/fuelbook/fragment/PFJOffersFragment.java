package com.peldalio.fuelbook.fragment;

/**
 * The PFJ Offers tab: the market's offers, as NewLiveMarketFragment.
 */
public class PFJOffersFragment extends NewLiveMarketFragment {
}
