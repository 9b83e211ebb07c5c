package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps SDK's SupportMapFragment (the Maps SDK can't draw or call back on these
 * machines): its view is a plain light-coloured View, and getMapAsync hands its GoogleMap to the
 * callback once the fragment has a view. As on the real map the callback is posted to the main
 * thread, never run inside getMapAsync, so code that sets fields after calling getMapAsync (as
 * UpdateGpsActivity.onCreate does) sees them set in onMapReady. Under Robolectric's paused looper
 * a test idles the main looper to run it.
 *
 * <p>With GoogleMapOptions.useViewLifecycleInFragment(true) the map goes with the view and a new
 * view gets a new map; otherwise one map lasts as long as the fragment.
 */
public class SupportMapFragment extends Fragment {

    private static final String MAP_OPTIONS = "MapOptions";
    private static final int MAP_COLOR = 0xFFE5E3DF;

    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle args = new Bundle();
        args.putParcelable(MAP_OPTIONS, options);
        fragment.setArguments(args);
        return fragment;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // No main-thread check here; the real getMapAsync throws IllegalStateException when called
        // off the main thread.
        pendingCallbacks.add(callback);
        if (getView() != null) {
            postCallbacks();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(MAP_COLOR);
        if (map == null) {
            GoogleMapOptions options = getOptions();
            map = new GoogleMap(inflater.getContext(), options != null ? options.getCamera() : null);
        }
        map.setView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!pendingCallbacks.isEmpty()) {
            postCallbacks();
        }
    }

    @Override
    public void onDestroyView() {
        GoogleMapOptions options = getOptions();
        if (options != null && Boolean.TRUE.equals(options.getUseViewLifecycleInFragment())) {
            map = null;
        } else if (map != null) {
            map.setView(null);
        }
        super.onDestroyView();
    }

    private GoogleMapOptions getOptions() {
        Bundle args = getArguments();
        return args != null ? (GoogleMapOptions) args.getParcelable(MAP_OPTIONS) : null;
    }

    private void postCallbacks() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view may have gone meanwhile; the callbacks then wait for the next one.
                if (getView() == null || map == null) {
                    return;
                }
                List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
