/*
 * Feeds a RecyclerView of live market coupons through the KHObjectRecyclerAdapter base. Coupons
 * that carry a video use a video row layout, and all others use a buy row layout. Each bind hands
 * the coupon to its view holder and sets a click handler. That handler reports the tapped coupon,
 * its position and a list of shared-element view pairs to the listener set through setListener.
 */
package com.peldalio.fuelbook.adapters;

import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.viewholder.LiveMarketFeedBuyViewHolder;
import com.peldalio.fuelbook.adapters.viewholder.LiveMarketFeedVideoViewHolder;
import com.peldalio.fuelbook.adapters.viewholder.TMCouponViewHolder;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import java.util.ArrayList;

import net.midario.thunderkhloud.lightning.adapter.KHObjectRecyclerAdapter;

public class LiveMarketFeedAdapter extends KHObjectRecyclerAdapter<TMCoupon, TMCouponViewHolder>{

    private onMuteListener listener;
    /**
     * Rebuilt on each tap and passed to the listener. Only buy rows on Lollipop or later get
     * entries.
     */
    ArrayList<Pair<View, String>> pairs;
    /**
     * View type codes returned by getItemViewType and read by onCreateViewHolder. Any value other
     * than VIDEO gets the buy layout.
     */
    private static int VIDEO = 1;
    private static int BUY = 2;

    public LiveMarketFeedAdapter() {
        super(TMCoupon.class, TMCoupon.UPDATED_DATE_SORT);

    }

    @Override
    protected boolean useJavers() {
        return false;
    }

    public void setListener( onMuteListener listener){
        this.listener = listener;
    }

    /**
     * Adds muteOtherViews to the coupon click callback. The click handler here calls only
     * onCouponClicked.
     */
    public interface onMuteListener extends  SpecialsAdapter.OnCouponClickedListener{
        void muteOtherViews(int position);
    }

    @Override
    public TMCouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // return correct view holder
        if(viewType == VIDEO) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_market_video, parent, false);
            return new LiveMarketFeedVideoViewHolder(view);
        } else{
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_market_buy, parent, false);
            return new LiveMarketFeedBuyViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(final TMCouponViewHolder holder, int position) {

        // send post to view holder
        final TMCoupon post = objects.get(position);
        // The holder fills its own views from the coupon. The click listener below is replaced on
        // every bind.
        holder.toViews(post);

        // handle any clicks on the view
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps do nothing.
                if(listener != null){

                    pairs = new ArrayList<>();

                    if(holder instanceof LiveMarketFeedBuyViewHolder){
                        // Transition names need API 21 (Lollipop) or later. Older devices, or a
                        // position whose type is no longer BUY, go straight to the callback with
                        // an empty pair list.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getItemViewType(holder.getAdapterPosition()) == BUY) {
                            // Find view within itemView using the holder
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((LiveMarketFeedBuyViewHolder) holder).image.setTransitionName("buy_image" + Integer.toString(holder.getAdapterPosition()));
                                    pairs.add(new Pair<View, String>(((LiveMarketFeedBuyViewHolder) holder).image, ((LiveMarketFeedBuyViewHolder) holder).image.getTransitionName()));

                                    ((LiveMarketFeedBuyViewHolder) holder).tag.setTransitionName("tag" + Integer.toString(holder.getAdapterPosition()));
                                    pairs.add(new Pair<View, String>(((LiveMarketFeedBuyViewHolder) holder).tag, ((LiveMarketFeedBuyViewHolder) holder).tag.getTransitionName()));

                                    ((LiveMarketFeedBuyViewHolder) holder).buyTitle.setTransitionName("buy_title" + Integer.toString(holder.getAdapterPosition()));
                                    pairs.add(new Pair<View, String>(((LiveMarketFeedBuyViewHolder) holder).buyTitle, ((LiveMarketFeedBuyViewHolder) holder).buyTitle.getTransitionName()));

                                    listener.onCouponClicked(getObjects().get(holder.getAdapterPosition()), pairs, holder.getAdapterPosition());
                                }
                            }, 100);

                        } else {
                            listener.onCouponClicked(getObjects().get(holder.getAdapterPosition()), pairs, holder.getAdapterPosition());

                        }
                    }else if(holder instanceof LiveMarketFeedVideoViewHolder) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getItemViewType(holder.getAdapterPosition()) == VIDEO){
                            listener.onCouponClicked(getObjects().get(holder.getAdapterPosition()), pairs, holder.getAdapterPosition());

                        } else {
                            listener.onCouponClicked(getObjects().get(holder.getAdapterPosition()), pairs, holder.getAdapterPosition());
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Any coupon with a non-null video is a VIDEO row; everything else is BUY.
        if(objects.get(position).getVideo() != null) {
            return VIDEO;
        } else {
            return BUY;
        }
    }



}
