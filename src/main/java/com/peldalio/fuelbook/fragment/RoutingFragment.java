/*
 * Lets the user pick a route's origin and destination from two clearable text rows, backed by one
 * list that mixes a Current Location row, recent entries filtered by the typed text, and Places
 * autocomplete predictions. Each edit goes through InputWatcher, which filters the recent entries
 * at once and, one second after the last change, sends an autocomplete query whose results are
 * written into PlaceAdapter on the UI thread. Tapping a row fills whichever field was last
 * clicked, tracked in selectionState, and the shared isCurrentLocationUsed flag decides whether
 * the adapter shows the Current Location row at position 0. The Done item saves both texts into
 * the app-wide FBRoutingController and leaves the screen.
 */
package com.peldalio.fuelbook.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.data.FBRoutingController;
import com.peldalio.fuelbook.view.BaseListItemViewHolder;
import com.peldalio.fuelbook.view.SearchFilterRowEditText;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;

public class RoutingFragment extends FBBaseFragment implements
        GoogleApiClient.OnConnectionFailedListener,
        SearchFilterRowEditText.onClearEditTextListener{
    /**
     * True hides the Current Location row; false shows it at adapter position 0 and shifts every
     * other position by one. Each change of this flag is paired with notifyItemInserted or
     * notifyItemRemoved at 0 so the RecyclerView stays in step with getItemCount.
     */
    private boolean isCurrentLocationUsed = true;
    private FBRoutingController routingController;
    private InputWatcher inputWatcher = new InputWatcher();
    /**
     * Holds which field a tapped row fills; it stays none until a field is clicked, and while none
     * a row tap changes neither field.
     */
    private SelectionState selectionState = SelectionState.none;
    private SearchFilterRowEditText origin;
    private SearchFilterRowEditText destination;
    private PlaceAdapter placeAdapter;
    private PlacesClient placesClient;
    /**
     * Created on the first query and reused for every later query made by this fragment.
     */
    private AutocompleteSessionToken token = null;
    private RecyclerView suggestions;

    @Override
    public void editTextCleared(String tag) {
        if (tag.equals("Current Location")) {
            moveCurrentLocationToList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.routing, container, false);
        origin = (SearchFilterRowEditText) view.findViewById(R.id.origin);
        destination = (SearchFilterRowEditText) view.findViewById(R.id.destination);
        origin.setOptionalVisibility(false);
        destination.setOptionalVisibility(false);
        origin.addTextChangedListener(inputWatcher);
        origin.setEditTextAsClearable();
        origin.setClearEditTextListener(this);
        destination.addTextChangedListener(inputWatcher);
        destination.setEditTextAsClearable();
        destination.setClearEditTextListener(this);
        suggestions = (RecyclerView) view.findViewById(R.id.suggestions_listview);
        suggestions.setLayoutManager(new LinearLayoutManager(getContext()));

        // The controller is kept on the application, so a saved route outlives this screen; it is
        // created and stored there only when none exists yet.
        routingController = FuelbookApp.getRoutingController();
        if (routingController == null) {
            routingController = new FBRoutingController(getContext());
            FuelbookApp.setRoutingController(routingController);
        }

        if (routingController.hasRouteInfo()) {
            // The Current Location row is offered unless a saved field holds it, given permission.
            isCurrentLocationUsed = !((FBBaseActivity)getActivity()).hasLocationPermissions()
                    || routingController.getOrigin().equals("Current Location")
                    || routingController.getDestination().equals("Current Location");
            origin.setResultText(routingController.getOrigin());
            destination.setResultText(routingController.getDestination());
        } else if (((FBBaseActivity)getActivity()).hasLocationPermissions()) {
            origin.setResultText("Current Location", getResources().getColor(R.color.app_tint));
        }

        // The adapter is built after routingController is set, because PlaceAdapter copies the
        // controller's previous entries when it is constructed.
        placeAdapter = new PlaceAdapter();
        // An empty term loads the full list of recent entries before the adapter is attached.
        placeAdapter.setSearchTerm("");
        suggestions.setAdapter(placeAdapter);
        origin.addOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                handleEditText(origin);
                // Remembers the clicked field as the target for the next tapped row.
                selectionState = SelectionState.origin;
            }
        });

        destination.addOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                handleEditText(destination);
                selectionState = SelectionState.destination;
            }
        });

        ((FBBaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((FBBaseActivity)getActivity()).getSupportActionBar().setTitle("Route");
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Places must be initialized before createClient; queryForAutoComplete uses the client set
        // here.
        Places.initialize(getActivity().getApplicationContext(),getString(R.string.google_places_api_key));
        placesClient = Places.createClient(getContext());
    }

    /**
     * Shows the list and then treats the field by its text: Current Location is emptied and the
     * row goes back into the list, while text longer than three characters is queried at once
     * (e.g. "Dall" queries, "Dal" does not). It ends by scrolling to the top and focusing the
     * field.
     */
    private void handleEditText(SearchFilterRowEditText editText) {
        if (suggestions.getVisibility() == View.GONE || suggestions.getVisibility() == View.INVISIBLE) {
            suggestions.setVisibility(View.VISIBLE);
        }
        if (editText.getText().equals("Current Location")) {
            editText.setResultText("", Color.WHITE);
            moveCurrentLocationToList();
        } else {
            if (editText.getText().length() > 3) {
                queryForAutoComplete(editText.getText());
            }
        }
        suggestions.smoothScrollToPosition(0);
        editText.setEditTextFocus();
    }

    /**
     * Row 1 is refreshed as well because the item that was at 0 moves to 1 and may no longer be
     * the first row under a header, which isSectionHeader decides from the position.
     */
    private void moveCurrentLocationToList() {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                isCurrentLocationUsed = false;
                placeAdapter.notifyItemInserted(0);
                if (placeAdapter.getItemCount() > 1) {
                    placeAdapter.notifyItemChanged(1);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.mi_done)
        {
            // The keyboard is hidden from both fields before leaving the screen.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(origin.getWindowToken(),0);
            imm.hideSoftInputFromWindow(destination.getWindowToken(),0);

            // The raw field texts are saved, which may be "Current Location".
            routingController.setOrigin(origin.getText());
            routingController.setDestination(destination.getText());
            getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.done, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Done is enabled only when both fields hold text; InputWatcher calls
        // invalidateOptionsMenu on every edit so this runs again. Item 0 is the first item of
        // R.menu.done.
        menu.getItem(0).setEnabled(origin.getText().length() > 0 && destination.getText().length() > 0);
    }

    /**
     * Skipped when the fragment is not attached, since the response handler works through the
     * activity and the adapter. The query is biased, not restricted, to a fixed rectangle.
     */
    private void queryForAutoComplete(String query) {
        if (!isAdded() || isDetached())
            return;
            // Corners of the bias rectangle passed to setLocationBias.
            LatLng southwest = new LatLng(24.7433195, -124.7844079);
            LatLng northeast = new LatLng(49.3457868, -66.9513812);
            RectangularBounds bounds = RectangularBounds.newInstance(southwest, northeast);
            if (token == null) {
                token = AutocompleteSessionToken.newInstance();
            }
            FindAutocompletePredictionsRequest predictionsRequest = FindAutocompletePredictionsRequest.builder()
                    .setLocationBias(bounds)
                    .setSessionToken(token)
                    .setQuery(query)
                    .build();
            placesClient.findAutocompletePredictions(predictionsRequest).addOnSuccessListener(
                new OnSuccessListener<FindAutocompletePredictionsResponse>() {
                    @Override
                    public void onSuccess(FindAutocompletePredictionsResponse response)
                    {
                        final List<AutocompletePrediction> predictions = response.getAutocompletePredictions();
                        // The rows of the previous query go first, so none stays past this
                        // response's, and an empty query empties the list.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    placeAdapter.clearSuggestions();
                                    // A full refresh is needed here because the list has shrunk by
                                    // an unknown number of rows.
                                    placeAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        // Each prediction is posted in its own block, and runOnUiThread keeps the
                        // blocks in posting order after the clear above.
                        for (int i = 0; i < predictions.size(); i++) {
                            final int index = i;
                            //check for null, changing fragments may set null
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The prediction's index in the response is passed along
                                        // so a row is overwritten in place rather than appended
                                        // twice.
                                        placeAdapter.addAutocompleteSuggestion(predictions.get(index), index);
                                    }
                                });
                            }
                        }
                    }
                });
        }

    /**
     * Delays queries: each edit cancels the pending query and schedules a new one 1000 ms later,
     * so typing "Dallas" quickly sends one query for "Dallas". Unlike handleEditText, no length
     * threshold applies here, and text equal to Current Location schedules nothing.
     */
    private class InputWatcher implements TextWatcher {
        private String search;
        /**
         * The Handler binds to the looper of the thread that builds this watcher, and
         * getAutoComplete runs on it.
         */
        private Handler handler = new Handler();
        private Runnable getAutoComplete = new Runnable() {
            @Override
            public void run() {
                queryForAutoComplete(search);
            }
        };

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            // Stored in the field so the delayed runnable queries the latest text when it fires.
            search = editable.toString();
            // Text changes can arrive before placeAdapter is built near the end of onCreateView,
            // for example from the setResultText calls above it.
            if (placeAdapter != null) {
                placeAdapter.setSearchTerm(search);
            }
            handler.removeCallbacks(getAutoComplete);

                if (!search.equals("Current Location")) {
                    handler.postDelayed(getAutoComplete, 1000);
                }
            if (getActivity() != null)
                getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Keeps the list clear of the keyboard. The limit is frame.bottom - top - 56dp; e.g. bottom
     * 1200, top 300, density 2 gives 1200 - 300 - 112 = 788. A list 900 tall is capped to 788 with
     * 50px bottom padding, while one 600 tall gets WRAP_CONTENT and no padding again; at exactly
     * 788 nothing changes.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout()
        {
            Rect frame = new Rect();
            // The visible display frame excludes the part of the window covered by the soft
            // keyboard.
            getView().getWindowVisibleDisplayFrame(frame);
            if (suggestions.getHeight() < frame.bottom - suggestions.getTop() - (int)(56 * getResources().getDisplayMetrics().density)) {
                // New params drop any earlier height cap, so the list can grow once more room is
                // visible.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.destination); // put under the view id
                suggestions.setLayoutParams(params);
                suggestions.setPadding(0,0,0,0);
                suggestions.requestLayout();
            } else if (suggestions.getHeight() > frame.bottom - suggestions.getTop() - (int)(56 * getResources().getDisplayMetrics().density)) {
                suggestions.getLayoutParams().height = frame.bottom - suggestions.getTop() - (int)(56 * getResources().getDisplayMetrics().density);
                suggestions.setPadding(0,0,0,(int)(25 * getResources().getDisplayMetrics().density));
                suggestions.requestLayout();
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // The listener is attached only while resumed, and onPause removes the same instance.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {

    }

    /**
     * Positions run [Current Location if shown][recent entries][suggestions]; e.g. with the row
     * shown, 2 recent and 3 suggestions, the count is 6: 0 is Current Location, 1–2 recent, 3–5
     * suggestions.
     */
    public class PlaceAdapter extends RecyclerView.Adapter<PlaceViewHolder>
    {
        private ArrayList<AutocompletePrediction> suggestions = new ArrayList<AutocompletePrediction>();
        /**
         * Reads routingController at construction, so the controller must be set first.
         */
        private ArrayList<String> previousEntries = new ArrayList<String>(routingController.getPreviousEntries());
        private String searchTerm;

        @Override
        public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = View.inflate(getActivity(), R.layout.base_list_item, null);
            return new PlaceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PlaceViewHolder holder, int position)
        {
            holder.toView(getItem(position));
            // A String item, including Current Location, heads the RECENT section; a prediction
            // heads SUGGESTED.
            if (isSectionHeader(position)) {
                String header = null;
                if (getItem(position) instanceof String)
                    header = "RECENT";
                else
                    header = "SUGGESTED";
                holder.setHeader(header);
            } else {
                holder.hideHeader();
            }
        }

        /**
         * Position 0 is a header when the Current Location row or any recent entry exists;
         * otherwise the header falls on the first suggestion. E.g. row shown and 2 recent gives
         * headers at 0 and 3; row hidden and 0 recent makes 0 == 0 + 0, so 0 is the SUGGESTED
         * header.
         */
        private boolean isSectionHeader(int position)
        {
            boolean isSectionHeader = false;
            if (position == 0 && (!isCurrentLocationUsed || previousEntries.size() > 0)) {
                isSectionHeader = true;
            } else {
                if (position == previousEntries.size() + (isCurrentLocationUsed ? 0 : 1)) {
                    isSectionHeader = true;
                }
            }
            return isSectionHeader;
        }

        /**
         * Worked case: row shown, 2 recent, position 4 becomes 3 after the offset, which is past
         * the recent entries, so suggestions[1] is returned.
         */
        public Object getItem(int position)
        {
            Object item = null;
            if (position == 0 && !isCurrentLocationUsed) {
                item = "Current Location";
            } else {
                position -= (isCurrentLocationUsed ? 0 : 1);
                if (position < previousEntries.size()) {
                    item = previousEntries.get(position);
                } else {
                    item = suggestions.get(position - previousEntries.size());
                }
            }
            return item;
        }

        @Override
        public int getItemCount()
        {
            return previousEntries.size() + suggestions.size() + (isCurrentLocationUsed ? 0 : 1);
        }

        /**
         * An index already filled is overwritten and announced as changed; otherwise the
         * prediction is appended. The adapter position adds the recent count and the row offset,
         * e.g. row hidden, 2 recent, index 0 becomes position 2.
         */
        public void addAutocompleteSuggestion(AutocompletePrediction prediction, int position)
        {
            if (suggestions.size() >= position+1) {
                suggestions.set(position, prediction);
                Log.d("RoutingFragment", String.format("changed position: %d",previousEntries.size() + (isCurrentLocationUsed ? 0 : 1) + position ));
                notifyItemChanged(previousEntries.size() + (isCurrentLocationUsed ? 0 : 1) + position);
            } else {
                suggestions.add(prediction);
                int position2 = previousEntries.size() + (isCurrentLocationUsed ? 0 : 1) + suggestions.size() - 1;
                Log.d("RoutingFragment", String.format("inserted position: %d",position2 ));
                notifyItemInserted(position2);
            }
        }

        /**
         * Filters the controller's entries by case-insensitive substring, e.g. "dal" keeps
         * "Dallas, TX". Entries no longer matching are removed and new matches inserted; an empty
         * term restores the whole list, and one notifyDataSetChanged covers every change.
         */
        public void setSearchTerm(String term)
        {
            searchTerm = term;
            ArrayList<String> results = new ArrayList<String>();
            // The removal loop walks this copy, so removing from previousEntries does not disturb
            // the iteration.
            ArrayList<String> last = (ArrayList<String>)previousEntries.clone();
            if (!term.isEmpty()) {
                for (String str : routingController.getPreviousEntries()) {
                    if (str.toLowerCase().contains(term.toLowerCase())) {
                        results.add(str);
                    }
                }

                //now look for removals
                for (String str : last) {
                    if (!results.contains(str)) {
                        int position = previousEntries.indexOf(str);
                        previousEntries.remove(str);
                    }
                }
                //add new that are returned
                //insert text locations at beginning of suggested list
                for (String str : results ) {
                    if (!previousEntries.contains(str)) {
                        int position = results.indexOf(str);
                        // Inserting at each match's index in results keeps the controller's order;
                        // e.g. results [A, B, C] and remaining [A, C] put B at 1, giving [A, B,
                        // C].
                        previousEntries.add(position, str);
                    }
                }
            } else {
                previousEntries = new ArrayList<String>(routingController.getPreviousEntries());
            }
            notifyDataSetChanged();
        }

        public void clearSuggestions()
        {
            suggestions.clear();
        }
    }

    /**
     * Keeps the bound item so a click knows which text to use.
     */
    public class PlaceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private BaseListItemViewHolder baseListItemViewHolder;
        private Object object;

        public PlaceViewHolder(View itemView)
        {
            super(itemView);
            baseListItemViewHolder = new BaseListItemViewHolder(itemView, BaseListItemViewHolder.ListType.place);
            itemView.setOnClickListener(this);
        }

        public void toView(Object place)
        {
            if (place instanceof AutocompletePrediction) {
                autocompletePredictionToView((AutocompletePrediction)place);

            } else if (place instanceof String) {
                stringToView((String)place);
            }
            object = place;
        }

        public void setHeader(String title) {
            baseListItemViewHolder.setSectionTitleVisible(true);
            baseListItemViewHolder.setSectionTitle(title);
        }

        public void hideHeader() {
            baseListItemViewHolder.setSectionTitleVisible(false);
        }

        private void stringToView(String string)
        {
            baseListItemViewHolder.setTitle(string);
        }

        private void autocompletePredictionToView(AutocompletePrediction prediction)
        {
            baseListItemViewHolder.setTitle(prediction.getFullText(null).toString());
        }

        @Override
        public void onClick(View view)
        {
            // If the field being filled held Current Location, that row comes back at 0; if the
            // chosen row is Current Location, the flag is set and row 0 is removed, then 0 is
            // refreshed so the new first row gets its header.
            if (object != null) {
                String location = "";
                if (object instanceof String) {
                    location = (String)object;
                } else if (object instanceof AutocompletePrediction) {
                    location = ((AutocompletePrediction)object).getFullText(null).toString();
                }
                // With selectionState still none, a tap changes neither field.
                if (selectionState == SelectionState.origin) {
                    if (origin.getText().equals("Current Location")) {
                        isCurrentLocationUsed = false;
                        placeAdapter.notifyItemInserted(0);
                        if (placeAdapter.getItemCount() > 1)
                            placeAdapter.notifyItemChanged(1);
                    }
                    if (location.equals("Current Location")) {
                        isCurrentLocationUsed = true;
                        placeAdapter.notifyItemRemoved(0);
                        placeAdapter.notifyItemChanged(0);
                    }
                    origin.setResultText(location);
                } else if (selectionState == SelectionState.destination) {
                    if (destination.getText().equals("Current Location")) {
                        isCurrentLocationUsed = false;
                        placeAdapter.notifyItemInserted(0);
                        if (placeAdapter.getItemCount() > 1)
                            placeAdapter.notifyItemChanged(1);
                    }
                    if (location.equals("Current Location")) {
                        isCurrentLocationUsed = true;
                        placeAdapter.notifyItemRemoved(0);
                        placeAdapter.notifyItemChanged(0);
                    }
                    destination.setResultText(location);
                }
            }
        }
    }

    /**
     * Which field a tapped suggestion fills; none until a field is clicked.
     */
    private enum SelectionState {
        none,
        origin,
        destination
    }
}
