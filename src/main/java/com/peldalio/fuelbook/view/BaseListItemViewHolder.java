/*
 * Looks up the child views of one list row once and shows or hides them by a ListType fixed in the
 * constructor. Callers then fill the row through the setters and may attach any object with
 * setTag.
 */
package com.peldalio.fuelbook.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;

public class BaseListItemViewHolder {

    public enum ListType {
        image,
        subtitle,
        noImageNoSubtitle,
        imageAndSubtitle,
        place
    }

    protected TextView sectionTitle;
    protected ImageView image;
    protected TextView title;
    protected TextView subTitle;
    protected CheckBox checkBox;

    protected Object tag;

    public BaseListItemViewHolder(View convertView, ListType listType) {
        sectionTitle = (TextView) convertView.findViewById(R.id.section_title);
        image = (ImageView) convertView.findViewById(R.id.image);
        title = (TextView) convertView.findViewById(R.id.title);
        subTitle = (TextView) convertView.findViewById(R.id.subtitle);
        checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
        // The check box only shows state set through setChecked; being non-clickable, it does not
        // take taps from the row.
        checkBox.setClickable(false);

        // Every type hides the section title, which setSectionTitleVisible can show later; only
        // imageAndSubtitle and place hide the check box, while the other types leave it as the
        // layout declares it.
        switch (listType) {
            case image:
                image.setVisibility(View.VISIBLE);
                subTitle.setVisibility(View.GONE);
                sectionTitle.setVisibility(View.GONE);
                break;
            case subtitle:
                image.setVisibility(View.GONE);
                subTitle.setVisibility(View.VISIBLE);
                sectionTitle.setVisibility(View.GONE);
                break;
            case noImageNoSubtitle:
                image.setVisibility(View.GONE);
                subTitle.setVisibility(View.GONE);
                sectionTitle.setVisibility(View.GONE);
                break;
            case imageAndSubtitle:
                image.setVisibility(View.VISIBLE);
                subTitle.setVisibility(View.VISIBLE);
                sectionTitle.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                break;
            case place:
                image.setVisibility(View.GONE);
                subTitle.setVisibility(View.GONE);
                sectionTitle.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                break;
        }
    }

    public void setImageResource(int imageRes) {
        image.setImageResource(imageRes);
    }

    public void clearImage() {
        image.setImageDrawable(null);
    }

    public void setSubTitle(String subTitleText) {
        subTitle.setText(subTitleText);
    }

    public void setTitle(String titleText) {
        title.setText(titleText);
    }

    public void setTitleTextColor(int color) {
        title.setTextColor(color);
    }

    public void setChecked(boolean isChecked) {
        checkBox.setChecked(isChecked);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setImageTint(int color) {
        // The color filter stays on the ImageView, so later images set through setImageResource
        // are tinted as well until it is changed.
        image.setColorFilter(color);
    }

    public void setSectionTitle(String sectionTitleText) {
        // Text is upper-cased with the default locale, so "Recent" shows as "RECENT"; a null
        // argument throws.
        sectionTitle.setText(sectionTitleText.toUpperCase());
    }

    public void setSectionTitleVisible(boolean isVisible) {
        if (isVisible) {
            sectionTitle.setVisibility(View.VISIBLE);
        }
        else {
            sectionTitle.setVisibility(View.GONE);
        }
    }
}
