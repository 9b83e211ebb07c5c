/*
 * Declares no members of its own; all its behaviour comes from FBBaseFragment.
 */
package com.peldalio.fuelbook.fragment;

public class LiveMarketFragment extends FBBaseFragment {
}
