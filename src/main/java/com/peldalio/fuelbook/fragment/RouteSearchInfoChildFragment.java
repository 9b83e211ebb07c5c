/*
 * Shows one fuel price result as an info card with station name, address, distance, price, retail
 * and savings, update date and chain logo. Each newInstance overload flattens a price model into a
 * Bundle of display strings with priceToBundle. onCreateView then hands those arguments to
 * argumentsToView, which writes them into the views. updateViews repeats the same path with a new
 * price on an existing card. Tapping the card reports the stored position to the listener set with
 * setListener.
 */
package com.peldalio.fuelbook.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.model.TMFuelFilterType;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.squareup.picasso.Picasso;

import net.midario.khtoolbox.foundation.KHMath;

import timber.log.Timber;

public class RouteSearchInfoChildFragment extends Fragment {
	private static final String NAME = "name";
	private static final String LOCATION = "location";
	private static final String DIRECTIONS = "directions";
	private static final String DISTANCE = "distance";
	private static final String PRICE = "price";
	private static final String POSITION = "position";
	private static final String IS_LESS_IFTA = "isLessIfta";
    private static final String DATE = "date";
    private static final String DATE_COLOR = "dateColor";
    private static final String HAS_CODE = "hasCode";
	private static final String RETAIL = "retail";
	private static final String SAVINGS = "savings";

	/**
	 * Digits after the decimal point for the price, retail and savings amounts.
	 */
	private static final int DECIMAL_PRECISION = 3;

	private static final String CHAIN_IMG = "chainImg";

	/**
	 * Held per instance, so the click callback reports this fragment's own position.
	 */
	private int position;

	/**
	 * May be null; the card then ignores taps.
	 */
	private RouteSearchInfoChildFragmentListener listener;

	public interface RouteSearchInfoChildFragmentListener{
		void onInfoWindowClicked(int position);
	}

	private ImageView logo;
	private TextView name;
	private TextView location;
	private TextView directions;
	private TextView distance;
	private TextView price;
	private TextView lessIfta;
	private TextView date;
    private TextView estimatesOnly;
	private TextView retail;
	private TextView savings;

	private RelativeLayout infoWindow;

	/**
	 * When true, onCreateAnimation replaces the fragment transition with an empty animation.
	 */
	private boolean mNeedToAvoidAnimation = false;

    private TMFuelFilterType fuelFilterType;

    public void setFuelFilterType(TMFuelFilterType fuelFilterType) {
        this.fuelFilterType = fuelFilterType;
    }

	/**
	 * The position is stored in the arguments and is also used for the "Rank #n" label when prices
	 * are hidden.
	 */
	public static RouteSearchInfoChildFragment newInstance(Context c,
                                                           TMPrice price, boolean isLessIfta, int position) {
		RouteSearchInfoChildFragment f = new RouteSearchInfoChildFragment();
		f.setArguments(priceToBundle(c, price, position, isLessIfta));
		return f;
	}

	/**
	 * The newmodel variant stores no position or less-IFTA flag, so reading them later gives 0 and
	 * false.
	 */
	public static RouteSearchInfoChildFragment newInstance(Context mContext,
			com.peldalio.fuelbookshared.newmodel.TMPrice result) {
		RouteSearchInfoChildFragment f = new RouteSearchInfoChildFragment();
		f.setArguments(priceToBundle(mContext, result));
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.route_results_info_window,
				container, false);
		
