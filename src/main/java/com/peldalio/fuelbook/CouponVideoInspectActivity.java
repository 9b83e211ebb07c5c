package com.peldalio.fuelbook;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.viewholder.LiveMarketFeedVideoViewHolder;
import com.peldalio.fuelbook.adapters.viewholder.TMCouponViewHolder;
import com.peldalio.fuelbook.view.CenterCropVideoView;

/**
 * A market video on a screen of its own: the buy screen with the video's card, and the video
 * playing above the details.
 */
public class CouponVideoInspectActivity extends CouponBuyInspectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the content view and reads the coupon first, so the video view and
        // coupon exist by now.
        super.onCreate(savedInstanceState);
        // The layout is shared with the buy screen; only this screen makes the video view visible.
        CenterCropVideoView video = findViewById(R.id.coupon_video);
        video.setVisibility(View.VISIBLE);
        video.setVideoURI(Uri.parse(coupon.getVideo().getStringURL()));
        video.start();
    }

    @Override
    protected int cardLayout() {
        return R.layout.item_live_market_video;
    }

    @Override
    protected TMCouponViewHolder makeCard(View view) {
        return new LiveMarketFeedVideoViewHolder(view);
    }
}
