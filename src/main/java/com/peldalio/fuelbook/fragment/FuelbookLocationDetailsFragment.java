/*
 * Shows the full detail screen for one fuel stop, chosen by an id passed in the fragment
 * arguments. The newInstance factories pack the id, display flags, optional coordinates and an
 * optional JSON copy of the record into a Bundle. onCreateView reads them, binds views in
 * createMainView and draws any cached record at once through toViews. It then starts
 * GetFullFuelstopDetails, which fetches the full record off the UI thread, picks up to two coupons
 * into shared fields, and draws the result again. onClick routes taps to calls, email, directions,
 * parking details or coupon pop-ups, and the routes differ between white-label and normal builds.
 */
package com.peldalio.fuelbook.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.TMAppConfiguration;
import com.peldalio.fuelbook.utility.SoundHelper;
import com.peldalio.fuelbookshared.controller.TMLocationController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMCoupon;
import com.peldalio.fuelbookshared.model.TMFuelPrice;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMParkingStatus;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;

import net.midario.khtoolbox.foundation.KHMath;
import net.midario.khtoolbox.view.KHMaterialViews.KHImageTextButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the application screen that shows detailed information about a location.
 */
public class FuelbookLocationDetailsFragment extends FBBaseFragment implements IFBBaseFragment, View.OnClickListener
{
    private static final String DEBUG = FuelbookLocationDetailsFragment.class.getSimpleName();

	/**
	 * Argument key for the record's JSON from TMPrice.getData(); onCreateView parses it back and
	 * reads its "type" field to pick the TMFuelPrice or TMLocation class.
	 */
	public static final String LOCATION_DATA = "locationData";
	/**
	 * Argument key set only by the second factory; onCreateView checks containsKey first, so a
	 * missing key means no asphalt background.
	 */
	public static final String SET_BACKGROUND = "setBackground";

	/**
	 * Coordinate keys are written only when the caller supplies a location; onCreateView treats a
	 * 0.0 in either key as "no location".
	 */
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	/**
	 * Argument key that chooses which price getter toViews shows, the amount less IFTA or the
	 * plain amount.
	 */
	public static final String IS_LESS_IFTA = "isLessIFTA";

	/**
	 * Precision passed to KHMath.getStringFromDouble when toViews formats the price estimate.
	 */
	private static final int DECIMAL_PRECISION = 3;

	/**
	 * Request code matched in onRequestPermissionsResult; other codes fall to the default branch.
	 */
	protected static final int PHONE_READ_PERMISSION_REQUEST = 43;

    private TextView _cityStateText;

    private KHImageTextButton _phoneCallButton;
    private KHImageTextButton _phoneCallButton2;

    private View _parkingButton;

    private KHImageTextButton _mapButton;
    private KHImageTextButton _mapButton2;

    private TextView _priceEstimate;
    private TextView _roadInfo;
    private TextView _titleBarText;

    /**
     * The record currently shown; it is set from the cached JSON and again by every toViews call.
     * It stays null until data first arrives, so the click handlers test it before use.
     */
    private TMPrice _selectedFuelstop;
    /**
     * Written by handleCoupons during the background fetch and read by toViews and onClick; both
     * stay null until a fetch finishes.
     */
    private TMCoupon _coupon1;
    private TMCoupon _coupon2;

    /**
     * Bound only when the build is neither white-label nor PFJ white-label; otherwise they stay
     * null, which toViews checks before touching them.
     */
    private RelativeLayout _couponWidget1;
    private RelativeLayout _couponWidget2;
    /**
     * Fuel stop id from the arguments; it keys the background fetch and the parking detail screen.
     */
    private long _currentId;

	private boolean shouldHideFuelPrice = false;
    private TextView _parkingStatusText;
    private ImageView _parkingStatusIndicator;
    private View _parkingIndicator;
    private TextView _parkingStatusLastUpdate;

	private View bottomSheet;
	private BottomSheetBehavior bottomSheetBehavior;
	private ImageView expandButton;

	/**
	 * Start point for directions and for the coordinate-based fetch. It comes from the arguments
	 * or onLocationRetrieved, and noLocationPermission clears it.
	 */
	private Location currentLocation;

	private static final String PROVIDER_KEY = "LOCATION_PROVIDER";
	private LocationManager __locationManager;
	private String __bestProvider;

