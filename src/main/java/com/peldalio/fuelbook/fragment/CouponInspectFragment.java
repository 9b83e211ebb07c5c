/*
 * Shows one coupon in detail as a shared-element destination. newInstance turns the coupon into
 * JSON with a Gson configured with a superclass exclusion strategy and a UTC date adapter, and
 * stores it in the arguments with the list position as a string. onCreateView rebuilds the coupon
 * with an identically configured Gson, so the two builders must stay in step. The position is
 * appended to the transition names of the image, icon, title and background. Sizes are derived
 * from screen width, and the icon is picked from the first market category.
 */
package com.peldalio.fuelbook.fragment;

import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.controller.LiveMarketController;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;
import com.peldalio.fuelbookshared.newmodel.TMMarketCategory;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import java.util.Date;

import net.midario.thunderkhloud.lightning.model.GsonUTCDateAdapter;
import net.midario.thunderkhloud.lightning.model.SuperClassExclusionStrategy;

public class CouponInspectFragment extends FBBaseFragment {

    private static final String COUPON = "coupon";
    private static final String POSITION = "pos";

    ImageView specialImage;
    View cellBg;
    TextView title;
    TextView location;
    TextView couponDescription;
    TextView couponExpires;
    ImageView icon;

    public static CouponInspectFragment newInstance(TMCoupon coupon, int pos) {
        CouponInspectFragment fragment = new CouponInspectFragment();
        Bundle args = new Bundle();
        String jsonText = new GsonBuilder().setLenient()
                .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .create().toJson(coupon);
        args.putString(COUPON, jsonText);
        // Position is stored as a string because it is only ever concatenated into transition
        // names.
        args.putString(POSITION, Integer.toString(pos));
        fragment.setArguments(args);
        return fragment;
    }


    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_live_market_specials, container, false);

        specialImage = (ImageView) rootView.findViewById(R.id.special_image);
        cellBg = (ImageView) rootView.findViewById(R.id.cell_bg);
        title = (TextView) rootView.findViewById(R.id.title);
        icon = (ImageView) rootView.findViewById(R.id.icon);

        // On Lollipop and later, other content slides in from the bottom, while the shared
        // elements and system bar backgrounds are excluded and left to the shared-element
        // transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide transition = new Slide(Gravity.BOTTOM);
            transition.excludeTarget(specialImage, true);
            transition.excludeTarget(cellBg, true);
            transition.excludeTarget(title, true);
            transition.excludeTarget(icon, true);
            transition.excludeTarget(rootView.findViewById(android.R.id.statusBarBackground), true);
            transition.excludeTarget(rootView.findViewById(android.R.id.navigationBarBackground), true);
            setEnterTransition(transition);
            getActivity().getWindow().setSharedElementsUseOverlay(true);
            getActivity().getWindow().setAllowEnterTransitionOverlap(true);
        }

        // Image height is 0.519 of the screen width: 1080 px wide gives 1080 * 0.519 = 560.52,
        // truncated to 560.
        specialImage.getLayoutParams().height = (int) ((float) getResources().getDisplayMetrics().widthPixels * .519f);
        RelativeLayout.LayoutParams bgParms = (RelativeLayout.LayoutParams) cellBg.getLayoutParams();
        // The background begins 17 dp above the image's bottom edge so the two overlap: at 1080 px
        // and density 3.0, the top margin is 560 - (int) 51.5 = 509.
        bgParms.setMargins(0, (int) ((float) getResources().getDisplayMetrics().widthPixels * .519f) - (int) (17 * getResources().getDisplayMetrics().density + 0.5f), 0, 0);
        cellBg.setLayoutParams(bgParms);
        location = (TextView) rootView.findViewById(R.id.location);
        couponExpires = (TextView) rootView.findViewById(R.id.coupon_expires);
        couponDescription = (TextView) rootView.findViewById(R.id.coupon_description);

        // Names are keyed by position so a shared-element transition can pair these views with
        // same-named views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Transition names for the shared elements, keyed by position
            specialImage.setTransitionName("special_image" + getArguments().getString(POSITION));
            icon.setTransitionName("icon" + getArguments().getString(POSITION));
            title.setTransitionName("title" + getArguments().getString(POSITION));
            cellBg.setTransitionName("cell" + getArguments().getString(POSITION));
        }

        TMCoupon coupon = new GsonBuilder().setLenient()
                .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .create().fromJson(getArguments().getString(COUPON), TMCoupon.class);

        if (coupon.getUrlForImage() != null && coupon.getUrlForImage().length() > 0) {
            // Loaded only when a non-empty URL exists, resized to the same width by 0.519 box and
            // center-cropped so it fills the view.
            Picasso.with(getActivity())
                    .load(coupon.getUrlForImage())
                    .resize(getResources().getDisplayMetrics().widthPixels, (int) ((float) getResources().getDisplayMetrics().widthPixels * .519f))
                    .centerCrop()
                    .into(specialImage);
        }

        title.setText(coupon.getName());
        couponDescription.setText(coupon.getDetails());
        couponExpires.setText(String.format("Expires: %s", coupon.getTimeExpires()));

        // Only the first category picks the icon, by comparing its name with each CouponType's
        // category name. An unmatched name leaves the icon unchanged, while an empty category list
        // uses the "other" icon.
        if (coupon.getMarketCategories().size() > 0) {
            TMMarketCategory category = coupon.getMarketCategories().get(0);
            if (category.getName().equals(LiveMarketController.CouponType.TRUCK.getMarketCategoryName())) {
                icon.setImageResource(R.drawable.icon_special_truck);
            } else if (category.getName().equals(LiveMarketController.CouponType.STORE.getMarketCategoryName())) {
                icon.setImageResource(R.drawable.icon_special_store);
            } else if (category.getName().equals(LiveMarketController.CouponType.SHOP.getMarketCategoryName())) {
                icon.setImageResource(R.drawable.icon_special_shop);
            } else if (category.getName().equals(LiveMarketController.CouponType.FOOD.getMarketCategoryName())) {
                icon.setImageResource(R.drawable.icon_special_food);
            } else if (category.getName().equals(LiveMarketController.CouponType.OTHER.getMarketCategoryName())) {
                icon.setImageResource(R.drawable.icon_special_other);
            }
        } else {
            icon.setImageResource(R.drawable.icon_special_other);
        }

        return rootView;
    }
}
