/*
 * Shows one market item on its own screen. onCreate rebuilds a TMCoupon from the JSON in the
 * "coupon" extra, inflates a feed card into the coupon_card container and binds the coupon to it.
 * It then sets the details text and either hides the button or makes it open the item's button
 * URL. The card's layout and view holder come from cardLayout and makeCard, so a subclass
 * overrides both together to keep the layout and its binding holder matched. Both run inside
 * onCreate, before any subclass code placed after super.onCreate.
 */
package com.peldalio.fuelbook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.viewholder.LiveMarketFeedBuyViewHolder;
import com.peldalio.fuelbook.adapters.viewholder.TMCouponViewHolder;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import java.util.Date;

import net.midario.thunderkhloud.lightning.model.GsonUTCDateAdapter;
import net.midario.thunderkhloud.lightning.model.SuperClassExclusionStrategy;

/**
 * A market item to buy on a screen of its own: its feed card, its details and a button that opens
 * its shop page. The "coupon" extra is read with the Gson setup the caller wrote it with.
 */
public class CouponBuyInspectActivity extends FBBaseActivity {

    /**
     * Set in onCreate, then read by subclasses after super.onCreate and later by the button's
     * click listener.
     */
    protected TMCoupon coupon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_feed_inspect);
        // Reading needs the same Gson settings as writing: dates go through the UTC adapter, and
        // the exclusion strategy leaves superclass fields out while deserializing.
        coupon = new GsonBuilder().setLenient()
                .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .create().fromJson(getIntent().getStringExtra("coupon"), TMCoupon.class);
        setTitle(coupon.getName());

        ViewGroup card = findViewById(R.id.coupon_card);
        // Inflated with attachToRoot false and then added once, so the card gets the container's
        // layout params without being attached twice.
        View cardView = getLayoutInflater().inflate(cardLayout(), card, false);
        card.addView(cardView);
        makeCard(cardView).toViews(coupon);

        ((TextView) findViewById(R.id.coupon_details)).setText(coupon.getDetails());
        Button button = findViewById(R.id.coupon_button);
        // Only a null URL hides the button; any other value shows it with the coupon's button
        // title.
        if (coupon.getButtonURL() == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(coupon.getButtonTitle());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(coupon.getButtonURL())));
                }
            });
        }
    }

    protected int cardLayout() {
        return R.layout.item_live_market_buy;
    }

    protected TMCouponViewHolder makeCard(View view) {
        return new LiveMarketFeedBuyViewHolder(view);
    }
}
