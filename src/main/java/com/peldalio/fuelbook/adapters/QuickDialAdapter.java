/*
 * Shows directory entries as rows with a title, a subtitle and an icon chosen by contact type
 * (email, web or phone). The icon tint for each type is resolved once in the constructor. The
 * isPrimaryTint flag picks either one shared app tint or a separate colour per type. Row views are
 * recycled through a BaseListItemViewHolder stored in each view's tag.
 */
package com.peldalio.fuelbook.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.view.BaseListItemViewHolder;
import com.peldalio.fuelbookshared.model.TMDirectoryEntry;

import java.util.ArrayList;

public class QuickDialAdapter extends BaseAdapter {

    ArrayList<TMDirectoryEntry> directoryEntries;
    int emailTint;
    int webTint;
    int phoneTint;

    public QuickDialAdapter(Context context, ArrayList<TMDirectoryEntry> directoryEntryList, boolean isPrimaryTint) {
        super();

        directoryEntries = directoryEntryList;

        // With isPrimaryTint all three tints are app_tint. Otherwise email keeps app_tint, web
        // uses search_blue and phone uses green.
        if (isPrimaryTint) {
            emailTint = context.getResources().getColor(R.color.app_tint);
            webTint = context.getResources().getColor(R.color.app_tint);
            phoneTint = context.getResources().getColor(R.color.app_tint);

        }
        else {
            emailTint = context.getResources().getColor(R.color.app_tint);
            webTint = context.getResources().getColor(R.color.search_blue);
            phoneTint = context.getResources().getColor(R.color.green);

        }


    }


    @Override
    public int getCount() {
        return directoryEntries.size();
    }

    @Override
    public Object getItem(int position) {

        // Positions at or past the end return null here, but getView indexes the list directly and
        // gets no such guard.
        if (position < getCount()) {
            return directoryEntries.get(position);
        }
        else {
            return null;
        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TMDirectoryEntry entry = directoryEntries.get(position);

        BaseListItemViewHolder viewHolder;
        if (convertView == null) {
            // The holder is built in imageAndSubtitle mode and tagged onto the view, so a recycled
            // view is rebound without a second lookup.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.base_list_item, parent, false);

            viewHolder = new BaseListItemViewHolder(view, BaseListItemViewHolder.ListType.imageAndSubtitle);

            view.setTag(viewHolder);

            convertView = view;
        }
        else {
            viewHolder = (BaseListItemViewHolder)convertView.getTag();
        }

        viewHolder.setTitle(entry.getName());
        viewHolder.setSubTitle(entry.getDetails());

        // Email is tested first and web second, and any entry that is neither gets the phone icon;
        // an entry flagged as both email and web shows as email.
        if (entry.isEmail()) {
            viewHolder.setImageResource(R.drawable.email_icon);
            viewHolder.setImageTint(emailTint);
        }
        else if (entry.isWeb()) {
            viewHolder.setImageResource(R.drawable.web_icon);
            viewHolder.setImageTint(webTint);
        }
        else {
            viewHolder.setImageResource(R.drawable.phone_icon);
            viewHolder.setImageTint(phoneTint);
        }
        return convertView;
    }
}
