/*
 * Keeps the fuel search filters (states, highways, chains, services and an optional route), runs
 * searches through TMWebService, and stores the sorted results together with a displayed list that
 * may be filtered. With a non-empty discount code the searches request fuel prices; without one
 * they request locations, and either list is stored as TMPrice. _results holds the full latest
 * result set, while _displayedResults is set by the searches and by filteredListForFilterType and
 * sortedListForSortType, and it can be the same list object as _results. The sort comparator is
 * static, so all instances share one sort order. A discounted search that returns plain TMLocation
 * objects removes the saved discount settings from shared preferences.
 */
package com.peldalio.fuelbookshared.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMChain;
import com.peldalio.fuelbookshared.model.TMFuelFilterType;
import com.peldalio.fuelbookshared.model.TMHighway;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.peldalio.fuelbookshared.model.TMService;
import com.peldalio.fuelbookshared.model.TMState;
import com.peldalio.fuelbookshared.model.TMWLSortType;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FuelPriceSearchController {

  /**
   * Name of the shared preferences file; clearCodeAndToken removes the discount keys below from
   * it.
   */
  public final static String FUELBOOK_SHARED_PREFERENCES = "fuelbook";
  public static final String DISCOUNT_FIRST = "DiscountFirst";
  public static final String DISCOUNT_LAST = "DiscountLast";
  public static final String DISCOUNT_TOKEN = "DiscountToken";
  public static final String DISCOUNT_PROGRAM = "DiscountProgram";
  public static final String DISCOUNT_EMAIl = "DiscountEmail";
  public static final String DISCOUNT_ALLOW_SERVICE = "allowsServiceOption";
  private static final String TAG = "FuelPriceSearchController";
  /**
   * Static and shared by all instances; the two shorter constructors set it to fuel rate order,
   * and the sort setters and sortedListForSortType change it.
   */
  private static Comparator<TMPrice> _sortBy;
  private ArrayList<TMState> _selectedStates;
  private ArrayList<TMHighway> _selectedHighways;
  private ArrayList<TMChain> _selectedChains;
  private ArrayList<TMService> _selectedServices;
  private ArrayList<TMPrice> _results;
  private List<TMPrice> _displayedResults;
  private TMWLSortType _currentSortType;
  private TMFuelFilterType _currentFilterType;
  private ArrayList<TMChain> _allChains;
  private HighwayController _highwayController;
  private StateController _stateController;
  private ServiceController _serviceController;
  private FuelbookApplicationType _type;
  /**
   * Route points for route searches; any non-null value, even an empty list, makes hasFilters
   * true.
   */
  private List<LatLng> selectedRoute;
  private String _discountCode;
  private boolean isTopTen;

  public FuelPriceSearchController(Context context, FuelbookApplicationType type) {
    this(context, null, type);
  }

  /**
   * Normalises a null code to an empty string, which every search treats as no discount. It resets
   * the shared sort to fuel rate and loads chains and the state, highway and service controllers,
   * which takes four web service calls.
   */
  public FuelPriceSearchController(Context context, String discountCode, FuelbookApplicationType type) {
    super();
    if (discountCode == null) {
      this._discountCode = "";
    } else {
      this._discountCode = discountCode;
    }
    this._type = type;
    FuelPriceSearchController._sortBy = TMPrice.FUEL_RATE_SORT;
    _allChains = TMWebService.getAllChains(context, this._type);
    _stateController = TMWebService.getStateController(context, this._type);
    _highwayController = TMWebService.getHighwayController(context, this._type);
    _serviceController = TMWebService.getServiceController(context, this._type);
    resetFilters();
    resetResults();
  }

  /**
   * Stores the selections as given, without copying or null checks, and fetches nothing, so the
   * chain list and the state, highway and service controllers stay unset until
   * refreshControllersFromWebService runs; the discount code is stored as passed and may be null.
   */
  public FuelPriceSearchController(Context context, String discountCode, FuelbookApplicationType type, ArrayList<TMState> states, ArrayList<TMHighway> highways, ArrayList<TMChain> chains, ArrayList<TMService> services) {
    this._discountCode = discountCode;
    this._type = type;
    _selectedChains = chains;
    _selectedHighways = highways;
    _selectedStates = states;
    _selectedServices = services;
    resetResults();
  }

  /**
   * Reloads the same four sources as the main constructor; the current selections are kept.
   */
  public void refreshControllersFromWebService(Context context) {
    _allChains = TMWebService.getAllChains(context, this._type);
    _stateController = TMWebService.getStateController(context, this._type);
    _highwayController = TMWebService.getHighwayController(context, this._type);
    _serviceController = TMWebService.getServiceController(context, this._type);
  }

  /**
   * Replaces the selection lists with new empty ones rather than clearing them, so lists already
   * returned by the getters keep their contents.
   */
  public void resetFilters() {
    Log.d("FuelPriceSearchController", "resetFilters");
    _selectedStates = new ArrayList<TMState>();
    _selectedHighways = new ArrayList<TMHighway>();
    _selectedChains = new ArrayList<TMChain>();
    _selectedServices = new ArrayList<TMService>();
    selectedRoute = null;
  }

  public ArrayList<TMService> getServices() {
    return _serviceController.getAllServices();
  }

  public ArrayList<TMService> getSelectedServices() {
    return _selectedServices;
  }

  public void setSelectedServices(ArrayList<TMService> selectedServices) {
    _selectedServices = selectedServices;
  }

  public void addSelectedService(TMService service) {
    if (!_selectedServices.contains(service)) {
      _selectedServices.add(service);
    }
  }

  public void removeSelectedService(TMService service) {
    _selectedServices.remove(service);
  }

  /**
   * When nothing is selected, returns the service controller's own list; otherwise returns a new
   * list of the unselected services in their original order.
   */
  public ArrayList<TMService> getAvailableServices() {
    ArrayList<TMService> availableServices;

    if (_selectedServices.size() > 0) {
      availableServices = new ArrayList<TMService>();
      for (TMService service : getServices()) {
        if (!_selectedServices.contains(service)) {
          availableServices.add(service);
        }
      }
    } else {
      availableServices = getServices();
    }

    return availableServices;
  }

  public ArrayList<TMState> getStates(StateController.StateType type) {
    return _stateController.getStates(type);
  }

  public ArrayList<TMState> getSelectedStates() {
    return _selectedStates;
  }

  public void setSelectedStates(ArrayList<TMState> selectedStates) {
    _selectedStates = selectedStates;
  }

  public void addSelectedState(TMState state) {
    if (!_selectedStates.contains(state)) {
      _selectedStates.add(state);
    }
  }

  public boolean removeSelectedState(TMState state) {
    return _selectedStates.remove(state);
  }

  /**
   * Same scheme as getAvailableServices, per state type.
   */
  public ArrayList<TMState> getAvailableStates(StateController.StateType type) {
    ArrayList<TMState> availableStates;

    if (_selectedStates.size() > 0) {
      availableStates = new ArrayList<TMState>();
      for (TMState state : getStates(type)) {
        if (!_selectedStates.contains(state)) {
          availableStates.add(state);
        }
      }
    } else {
      availableStates = getStates(type);
    }

    return availableStates;
  }

  public ArrayList<TMHighway> getHighways(HighwayController.HighwayType highwayType) {
    return _highwayController.getHighways(highwayType);
  }

  public void setSelectedHighways(ArrayList<TMHighway> selectedHighways) {
    _selectedHighways = selectedHighways;
  }

  public ArrayList<TMHighway> getSelectedHighways() {
    return _selectedHighways;
  }

  /**
   * Both branches start from the list that getHighways returns, and selected highways are removed
   * from that list itself, with no new list made.
   */
  public ArrayList<TMHighway> getAvailableHighways(HighwayController.HighwayType highwayType) {
    ArrayList<TMHighway> availableHighways;

    if (_selectedHighways.size() > 0) {
      availableHighways = _highwayController.getHighways(highwayType);
      for (TMHighway highway : _selectedHighways) {
        availableHighways.remove(highway);
      }
    } else {
      availableHighways = _highwayController.getHighways(highwayType);
    }

    return availableHighways;
  }

  public void addSelectedHighway(TMHighway highway) {
    if (!_selectedHighways.contains(highway)) {
      _selectedHighways.add(highway);
    }
  }

  public boolean removeSelectedHighway(TMHighway highway) {
    return _selectedHighways.remove(highway);
  }

  public ArrayList<TMChain> getChains() {
    return _allChains;
  }

  public ArrayList<TMChain> getSelectedChains() {
    return _selectedChains;
  }

  public ArrayList<TMChain> getAvailableChains() {
    ArrayList<TMChain> availableChains;

    if (_selectedChains.size() > 0) {
      availableChains = new ArrayList<TMChain>();
      for (TMChain chain : _allChains) {
        if (!_selectedChains.contains(chain)) {
          availableChains.add(chain);
        }
      }
    } else {
      availableChains = getChains();
    }

    return availableChains;
  }

  public void setSelectedChains(ArrayList<TMChain> selectedChains) {
    _selectedChains = selectedChains;
  }

  public void addSelectedChain(TMChain chain) {
    if (!_selectedChains.contains(chain)) {
      _selectedChains.add(chain);
    }
  }

  public boolean removeSelectedChain(TMChain chain) {
    return _selectedChains.remove(chain);
  }

  public String getDiscountCode() {
    return _discountCode;
  }

  /**
   * Null becomes an empty string, as in the constructor, so searches then return locations instead
   * of discounted prices.
   */
  public void setDiscountCode(String discountCode) {
    if (discountCode == null) {
      this._discountCode = "";
    } else {
      this._discountCode = discountCode;
    }
  }

  /**
   * Starts from empty results, then requests discounted prices or locations near the point. The
   * list is sorted by the shared comparator, copied into _results and set as the displayed list,
   * so here the displayed list and _results are the same object.
   */
  public ArrayList<TMPrice> quickSearch(Context context, double latitude, double longitude) {
    resetResults();

    if (_discountCode != null && !_discountCode.equals("")) {
      ArrayList<TMPrice> discountList = TMWebService.getFuelPrices(context, latitude, longitude, this._discountCode, _type);
      // Check if the list contains TMLocation objects.
      if (discountList.size() > 0) {
        // Exact class comparison: only an element whose runtime class is TMLocation itself counts,
        // and only the first element is checked; an empty list keeps the saved discount settings.
        if (discountList.get(0).getClass() == TMLocation.class) {
          clearCodeAndToken(context);
        }
      }
      Collections.sort(discountList, _sortBy);
      _results = new ArrayList<TMPrice>(discountList);
    } else {
      ArrayList<TMLocation> locationList = TMWebService.getLocations(context, latitude, longitude,
          true, this._type);
      Collections.sort(locationList, _sortBy);
      // The copy constructor accepts an ArrayList<TMLocation> here because TMLocation is a subtype
      // of TMPrice.
      _results = new ArrayList<TMPrice>(locationList);
    }
    setDisplayedResults(_results);
    return getLastResults();
  }

  /**
   * Opens the preferences in mode 0 (private) and removes all six discount keys in one edit;
   * commit writes synchronously.
   */
  private void clearCodeAndToken(Context context) {
    SharedPreferences settings = context.getSharedPreferences(FUELBOOK_SHARED_PREFERENCES, 0);

    SharedPreferences.Editor editor = settings.edit();

    editor.remove(DISCOUNT_PROGRAM);
    editor.remove(DISCOUNT_TOKEN);
    editor.remove(DISCOUNT_EMAIl);
    editor.remove(DISCOUNT_FIRST);
    editor.remove(DISCOUNT_LAST);
    editor.remove(DISCOUNT_ALLOW_SERVICE);
    editor.commit();
  }

  /**
   * Searches only when hasFilters is true; with no filters the result is an empty list, which also
   * becomes the displayed list.
   */
  public ArrayList<TMPrice> powerSearch(Context context) {
    resetResults();
    if (hasFilters()) {
      if (_discountCode != null && !_discountCode.equals("")) {
        ArrayList<TMPrice> discountList = TMWebService.getFuelPrices(context, _selectedChains, _selectedStates, _selectedHighways, _selectedServices, selectedRoute, this._discountCode, _type);
        // Check if the list contains TMLocation objects.
        if (discountList.size() > 0) {
          if (discountList.get(0).getClass() == TMLocation.class) {
            clearCodeAndToken(context);
          }
        }
        Collections.sort(discountList, _sortBy);
        _results = new ArrayList<TMPrice>(discountList);
      } else {
        ArrayList<TMLocation> locations = TMWebService.getLocations(context, _selectedChains, _selectedStates, _selectedHighways, _selectedServices, selectedRoute, this._type);

        Collections.sort(locations, _sortBy);
        _results = new ArrayList<TMPrice>(locations);
      }
    }
    setDisplayedResults(_results);
    return getLastResults();
  }

  /**
   * Splits the selected route into batches and runs one request per batch with the current
   * filters, in discount or location mode. The position is passed only when both coordinates are
   * non-null, and the batches are then merged, deduplicated and sorted. This search calls neither
   * resetResults nor setDisplayedResults, and _results is replaced only at the end. callback is
   * called after every batch, so it must be non-null when the route has nodes.
   */
  public ArrayList<TMPrice> powerSearchForRoute(Context context, Double latitude, Double longitude, PowerSearchForRouteProgressCallback callback) {

    ArrayList<LatLng> routeNodes = new ArrayList<LatLng>();

    if (selectedRoute != null) {
      routeNodes.addAll(selectedRoute);
    }

    ArrayList<TMPrice> resultList = new ArrayList<TMPrice>();
    resultList.clear();

    Calendar start = Calendar.getInstance();
    long startTime = start.getTimeInMillis();

    // Batch size; it is also reported in the timing log.
    int nodesPerRequest = 8;

    int x = 0;
    // The route is requested in batches of nodesPerRequest nodes; a partial last batch counts as one request.
    int requests = routeNodes.size() / nodesPerRequest;
    int remainder = routeNodes.size() % nodesPerRequest;
    if (remainder >= 1) {
      requests += 1;
    }

    for (int i = 0; i < requests; i++) {
      ArrayList<LatLng> requestNodes = new ArrayList<LatLng>();
      for (; x < nodesPerRequest; x++) {
        // Position in the route for batch i and offset x; with 20 nodes, batch i = 2 takes
        // positions 16 to 19 and stops at 20.
        int pos = i * nodesPerRequest + x;
        if (pos >= routeNodes.size()) {
          break;
        }
        requestNodes.add(routeNodes.get(pos));
      }

      if (this._discountCode != null && !this._discountCode.equals("")) {
        if (latitude != null && longitude != null) {
          resultList.addAll(TMWebService.getFuelPrices(context, _selectedChains, _selectedStates, _selectedHighways, _selectedServices, requestNodes, this._discountCode, latitude, longitude, _type));
        } else {
          resultList.addAll(TMWebService.getFuelPrices(context, _selectedChains, _selectedStates, _selectedHighways, _selectedServices, requestNodes, this._discountCode, _type));
        }
      } else {
        if (latitude != null && longitude != null) {
          resultList.addAll(TMWebService.getLocations(context, _selectedChains, _selectedStates, _selectedHighways, _selectedServices, requestNodes, latitude, longitude, _type));
        } else {
          resultList.addAll(TMWebService.getLocations(context, _selectedChains, _selectedStates, _selectedHighways, _selectedServices, requestNodes, _type));
        }
      }

      // The offset is declared outside the loop and would stay at 8, so it is reset here to let
      // the next batch start from offset 0.
      x = 0;

      // Reports step i of requests, so the last call passes requests - 1; a route with no nodes
      // makes no requests and no callback.
      callback.updateProgress(i, requests);
    }

    // A stop near two batches comes back in both; it is listed once.
    ArrayList<TMPrice> unique = new ArrayList<TMPrice>();
    // Duplicates are judged by TMPrice equals; the first occurrence and the original order are
    // kept.
    for (TMPrice price : resultList) if (!unique.contains(price)) unique.add(price);
    resultList = unique;

    // Same discount check as the other searches, made once on the merged list instead of once per
    // batch.
    if (this._discountCode != null && !this._discountCode.equals("")) {
      if (resultList.size() > 0) {
        if (resultList.get(0).getClass() == TMLocation.class) {
          clearCodeAndToken(context);
        }
      }
    }

    Calendar end = Calendar.getInstance();
    long endTime = end.getTimeInMillis();
    long timeDiff = endTime - startTime;

    String logString = String.format("Route request with process size %d took %d millis to complete", nodesPerRequest, timeDiff);
    Log.d(TAG, logString);

    Collections.sort(resultList, _sortBy);
    _results = new ArrayList<TMPrice>(resultList);
    return getLastResults();
  }

  /**
   * Same as powerSearch(Context) but sends a position to the web service; with no filters,
   * _results is empty and the displayed list is left as it was.
   */
  public ArrayList<TMPrice> powerSearch(Context context, double latitude, double longitude) {
    resetResults();
    if (hasFilters()) {

      if (_discountCode != null && !_discountCode.equals("")) {
        ArrayList<TMPrice> discountList = TMWebService.getFuelPrices(context, _selectedChains, _selectedStates, _selectedHighways, _selectedServices, selectedRoute, this._discountCode, latitude, longitude, _type);
        // Check if the list contains TMLocation objects.
        if (discountList.size() > 0) {
          if (discountList.get(0).getClass() == TMLocation.class) {
            clearCodeAndToken(context);
          }
        }
        Collections.sort(discountList, _sortBy);
        _results = new ArrayList<TMPrice>(discountList);
        setDisplayedResults(_results);
      } else {
        ArrayList<TMLocation> locations = TMWebService.getLocations(context, _selectedChains, _selectedStates, _selectedHighways, _selectedServices, selectedRoute, latitude, longitude, this._type);
        Collections.sort(locations, _sortBy);
        _results = new ArrayList<TMPrice>(locations);
        setDisplayedResults(_results);
      }
    }

    return getLastResults();
  }

  public boolean hasFilters() {
    // Null selection lists count as empty; a single non-empty list or any set route is enough.
    if ((_selectedChains != null && _selectedChains.size() > 0) || (_selectedHighways != null && _selectedHighways.size() > 0) || (_selectedStates != null && _selectedStates.size() > 0) || (_selectedServices != null && _selectedServices.size() > 0) || (selectedRoute != null)) {
      return true;
    }

    return false;
  }

  public ArrayList<TMPrice> getLastResults() {
    return _results;
  }

  public void resetResults() {
    _results = new ArrayList<TMPrice>();
  }

  /**
   * Sorts only _results and only when the comparator changes; a displayed list that is a separate
   * filtered list keeps its order until sortedListForSortType runs.
   */
  public void setSortByFuelPrice() {
    if (!isSortedByFuelPrice()) {
      FuelPriceSearchController._sortBy = TMPrice.FUEL_RATE_SORT;
      Collections.sort(_results, FuelPriceSearchController._sortBy);
    }
  }

  public boolean isSortedByFuelPrice() {
    // Compares comparator references, so another comparator object with the same ordering does not
    // count as a match.
    boolean didChange = FuelPriceSearchController._sortBy == TMPrice.FUEL_RATE_SORT;
    return didChange;
  }

  public void setSortByDistance() {
    if (!isSortedByDistance()) {
      FuelPriceSearchController._sortBy = TMPrice.DISTANCE_SORT;
      Collections.sort(_results, FuelPriceSearchController._sortBy);
    }
  }

  public boolean isSortedByDistance() {
    boolean didChange = FuelPriceSearchController._sortBy == TMPrice.DISTANCE_SORT;
    return didChange;
  }

  public void setSortByLessIFTA() {
    if (!isSortedByLessIFTA()) {
      FuelPriceSearchController._sortBy = TMPrice.LESS_IFTA_SORT;
      Collections.sort(_results, FuelPriceSearchController._sortBy);
    }
  }

  public boolean isSortedByLessIFTA() {
    boolean didChange = FuelPriceSearchController._sortBy == TMPrice.LESS_IFTA_SORT;
    return didChange;
  }

  /**
   * With top ten on, a longer list is returned as a subList view of its first 10 entries, so 25
   * results give 10; changes made through the view affect _displayedResults.
   */
  public List<TMPrice> getDisplayedResults() {

    if (_displayedResults != null && isTopTen && _displayedResults.size() > 10) {
      return _displayedResults.subList(0, 10);
    }

    return _displayedResults;
  }

  public void setDisplayedResults(List<TMPrice> displayedResults) {
    this._displayedResults = displayedResults;
  }

  /**
   * Keeps entries whose price for the chosen fuel is above zero, so DIESEL keeps entries with
   * getFuelPriceDiesel() > 0, and any other type gives an empty list. The type is recorded, and
   * the new list becomes the displayed list and is sorted by the shared comparator when one is
   * set.
   */
  public List<TMPrice> filteredListForFilterType(TMFuelFilterType newFilterType) {
    _currentFilterType = newFilterType;

    List<TMPrice> filteredResults = new ArrayList<TMPrice>();

    for (TMPrice price : _results) {
      switch (newFilterType) {
      case DIESEL:
        if (price.getFuelPriceDiesel() > 0) {
          filteredResults.add(price);
        }
        break;
      case GAS:
        if (price.getFuelPriceGas() > 0) {
          filteredResults.add(price);
        }
        break;
      case DEF:
        if (price.getFuelPriceDEF() > 0) {
          filteredResults.add(price);
        }
        break;
      case CNG:
        if (price.getFuelPriceCNG() > 0) {
          filteredResults.add(price);
        }
        break;
      case LNG:
        if (price.getFuelPriceLNG() > 0) {
          filteredResults.add(price);
        }
        break;
      default:
        break;
      }
    }

    setDisplayedResults(filteredResults);
    Comparator<TMPrice> compState = _sortBy;
    // _sortBy is null only until an instance made by one of the two shorter constructors, or a
    // sort setter, assigns it.
    if (compState != null) {
      return sortedListForSortType(compState);
    } else {
      return getDisplayedResults();
    }
  }

  /**
   * Stores sortState as the comparator shared by all instances and sorts the whole displayed list,
   * not just a top-ten view. With no displayed list yet, it sorts _results when that has at least
   * two entries and makes _results the displayed list.
   */
  public List<TMPrice> sortedListForSortType(Comparator<TMPrice> sortState) {
    _sortBy = sortState;

    if (getDisplayedResults() != null) {
      Collections.sort(_displayedResults, sortState);
    } else {
      // No displayed list yet, so sort the full results.
      if (getLastResults() != null && getLastResults().size() > 1) {
        Collections.sort(getLastResults(), sortState);
      }
      setDisplayedResults(getLastResults());
    }

    return getDisplayedResults();
  }

  public void setTopTen(boolean isTopTen) {
    this.isTopTen = isTopTen;
  }

  public boolean isTopTen() {
    return this.isTopTen;
  }

  public List<LatLng> getSelectedRoute() {
    return selectedRoute;
  }

  /**
   * Raw List parameter, so element types are not checked here; route searches read the elements as
   * LatLng.
   */
  public void setSelectedRoute(List selectedRoute) {
    this.selectedRoute = selectedRoute;
  }

  /**
   * Called by powerSearchForRoute after each batch with the batch index and the total number of
   * batch requests.
   */
  public interface PowerSearchForRouteProgressCallback {
    public abstract void updateProgress(int step, int steps);
  }

}
