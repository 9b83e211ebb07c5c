/*
 * Binds a list of TMPrice results into fuel-stop rows showing chain name, headline price, retail
 * and savings columns, address, distance, last-update date and parking status. Prices come from
 * plain getters or, in white-label builds, from per-fuel-type getters keyed by the current filter
 * type. An IFTA sorting flag switches the headline to the price less IFTA on an orange box.
 * setFuelstops replaces the data with a copy and redraws, and getView reuses recycled rows through
 * a LocationCell holder.
 */
package com.peldalio.fuelbook.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.model.TMFuelFilterType;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMParkingStatus;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.formasytems.fuelbook.WebRequestableContext;

import java.util.ArrayList;
import java.util.List;

import net.midario.khtoolbox.foundation.KHMath;

public class FuelstopAdapter extends BaseAdapter {

    private static final String DEBUG = "FuelStopAdapter";

    List<TMPrice> _fuelstops;

    private boolean isWhiteLabel;
    private boolean isPFJ;
    private boolean _iftaSorting;
    private static final int DECIMAL_PRECISION = 3;
    private TMFuelFilterType _fuelFilterType;
    private boolean hasCode;

    /**
     * The context must be both a WebRequestableContext and an FBBaseActivity, or the casts throw
     * ClassCastException. The filter type starts as DIESEL until setFuelstops supplies another.
     */
    public FuelstopAdapter(Context context, List<TMPrice> fuelstops, boolean iftaSorting) {
        super();
        _fuelstops = fuelstops;
        isWhiteLabel = ((WebRequestableContext) context).isWhiteLabel();
        isPFJ = ((FBBaseActivity) context).isPFJWhiteLabel();
        _iftaSorting = iftaSorting;
        _fuelFilterType = TMFuelFilterType.DIESEL;
        SharedPreferences preferences = context.getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        // Only whether a DiscountProgram value exists matters; it chooses which estimates-only
        // text every row shows.
        hasCode = (preferences.getString("DiscountProgram", null) != null);
    }

    public void setFuelstops(List<TMPrice> fuelstops, TMFuelFilterType fuelType, boolean iftaSorting) {
        // A null fuel type keeps the previous filter type instead of resetting it.
        if (fuelType != null) {
            this._fuelFilterType = fuelType;
        }

        // A null list becomes empty. The next line copies it, so later changes to the caller's
        // list do not reach the adapter.
        _fuelstops = (null == fuelstops) ? new ArrayList<TMPrice>(0) : fuelstops;
        this._fuelstops = new ArrayList<>(_fuelstops);
        this._iftaSorting = iftaSorting;
        this.notifyDataSetChanged();
    }

    /**
     * Null-safe count for callers, returning 0 when no list is held.
     */
    public int getFuelStopsCount() {
        return (null != _fuelstops) ? _fuelstops.size() : 0;
    }

    @Override
    public int getCount() {
        return _fuelstops.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end returns null instead of throwing.
        if (position < this.getCount()) {
            return _fuelstops.get(position);
        }
        return null;
    }

