package com.peldalio.fuelbookshared.controller;

import android.content.Context;

import com.peldalio.fuelbookshared.khloud.api.TMOkHttpFactory;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.midario.thunderkhloud.KHCallback;

import retrofit2.Call;

/**
 * Fetches coupons once at construction and splits them into located coupons and general shopping
 * coupons.
 */
public class LiveMarketController
{
    // list of current coupons
	private static ArrayList<TMCoupon> _currentCoupons = null;

	private ArrayList<TMCoupon> _allCoupons;
	private ArrayList<TMCoupon> _allShopping;

	private static boolean _isReachable = true;
	
	private Date lastRefresh = null;
	private LiveMarketControllerListener listener;

	private TMOkHttpFactory factory;
	private Double _latitude, _longitude;

	public interface LiveMarketControllerListener
	{
		void onSuccessfulLoad();
		void onLoadFailed();
	}

	public LiveMarketController(Context context, Double latitude, Double longitude, LiveMarketControllerListener listener)
	{
		_latitude = latitude;
		_longitude = longitude;
		this.listener = listener;

		if (context != null)
		{
			// The field is always null here because the constructor is its only writer.
			if (factory == null)
			{
				factory = new TMOkHttpFactory(context, latitude, longitude, FuelbookApplicationType.NORMAL);
			}

			// Asynchronous: _allCoupons and _allShopping stay null until the success callback
			// runs, and a null context skips the request entirely.
			factory.getCouponController().index().enqueue(new KHCallback<TMCoupon[]>(context)
			{
				@Override
				protected void onSuccessfulResponse(TMCoupon[] coupons)
				{
					lastRefresh = new Date();
					_allCoupons = new ArrayList<>(Arrays.asList(coupons));

					// User coordinates are applied only to coupons that have a location.
					if (_latitude != null && _longitude != null)
					{
						for (TMCoupon coupon : _allCoupons)
						{
							if (coupon.getLocation() != null)
							{
								coupon.getLocation().setUserLatLnt(_latitude, _longitude);
							}
						}
					}

					// Must follow building _allCoupons, because it moves location-less coupons out
					// of that list.
					sortAndBucketCoupons();

					if (LiveMarketController.this.listener != null)
					{
						LiveMarketController.this.listener.onSuccessfulLoad();
					}
				}

				@Override
				public void onFailure(Call<TMCoupon[]> call, Throwable t)
				{
					super.onFailure(call, t);

					if (LiveMarketController.this.listener != null)
					{
						LiveMarketController.this.listener.onLoadFailed();
					}
				}
			});
		}
	}

	/**
	 * Set the selected coupons
	 * @param param
	 */
	public static void setSelectedCoupons(ArrayList<TMCoupon> param)
	{
		_currentCoupons = param;
	}
	
	/**
	 * Get the coupons that were previously selected
	 * @return
	 */
	public static ArrayList<TMCoupon> getSelectedCoupons()
	{
		return _currentCoupons;
	}

	/**
	 * Set whether the market controller is able to retrieve 
	 * coupon information from the server.
	 * @param flag
	 */
	public static void setIsReachable(boolean flag)
	{
		_isReachable = flag;
	}

	/**
	 * Returns whether market controller is able to reach server to retrieve
	 * server information.
	 * @return
	 */
	public static boolean isReachable()
	{
		return _isReachable;
	}

	/**
	 * Whether the lat/lon are set.
	 * @return
	 */
	public boolean hasLatLong()
	{
		return _latitude != null && _longitude != null;
	}

	/**
	 * Check if the data in this controller is in the defined
	 * refresh window.
	 * @return boolean
	 */
	@SuppressWarnings("SimplifiableIfStatement")
    public boolean isDataWithinWindow()
	{
		boolean hasContent;

		// Either bucket having items counts as content; both empty means the data is treated as
		// stale.
		if ((_allCoupons != null) && (_allCoupons.size() > 0))
		{
			hasContent = true;
		}
		else
		{
			hasContent = (_allShopping != null) && (_allShopping.size() > 0);
		}

		// Before the first successful load there is no timestamp, so the data is always outside
		// the window.
		if (lastRefresh != null)
		{
            // refresh window of five minutes
            return ((new Date()).getTime() - lastRefresh.getTime() < 300000L) && hasContent;
		}
		else
		{
			return false;
		}
	}

