/*
 * Navigation contract that fragments use to add or replace fragments, or to open a coupon view
 * with shared element transitions.
 */
package com.peldalio.fuelbook.fragment;

import android.view.View;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import java.util.ArrayList;

public interface IFragmentListener {
    void showCouponInspectFragment(TMCoupon coupon, ArrayList<Pair<View, String>> sharedElements, int fromDistanceField);

    void addFragment(Fragment fragment);

    void replaceFragment(Fragment fragment);

    /**
     * Overload that passes the caller's back-stack choice to the implementation.
     */
    void addFragment(Fragment fragment, boolean addToBackStack);
}