	/**
	 * Builds the fragment with the record already known, so onCreateView can draw it before the
	 * network answers. Coordinates and record JSON are stored only when non-null, and IS_LESS_IFTA
	 * is always stored.
	 */
	public static FuelbookLocationDetailsFragment newInstance(long loc_id, boolean shouldHideFuelPrice,
															  boolean isLessIFTA, Location current_location, TMPrice locationData)
	{
		FuelbookLocationDetailsFragment frag = new FuelbookLocationDetailsFragment();
		Bundle args = new Bundle();
		args.putLong("FuelstopId", loc_id);
		args.putBoolean("shouldHideFuelPrice", shouldHideFuelPrice);

		if (current_location != null) {
			args.putDouble(LATITUDE, current_location.getLatitude());
			args.putDouble(LONGITUDE, current_location.getLongitude());
		}

		if (locationData != null) {
			// Only the JSON text survives in the Bundle; onCreateView rebuilds a fresh TMPrice
			// subclass from it.
			args.putString(LOCATION_DATA, locationData.getData().toString());
		}

		args.putBoolean(IS_LESS_IFTA, isLessIFTA);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Builds the fragment from an id alone; with no cached record the name, address and price stay
	 * empty until GetFullFuelstopDetails returns.
	 */
	public static FuelbookLocationDetailsFragment newInstance(long fuelstop_id , boolean shouldHideFuelPrice,boolean isLessIFTA,boolean setBackground)
	{
		FuelbookLocationDetailsFragment frag = new FuelbookLocationDetailsFragment();
		Bundle args = new Bundle();
		args.putLong("FuelstopId", fuelstop_id);
		args.putBoolean("shouldHideFuelPrice", shouldHideFuelPrice);
		args.putBoolean(SET_BACKGROUND, setBackground);
		args.putBoolean(IS_LESS_IFTA,isLessIFTA);
		frag.setArguments(args);
		return frag;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View parentView = inflater.inflate(R.layout.fragment_fuelstop_details, container, false);

		// White-label builds get a dark background before any other view setup.
		if(((FBBaseActivity)getActivity()).isWhiteLabel()){
			parentView.setBackgroundColor(Color.parseColor("#191919"));
		}

        // getLong returns 0 if the key is missing, and that 0 is then used as the id for the
        // fetch.
        _currentId = getArguments().getLong("FuelstopId");

		shouldHideFuelPrice = getArguments().getBoolean("shouldHideFuelPrice", false);
		double latitude = getArguments().getDouble(LATITUDE, 0.0);
		double longitude = getArguments().getDouble(LONGITUDE, 0.0);
		// Both values must be non-zero, so latitude 0.0 with longitude -97.0 gives no
		// currentLocation and the fetch uses the id-only controller.
		if( (latitude != 0 ) && (longitude != 0)){
			currentLocation = new Location("me");
			currentLocation.setLatitude(getArguments().getDouble(LATITUDE));
			currentLocation.setLongitude(getArguments().getDouble(LONGITUDE));
		}

        // Must run before toViews, because toViews writes into the TextViews and buttons that
        // createMainView binds.
        createMainView(parentView);

		// The grid is added before toViews runs below, because setupServicesInTray finds its
		// checkboxes by id under parentView. White-label builds inflate a grid with a different
		// checkbox set.
		FrameLayout fl = (FrameLayout) parentView.findViewById(R.id.service_grid_holder);
		View gridLayout = ((FBBaseActivity) getActivity()).isWhiteLabel() ? inflater.inflate(R.layout.full_services_grid_wl, fl, false) : inflater.inflate(R.layout.full_services_grid, fl, false);
		fl.addView(gridLayout);

		String locationData = getArguments().getString(LOCATION_DATA, null);
		if (locationData != null)
		{
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(locationData);
				// The "type" field decides the subclass; a parse failure is only printed, and the
				// screen then waits for the background fetch.
				if (((String) jsonObject.get("type")).equalsIgnoreCase("TMFuelPrice")) {
					_selectedFuelstop = new TMFuelPrice(jsonObject);
				} else {
					_selectedFuelstop = new TMLocation(jsonObject);
				}
				// initialLoad is true only here, so this is the single call that writes the price
				// estimate text.
				toViews(_selectedFuelstop,true, parentView);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Starts the full fetch even when a cached record was drawn. Its result redraws everything
		// but the price.
		new GetFullFuelstopDetails().execute();

        ((FBBaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The listener's answer comes back through onLocationRetrieved or noLocationPermission.
		if (locationAwareFragmentListener!=null) {
			locationAwareFragmentListener.requestLocation();
		}

        setHasOptionsMenu(true);

		// Only the second factory sets this key, so fragments made by the first factory never get
		// the asphalt background.
		if(getArguments().containsKey(SET_BACKGROUND) && getArguments().getBoolean(SET_BACKGROUND)){
			parentView.setBackgroundResource(R.drawable.asphalt);
		}

        return parentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Forces onCreateOptionsMenu to run again, which clears the menu and resets the title.
        getActivity().invalidateOptionsMenu();
        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Location Details");

    }

    @Override
    public void onPause() {
        super.onPause();
        // The progress dialog belongs to the base fragment; it is closed and dropped here so that
        // onPostExecute will not dismiss it again after the pause.
        if(_progressDialog != null && _progressDialog.isShowing())
        {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {

		switch (requestCode) {
			case PHONE_READ_PERMISSION_REQUEST:
				if (grantResults.length > 0) {
					int phonePermissionStatus = grantResults[0];
				}

				break;

			default:
				break;
		}
	}

    @Override
    public void onLocationRetrieved(Location currentLocation) {
        this.currentLocation = currentLocation;
        new GetFullFuelstopDetails().execute();
    }

    @Override
    public void noLocationPermission() {
        currentLocation = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle("Location Details");
        menu.clear();

    }

    /**
     * Ticks one checkbox per service flag of the location. The white-label branch covers only card
     * types and fuel types, because its grid layout holds just those boxes. The other branch fills
     * the full amenity grid, and for PFJ white-label it also hides three section labels. The grid
     * must already be added under parentView, or findViewById finds nothing.
     */
    private void setupServicesInTray(TMLocation fuelstop, View parentView)
    {
		if(((FBBaseActivity) getActivity()).isWhiteLabel()){
			((CheckBox) parentView
					.findViewById(R.id.efs_checkbox_full)).setChecked(fuelstop.hasEFS());
			((CheckBox) parentView
					.findViewById(R.id.comdata_checkbox_full)).setChecked(fuelstop.hasComdata());
			((CheckBox) parentView
					.findViewById(R.id.fleetone_checkbox_full)).setChecked(fuelstop.hasFleetOne());
			((CheckBox) parentView
					.findViewById(R.id.fuelman_checkbox_full)).setChecked(fuelstop.hasFuelMan());
			((CheckBox) parentView
					.findViewById(R.id.tcheck_checkbox_full)).setChecked(fuelstop.hasTChek());
			((CheckBox) parentView
					.findViewById(R.id.tch_checkbox_full)).setChecked(fuelstop.hasTCH());
			((CheckBox) parentView
					.findViewById(R.id.transfund_checkbox_full)).setChecked(fuelstop.hasTransFund());
			((CheckBox) parentView
					.findViewById(R.id.voyager_checkbox_full)).setChecked(fuelstop.hasVoyager());
			((CheckBox) parentView
					.findViewById(R.id.wrightexpress_checkbox_full)).setChecked(fuelstop.hasWrightExpress());
			((CheckBox) parentView
					.findViewById(R.id.diesel_checkbox_full)).setChecked(fuelstop.hasDiesel());
			((CheckBox) parentView
					.findViewById(R.id.gasoline_checkbox_full)).setChecked(fuelstop.hasGasoline());
			((CheckBox) parentView
					.findViewById(R.id.def_checkbox_full)).setChecked(fuelstop.hasDEFAtPump());
			((CheckBox) parentView
					.findViewById(R.id.cng_checkbox_full)).setChecked(fuelstop.hasCNG());
			((CheckBox) parentView
					.findViewById(R.id.lng_checkbox_full)).setChecked(fuelstop.hasLNG());
			((CheckBox) parentView
					.findViewById(R.id.bio_checkbox_full)).setChecked(fuelstop.hasBioDiesel());

		} else {

			// For PFJ white-label, the general, truck and food section headings are hidden while
			// their checkboxes are still filled in below.
			if(((FBBaseActivity) getActivity()).isPFJWhiteLabel()){
				parentView.findViewById(R.id.general_label).setVisibility(View.GONE);
				parentView.findViewById(R.id.truck_label).setVisibility(View.GONE);
				parentView.findViewById(R.id.food_label).setVisibility(View.GONE);
			}

			((CheckBox) parentView
					.findViewById(R.id.showers_checkbox_full)).setChecked(fuelstop.hasShowers());
			((CheckBox) parentView
					.findViewById(R.id.parking_checkbox_full)).setChecked(fuelstop.hasParking());
			((CheckBox) parentView
					.findViewById(R.id.permits_checkbox_full)).setChecked(fuelstop.hasPermits());
			((CheckBox) parentView
					.findViewById(R.id.hazmat_checkbox_full)).setChecked(fuelstop.hasSafeHavenHazmat());
			((CheckBox) parentView
					.findViewById(R.id.efs_checkbox_full)).setChecked(fuelstop.hasEFS());
			((CheckBox) parentView
					.findViewById(R.id.comdata_checkbox_full)).setChecked(fuelstop
					.hasComdata());
			((CheckBox) parentView
					.findViewById(R.id.tcheck_checkbox_full)).setChecked(fuelstop.hasTChek());
			((CheckBox) parentView
					.findViewById(R.id.fleetone_checkbox_full)).setChecked(fuelstop.hasFleetOne());
			((CheckBox) parentView
					.findViewById(R.id.visamc_checkbox_full)).setChecked(fuelstop.hasVisaMC());
			((CheckBox) parentView
					.findViewById(R.id.amex_checkbox_full)).setChecked(fuelstop.hasAmex());
			((CheckBox) parentView
					.findViewById(R.id.discover_checkbox_full)).setChecked(fuelstop.hasDiscover());
			((CheckBox) parentView
					.findViewById(R.id.tch_checkbox_full)).setChecked(fuelstop.hasTCH());

			((CheckBox) parentView
					.findViewById(R.id.multiservice_checkbox_full)).setChecked(fuelstop.hasMultiService());
			((CheckBox) parentView
					.findViewById(R.id.motel_checkbox_full)).setChecked(fuelstop.hasMotel());
			((CheckBox) parentView
					.findViewById(R.id.store_checkbox_full)).setChecked(fuelstop.hasStore());
			((CheckBox) parentView
					.findViewById(R.id.wifi_checkbox_full)).setChecked(fuelstop.hasWifi());
			((CheckBox) parentView
					.findViewById(R.id.trippak_checkbox_full)).setChecked(fuelstop.hasTripPak());
			((CheckBox) parentView
					.findViewById(R.id.fedex_checkbox_full)).setChecked(fuelstop.hasFedEx());
			((CheckBox) parentView
					.findViewById(R.id.ups_checkbox_full)).setChecked(fuelstop.hasUPS());
			((CheckBox) parentView
					.findViewById(R.id.laundry_checkbox_full)).setChecked(fuelstop.hasLaundry());
			((CheckBox) parentView
					.findViewById(R.id.transflo_checkbox_full)).setChecked(fuelstop.hasTransFlo());
			((CheckBox) parentView
					.findViewById(R.id.loadboard_checkbox_full)).setChecked(fuelstop.hasLoadBoard());
			((CheckBox) parentView
					.findViewById(R.id.scale_checkbox_full)).setChecked(fuelstop.hasScale());
			((CheckBox) parentView
					.findViewById(R.id.emergency_repair_checkbox_full)).setChecked(fuelstop
					.hasEmergencyRepair());
			((CheckBox) parentView
					.findViewById(R.id.lubes_checkbox_full)).setChecked(fuelstop.hasLubes());
			((CheckBox) parentView
					.findViewById(R.id.shop247_checkbox_full)).setChecked(fuelstop.has24HourShop());
			((CheckBox) parentView
					.findViewById(R.id.acreeferrepair_checkbox_full)).setChecked(fuelstop
					.hasACReeferRepair());
			((CheckBox) parentView
					.findViewById(R.id.catscale_checkbox_full)).setChecked(fuelstop.hasCATScale());
			((CheckBox) parentView
					.findViewById(R.id.majorrepair_checkbox_full)).setChecked(fuelstop.hasMajorRepair());
			((CheckBox) parentView
					.findViewById(R.id.minorrepair_checkbox_full)).setChecked(fuelstop.hasMinorRepair());
			((CheckBox) parentView
					.findViewById(R.id.welding_checkbox_full)).setChecked(fuelstop.hasMinorWelding());
			((CheckBox) parentView
					.findViewById(R.id.tirerepair_checkbox_full)).setChecked(fuelstop.hasTireRepair());
			((CheckBox) parentView
					.findViewById(R.id.tiresnew_checkbox_full)).setChecked(fuelstop.hasNewTires());
			((CheckBox) parentView
					.findViewById(R.id.tiresused_checkbox_full)).setChecked(fuelstop.hasUsedTires());
			((CheckBox) parentView
					.findViewById(R.id.towing_checkbox_full)).setChecked(fuelstop.hasTowing());
			((CheckBox) parentView
					.findViewById(R.id.trailerwash_checkbox_full)).setChecked(fuelstop.hasTrailerWash());
			((CheckBox) parentView
					.findViewById(R.id.truckwash_checkbox_full)).setChecked(fuelstop.hasTruckWash());
			((CheckBox) parentView
					.findViewById(R.id.defatpump_checkbox_full)).setChecked(fuelstop.hasDEFAtPump());
			((CheckBox) parentView
					.findViewById(R.id.electrichookups_checkbox_full)).setChecked(fuelstop
					.hasElectricHookups());
			((CheckBox) parentView
					.findViewById(R.id.cng_checkbox_full)).setChecked(fuelstop.hasCNG());
			((CheckBox) parentView
					.findViewById(R.id.restaurant_checkbox_full)).setChecked(fuelstop.hasRestaurant());
			((CheckBox) parentView
					.findViewById(R.id.deli_checkbox_full)).setChecked(fuelstop.hasDeli());
			((CheckBox) parentView
					.findViewById(R.id.fastfood_checkbox_full)).setChecked(fuelstop.hasFastFood());
			((CheckBox) parentView
					.findViewById(R.id.produce_checkbox_Full)).setChecked(fuelstop.hasFreshProduce());
			((CheckBox) parentView
					.findViewById(R.id.subway_checkbox_Full)).setChecked(fuelstop
					.hasFastFoodSubway());
			((CheckBox) parentView
					.findViewById(R.id.wendys_checkbox_Full)).setChecked(fuelstop
					.hasFastFoodWendys());
			((CheckBox) parentView
					.findViewById(R.id.burgerking_checkbox_Full))
					.setChecked(fuelstop.hasFastFoodBurgerKing());
			((CheckBox) parentView
					.findViewById(R.id.tacobell_checkbox_Full))
					.setChecked(fuelstop.hasFastFoodTacoBell());
			((CheckBox) parentView
					.findViewById(R.id.mcdonalds_checkbox_Full)).setChecked(fuelstop
					.hasFastFoodMcDonalds());
			((CheckBox) parentView
					.findViewById(R.id.popeyes_checkbox_Full)).setChecked(fuelstop
					.hasFastFoodPopeyes());
			((CheckBox) parentView
					.findViewById(R.id.aandw_checkbox_Full))
					.setChecked(fuelstop.hasFastFoodAandW());
		}
    }

    /**
     * Binds the header, button and parking views and sets up the bottom sheet. In white-label
     * builds the phone and map buttons become Customer Service and Sales Department calls, and a
     * second row adds Feedback email and Driving Directions. Normal builds use the map and phone
     * buttons for their own tasks and hide that second row.
     */
    private void createMainView(View rootView)
    {
        _titleBarText = (TextView) rootView.findViewById(R.id.fuelstop_name);
        _cityStateText = (TextView) rootView.findViewById(R.id.city_state);
        _roadInfo = (TextView) rootView.findViewById(R.id.road_info);

		if(!((FBBaseActivity)getActivity()).isWhiteLabel()) {
			_phoneCallButton = (KHImageTextButton) rootView
					.findViewById(R.id.details_phone_icon);
			_phoneCallButton.setImageDrawableResource(R.drawable.phone_icon);

			_mapButton = (KHImageTextButton) rootView
					.findViewById(R.id.map_icon);
			if (getResources().getBoolean(R.bool.is_pfj_white_label)) {
				_mapButton.setImageDrawableResource(R.drawable.vd_pfj_map);
			} else {
				_mapButton.setImageDrawableResource(R.drawable.map_icon);
			}

			_priceEstimate = (TextView) rootView
					.findViewById(R.id.fuel_price_estimate);

			_mapButton.setOnClickListener(this);
			_phoneCallButton.setOnClickListener(this);

			// The second button row exists only for white-label, so it is hidden here and its
			// buttons stay null.
			rootView.findViewById(R.id.button_row2).setVisibility(
					View.GONE);
		} else {

			// White-label screens show no pricing block, but _priceEstimate is still bound so
			// toViews can hide it.
			rootView.findViewById(R.id.fuelstop_pricing_info).setVisibility(View.GONE);

			_phoneCallButton = (KHImageTextButton) rootView
					.findViewById(R.id.details_phone_icon);
			_phoneCallButton.setImageDrawableResource(R.drawable.phone_icon);
			_phoneCallButton.setLabel("Customer Service");

			_mapButton = (KHImageTextButton) rootView
					.findViewById(R.id.map_icon);
			// Despite its field name, this button shows a phone icon here, and onClick dials the
			// location's other phone number for it.
			_mapButton.setImageDrawableResource(R.drawable.phone_icon);
			_mapButton.setLabel("Sales Department");

			_phoneCallButton2 = (KHImageTextButton) rootView
					.findViewById(R.id.details_phone_icon2);
			_phoneCallButton2.setImageDrawableResource(R.drawable.email_icon);
			_phoneCallButton2.setLabel("Feedback");

			_mapButton2 = (KHImageTextButton) rootView
					.findViewById(R.id.map_icon2);
			_mapButton2.setImageDrawableResource(R.drawable.map_icon);
			_mapButton2.setLabel("Driving Directions");

			_priceEstimate = (TextView) rootView
					.findViewById(R.id.fuel_price_estimate);

			_mapButton.setOnClickListener(this);
			_phoneCallButton.setOnClickListener(this);
			_mapButton2.setOnClickListener(this);
			_phoneCallButton2.setOnClickListener(this);

			_mapButton.setLabelTextColor(Color.WHITE);
			_mapButton2.setLabelTextColor(Color.WHITE);
			_phoneCallButton.setLabelTextColor(Color.WHITE);
			_phoneCallButton2.setLabelTextColor(Color.WHITE);
		}

		_parkingButton = rootView.findViewById(R.id.fuelstop_parking_info);

		// Parking status views are bound only outside white-label, and toViews touches them only
		// in the matching branch.
		if(!((FBBaseActivity)getActivity()).isWhiteLabel()) {
			_parkingStatusIndicator = (ImageView) rootView.findViewById(R.id.parking_status);
			_parkingStatusLastUpdate = (TextView) rootView.findViewById(R.id.last_update);
			_parkingIndicator = rootView.findViewById(R.id.parking_indicator);
			_parkingStatusText = (TextView) rootView.findViewById(R.id.parking_status_text);
		}

		// PFJ white-label hides the parking row and labels the price as discounted when the
		// activity has a non-empty discount code, or as retail otherwise.
		if(((FBBaseActivity)getActivity()).isPFJWhiteLabel()){

			_parkingButton.setVisibility(View.GONE);

			TextView _priceEstimateTitle = (TextView) rootView
					.findViewById(R.id.fuel_price_label);

			CharSequence discountCode = ((FBBaseActivity) getActivity()).getDiscountFuelCode();
			if (discountCode.length() > 0)
			{
				_priceEstimateTitle.setText(R.string.pfj_diesel_filter_discounted);
			}
			else
			{
				_priceEstimateTitle.setText(R.string.pfj_diesel_filter_retail);
			}

		}

		// Coupon widgets exist only in the plain build; onClick and toViews match against these
		// fields.
		if(!((FBBaseActivity)getActivity()).isWhiteLabel() && !((FBBaseActivity)getActivity()).isPFJWhiteLabel()) {
			_couponWidget1 = (RelativeLayout) rootView.findViewById(R.id.coupon1);
			_couponWidget2 = (RelativeLayout) rootView.findViewById(R.id.coupon2);

			_couponWidget1.setOnClickListener(this);
			_couponWidget2.setOnClickListener(this);
		}

		bottomSheet = rootView.findViewById(R.id.bottom_sheet);
		// BottomSheetBehavior.from needs the view to be a child of a CoordinatorLayout that
		// carries this behavior, or it throws.
		bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

		int visibleHeight;
		float density = getResources().getDisplayMetrics().density;
		// Peek height is 126 dp turned into pixels, so on a density-2.0 screen the collapsed sheet
		// shows 252 px.
		visibleHeight = (int)( 126 * density);
		bottomSheetBehavior.setPeekHeight(visibleHeight);

		// Callback to know state of bottom sheet to change image
		bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
		{
			@Override
			public void onSlide(View view, float v)
			{
			}

			@Override
			public void onStateChanged(View view, int i)
			{
				// Expanded shows the "more" arrow and collapsed shows the "less" arrow; other
				// states such as dragging leave the icon unchanged. expandButton is assigned
				// below, before any state change can fire this callback.
				if(i == BottomSheetBehavior.STATE_EXPANDED)
				{
					expandButton.setImageResource(R.drawable.ic_expand_more_black_24dp);
				}
				else if(i == BottomSheetBehavior.STATE_COLLAPSED)
				{
					expandButton.setImageResource(R.drawable.ic_expand_less_black_24dp);
				}
			}
		});

		RelativeLayout expandBottomSheetButton = rootView.findViewById(R.id.services_and_ammenities);
		expandButton = rootView.findViewById(R.id.expand_button);
		expandBottomSheetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				// Any state other than expanded, including dragging or settling, expands the
				// sheet; only an expanded sheet collapses.
				if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
				{
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				} else
				{
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				}
			}
		});

		if(((FBBaseActivity)getActivity()).isWhiteLabel())
		{
			// White-label opens the sheet at once and sets the matching icon directly rather than
			// waiting for the callback.
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			expandButton.setImageResource(R.drawable.ic_expand_more_black_24dp);
		}

    }

	/**
	 * Dispatches taps by view id. The parking row is checked first, then the white-label buttons
	 * or the normal buttons and coupons. Each branch reads _selectedFuelstop, so actions that need
	 * location data do nothing, or show an alert, until a record has loaded.
	 */
	@Override
	public void onClick(View v)
	{
		// The parking row gets this listener only when toViews finds the status is not limited to
		// management updates.
		if (v.getId() == _parkingButton.getId())
		{
			if (fragmentListener != null) {
				ParkingDetailFragment fragment;
				fragment = ParkingDetailFragment.newInstance(_currentId);
				fragmentListener.addFragment(fragment);
			}
		} else {
			if(((FBBaseActivity)getActivity()).isWhiteLabel()) {
				if (v.getId() == _phoneCallButton.getId()) {
					// White-label "Customer Service" dials the main phone number; a missing record
					// or number passes null, and makePhoneCall then shows an alert.
					makePhoneCall((_selectedFuelstop!=null && _selectedFuelstop.getFuelPriceLocation()!=null && _selectedFuelstop.getFuelPriceLocation().getPhoneNumber() != null ? _selectedFuelstop.getFuelPriceLocation().getPhoneNumber() : null));
				} else if (v.getId() == _mapButton.getId()) {
					makePhoneCall((_selectedFuelstop!=null && _selectedFuelstop.getFuelPriceLocation()!=null && _selectedFuelstop.getFuelPriceLocation().getPhoneOther() != null ? _selectedFuelstop.getFuelPriceLocation().getPhoneOther() : null));
				} else if (v.getId() == _phoneCallButton2.getId() && _selectedFuelstop != null && _selectedFuelstop.getFuelPriceLocation() != null) {
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("plain/html");
					String emailTo = TMAppConfiguration.supportEmailTo();
					String emailSubject = TMAppConfiguration.supportEmailSubject();
					// The body is the configured message, a blank line, then for example
					// "Location: Main St Stop" and "ID: 1234" on separate lines.
					String emailBody = TMAppConfiguration.supportEmailMessage() + " \n\n" + "Location: " + _selectedFuelstop.getFuelPriceLocation().getName()  + "\nID: " + _selectedFuelstop.getFuelPriceLocation().getId();

					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailTo});
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
					intent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);

					startActivity(Intent.createChooser(intent, "Choose email client."));
				}else if (v.getId() == _mapButton2.getId()) {
					showDirections();
				}
			} else {
				if (v.getId() == _mapButton.getId()) {
					showDirections();
				} else if (v.getId() == _phoneCallButton.getId()) {
					makePhoneCall((_selectedFuelstop!=null && _selectedFuelstop.getFuelPriceLocation()!=null && _selectedFuelstop.getFuelPriceLocation().getPhoneNumber() != null ? _selectedFuelstop.getFuelPriceLocation().getPhoneNumber() : null));
				} else {
					// Only the two coupon widgets are left; a tap on a widget whose coupon is null
					// opens nothing.
					boolean isCouponAction = false;
					TMCoupon coupon = null;
					if(v.getId() == _couponWidget1.getId()){
						isCouponAction = true;
						coupon = _coupon1;
					}else if(v.getId() == _couponWidget2.getId()){
						isCouponAction = true;
						coupon = _coupon2;
					}

					if(isCouponAction && coupon != null){
						// A hit for the coupon is sent to the web service before the pop-up opens.
						TMWebService.performCouponHit(getActivity(), coupon.getId());
						// Show pop-up.
						final Dialog dialog = new Dialog(getActivity(), R.style.FullHeightDialog);
						SoundHelper.playPopup(getContext());
						dialog.setContentView(R.layout.coupon_dialog_popup);
						dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						((TextView) dialog.findViewById(R.id.coupon_expires)).setText(String.format("Expires: %s", coupon.getTimeExpires()));
						((TextView) dialog.findViewById(R.id.coupon_location)).setText(coupon.getLocation().getName());
						((TextView) dialog.findViewById(R.id.coupon_description)).setText(coupon.getDetails());
						((TextView) dialog.findViewById(R.id.coupon_name)).setText(coupon.getName());

						ImageView couponImage = (ImageView) dialog.findViewById(R.id.couponImage);
						// A null or empty image URL hides the image view in the dialog instead of
						// loading with Picasso.
						if(coupon.getUrlForImage() != null && coupon.getUrlForImage().length() > 0){
							Picasso.with(getContext())
									.load(coupon.getUrlForImage())
									.fit()
									.centerCrop()
									.into(couponImage);
						}else{
							couponImage.setVisibility(View.GONE);
						}
						Button button = (Button) dialog.findViewById(R.id.coupon_button);
						button.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Before dismissing, the drawable is detached from the image view
								// and its callback cleared, so the dialog's image no longer keeps
								// its views referenced.
								if (dialog != null) {

									ImageView couponImage = (ImageView) dialog.findViewById(R.id.couponImage);
									if(couponImage != null) {
										Drawable couponImageDrawable = couponImage.getDrawable();
										if (couponImageDrawable != null) {
											couponImage.setImageDrawable(null);
											couponImageDrawable.setCallback(null);
										}
									}

									dialog.dismiss();
								}
							}
						});
						dialog.show();
					}
				}
			}
		}
	}

	/**
	 * Checks for phone ability first, then for a number. ACTION_DIAL opens the dialer with "tel:"
	 * plus the number filled in, without placing the call.
	 */
	private void makePhoneCall(String number){
		if(((FBBaseActivity)getActivity()).hasPhoneAbility()){
			Intent intent = new Intent(Intent.ACTION_DIAL);
			if(number != null){
				intent.setData(Uri.parse("tel:" + number));
				startActivity(intent);
			}else {
				((FBBaseActivity)getActivity()).alertWithTitleAndMessage("No number for location", "We're sorry, but this location does not have a phone number associated with it.");
			}
		}else{
			((FBBaseActivity)getActivity()).alertNoPhone();
		}
	}

	/**
	 * Opens Maps directions from the current position to the location. With the current point at
	 * 40.1,-88.2 and the stop at 41.0,-87.6, the URL ends
	 * "maps?saddr=40.1,-88.2&daddr=41.0,-87.6". With no current location it ends
	 * "maps?&daddr=41.0,-87.6" and leaves the start to the app.
	 */
	private void showDirections(){
		// With no record or location loaded, the activity's settings alert is shown instead.
		if(_selectedFuelstop==null || _selectedFuelstop.getFuelPriceLocation()==null) {
			((FBBaseActivity) getActivity()).showSettingsAlert();
		} else {
			// Show directions to the location in Google Maps
			String mapsURL = "http://maps.google.com/maps?";
			if (currentLocation != null) {
				mapsURL += "saddr=" + currentLocation.getLatitude() + "," + currentLocation.getLongitude();
			}
			mapsURL += "&daddr=" + _selectedFuelstop.getFuelPriceLocation().getLatitude() + "," + _selectedFuelstop.getFuelPriceLocation().getLongitude();
			Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapsURL));
			// Limiting the intent to the Maps package means resolveActivity returns null when that
			// app is missing, and a toast is shown instead.
			intent1.setPackage("com.google.android.apps.maps");
			if (intent1.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivity(intent1);
			} else {
				Toast.makeText(getContext(), "To support map directions, you must install Google Maps.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Draws a record onto the screen and stores it as _selectedFuelstop. The name and address
	 * lines are always set. Parking, services, price, phone and coupons are set only while the
	 * activity and parentView exist. initialLoad is true only for the cached record from
	 * onCreateView, so later fetch results leave the price text as first shown.
	 */
	private void toViews(TMPrice selected, boolean initialLoad, View parentView)
	{
		_selectedFuelstop = selected;
		TMLocation selfLoc = _selectedFuelstop.getFuelPriceLocation();

		_titleBarText.setText("" + selfLoc.getName());
		_roadInfo.setText("" + selfLoc.getAddress());
		_cityStateText.setText(selfLoc.getCity() + ", " + selfLoc.getState() + " " + selfLoc.getPostalCode());

		if(getActivity() != null && parentView!=null) {

			if(!((FBBaseActivity) getActivity()).isWhiteLabel()) {
				// The integer parking status is mapped by TMParkingStatus to both its icon and its
				// description.
				int parkingStatusId = selfLoc.getParkingStatus();
				int parkingStatusDrawable = TMParkingStatus
						.getStatusForIntValue(parkingStatusId).getResourceId();
				_parkingStatusIndicator.setImageResource(parkingStatusDrawable);

				_parkingStatusLastUpdate
						.setText(selfLoc.getParkingDateFormattedString());

				_parkingStatusText.setText(TMParkingStatus
						.getDescriptionForIntValue(parkingStatusId));

				// When only management can update parking, no click listener is set, so tapping
				// the row does nothing.
				if (selfLoc.isParkingUpdateByManagementOnly()) {
					_parkingIndicator.setVisibility(View.INVISIBLE);
				} else {
					_parkingButton.setOnClickListener(this);
					_parkingIndicator.setVisibility(View.VISIBLE);
				}
			}else{
				_parkingButton.setVisibility(View.GONE);
			}
			setupServicesInTray(selfLoc, parentView);

			String phoneNumber = selfLoc.getPhoneNumber();

			// This flag only hides the price view; the text below is still set.
			if (shouldHideFuelPrice) {
				_priceEstimate.setVisibility(View.INVISIBLE);
			}
			if(!((FBBaseActivity)getActivity()).isWhiteLabel()) {
				// A record that hides fuel prices also skips the phone button setup, so the button
				// keeps whatever state it had before.
				if (!_selectedFuelstop.hideFuelPrices()) {
					if (initialLoad) {
						// Chooses the less-IFTA price when the argument is true; the amount is
						// formatted to DECIMAL_PRECISION and prefixed with "$".
						if(getArguments().getBoolean(IS_LESS_IFTA)){
							_priceEstimate.setText(String.format("$%s", KHMath.getStringFromDouble(_selectedFuelstop
									.getFuelPriceAmountLessIFTA(), DECIMAL_PRECISION)));
						}else{
							_priceEstimate.setText(String.format("$%s", KHMath.getStringFromDouble(_selectedFuelstop
									.getFuelPriceAmount(), DECIMAL_PRECISION)));
						}

					}

					// The button is enabled only when there is a number and the device can make
					// calls.
					if (phoneNumber != null && phoneNumber.length() != 0) {
						_phoneCallButton.setEnabled(((FBBaseActivity) getActivity()).hasPhoneAbility());
						_phoneCallButton.setOnClickListener(this);
					} else {
						_phoneCallButton.setEnabled(false);
					}
				}
			}

			// On the first render from cached JSON both coupons are still null, so the widgets are
			// hidden. After handleCoupons fills them during a fetch, the redraw shows them.
			if(!((FBBaseActivity)getActivity()).isWhiteLabel() && !((FBBaseActivity)getActivity()).isPFJWhiteLabel()) {
				// Display the deals, if set.
				if (_coupon1 != null && _couponWidget1 != null) {
					_couponWidget1.setVisibility(View.VISIBLE);
					TextView t = (TextView) _couponWidget1.findViewById(R.id.couponPriceInfo);
					t.setText(_coupon1.getDetails());
					t = (TextView) _couponWidget1.findViewById(R.id.couponText);
					t.setText(_coupon1.getName());

					t = (TextView) _couponWidget1.findViewById(R.id.couponExpiration);
					t.setText(_coupon1.getTimeExpires());

					t = (TextView) _couponWidget1.findViewById(R.id.couponNotes);
					t.setText(_coupon1.getTerms());

					// A missing image URL makes the image INVISIBLE rather than GONE, so the
					// widget keeps its layout space.
					if (_coupon1.getUrlForImage() != null && _coupon1.getUrlForImage().length() > 0) {
						Picasso.with(getContext())
								.load(_coupon1.getUrlForImage())
								.fit()
								.centerCrop()
								.into(((ImageView) _couponWidget1.findViewById(R.id.couponImage)));
					} else {
						((ImageView) _couponWidget1.findViewById(R.id.couponImage)).setVisibility(View.INVISIBLE);
					}
				} else if (_couponWidget1 != null) {
					_couponWidget1.setVisibility(View.GONE);
				}
				if (_coupon2 != null && _couponWidget2 != null) {
					_couponWidget2.setVisibility(View.VISIBLE);
					TextView t = (TextView) _couponWidget2.findViewById(R.id.couponPriceInfo);
					t.setText(_coupon2.getDetails());
					t = (TextView) _couponWidget2.findViewById(R.id.couponText);
					t.setText(_coupon2.getName());

					t = (TextView) _couponWidget2.findViewById(R.id.couponExpiration);
					t.setText(_coupon2.getTimeExpires());

					t = (TextView) _couponWidget2.findViewById(R.id.couponNotes);
					t.setText(_coupon2.getTerms());

					if (_coupon2.getUrlForImage() != null && _coupon2.getUrlForImage().length() > 0) {
						Picasso.with(getContext())
								.load(_coupon2.getUrlForImage())
								.fit()
								.centerCrop()
								.into(((ImageView) _couponWidget2.findViewById(R.id.couponImage)));
					} else {
						((ImageView) _couponWidget2.findViewById(R.id.couponImage)).setVisibility(View.INVISIBLE);
					}
				} else if (_couponWidget2 != null) {
					_couponWidget2.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Fetches the full record for _currentId off the UI thread and sets the coupon fields there
	 * before returning. The fields are therefore filled before onPostExecute calls toViews on the
	 * UI thread.
	 */
	class GetFullFuelstopDetails extends AsyncTask<Void, Void, TMPrice>
    {
        @Override
        protected TMPrice doInBackground(Void... params)
        {
			TMLocationController locController;
			// The field is read once into a local, so latitude and longitude come from the same
			// Location even if onLocationRetrieved replaces it mid-run.
			Location myLocation = currentLocation;
			if (myLocation!=null) {
				// Perform Async Full Fuelstop Details request to retrieve TMLocation
				locController = new TMLocationController(_currentId, myLocation.getLatitude(), myLocation.getLongitude(), FuelbookApplicationType.NORMAL);
			} else {
				locController = new TMLocationController(_currentId, FuelbookApplicationType.NORMAL);
			}
			// Without a context there is nothing to fetch with; returning null makes onPostExecute
			// skip the redraw.
			if (getContext()!=null) {

				TMLocation location = locController.getLocation(getContext());

				if (location!=null) {
					TMLocation loc = location.getFuelPriceLocation();
					// Coupons come from the nested fuel price location; with no location there,
					// both coupon fields are cleared.
					handleCoupons(loc != null ? loc.getCoupons() : null);
				}
				return location;
			} else {
				return null;
			}
        }

        /**
         * Fills _coupon1 and _coupon2 from the list so that two coupon fields are never the same
         * entry when two or more exist.
         */
        private void handleCoupons(ArrayList<TMCoupon> coupons)
        {
            // Only set one coupon, if there is only one available.
            if(coupons == null || coupons.size() == 0)
            {
                _coupon1 = null;
                _coupon2 = null;
            }
            else if(coupons.size() == 1)
            {
                _coupon1 = coupons.get(0);
                _coupon2 = null;
            }
            else if(coupons.size() == 2)
            {
                _coupon1 = coupons.get(0);
                _coupon2 = coupons.get(1);
            }
            // Otherwise pick two coupons at random.
            else
            {
                Random generator = new Random();

                // Find the first random number.
                int index1 = generator.nextInt(coupons.size());

                // With up to five tries, find another random number.
                int maxRetries = 5;
                int index2 = -1;
                for(int retry = 0; retry < maxRetries; retry++)
                {
                    index2 = generator.nextInt(coupons.size());
                    if(index1 != index2)
                    {
                        // Different number, get out of loop.
                        break;
                    }
                }
                // If index2 is still equal, use the first or second coupon instead.
                if(index1 == index2)
                {
                    // The random branch runs only for three or more coupons, so index 1 always
                    // exists. For example, with five coupons, if index1 is 3 and all five draws
                    // are 3, index2 becomes 0; if index1 is 0, it becomes 1.
                    index2 = (index1 == 0 ? 1 : 0);
                }
                _coupon1 = coupons.get(index1);
                _coupon2 = coupons.get(index2);
            }
        }

        @Override
        protected void onPostExecute(TMPrice result)
        {
			// Redraws only if the fragment is still added and not detached, so a result that
			// arrives after the user leaves touches no views. getView() supplies the root for
			// toViews.
			if(result != null && FuelbookLocationDetailsFragment.this.isAdded() && !isDetached()) {
				Log.d("FLocationDetails", "The TMPrice result is: " + result.toString());
				toViews(result, false, getView());
				// The progress dialog is dismissed only on a non-null result; after a failed fetch
				// it stays open until onPause.
				if (_progressDialog != null && _progressDialog.isShowing()) {
					_progressDialog.dismiss();
					_progressDialog = null;
				}
			}

        }
    }
}