	/**
	 * This method will ensure that all coupon objects that represent a general
	 * shopping coupon end up in the allShopping ArrayList and will be omitted from
	 * the allCoupons instance.
	 */
	private void sortAndBucketCoupons()
	{
		_allShopping = new ArrayList<TMCoupon>();

		for (TMCoupon coupon : _allCoupons)
		{
			// If no location then it should just be in shopping coupons
			if (coupon.getLocation() == null)
			{
				_allShopping.add(coupon);
			}
		}

		// Remove from allCoupons the items in allShopping.
		for (TMCoupon coupon : _allShopping)
		{
			// remove() drops the first element equal to each shopping coupon, relying on TMCoupon
			// equality.
			_allCoupons.remove(coupon);
		}
	}

	/**
	 * This method will take from the user the provided latitude
	 * and longitude and apply that to each coupon that was returned from the
	 * web-service. This will allow for local distance setting concept without
	 * having to set all of them in the TMCoupon class.
	 * @param latitude
	 * @param longitude
	 */
	public void setLatLongForCoupons(double latitude, double longitude)
	{
		// Handle the coupons that matter
		if (_allCoupons != null)
		{
			for (TMCoupon coup : _allCoupons)
			{
				coup.setLatitude(latitude);
				coup.setLongitude(longitude);
			}
		}

		// Now handle the general shopping.
		if (_allShopping != null)
		{
			for (TMCoupon coup : _allShopping)
			{
				coup.setLatitude(latitude);
				coup.setLongitude(longitude);
			}
		}
	}

	/**
	 * Get the count of coupons for the provided type.
	 * @param type
	 * @return int of the count of members in the collection.
	 */
	public int getCouponCountFor(CouponType type)
	{
		if (type == CouponType.ALL)
		{
			return getCollectionCountReturning0IfNull(_allCoupons);
		}
		else if (type == CouponType.SHOPPING)
		{
			return getCollectionCountReturning0IfNull(_allShopping);
		}
		else
		{
			// Only ALL and SHOPPING keep separate collections; every other type reports zero.
			return 0;
		}
	}

	/**
	 * This method will only ever return 0+ number. If the collection is null, 
	 * then 0 will be returned.
	 * @param collection
	 * @return int of the number of items in the collection
	 */
	public int getCollectionCountReturning0IfNull(ArrayList<TMCoupon> collection)
	{
		return collection != null ? collection.size() : 0;
	}

	/**
	 * Returns all coupons for this controller.
	 * @return ArrayList<TMCoupon>
	 */
	public ArrayList<TMCoupon> getCoupons()
	{
		// Returns the live list, or null before a successful load.
		return _allCoupons;
	}

	/**
	 * Get all the items that can be shopped for.
	 * @return ArrayList<TMCoupon>
	 */
	public ArrayList<TMCoupon> getShopping()
	{
		return _allShopping;
	}

	/**
	 * enum for the coupon types available that can be returned in this controller
	 */
	public enum CouponType
	{
		/**
		 * Truck Coupons
		 */
		TRUCK("Truck"),

		/**
		 * Store Coupons
		 */
		STORE("Store"),

		/**
		 * Shops
		 */
		SHOP("Shop"),

		/**
		 * Food
		 */
		FOOD("Food"),

		/**
		 * All Coupons
		 */
		ALL("..."),

		/**
		 * Other coupons
		 */
		OTHER("Misc"),

		/**
		 * General shopping coupons
		 */
		SHOPPING("Shopping");

		private String _marketCategoryName;

		CouponType(String readableName)
		{
			_marketCategoryName = readableName;
		}

		public String getMarketCategoryName()
		{
			return this._marketCategoryName;
		}
	}
}
