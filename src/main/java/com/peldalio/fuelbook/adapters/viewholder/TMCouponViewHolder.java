/*
 * Base for feed card holders that wrap a RecyclerView row and fill it from one coupon through
 * toViews.
 */
package com.peldalio.fuelbook.adapters.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalio.fuelbookshared.newmodel.TMCoupon;

public abstract class TMCouponViewHolder extends RecyclerView.ViewHolder {
    public TMCouponViewHolder(View view) {
        super(view);
    }

    public abstract void toViews(TMCoupon coupon);
}
