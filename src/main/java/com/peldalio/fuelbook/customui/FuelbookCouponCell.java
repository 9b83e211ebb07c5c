/*
 * Builds a coupon display by inflating the coupon_cell layout into itself and filling its two
 * images and four text views from the coupon styleable attributes given in XML. Code can then
 * replace those values through setters. The constructor caches every child view, and the setters
 * only write into those cached views. The tag image has no setter, so it keeps its XML value.
 */
package com.peldalio.fuelbook.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;

public class FuelbookCouponCell extends RelativeLayout {
    ImageView _couponImage;
    ImageView _couponTag;
    TextView _couponBody;
    TextView _couponPriceInfo;
    TextView _couponNotes;
    TextView _expirationInfo;


    public FuelbookCouponCell(Context context, AttributeSet attr) {
        super(context, attr);

        // With attachToRoot true the inflater returns this view as root, so the lookups below
        // search the children it just added.
        View cell = LayoutInflater.from(context).inflate(R.layout.coupon_cell, this, true);
        _couponImage = (ImageView) cell.findViewById(R.id.couponImage);
        _couponTag = (ImageView) cell.findViewById(R.id.couponTag);
        _couponBody = (TextView) cell.findViewById(R.id.couponBodyText);
        _couponPriceInfo = (TextView) cell.findViewById(R.id.couponPriceInfo);
        _couponNotes = (TextView) cell.findViewById(R.id.couponNotes);
        _expirationInfo = (TextView) cell.findViewById(R.id.couponExpiration);

        TypedArray styledAttrs = context.obtainStyledAttributes(attr, R.styleable.coupon);

        // When the XML omits an image attribute, the resource id falls back to R.drawable.icon;
        // the tag image below uses the same fallback.
        _couponImage.setImageResource(styledAttrs.getResourceId(R.styleable.coupon_image_resource, R.drawable.icon));
        _couponTag.setImageResource(styledAttrs.getResourceId(R.styleable.coupon_tag_drawable, R.drawable.icon));

        _couponBody.setText("" + styledAttrs.getString(R.styleable.coupon_name));
        _couponPriceInfo.setText("" + styledAttrs.getString(R.styleable.coupon_value_info));
        _couponNotes.setText("" + styledAttrs.getString(R.styleable.coupon_fine_print));
        _expirationInfo.setText("" + styledAttrs.getString(R.styleable.coupon_expiration));

        // The TypedArray must be handed back once reading ends; no attribute can be read from it
        // after this call.
        styledAttrs.recycle();

    }

    /**
     * Terms go into the notes view, the one the fine_print attribute filled in the constructor.
     */
    public void setTerms(String terms) {
        _couponNotes.setText(terms);
    }

    public void setName(String name) {
        _couponBody.setText(name);
    }

    /**
     * Replaces the text that the expiration attribute set.
     */
    public void setExpiration(String expiration) {
        _expirationInfo.setText(expiration);
    }

    /**
     * Details replace the price info text that came from the value_info attribute.
     */
    public void setDetails(String details) {
        _couponPriceInfo.setText(details);
    }

    /**
     * Only the main image can be changed at runtime; the tag image stays as set from XML.
     */
    public void setCouponDrawable(Drawable drawable){
        _couponImage.setImageDrawable(drawable);
    }
}