		infoWindow = view.findViewById(R.id.info_window);
		infoWindow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onInfoWindowClicked(position);
				}
			}
		});
		logo = view.findViewById(R.id.logo);
		
		name = view.findViewById(R.id.name);
		location = view.findViewById(R.id.location);
		directions = view.findViewById(R.id.directions);
		distance = view.findViewById(R.id.distance);
		price = view.findViewById(R.id.price);
		lessIfta = view.findViewById(R.id.less_ifta);
		retail = view.findViewById(R.id.retail);
		savings = view.findViewById(R.id.savings);
		date = view.findViewById(R.id.date);

		// Grab values from bundle
		Bundle args = getArguments();
		// Read before the views are filled, so the click listener set above reports the right
		// index.
		position = args.getInt(POSITION);

		estimatesOnly = view.findViewById(R.id.estimates_only);

		argumentsToView(getArguments());
		return view;
	}
	
	private void argumentsToView(Bundle args) {
		// Skipped while the fragment is not attached, because getResources and getContext need a
		// host.
		if ( !isAdded() || isDetached() ) {
			return;
		}

		//Fill in views
		name.setText(args.getString(NAME));
		location.setText(args.getString(LOCATION));
		directions.setText(args.getString(DIRECTIONS));
		distance.setText(String.format("(%s)",args.getString(DISTANCE)));
		price.setText(args.getString(PRICE));
		// When the flag is true, the orange price color and the less-IFTA label mark the shown
		// amount as the less-IFTA figure; otherwise the price is white and the label is hidden.
		if (args.getBoolean(IS_LESS_IFTA)) {
			price.setTextColor(getResources().getColor(R.color.routing_less_ifta_orange));
			lessIfta.setVisibility(View.VISIBLE);
		} else {
			price.setTextColor(getResources().getColor(R.color.white));
			lessIfta.setVisibility(View.GONE);
		}

		// Show these if bundle contains them
		if (args.containsKey("retail")) {
			retail.setText(args.getString("retail"));
			retail.setVisibility(View.VISIBLE);
		} else {
			retail.setVisibility(View.GONE);
		}

		if (args.containsKey("savings")) {
			SpannableStringBuilder savingsSpan = new SpannableStringBuilder(args.getString("savings"));
			// Index 8 is just past "Savings ", so only the dollar amount is colored: "Savings
			// $0.120" colors "$0.120".
			savingsSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#44AA44")), 8, args.getString("savings").length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			savings.setText(savingsSpan);
			savings.setVisibility(View.VISIBLE);
		} else {
			savings.setVisibility(View.GONE);
		}

        date.setText(args.getString(DATE));
        // A black date color leaves the view's existing color unchanged.
        if (args.getInt(DATE_COLOR) != Color.BLACK) {
            date.setTextColor(args.getInt(DATE_COLOR));
        }

		// The chain logo loads only for a non-empty URL; otherwise the logo view keeps whatever
		// image it already has.
		if (args.getString("chainImg", null) != null && !args
				.getString("chainImg").isEmpty()) {
			Picasso.with(getContext())
					.load(args
					.getString("chainImg"))
					.into(logo);
		}

        if (args.getBoolean(HAS_CODE)) {
            estimatesOnly.setText(R.string.estimates_only_code);
        } else {
            estimatesOnly.setText(R.string.estimates_only);
        }

		// Picks up the new position when updateViews refills an existing card, so later taps
		// report it.
		position = args.getInt(POSITION);
	}
	
	public void updateViews(TMPrice price, int position, boolean isLessIfta) {
		// Uses the same bundle path as newInstance but does not replace getArguments, so it just
		// refreshes the shown values.
		Bundle args = priceToBundle(getContext(), price, position, isLessIfta);
		argumentsToView(args);
	}

	private static Bundle priceToBundle(Context c, TMPrice price, int position, boolean isLessIfta) {
		// Bundle it up.
        TMLocation location = price.getFuelPriceLocation();

		Bundle args = new Bundle();
		args.putString(NAME, location.getName());
		args.putInt(POSITION, position);
        args.putString(CHAIN_IMG, location.getChain().getURLForMapPin());
        args.putString(LOCATION, String.format("%s, %s", location.getCity(), location.getState()));
		args.putString(DIRECTIONS, location.getAddress());
		args.putString(DISTANCE, location.distanceAsString());
		try {
			if (price.hideFuelPrices()) {
				// Hidden prices show the 1-based rank instead: position 0 gives "Rank #1".
				args.putString(PRICE, String.format("Rank #%d", position + 1));
			} else {
				args.putString(PRICE, String.format("$%s",
						KHMath.getStringFromDouble(isLessIfta ?
								price.getFuelPriceAmountLessIFTA() : price.getFuelPriceAmount(),
								DECIMAL_PRECISION)));

				// Below or at 0.001 the retail and savings keys are left out, which hides both
				// lines in argumentsToView.
				if (price.getFuelPriceSavings() > 0.001) {
					args.putString(RETAIL, String.format("Retail $%s",
							KHMath.getStringFromDouble(price.getFuelPriceRetail(), DECIMAL_PRECISION)));
					args.putString(SAVINGS, String.format("Savings $%s",
							KHMath.getStringFromDouble(price.getFuelPriceSavings(), DECIMAL_PRECISION)));
				}
			}
		} catch (Exception e) {
			// A failure while building the price strings is logged, and the method continues, so
			// the date, flag and code keys are still set.
			Timber.e(e.getMessage());
		}
		args.putBoolean(IS_LESS_IFTA, isLessIfta);
        args.putString(DATE, price.getStringDateForLastFuelPriceUpdate(c.getResources().getBoolean(R.bool.is_pfj_white_label)));
        args.putInt(DATE_COLOR, price.getColorForDate());

		SharedPreferences prefs = c.getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        String key = prefs.getString("DiscountProgram", null);
        // True when a "DiscountProgram" entry exists in the "fuelbook" preferences; this picks the
        // estimates-only text that mentions a code.
        args.putBoolean(HAS_CODE, !(key == null));
		return args;
	}

	private static Bundle priceToBundle(Context c,
			com.peldalio.fuelbookshared.newmodel.TMPrice result) {
		// Bundle it up.
		Bundle args = new Bundle();

        com.peldalio.fuelbookshared.newmodel.TMLocation location = result.getFuelPriceLocation();

        args.putString(NAME, location.getName());

		// Chain and map-pin URL are checked here, and a missing one leaves the key out so no logo
		// is loaded.
		if (location.getChain() != null && location.getChain().getURLForMapPin() != null) {
			args.putString(CHAIN_IMG, location.getChain().getURLForMapPin());
		}

		args.putString(LOCATION, String.format("%s, %s", location.getCity(), location.getState()));
		args.putString(DIRECTIONS, location.getAddress());
		args.putString(DISTANCE, location.distanceAsString());
		try {
			if (result.hideFuelPrices()) {
				// Hidden prices show as an empty string here, not as a rank, since this variant
				// has no position.
				args.putString(PRICE, "");
			} else {
				args.putString(PRICE, String.format("$%s",
						KHMath.getStringFromDouble(result.getFuelPriceAmount(), DECIMAL_PRECISION)));

				if (result.getFuelPriceSavings() > 0.001) {
					args.putString(RETAIL, String.format("Retail $%s",
							KHMath.getStringFromDouble(result.getFuelPriceRetail(), DECIMAL_PRECISION)));
					args.putString(SAVINGS, String.format("Savings $%s",
							KHMath.getStringFromDouble(result.getFuelPriceSavings(), DECIMAL_PRECISION)));
				}
			}
		} catch (Exception e) {
			Timber.e(e.getMessage());
		}
		args.putString(DATE, result.getStringDateForLastFuelPriceUpdate());
		args.putInt(DATE_COLOR, result.getColorForDate());
		SharedPreferences prefs = c.getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
		String key = prefs.getString("DiscountProgram", null);
		args.putBoolean(HAS_CODE, !(key == null));
		return args;
	}

	public void setListener(RouteSearchInfoChildFragmentListener listener) {
		this.listener = listener;
	}

	public void setmNeedToAvoidAnimation(boolean mNeedToAvoidAnimation) {
		this.mNeedToAvoidAnimation = mNeedToAvoidAnimation;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// The anonymous Animation overrides nothing, so it changes no view when a transition
		// plays.
		return mNeedToAvoidAnimation ? new Animation() {
		} :  super.onCreateAnimation(transit, enter, nextAnim);
	}
}
