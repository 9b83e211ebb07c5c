/*
 * Supplies the content of Google Maps marker info windows, inflating a layout that shows the
 * marker's title as the name and its snippet as the location.
 */
package com.peldalio.fuelbook.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class GoodyearWindowInfoAdapter implements GoogleMap.InfoWindowAdapter
    {
    private Context context;

    public GoodyearWindowInfoAdapter(Context context)
        {
        this.context = context;
        }

    @Override
    public View getInfoContents(Marker marker)
        {
        View view = View.inflate(context, R.layout.goodyear_info_window_layout, null);

        TextView tv_name = (TextView) view.findViewById(R.id.info_window_name);
        TextView tv_location = (TextView) view.findViewById(R.id.info_window_location);

        tv_name.setText(marker.getTitle());
        tv_location.setText(marker.getSnippet());

        return view;
        }

    @Override
    public View getInfoWindow(Marker marker)
        {
        // Returning null keeps the default window frame, so the map calls getInfoContents for the
        // inner content.
        return null;
        }
    }
