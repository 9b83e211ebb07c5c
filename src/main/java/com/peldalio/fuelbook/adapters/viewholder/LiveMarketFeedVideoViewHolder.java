/*
 * Binds a coupon that carries a video into a feed card: the title, a preview frame loaded from the
 * coupon's video, a badge and a price. The badge and price follow the same rules as the buy card.
 * The badge hides but keeps its space, and a missing or non-positive price is removed from the
 * layout.
 */
package com.peldalio.fuelbook.adapters.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;
import com.squareup.picasso.Picasso;

public class LiveMarketFeedVideoViewHolder extends TMCouponViewHolder{
    public TextView videoTitle;
    private ImageView screenCap;
    private TextView price;
    public TextView tag;


    public LiveMarketFeedVideoViewHolder(View view) {
        super(view);
        videoTitle = (TextView) view.findViewById(R.id.video_title);
        screenCap = (ImageView) view.findViewById(R.id.screen_cap);
        price = (TextView) view.findViewById(R.id.price);
        tag = (TextView) view.findViewById(R.id.tag);
    }

    @Override
    public void toViews(TMCoupon coupon) {
        videoTitle.setText(coupon.getTitle());
        // Unlike the buy card, the picture comes from the coupon's video preview rather than the
        // coupon's own image URL.
        Picasso.with(this.itemView.getContext())
                .load(coupon.getVideo().getStringURLForImagePreview())
                .fit()
                .centerCrop()
                .into(screenCap);

        if (coupon.getBadge() != null) {
            tag.setVisibility(View.VISIBLE);
            tag.setText(coupon.getBadge());
        } else {
            tag.setVisibility(View.INVISIBLE);
        }

        if (coupon.getItemPrice() != null && coupon.getItemPrice() > 0 ) {
            // Whole dollars only: intValue drops any fractional part before the dollar sign is
            // added.
            price.setText("$" + Integer.toString(coupon.getItemPrice().intValue()));
            price.setVisibility(View.VISIBLE);
        } else {
            price.setVisibility(View.GONE);
        }
    }
}