    @Override
    public View getView(int pos, View cellView, ViewGroup viewGroup) {
        LocationCell holder;

        if (cellView == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            cellView = inflater.inflate(R.layout.fuelstop_cell, viewGroup, false);

            holder = new LocationCell();
            holder.base = (RelativeLayout) cellView.findViewById(R.id.cell_base);
            holder.drilldownRegular = (ImageView) cellView.findViewById(R.id.drilldown_icon);
            holder.drilldownSpecial = (ImageView) cellView.findViewById(R.id.drilldown_icon_special);
            holder.parkingStatus = (ImageView) cellView.findViewById(R.id.fuelstop_parking_status);
            holder.name = (TextView) cellView.findViewById(R.id.chain_name);
            holder.price = (TextView) cellView.findViewById(R.id.top_price_label);
            holder.location = (TextView) cellView.findViewById(R.id.cityAndState);
            holder.highway = (TextView) cellView.findViewById(R.id.highwayInfo);
            holder.date = (TextView) cellView.findViewById(R.id.refreshDate);
            holder.distance = (TextView) cellView.findViewById(R.id.distanceToStop);
            holder.inNetwork = (TextView) cellView.findViewById(R.id.inNetwork);

            holder.ifta = (TextView) cellView.findViewById(R.id.less_ifta_label);

            holder.retailLeft = (TextView) cellView.findViewById(R.id.topPriceLabelLeft);
            holder.retailMiddle = (TextView) cellView.findViewById(R.id.topPriceLabelMiddle);
            holder.retailRight = (TextView) cellView.findViewById(R.id.topPriceLabelRight);
            holder.savingsLeft = (TextView) cellView.findViewById(R.id.bottomPriceLabelLeft);
            holder.savingsMiddle = (TextView) cellView.findViewById(R.id.bottomPriceLabelMiddle);
            holder.savingsRight = (TextView) cellView.findViewById(R.id.bottomPriceLabelRight);
            holder.estimateOnly = (TextView) cellView.findViewById(R.id.estimatesWarning);

            // PFJ rows never show parking; getView hides it again on every bind as well.
            if (isPFJ) {
                holder.parkingStatus.setVisibility(View.GONE);
            }
            cellView.setTag(holder);


        } else {
            holder = (LocationCell) cellView.getTag();
        }

        // Recycled rows keep whatever the last binding set, so each pricing branch below sets the
        // visibility of all six retail and savings labels itself.
        TMPrice price = (TMPrice) getItem(pos);
        TMLocation fuelstop = price.getFuelPriceLocation();

        holder.name.setText(fuelstop.getName());

        if (hasCode) {
            holder.estimateOnly.setText(R.string.estimates_only_code);
        } else {
            holder.estimateOnly.setText(R.string.estimates_only);
        }

        // Custom pricing shows the row's rank instead of a price; for example, position 0 shows
        // #1, and the middle labels read Custom and Pricing.
        if (price.hideFuelPrices()) {
            holder.retailMiddle.setVisibility(View.VISIBLE);
            holder.savingsMiddle.setVisibility(View.VISIBLE);
            holder.price.setText("#" + (pos + 1));
            holder.retailMiddle.setText("Custom");
            holder.savingsMiddle.setText("Pricing");
            holder.retailLeft.setVisibility(View.INVISIBLE);
            holder.savingsLeft.setVisibility(View.INVISIBLE);
            holder.retailRight.setVisibility(View.INVISIBLE);
            holder.savingsRight.setVisibility(View.INVISIBLE);
            if (_iftaSorting) {
                holder.ifta.setVisibility(View.VISIBLE);
                holder.price.setBackgroundResource(R.drawable.top_price_orange_box);
            } else {
                holder.ifta.setVisibility(View.GONE);
                holder.price.setBackgroundResource(R.drawable.top_price_blue_box);
            }
        } else {
            double fuelstopPrice;
            double fuelstopSavings;

            if (!isWhiteLabel) {
                fuelstopPrice = price.getFuelPriceAmount();
            } else {
                fuelstopPrice = price.getFuelPriceAmountForFuelType(_fuelFilterType);
            }

            if (!isWhiteLabel) {
                fuelstopSavings = price.getFuelPriceSavings();
            } else {
                fuelstopSavings = price.getFuelPriceSavingsWithFuelType(_fuelFilterType);
            }

            if (_iftaSorting) {
                holder.ifta.setVisibility(View.VISIBLE);
                holder.price.setBackgroundResource(R.drawable.top_price_orange_box);
                // The IFTA headline uses getFuelPriceAmountLessIFTA with no fuel type, even in
                // white-label builds, so fuelstopPrice is not shown on this path.
                double priceLessIfta = price.getFuelPriceAmountLessIFTA();
                holder.price.setText("$" + KHMath.getStringFromDouble(priceLessIfta, DECIMAL_PRECISION));
            } else {
                holder.price.setBackgroundResource(R.drawable.top_price_blue_box);
                holder.price.setText("$" + KHMath.getStringFromDouble(fuelstopPrice, DECIMAL_PRECISION));
                if (!isWhiteLabel) {
                    holder.ifta.setVisibility(View.GONE);
                } else {
                    // In white-label builds the IFTA label is reused for the fuel-type subtitle
                    // and is hidden when that subtitle is null or empty.
                    String fuelType = price.getLocationSubtitleForFuelType(_fuelFilterType);
                    if (fuelType == null || fuelType.isEmpty()) {
                        holder.ifta.setVisibility(View.GONE);
                    } else {
                        holder.ifta.setText(fuelType);
                        holder.ifta.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Savings must exceed 0.001 to show the split retail and savings columns and the
            // in-network label. For example, a saving of 0.0005 or 0 shows the single Retail and
            // Pricing labels instead.
            if (fuelstopSavings > .001) {
                holder.retailMiddle.setVisibility(View.INVISIBLE);
                holder.savingsMiddle.setVisibility(View.INVISIBLE);
                holder.retailLeft.setVisibility(View.VISIBLE);
                holder.savingsLeft.setVisibility(View.VISIBLE);
                holder.retailRight.setVisibility(View.VISIBLE);
                holder.savingsRight.setVisibility(View.VISIBLE);
                String fuelSavings;
                if (!isWhiteLabel) {
                    // Outside white label the model supplies its own savings text; white label
                    // formats the fuel-type saving to three decimals here.
                    fuelSavings = price.getFuelPriceSavingsAsString();
                } else {
                    fuelSavings = KHMath.getStringFromDouble(fuelstopSavings, DECIMAL_PRECISION);
                }
                holder.savingsRight.setText("$" + fuelSavings);
                String fuelRetail;
                if (!isWhiteLabel) {
                    fuelRetail = KHMath.getStringFromDouble(price.getFuelPriceRetail(), DECIMAL_PRECISION);
                } else {
                    fuelRetail = KHMath.getStringFromDouble(price.getRetailFuelPriceForFuelType(_fuelFilterType), DECIMAL_PRECISION);
                }
                holder.retailRight.setText("$" + fuelRetail);
                holder.inNetwork.setVisibility(View.VISIBLE);
            } else {
                holder.retailMiddle.setVisibility(View.VISIBLE);
                holder.savingsMiddle.setVisibility(View.VISIBLE);
                holder.retailLeft.setVisibility(View.INVISIBLE);
                holder.savingsLeft.setVisibility(View.INVISIBLE);
                holder.retailRight.setVisibility(View.INVISIBLE);
                holder.savingsRight.setVisibility(View.INVISIBLE);
                holder.retailMiddle.setText("Retail");
                holder.savingsMiddle.setText("Pricing");
                holder.inNetwork.setVisibility(View.INVISIBLE);
            }
        }
        holder.location.setText(fuelstop.getCity() + ", " + fuelstop.getState());
        // Concatenating with an empty string turns each value into text before setText.
        holder.highway.setText("" + fuelstop.getAddress());
        holder.distance.setText("" + fuelstop.distanceAsString());
        // The PFJ flag for the date text is read from the boolean resource at bind time, not from
        // the isPFJ field.
        holder.date.setText("" + price.getStringDateForLastFuelPriceUpdate(Boolean.valueOf(holder.date.getContext().getResources().getBoolean(R.bool.is_pfj_white_label))));

        holder.date.setTextColor(price.getColorForDate());

        // Stops with coupons get the orange background and the special drill-down icon in place of
        // the regular one.
        if (!fuelstop.hasCoupons()) {
            holder.base.setBackgroundResource(R.drawable.search_cell_blue);
            holder.drilldownRegular.setVisibility(View.VISIBLE);
            holder.drilldownSpecial.setVisibility(View.INVISIBLE);
        } else {
            holder.base.setBackgroundResource(R.drawable.search_cell_orange);
            holder.drilldownRegular.setVisibility(View.INVISIBLE);
            holder.drilldownSpecial.setVisibility(View.VISIBLE);
        }

        if (isPFJ) {
            holder.parkingStatus.setVisibility(View.GONE);
        } else {
            // UNKNOWN parking is made invisible so it keeps its space in the layout, whereas PFJ
            // rows use GONE.
            TMParkingStatus parkingStatus = TMParkingStatus.getStatusForIntValue(fuelstop.getParkingStatus());

            if (parkingStatus == TMParkingStatus.UNKNOWN) {
                holder.parkingStatus.setVisibility(View.INVISIBLE);
            } else {
                holder.parkingStatus.setVisibility(View.VISIBLE);
                Drawable parkingIcon = ContextCompat.getDrawable(holder.parkingStatus.getContext(), parkingStatus.getResourceId());
                holder.parkingStatus.setImageDrawable(parkingIcon);
            }
        }

        return cellView;
    }


    /**
     * Holds one row's looked-up child views so recycled rows skip findViewById; one is created per
     * inflated row and kept in the row's tag.
     */
    class LocationCell {
        TextView name;
        TextView price;
        TextView location;
        TextView highway;
        TextView date;
        TextView distance;
        TextView inNetwork;
        TextView ifta;
        ImageView drilldownSpecial;
        ImageView drilldownRegular;
        RelativeLayout base;
        ImageView parkingStatus;

        TextView savingsLeft;
        TextView savingsMiddle;
        TextView savingsRight;

        TextView retailLeft;
        TextView retailMiddle;
        TextView retailRight;
        TextView estimateOnly;
    }
}
