/*
 * Shows coupons in a RecyclerView through the KHObjectRecyclerAdapter base class, built with
 * TMCoupon.DISTANCE_SORT, and binds each row with SpecialsViewHolder. A row click passes the
 * coupon, its position and a list of shared-element view pairs to the OnCouponClickedListener. On
 * Lollipop and later those pairs carry transition names made unique per position, so the image and
 * title can animate into the next screen.
 */
package com.peldalio.fuelbook.adapters;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.adapters.viewholder.SpecialsViewHolder;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import java.util.ArrayList;

import net.midario.thunderkhloud.lightning.adapter.KHObjectRecyclerAdapter;

public class
SpecialsAdapter extends KHObjectRecyclerAdapter<TMCoupon, SpecialsViewHolder> {

    /**
     * This field is rebuilt on each click, so it holds only the pairs from the latest click.
     */
    ArrayList<Pair<View, String>> pairs;

    private OnCouponClickedListener listener;

    public SpecialsAdapter() {
        // The coupon class and the distance sort are passed to the base class, which owns the
        // objects list read below.
        super(TMCoupon.class, TMCoupon.DISTANCE_SORT);
    }

    public void setListener(OnCouponClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public SpecialsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final SpecialsViewHolder holder = new SpecialsViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_market_specials, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The position is read through getAdapterPosition when the click happens, not
                    // when the holder is created, so a reused holder reports the coupon it
                    // currently shows.
                    TMCoupon coupon = objects.get(holder.getAdapterPosition());
                    pairs = new ArrayList<>();

                    // use transitions on Lollipop and above
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // give the image and title unique transition names for this position
                        holder.image.setTransitionName("special_image" + Integer.toString(holder.getAdapterPosition()));
                        // For example, position 2 gives the names "special_image2" and "title2",
                        // and no other visible row shares them.
                        holder.title.setTransitionName("title" + Integer.toString(holder.getAdapterPosition()));

                        // create the transition pairs so Android can animate these between fragments
                        Pair<View, String> picture = Pair.create(holder.image, holder.image.getTransitionName());
                        Pair<View, String> title = Pair.create(holder.title, holder.title.getTransitionName());

                        // The image joins the transition only when the coupon has a non-empty
                        // image URL; the title is always added.
                        if(coupon.getUrlForImage() != null && coupon.getUrlForImage().length() > 0)
                            pairs.add(picture);

                        pairs.add(title);

                        // Before Lollipop the else branch passes the empty pairs list, so the
                        // listener always receives a list, never null.
                        listener.onCouponClicked(objects.get(holder.getAdapterPosition()), pairs,holder.getAdapterPosition());
                    } else
                        listener.onCouponClicked(objects.get(holder.getAdapterPosition()), pairs,holder.getAdapterPosition());
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(SpecialsViewHolder holder, int position) {
        // Binding reads the coupon for this position from the base class's objects list and lets
        // the holder fill its views.
        holder.toView(objects.get(position));
    }

    @Override
    protected boolean useJavers() {
        return false;
    }

    public interface OnCouponClickedListener {
        void onCouponClicked(TMCoupon coupon, ArrayList<Pair<View, String>> pairs, int position);
    }
}
