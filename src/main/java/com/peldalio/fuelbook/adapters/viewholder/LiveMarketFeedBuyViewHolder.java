/*
 * Binds a coupon into a feed card with a title, a remote image, an optional badge and an optional
 * whole-dollar price, and fades the overlay and price out or in. toViews fills the views from the
 * coupon. The hide and show methods run the same short alpha animation in opposite directions and
 * leave the title, badge and image untouched.
 */
package com.peldalio.fuelbook.adapters.viewholder;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;
import com.squareup.picasso.Picasso;

public class LiveMarketFeedBuyViewHolder  extends TMCouponViewHolder {
    public ImageView image;
    public TextView buyTitle;
    public TextView tag;
    private TextView price;
    private View overlay;

    public LiveMarketFeedBuyViewHolder(View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.image);
        buyTitle = (TextView) itemView.findViewById(R.id.buy_title);
        price = (TextView) itemView.findViewById(R.id.price);
        tag = (TextView) itemView.findViewById(R.id.tag);
        overlay = itemView.findViewById(R.id.overlay);
    }

    @Override
    public void toViews(TMCoupon coupon) {
        buyTitle.setText(coupon.getTitle());
        Picasso.with(this.itemView.getContext())
                .load(coupon.getUrlForImage())
                .fit()
                .centerCrop()
                .into(image);

        // INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift between
        // coupons with and without one.
        if (coupon.getBadge() != null) {
            tag.setVisibility(View.VISIBLE);
            tag.setText(coupon.getBadge());
        } else {
            tag.setVisibility(View.INVISIBLE);
        }

        // A null or non-positive price removes the price view from the layout. Otherwise intValue
        // drops any fraction, so 12.99 would show as "$12".
        if (coupon.getItemPrice() != null && coupon.getItemPrice() > 0 ) {
            price.setText("$" + Integer.toString(coupon.getItemPrice().intValue()));
            price.setVisibility(View.VISIBLE);
        } else {
            price.setVisibility(View.GONE);
        }
    }

    public void hideNonTransitioningElements() {
       alphaNonTransitioningElements(1, 0);
    }

    public void showNonTransitioningElements() {
        alphaNonTransitioningElements(0, 1);
    }

    /**
     * Each animator starts from fromAlpha, so the views jump to that value first. Both fade
     * together over 150 ms.
     */
    private void alphaNonTransitioningElements(float fromAlpha, float toAlpha) {
        ObjectAnimator overlayAlpha = ObjectAnimator.ofFloat(overlay, View.ALPHA, fromAlpha, toAlpha);
        ObjectAnimator priceAlpha = ObjectAnimator.ofFloat(price, View.ALPHA, fromAlpha, toAlpha);

        AnimatorSet alphaAnimator = new AnimatorSet();
        alphaAnimator.playTogether(overlayAlpha, priceAlpha);
        alphaAnimator.setDuration(150);
        alphaAnimator.start();
    }
}
