/*
 * Base fragment that keeps one instance across configuration changes, picks up the host activity's
 * listener interfaces and routes numbered requests through a pause-aware handler. makeRequest
 * posts a request id to pauseHandler, and its processMessage hands the id back to handleRequest,
 * which subclasses override. onResume gives the handler the activity and resumes it, onPause
 * pauses it and onDestroy clears the activity, so requests handled after destruction are dropped.
 * The search controller survives recreation through an app-level holder rather than the bundle.
 */
package com.peldalio.fuelbook.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.utility.PauseHandler;
import com.peldalio.fuelbookshared.controller.FuelPriceSearchController;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class FBBaseFragment extends Fragment implements IFBBaseFragment
{
    /**
     * Tied to this fragment's lifecycle callbacks below; its activity reference is what gates
     * whether queued requests are handled.
     */
    protected PauseHandlerImpl pauseHandler = new PauseHandlerImpl();
    private static final String SEARCH_CONTROLLER = "searchController";
    protected FuelPriceSearchController searchController;
    protected ProgressDialog _progressDialog;

    protected ILocationAwareFragmentListener locationAwareFragmentListener;
    protected IFragmentListener fragmentListener;
    /**
     * Message 'what' tag for requests; processMessage ignores messages carrying any other tag.
     */
    protected static final int MSG_WHAT = 495;

    private Gson gson = new GsonBuilder().create();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retained so fields such as searchController and the listeners outlive activity
        // recreation.
        setRetainInstance(true);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        if (FuelbookApp.isDisableFragmentTransitionAnimations())
        {
            // An empty anonymous Animation with zero duration replaces the normal transition when
            // the app-wide flag is set.
            Animation nextAnimation = new Animation()
            {
            };
            nextAnimation.setDuration(0);
            return nextAnimation;
        }
        else
        {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        // Listeners are only assigned when the context is an Activity implementing the interface;
        // otherwise they keep their earlier value, which starts as null.
        if (activity instanceof Activity)
        {
            if (activity instanceof ILocationAwareFragmentListener)
            {
                locationAwareFragmentListener = (ILocationAwareFragmentListener) activity;
            }

            if (activity instanceof IFragmentListener)
            {
                fragmentListener = (IFragmentListener) activity;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (searchController != null)
        {
            // The controller is parked in the application object instead of the bundle, so it is
            // never serialized.
            FuelbookApp.setSearchController(searchController);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Restores from the app holder only when the saved state carries a string under
        // SEARCH_CONTROLLER.
        if (savedInstanceState != null && savedInstanceState.getString(SEARCH_CONTROLLER) != null)
        {
            searchController = FuelbookApp.getSearchController();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The activity must be set before resume so processMessage has a non-null activity for
        // anything handled on resume.
        pauseHandler.setActivity(getActivity());
        pauseHandler.resume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        pauseHandler.pause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clearing the activity makes processMessage drop any later request.
        pauseHandler.setActivity(null);
    }

    protected void handleRequest(int requestId)
    {
    }

    protected void makeRequest(int requestId)
    {
        // requestId is boxed into message.obj, which processMessage casts back to Integer.
        pauseHandler.sendMessage(pauseHandler.obtainMessage(MSG_WHAT, requestId));
    }

    @Override
    public void onLocationRetrieved(Location location)
    {
    }

    @Override
    public void noLocationPermission()
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up navigation behaves like the back key; every item, known or not, is reported
                // as handled.
                Activity that = getActivity();
                that.onBackPressed();
                return true;
            default:
                return true;
        }

    }

    @Override
    public boolean activityBackPressed()
    {
        return true;
    }

    class PauseHandlerImpl extends PauseHandler
    {
        protected Activity activity;

        final void setActivity( Activity activity )
        {
            this.activity = activity;
        }

        @Override
        protected boolean storeMessage( Message message )
        {
            // Returns true for every message, whatever its tag.
            return true;
        }

        @Override
        protected void processMessage( Message message )
        {
            // No activity means onResume has not run yet or onDestroy has run, so the request is
            // discarded rather than handled.
            if (activity == null)
            {
                return;
            }

            switch (message.what)
            {
                case MSG_WHAT:
                    handleRequest((Integer) message.obj);
                    break;
            }
        }

    }
}
