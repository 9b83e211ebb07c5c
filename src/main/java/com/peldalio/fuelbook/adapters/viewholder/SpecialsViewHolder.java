/*
 * Renders a special-offer row. It shows a wide header image or a dark placeholder, a small
 * category icon placed according to that image, a colored category label, and the title, location
 * and distance. toView does all the binding from one coupon. The alpha methods fade the secondary
 * text and the overlay out or back in, while the title, image and icon stay visible.
 */
package com.peldalio.fuelbook.adapters.viewholder;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.controller.LiveMarketController;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;
import com.peldalio.fuelbookshared.newmodel.TMMarketCategory;
import com.squareup.picasso.Picasso;

public class SpecialsViewHolder extends RecyclerView.ViewHolder {

    /**
     * Pairs each coupon kind with the market category name it stands for; ALL uses an ellipsis.
     */
    public enum CouponType {
        TRUCK("Truck"),
        STORE("Store"),
        SHOP("Shop"),
        FOOD("Food"),
        ALL("..."),
        OTHER("Misc");

        private String _marketCategoryName;

        CouponType(String marketCategoryName) {
            _marketCategoryName = marketCategoryName;
        }

        public String getMarketCategoryName() {
            return _marketCategoryName;
        }
    }

    public ImageView image;
    TextView location;
    public TextView title;
    public ImageView icon;
    TextView category;
    TextView distance;
    public ImageView cellBG;
    View overlay;

    public SpecialsViewHolder(View view) {
        super(view);
        image = (ImageView) view.findViewById(R.id.special_image);
        location = (TextView) view.findViewById(R.id.location);
        title = (TextView) view.findViewById(R.id.title);
        icon = (ImageView) view.findViewById(R.id.icon);
        category = (TextView) view.findViewById(R.id.category);
        distance = (TextView) view.findViewById(R.id.distance);
        cellBG = (ImageView) view.findViewById(R.id.cell_bg);
        overlay = view.findViewById(R.id.overlay);
    }

    /**
     * A new LayoutParams object is built on every bind, so positioning rules from a row's previous
     * coupon never carry over when the holder is recycled.
     */
    public void toView(TMCoupon coupon) {
        // Icon is 20dp; placed above the title when there is an image, centered otherwise
        Context context = this.itemView.getContext();
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts 20dp to pixels, rounded to nearest. At density 2.625, 20 * 2.625 + 0.5 = 53.0,
        // giving 53 px. At density 1.5, 30.5 truncates to 30.
        int iconSize =  (int) (20 * scale + 0.5f);
        RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);

        // A null or empty image URL counts as no image.
        if (coupon.getUrlForImage() != null  && coupon.getUrlForImage().length() > 0) {
            iconLayoutParams.addRule(RelativeLayout.ABOVE, R.id.title);
            iconLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            icon.setLayoutParams(iconLayoutParams);
            // The height is 0.519 of the screen width. For example, a 1080 px wide screen loads a
            // 1080 x 560 image (1080 * 0.519 = 560.52, truncated).
            Picasso.with(this.itemView.getContext())
                    .load(coupon.getUrlForImage())
                    .resize(context.getResources().getDisplayMetrics().widthPixels, (int)(context.getResources().getDisplayMetrics().widthPixels * 0.519f))
                    .centerCrop()
                    .into(image);
        } else {
            // The flat dark fill also replaces any image left from an earlier binding of this
            // recycled row.
            image.setImageDrawable(new ColorDrawable(Color.parseColor("#191919")));
            iconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            icon.setLayoutParams(iconLayoutParams);
        }

        // Set category.
        if (coupon.getMarketCategories().size() > 0) {
            // Only the first market category decides the label, color and icon.
            TMMarketCategory marketCategory = (TMMarketCategory) coupon.getMarketCategories().get(0);

            // Names are compared with LiveMarketController's CouponType names using exact,
            // case-sensitive equals. A name that matches none of the five leaves the label, color
            // and icon as the previous bind set them.
            if (marketCategory.getName().equals(LiveMarketController.CouponType.TRUCK.getMarketCategoryName())) {
                this.category.setTextColor(this.itemView.getContext().getResources().getColor(R.color.truck_special));
                this.category.setText("Truck Special");
                this.icon.setImageResource(R.drawable.icon_special_truck);
            } else if (marketCategory.getName().equals(LiveMarketController.CouponType.STORE.getMarketCategoryName())) {
                this.category.setTextColor(this.itemView.getContext().getResources().getColor(R.color.store_special));
                this.category.setText("Store Special");
                this.icon.setImageResource(R.drawable.icon_special_store);
            } else if (marketCategory.getName().equals(LiveMarketController.CouponType.SHOP.getMarketCategoryName())) {
                this.category.setTextColor(this.itemView.getContext().getResources().getColor(R.color.shop_special));
                this.category.setText("Shop Special");
                this.icon.setImageResource(R.drawable.icon_special_shop);
            } else if (marketCategory.getName().equals(LiveMarketController.CouponType.FOOD.getMarketCategoryName())) {
                this.category.setTextColor(this.itemView.getContext().getResources().getColor(R.color.food_special));
                this.category.setText("Food Special");
                this.icon.setImageResource(R.drawable.icon_special_food);
            } else if (marketCategory.getName().equals(LiveMarketController.CouponType.OTHER.getMarketCategoryName())) {
                this.category.setTextColor(this.itemView.getContext().getResources().getColor(R.color.other_special));
                this.category.setText("Other");
                this.icon.setImageResource(R.drawable.icon_special_other);
            }
        } else {
            // With no categories, the row uses the same Other label, color and icon as the Misc
            // category.
            this.category.setTextColor(this.itemView.getContext().getResources().getColor(R.color.other_special));
            this.category.setText("Other");
            this.icon.setImageResource(R.drawable.icon_special_other);
        }

        // The distance text and the location name both come from the coupon's location object.
        this.distance.setText(coupon.getLocation().distanceAsString());
        this.title.setText(coupon.getName());
        this.location.setText(coupon.getLocation().getName());
    }

    public void alphaOutNonTransitioningElements() {
         doAlphaAnimation(1, 0);
    }

    public void alphaInNonTransitioningElements() {
        doAlphaAnimation(0, 1);
    }

    /**
     * Each fade starts at fromAlpha, and the four views animate together over 150 ms.
     */
    private void doAlphaAnimation(float fromAlpha, float toAlpha) {
        ObjectAnimator locationAlpha = ObjectAnimator.ofFloat(location, View.ALPHA, fromAlpha, toAlpha);
        ObjectAnimator distanceAlpha = ObjectAnimator.ofFloat(distance, View.ALPHA, fromAlpha, toAlpha);
        ObjectAnimator categoryAlpha = ObjectAnimator.ofFloat(category, View.ALPHA, fromAlpha, toAlpha);
        ObjectAnimator overlayAlpha = ObjectAnimator.ofFloat(overlay, View.ALPHA, fromAlpha, toAlpha);

        AnimatorSet alphaAnimator = new AnimatorSet();
        alphaAnimator.playTogether(locationAlpha, distanceAlpha, categoryAlpha, overlayAlpha);
        alphaAnimator.setDuration(150);
        alphaAnimator.start();
    }
}
