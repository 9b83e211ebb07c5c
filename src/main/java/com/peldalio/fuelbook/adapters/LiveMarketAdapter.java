/*
 * Builds the live market list, one row per coupon, pairing the coupon with its location. Each bind
 * fills the row's text and category image, loads the coupon picture through Picasso when a URL is
 * present, and stores the coupon and location on the row's two tappable areas. Tapping the coupon
 * area reports the coupon id through TMWebService and opens a full-screen dialog with its details.
 * Tapping the location area hands the location to the host through ILiveMarketAdapterListener.
 */
package com.peldalio.fuelbook.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.controller.LiveMarketController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.TMCoupon;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMMarketCategory;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.midario.khtoolbox.utility.KHImageCache;

public class LiveMarketAdapter extends BaseAdapter
    {
    /**
     * Implemented by the host to react when a row's location area is tapped.
     */
    public interface ILiveMarketAdapterListener
        {
        public void onLocationClicked(TMLocation location);
        }

    private ILiveMarketAdapterListener liveMarketAdapterListener;
    private KHImageCache                _imageCache;
    private ArrayList<TMCoupon>         _coupons;
    private Activity                    _activity;

    public LiveMarketAdapter(Activity activity, ArrayList<TMCoupon> coupons, ILiveMarketAdapterListener liveMarketAdapterListener)
        {
        super();

        _activity = activity;
        _coupons = coupons;
        _imageCache = new KHImageCache(activity, this);

        this.liveMarketAdapterListener = liveMarketAdapterListener;
        }

    @Override
    public int getCount()
        {
        return (_coupons != null) ? _coupons.size() : 0;
        }

    @Override
    public Object getItem(int position)
        {
        return (_coupons != null) ? _coupons.get(position) : null;
        }

    @Override
    public long getItemId(int id)
        {
        // The row position doubles as the item id.
        return id;
        }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
        {
        // getView reads the list directly, so it relies on a non-null list. getCount returns 0 for
        // a null list, so no rows are requested then.
        TMCoupon coupon = _coupons.get(position);
        TMLocation location = coupon.getLocation();
        Holder holder;

        // A new row gets its views looked up once and cached in a Holder. Recycled rows reuse the
        // holder from their tag.
        if (convertView == null)
            {
            convertView = LayoutInflater.from(_activity).inflate(R.layout.lm_row, parent, false);

            holder = new Holder();
            holder._locationButton = convertView.findViewById(R.id.lm_location_information);
            holder._verticalTextImage = (ImageView) convertView.findViewById(R.id.lm_vertical_text_image);
            holder._distance = (TextView) convertView.findViewById(R.id.lm_row_distance_text);
            holder._locationName = (TextView) convertView.findViewById(R.id.lm_row_top_text);
            holder._locationAddress = (TextView) convertView.findViewById(R.id.lm_row_bottom_text);
            holder._couponButton = convertView.findViewById(R.id.lm_coupon);
            holder._couponImage = (ImageView) convertView.findViewById(R.id.lm_coupon_image);
            holder._couponText = (TextView) convertView.findViewById(R.id.lm_coupon_top_text);
            holder._couponExpiration = (TextView) convertView.findViewById(R.id.lm_coupon_bottom_text);

            // The two listeners are attached once per inflated row. This works because they read
            // the coupon or location from the clicked view's tag, which every bind refreshes
            // further down.
            holder._locationButton.setOnClickListener(_locationListener);
            holder._couponButton.setOnClickListener(_couponListener);

            convertView.setTag(holder);
            }
        else
            {
            holder = (Holder) convertView.getTag();
            }

        // The category stripe image comes from the coupon's first market category only.
        int imageId = getImageResources(coupon.getMarketCategories());

        holder._verticalTextImage.setImageResource(imageId);
        holder._distance.setText(location.distanceAsString());
        holder._locationName.setText(location.getName());
        // The address line is built as city, state, then street address, separated by commas.
        holder._locationAddress.setText(location.getCity() + ", " + location.getState() + ", " + location.getAddress());
        holder._couponText.setText(coupon.getName());
        holder._couponExpiration.setText("Expires: " + coupon.getTimeExpires());

        // Picasso fits and center-crops the picture into the row's image view. Without a URL the
        // view is made INVISIBLE, which keeps its space in the row.
        if (coupon.getUrlForImage() != null && coupon.getUrlForImage().length() > 0)
            {
            Picasso
                    .with(_activity)
                    .load(coupon.getUrlForImage())
                    .fit()
                    .centerCrop()
                    .into(holder._couponImage);

            holder._couponImage.setVisibility(View.VISIBLE);
            }
        else
            {
            holder._couponImage.setVisibility(View.INVISIBLE);
            }

        // Refreshing these tags on every bind lets the shared listeners act on the coupon and
        // location now shown in a recycled row.
        holder._couponButton.setTag(coupon);
        holder._locationButton.setTag(location);

        return convertView;
        }

    /**
     * Maps the first category's name to a drawable by comparing it with each CouponType's market
     * category name. For example, a first category whose name equals FOOD's market category name
     * yields vertical_food. A null or empty list, or a name matching none of the four, falls back
     * to vertical_other.
     */
    private int getImageResources(ArrayList<TMMarketCategory> coupons)
        {
        int imageResource = R.drawable.vertical_other;

        if(null != coupons && coupons.size() >= 1){
            String cat = coupons.get(0).getName();

            if(cat.equals(LiveMarketController.CouponType.FOOD.getMarketCategoryName())){
                imageResource = R.drawable.vertical_food;
            }
            else if(cat.equals(LiveMarketController.CouponType.SHOP.getMarketCategoryName())){
                imageResource = R.drawable.vertical_shop;
            }
            else if(cat.equals(LiveMarketController.CouponType.STORE.getMarketCategoryName())){
                imageResource = R.drawable.vertical_store;
            }
            else if(cat.equals(LiveMarketController.CouponType.TRUCK.getMarketCategoryName())){
                imageResource = R.drawable.vertical_truck;
            }
        }

        return imageResource;
        }

    /**
     * Handles a tap on a row's coupon area. A view without a coupon tag is ignored.
     */
    private View.OnClickListener _couponListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View couponView)
            {
            TMCoupon coupon = (TMCoupon) couponView.getTag();

            if (coupon != null)
                {
                // The hit is sent with the coupon id before the dialog is built, so each tap that
                // opens the dialog also reports once.
                TMWebService.performCouponHit(_activity, coupon.getId());

                // After its content is set, the dialog is stretched to match the parent window in
                // both directions.
                final Dialog dialog = new Dialog(_activity, R.style.FullHeightDialog);
                dialog.setContentView(R.layout.coupon_dialog_popup);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

                TextView expiration = (TextView) dialog.findViewById(R.id.coupon_expires);
                expiration.setText(String.format("Expires: %s", coupon.getTimeExpires()));

                TextView locationText = (TextView) dialog.findViewById(R.id.coupon_location);
                locationText.setText(coupon.getLocation().getName());

                TextView nameText = (TextView) dialog.findViewById(R.id.coupon_description);
                nameText.setText(coupon.getDetails());

                // The coupon_name view receives the coupon name, while the coupon_description view
                // above receives the details.
                TextView fullDescriptionText = (TextView) dialog.findViewById(R.id.coupon_name);
                fullDescriptionText.setText(coupon.getName());

                 ImageView image = (ImageView) dialog.findViewById(R.id.couponImage);

                if (coupon.getUrlForImage() != null && coupon.getUrlForImage().length() > 0)
                    {
                    Picasso
                            .with(_activity)
                            .load(coupon.getUrlForImage())
                            .fit()
                            .centerCrop()
                            .into(image);
                    }
                else
                    {
                    // GONE here, unlike the row's INVISIBLE, so the dialog closes up the image's
                    // space.
                    image.setVisibility(View.GONE);
                    }


                Button backButton = (Button) dialog.findViewById(R.id.coupon_button);
                backButton.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View arg0)
                        {
                        if (dialog != null)
                            {
                            ImageView img = ((ImageView)dialog.findViewById(R.id.couponImage));
                            if (img != null)
                                {
                                // Release the image before the dialog goes away
                                Drawable draw = img.getDrawable();
                                if (draw != null)
                                    {
                                    // Detaching the drawable from the view and clearing its
                                    // callback breaks the links in both directions before
                                    // dismissal.
                                    img.setImageDrawable(null);
                                    draw.setCallback(null);
                                    }
                                }

                            dialog.dismiss();
                            }
                        }

                });

                dialog.show();
                }
            }

    };

    /**
     * Handles a tap on a row's location area, forwarding the tagged location to the host listener
     * when both are present.
     */
    private View.OnClickListener _locationListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View locationView)
            {
            TMLocation location = (TMLocation) locationView.getTag();

            if (location != null)
                {
                if (liveMarketAdapterListener != null)
                    {
                    location.getId();
                    liveMarketAdapterListener.onLocationClicked(location);
                    }
                }
            }
    };

    /**
     * Caches one row's view lookups and is stored as the row view's tag.
     */
    private static class Holder
        {
        View        _locationButton;
        ImageView   _verticalTextImage;
        TextView    _distance;
        TextView    _locationName;
        TextView    _locationAddress;
        View        _couponButton;
        ImageView   _couponImage;
        TextView    _couponText;
        TextView    _couponExpiration;
        }

    }
