/*
 * Runs the app's main screen, with a bottom navigation bar whose taps swap fragments into
 * fragment_holder. fragmentDisplayState records which tab's fragment is showing and survives
 * activity recreation through the saved-instance bundle. The "fuelbook" preferences decide which
 * buttons the bar holds. Every onResume starts background tasks that may show a first-time dialog
 * or a welcome image, and may rewrite the showLiveMarket preference; a later onResume then
 * rebuilds the bar to match. Coupons, from a link intent or from a fragment, open one of three
 * inspect activities, and their results restore elements in the live market fragment. Location and
 * ad callbacks from the base activity are passed on to whatever fragment is in the holder.
 */
package com.peldalio.fuelbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.fragment.AboutFragment;
import com.peldalio.fuelbook.fragment.AdFragment;
import com.peldalio.fuelbook.fragment.CheckInFragment;
import com.peldalio.fuelbook.fragment.FuelbookSearchFragment;
import com.peldalio.fuelbook.fragment.IFBBaseFragment;
import com.peldalio.fuelbook.fragment.IFragmentListener;
import com.peldalio.fuelbook.fragment.ILocationAwareFragmentListener;
import com.peldalio.fuelbook.fragment.NewLiveMarketFragment;
import com.peldalio.fuelbook.fragment.ParkingStartFragment;
import com.peldalio.fuelbook.fragment.SavingsDetailFragment;
import com.peldalio.fuelbook.fragment.SavingsEnterCardFragment;
import com.peldalio.fuelbook.fragment.SavingsFragment;
import com.peldalio.fuelbook.fragment.SearchServiceLocationsFragment;
import com.peldalio.fuelbookshared.controller.TMTruckerController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.khloud.api.TMOkHttpFactory;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMDiscountProgram;
import com.peldalio.fuelbookshared.newmodel.TMCoupon;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import net.midario.khtoolbox.view.KHMaterialViews.KHBottomNavigationBar;
import net.midario.khtoolbox.view.KHMaterialViews.KHBottomNavigationButton;
import net.midario.thunderkhloud.KHCallback;
import net.midario.thunderkhloud.lightning.model.GsonUTCDateAdapter;
import net.midario.thunderkhloud.lightning.model.SuperClassExclusionStrategy;

import timber.log.Timber;

public class MainActivity extends ServiceActivity implements KHBottomNavigationBar.onNavigationButtonClickedListener,
        IFragmentListener, ILocationAwareFragmentListener {

    //region Enums
    private enum FragmentDisplayState {
        /**
         * onButtonClicked and the More menu compare against these values so that tapping the tab
         * already shown does not rebuild its fragment. The value's name is stored in the
         * instance-state bundle and read back with valueOf, so renaming a constant makes restoring
         * a bundle that holds the old name throw.
         */
        diesel,
        liveMarket,
        service,
        savings,
        parking,
        checkIn,
        about,
        trackCardSavings
    }

    /**
     * Result of FirstTimeTask. Only NEW_USER leads to a dialog; ERROR and RETURNING_USER do
     * nothing.
     */
    private enum FirstTimeStatus {
        ERROR,
        NEW_USER,
        RETURNING_USER
    }
    //endregion

    //region Constants
    private static final int DIESEL = 400;
    /**
     * These ids go to navBar.addButton and come back as the id argument of onButtonClicked.
     * onResume also looks up SERVICE and LIVE_MARKET to tell whether the bar matches the current
     * preferences.
     */
    private static final int LIVE_MARKET = 401;
    private static final int SERVICE = 402;
    private static final int SAVINGS = 404;
    private static final int MORE = 405;
    private static final int PARKING = 406;
    private static final int CHECK_IN = 407;
    /**
     * Request codes for startActivityForResult. showCouponInspectFragment picks one from the
     * coupon's content, and onActivityResult branches on it.
     */
    private static final int COUPON_INSPECT = 430;
    private static final int COUPON_BUY_INSPECT = 431;
    private static final int COUPON_VIDEO_INSPECT = 432;
    //endregion

    //region Variables
    private KHBottomNavigationBar navBar;
    /**
     * Starts as diesel because a fresh onCreate adds FuelbookSearchFragment, which is the Diesel
     * tab's fragment.
     */
    private FragmentDisplayState fragmentDisplayState = FragmentDisplayState.diesel;

    //Transitions
    private int couponPosition;
    //endregion

    //region Lifecycle
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Setup the view
        setContentView(R.layout.home_grid);

        //Bottom nav bar
        navBar = findViewById(R.id.nav_bar);
        // getColor(int) without a theme is the older Resources call; it returns the plain color
        // value used to tint the buttons.
        navBar.setUnselectedTint(getResources().getColor(R.color.hint_gray));
        navBar.setSelectedTint(getResources().getColor(R.color.app_tint));

        //Get the preferences
        final SharedPreferences prefs = getSharedPreferences("fuelbook", 0);
        // A missing key defaults to true, so on a fresh install both the Service and Market
        // buttons appear.
        final boolean allowsService = prefs.getBoolean("allowsServiceOption", true);
        final boolean showLiveMarket = prefs.getBoolean("showLiveMarket", true);

        //Setup the base nav bar layout
        setNavBarState(allowsService, showLiveMarket);

        //Tell nav bar that we will handle the clicks
        navBar.setOnNavigationButtonClickedListener(this);

        //Setup the default search fragment
        if (savedInstanceState == null) {
            // Runs only on a fresh start. On recreation the fragment manager restores the holder's
            // fragment on its own, and adding another here would stack a second fragment over it.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, new FuelbookSearchFragment()).commit();
        } else {
            // Restores which tab counts as showing, so the restored fragment's tab is not rebuilt
            // when tapped. It falls back to diesel if the key is absent.
            fragmentDisplayState = FragmentDisplayState.valueOf(savedInstanceState.getString("fragmentDisplayState", FragmentDisplayState.diesel.name()));
        }

        //On the fly toolbar updates
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Any push or pop on the back stack rebuilds the options menu, so the toolbar
                // matches the fragment now on top.
                invalidateOptionsMenu();
            }
        });

        //Audio stream for volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putString("fragmentDisplayState", fragmentDisplayState.name());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        //Check for universal link
        Uri data = intent.getData();
        // Only http and https data URIs are handled; an intent with any other scheme or no data is
        // ignored.
        if (data != null && (data.getScheme().equals("http") || data.getScheme().equals("https"))) {
            //Coupon
            String couponId = data.getQueryParameter("c");
            if (couponId != null) {
                // The "c" parameter must be numeric; any other value is ignored.
                long id;
                try {
                    // For example, a query of c=123 gives id 123. A non-numeric value such as
                    // c=abc returns here without a request.
                    id = Long.parseLong(couponId);
                } catch (NumberFormatException e) {
                    return;
                }

                //Find the coupon
                TMOkHttpFactory factory = new TMOkHttpFactory(this,
                        (lastLocation != null) ? lastLocation.getLatitude() : null,
                        (lastLocation != null) ? lastLocation.getLongitude() : null, null);

                // Coordinates are sent when the base activity has a last location, and nulls
                // otherwise. On success the coupon opens with an empty view list and position -1.
                // Size 0 matches no branch in makeSceneTransition, so it returns null, and
                // onActivityResult skips the re-alpha step because the position is below zero.
                factory.getCouponController().show(id).enqueue(new KHCallback<TMCoupon>(this) {
                    @Override
                    protected void onSuccessfulResponse(TMCoupon tmCoupon) {
                        //Display the coupon
                        showCouponInspectFragment(tmCoupon, new ArrayList<>(), -1);
                    }
                });
            }
        }
    }

    /**
     * Always appends four buttons, with Diesel first and More last; the two flags choose the
     * middle pair. Buttons are appended, not replaced, so a caller with a bar that already has
     * buttons must call clearButtons first, as onResume does. Example: allowsService true and
     * showLiveMarket false gives Diesel, Service, Parking, More.
     */
    private void setNavBarState(boolean allowsService, boolean showLiveMarket) {
        if (!allowsService && !showLiveMarket) {
            navBar.addButton(R.drawable.icon_diesel, "Diesel", DIESEL);
            navBar.addButton(R.drawable.icon_parking, "Parking", PARKING);
            navBar.addButton(R.drawable.map_icon, "Check-in", CHECK_IN);
            navBar.addButton(R.drawable.icon_more_nav, "More", MORE);
        } else if (!allowsService) {
            navBar.addButton(R.drawable.icon_diesel, "Diesel", DIESEL);
            navBar.addButton(R.drawable.icon_live_market, "Market", LIVE_MARKET);
            navBar.addButton(R.drawable.icon_parking, "Parking", PARKING);
            navBar.addButton(R.drawable.icon_more_nav, "More", MORE);
        } else if (!showLiveMarket) {
            navBar.addButton(R.drawable.icon_diesel, "Diesel", DIESEL);
            navBar.addButton(R.drawable.icon_service, "Service", SERVICE);
            navBar.addButton(R.drawable.icon_parking, "Parking", PARKING);
            navBar.addButton(R.drawable.icon_more_nav, "More", MORE);
        } else {
            navBar.addButton(R.drawable.icon_diesel, "Diesel", DIESEL);
            navBar.addButton(R.drawable.icon_live_market, "Market", LIVE_MARKET);
            navBar.addButton(R.drawable.icon_service, "Service", SERVICE);
            navBar.addButton(R.drawable.icon_more_nav, "More", MORE);
        }
    }

    //----------------------------------------------------------------------------------------------
    //endregion

    //region Overridden Methods
    //--------------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the app-wide selected location every time this screen comes to the front.
        FuelbookApp.setSelectedLocation(null);

        SharedPreferences prefs = getSharedPreferences("fuelbook", 0);
        boolean allowsService = prefs.getBoolean("allowsServiceOption", true);
        boolean showLiveMarket = prefs.getBoolean("showLiveMarket", true);

        // Rebuilds only when a flag and its button disagree. Example: if CheckDiscountProgramTask
        // has stored showLiveMarket=false while a Market button exists, the fourth clause is true,
        // and the bar becomes Diesel, Service, Parking, More. That task runs at the end of this
        // method and finishes later, so its change shows on the next resume.
        if ((allowsService && !navBar.hasButtonWithId(SERVICE)) || (!allowsService && navBar.hasButtonWithId(SERVICE)) || (showLiveMarket && !navBar.hasButtonWithId(LIVE_MARKET)) || (!showLiveMarket && navBar.hasButtonWithId(LIVE_MARKET))) {
            navBar.clearButtons();
            setNavBarState(allowsService, showLiveMarket);
        }

        //Check to see if new user and display welcome
        new FirstTimeTask().execute();

        // check to see if it's time to show the welcome image
        if (!userHasSeenWelcomeImage()) {
            // In this class, only a tap on the dialog body marks the image as seen. Closing it by
            // touching outside does not, so it is downloaded and shown again on the next resume.
            Log.d("MAIN", "the welcome image url is: " + welcomeImageURL());
            new DownloadImageTask().execute();
        }

        // Result is written to preferences only; nothing on screen changes until the next onResume
        // or the next More menu.
        new CheckDiscountProgramTask().execute();
    }

    private void displayWelcomeImage(Bitmap welcomeImage) {
        // Called from onPostExecute, which can run after the activity has started finishing.
        // Showing a dialog then would fail, so nothing is shown.
        if (getWindow() != null && !isFinishing()) {
            final Dialog dialog = new Dialog(this);
            // Title removed, transparent background and a full-screen window size, so only the
            // image layout is visible over the activity.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.welcome_image_layout);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            final ImageView welcomeImageView = (ImageView) dialog.findViewById(R.id.welcome_image_view);
            welcomeImageView.setImageBitmap(welcomeImage);
            welcomeImageView.setVisibility(View.VISIBLE);

            // Outside-touch cancel dismisses the dialog without calling
            // updateUserHasSeenWelcomeImage.
            dialog.setCanceledOnTouchOutside(true);
            View dialogBody = dialog.findViewById(R.id.welcome_image_layout);
            dialogBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    updateUserHasSeenWelcomeImage(true);
                }
            });
            // show() can still throw if the window token is gone by now; the image is then
            // silently skipped.
            try {
                dialog.show();
            } catch (Exception e) { //no op
            }
        }

    }

    @Override
    public void onButtonClicked(int id, KHBottomNavigationButton kHBottomNavigationButton) {
        // The action bar is hidden only for the Market tab. Every other button, More included,
        // shows it again before the switch runs.
        if (id != LIVE_MARKET){
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }

        // Each tab case sets the state before building its fragment and skips both steps if that
        // state is already current.
        switch (id) {
            case DIESEL:
                if (fragmentDisplayState != FragmentDisplayState.diesel) {
                    fragmentDisplayState = FragmentDisplayState.diesel;
                    addFragmentCrossFadeRemoveBackStack(new FuelbookSearchFragment());
                }
                break;
            case LIVE_MARKET:
                if (fragmentDisplayState != FragmentDisplayState.liveMarket) {
                    fragmentDisplayState = FragmentDisplayState.liveMarket;
                    addFragmentCrossFadeRemoveBackStack(new NewLiveMarketFragment());
                }
                break;
            case SERVICE:
                if (fragmentDisplayState != FragmentDisplayState.service) {
                    fragmentDisplayState = FragmentDisplayState.service;
                    addFragmentCrossFadeRemoveBackStack(new SearchServiceLocationsFragment());
                }
                break;
            case SAVINGS:
                if (fragmentDisplayState != FragmentDisplayState.savings) {
                    fragmentDisplayState = FragmentDisplayState.savings;
                    // With a stored trucker the savings detail screen opens; otherwise
                    // SavingsFragment opens.
                    if (TMTruckerController.hasStoredTrucker(this)) {
                        addFragmentCrossFadeRemoveBackStack(new SavingsDetailFragment());
                    } else {
                        addFragmentCrossFadeRemoveBackStack(new SavingsFragment());
                    }
                }
                break;
            case PARKING:
                if (fragmentDisplayState != FragmentDisplayState.parking) {
                    fragmentDisplayState = FragmentDisplayState.parking;
                    addFragmentCrossFadeRemoveBackStack(new ParkingStartFragment());
                }
                break;
            case CHECK_IN:
                if (fragmentDisplayState != FragmentDisplayState.checkIn) {
                    fragmentDisplayState = FragmentDisplayState.checkIn;
                    addFragmentCrossFadeRemoveBackStack(new CheckInFragment());
                }
                break;
            // The popup lists what the bar lacks. Both flags true gives a bar of Diesel, Market,
            // Service, More, so Parking, Check-in and Info are added. Both false means Parking and
            // Check-in are already on the bar, so only Info is added. Exactly one flag true means
            // Parking is on the bar, so Check-in and Info are added.
            case MORE:
                PopupMenu moreMenu = new PopupMenu(this, kHBottomNavigationButton);
                SharedPreferences prefs = getSharedPreferences("fuelbook", 0);
                boolean allowsService = prefs.getBoolean("allowsServiceOption", true);
                boolean showLiveMarket = prefs.getBoolean("showLiveMarket", true);

                if (allowsService && showLiveMarket) {
                    moreMenu.getMenu().add(  0, 701, 0, "Parking").setIcon( VectorDrawableCompat.create(getResources(), R.drawable.icon_parking, getTheme()    ));
                    moreMenu.getMenu().add(  0, 702, 0, "Check-in").setIcon( VectorDrawableCompat.create(getResources(), R.drawable.map_icon, getTheme()     ));
                    moreMenu.getMenu().add(  0, 703, 0, "Info").setIcon( VectorDrawableCompat.create(getResources(), R.drawable.icon_info_nav, getTheme()   ));
                } else if (!allowsService && !showLiveMarket) {
                    moreMenu.getMenu().add(  0, 703, 0, "Info").setIcon( VectorDrawableCompat.create(getResources(), R.drawable.icon_info_nav, getTheme()   ));
                } else {
                    moreMenu.getMenu().add(  0, 702, 0, "Check-in").setIcon( VectorDrawableCompat.create(getResources(), R.drawable.map_icon, getTheme()     ));
                    moreMenu.getMenu().add(  0, 703, 0, "Info").setIcon( VectorDrawableCompat.create(getResources(), R.drawable.icon_info_nav, getTheme()   ));
                }
                // Card Savings is added in every layout, and without an icon.
                moreMenu.getMenu().add(  0, 704, 0, "Card Savings");

                // Must run before show() for icons to appear in the popup.
                setForceShowIcon(moreMenu);
                moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The ids 701 to 704 match the items added above; each branch follows the
                        // same skip-if-current rule as the bar buttons.
                        if (menuItem.getItemId() == 701) {
                            if (fragmentDisplayState != FragmentDisplayState.parking) {
                                fragmentDisplayState = FragmentDisplayState.parking;
                                addFragmentCrossFadeRemoveBackStack(new ParkingStartFragment());
                            }
                        } else if (menuItem.getItemId() == 702) {
                            if (fragmentDisplayState != FragmentDisplayState.checkIn) {
                                fragmentDisplayState = FragmentDisplayState.checkIn;
                                addFragmentCrossFadeRemoveBackStack(new CheckInFragment());
                            }
                        } else if (menuItem.getItemId() == 703) {
                            if (fragmentDisplayState != FragmentDisplayState.about) {
                                fragmentDisplayState = FragmentDisplayState.about;
                                addFragmentCrossFadeRemoveBackStack(new AboutFragment());
                            }
                        } else if (menuItem.getItemId() == 704) {
                            // Uses its own state, separate from savings. With a stored trucker
                            // both states show SavingsDetailFragment; without one this shows
                            // SavingsEnterCardFragment, not SavingsFragment.
                            if (fragmentDisplayState != FragmentDisplayState.trackCardSavings) {
                                fragmentDisplayState = FragmentDisplayState.trackCardSavings;
                                if (TMTruckerController.hasStoredTrucker(MainActivity.this)) {
                                    addFragmentCrossFadeRemoveBackStack(new SavingsDetailFragment());
                                } else {
                                    addFragmentCrossFadeRemoveBackStack(new SavingsEnterCardFragment());
                                }
                            }
                        }
                        // Returning true marks every item click as handled.
                        return true;
                    }
                });
                moreMenu.show();
                break;
        }
    }

    /**
     * PopupMenu has no public switch for icons, so this reads its private field named mPopup by
     * reflection and calls setForceShowIcon(true) on the helper it holds. Any failure, such as a
     * missing field or method, is caught and printed, and the menu then shows without icons.
     */
    private static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------------------------------
    //endregion

    //region IFragmentListener
    //----------------------------------------------------------------------------------------------

    @Override
    public void addFragment(Fragment fragment, boolean withAnimations) {
        // Pushes onto the back stack with slide animations. The pop animations slide the other way
        // when back is pressed.
        addFragmentSlide(fragment, withAnimations);
    }

    @Override
    public void addFragment(Fragment fragment) {
        addFragmentSlide(fragment, true);
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        // Unlike addFragment, this empties the back stack, so back from the new fragment does not
        // return to the old one.
        addFragmentCrossFadeRemoveBackStack(fragment);
    }

    @Override
    public void showCouponInspectFragment(TMCoupon tmCoupon, ArrayList<Pair<View, String>> views, int position) {

        //Show the coupon
        TMOkHttpFactory factory = new TMOkHttpFactory(MainActivity.this,
                (lastLocation != null) ? lastLocation.getLatitude() : null,
                (lastLocation != null) ? lastLocation.getLongitude() : null, null);

        // The response is discarded. The inspect screen is built from the coupon passed in, not
        // from this reply.
        factory.getCouponController().show(tmCoupon.getId()).enqueue(new KHCallback<TMCoupon>(this) {
            @Override
            protected void onSuccessfulResponse(TMCoupon tmCoupon) {
                //no op
            }
        });

        // Location takes priority over video, and a coupon with neither opens the buy screen.
        Intent intent;
        if (tmCoupon.getLocation() != null) {
            intent = new Intent(MainActivity.this, CouponInspectActivity.class);
        } else if (tmCoupon.getVideo() != null) {
            intent = new Intent(MainActivity.this, CouponVideoInspectActivity.class);
        } else {
            intent = new Intent(MainActivity.this, CouponBuyInspectActivity.class);
        }

        // Kept for onActivityResult. The value -1, used for link-opened coupons, means there is no
        // list element to restore.
        this.couponPosition = position;
        ActivityOptionsCompat options = makeSceneTransition(views);
        // The coupon crosses to the next activity as a JSON string in the "coupon" extra, with
        // dates written through the UTC adapter. The position goes as a decimal string in "pos".
        Gson gson =new GsonBuilder().setLenient()
                .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

        String couponJson = gson.toJson(tmCoupon);

        intent.putExtra("coupon",couponJson);
        intent.putExtra("pos",Integer.toString(position));
        // Both branches choose the request code in the same location-then-video order as the
        // intent above, so onActivityResult can tell which screen returned.
        if (options != null) {
            int result;
            if (tmCoupon.getLocation() != null) {
                result = COUPON_INSPECT;
            } else if (tmCoupon.getVideo() != null) {
                result = COUPON_VIDEO_INSPECT;
            } else {
                result = COUPON_BUY_INSPECT;
            }
            startActivityForResult(intent, result, new Bundle());
        } else {
            int result = 0;
            if (tmCoupon.getLocation() != null) {
                result = COUPON_INSPECT;
            } else if (tmCoupon.getVideo() != null) {
                result = COUPON_VIDEO_INSPECT;
            } else {
                result = COUPON_BUY_INSPECT;
            }
            startActivityForResult(intent, result);
        }
    }

    /**
     * Builds the transition from one to four shared-element pairs, adding the status bar and
     * navigation bar backgrounds when those views exist. Example: two views with both bars present
     * pass four pairs. Any other count, including an empty list, returns null.
     */
    private ActivityOptionsCompat makeSceneTransition(ArrayList<Pair<View, String>> views) {
        boolean withStatus = findViewById(android.R.id.statusBarBackground) != null;

        boolean withNav = findViewById(android.R.id.navigationBarBackground) != null;

        if (withStatus && withNav) {
            if (views.size() == 1) {
                return ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this, views.get(0), makeStatusBarPair(), makeNavBarPair());

            } else if (views.size() == 2) {
                return ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this, views.get(0), views.get(1), makeStatusBarPair(), makeNavBarPair());

            } else if (views.size() == 3) {
                return ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this, views.get(0), views.get(1), views.get(2), makeStatusBarPair(), makeNavBarPair());

            } else if (views.size() == 4) {
                return ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this, views.get(0), views.get(1), views.get(2), views.get(3), makeStatusBarPair(), makeNavBarPair());
            }
        } else if (withStatus) {
            if (views.size() == 1) {
                return ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this, views.get(0), makeStatusBarPair());

            } else if (views.size() == 2) {
                return ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this, views.get(0), views.get(1), makeStatusBarPair());

            } else if (views.size() == 3) {
                return ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this, views.get(0), views.get(1), views.get(2), makeStatusBarPair());

            } else if (views.size() == 4) {
                return ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this, views.get(0), views.get(1), views.get(2), views.get(3), makeStatusBarPair());
            }
        } else {
            if (views.size() == 1) {
                return ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this, views.get(0));

            } else if (views.size() == 2) {
                return ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this, views.get(0), views.get(1));

            } else if (views.size() == 3) {
                return ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this, views.get(0), views.get(1), views.get(2));

            } else if (views.size() == 4) {
                return ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this, views.get(0), views.get(1), views.get(2), views.get(3));
            }
        }

        return null;
    }

    /**
     * Called only after makeSceneTransition has found the status bar background view.
     */
    private Pair<View, String> makeStatusBarPair(){
         return new Pair<>(findViewById(android.R.id.statusBarBackground),
                 Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME);
    }

    /**
     * Called only when both bar background views were found.
     */
    private Pair<View, String> makeNavBarPair(){
        return new Pair<>(findViewById(android.R.id.navigationBarBackground),
                Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the request code is checked; the result code and data are not read.
        if (requestCode == COUPON_INSPECT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Fragment coupon_market = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
                if (coupon_market instanceof NewLiveMarketFragment) {
                    // A negative position, from a coupon opened by link, skips the restore step.
                    if (couponPosition >= 0){
                        ((NewLiveMarketFragment)coupon_market).reAlphaCouponElements(couponPosition);

                    }

                }
            }
        } else  if (requestCode == COUPON_BUY_INSPECT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Fragment coupon_market = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
                if (coupon_market instanceof NewLiveMarketFragment) {
                    if (couponPosition >= 0){
                        ((NewLiveMarketFragment)coupon_market).reAlphaBuyElements(couponPosition);

                    }
                }
            }
    }
}



    /**
     * When animated, the new fragment replaces the current one; otherwise it is added on top of
     * it. Both go on the back stack. commitAllowingStateLoss lets this run after state is saved,
     * at the cost of losing the transaction if the activity is then recreated.
     */
    private void addFragmentSlide(Fragment fragment, boolean withAnimations) {
        if (withAnimations){
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .addToBackStack(null).replace(R.id.fragment_holder, fragment)
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .addToBackStack(null).add(R.id.fragment_holder, fragment)
                    .commitAllowingStateLoss();

        }

    }

    /**
     * Used for tab switches. It pops the whole back stack synchronously, then puts the new
     * fragment in the holder with a fade-in.
     */
    private void addFragmentCrossFadeRemoveBackStack(Fragment fragment) {
        //Hack to avoid sorta long list of back stack transition animations
        FuelbookApp.setDisableFragmentTransitionAnimations(true);
        // The app-wide flag is set before this synchronous pop and cleared right after, so it is
        // on only while the popped transactions run.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FuelbookApp.setDisableFragmentTransitionAnimations(false);

        // commitNow applies the replace before returning. A commitNow transaction cannot be added
        // to the back stack, which fits here because the stack was just emptied.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in, 0)
                .replace(R.id.fragment_holder, fragment)
                .commitNow();
    }

    @Override
    public void onBackPressed() {
        //Only leave when the current fragment allows it
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        // A fragment that is not an IFBBaseFragment, or that returns false, consumes the back
        // press, and the activity neither pops nor closes.
        if (fragment instanceof IFBBaseFragment && ((IFBBaseFragment) fragment).activityBackPressed()) {
            super.onBackPressed();
        }
    }
    //--------------------------------------------------------------------------------------------------
    //endregion

    //region Helper classes
    //--------------------------------------------------------------------------------------------------

    private class FirstTimeTask extends AsyncTask<Void, Void, FirstTimeStatus> {
        @Override
        protected FirstTimeStatus doInBackground(Void... voids) {
            FirstTimeStatus status = FirstTimeStatus.RETURNING_USER;
            try {
                // Checking and marking both happen off the main thread. The user is marked before
                // the dialog is shown, so a dialog that fails to show still counts as seen.
                if (FuelbookApp.isFirstTimeUser(MainActivity.this)) {
                    FuelbookApp.setFirstTimeUser(MainActivity.this);
                    status = FirstTimeStatus.NEW_USER;
                } else {
                    status = FirstTimeStatus.RETURNING_USER;
                }
            } catch (Exception e) {
                // Any failure gives ERROR, which shows nothing and leaves the user not marked.
                status = FirstTimeStatus.ERROR;
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(FirstTimeStatus status) {
            if (status == FirstTimeStatus.NEW_USER) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.first_time_title)
                        .setMessage(R.string.first_time_body)
                        .setCancelable(false)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                //Guard against a missing window token
                try {
                    // The task can finish after the activity has lost its window, and show() would
                    // then throw.
                    builder.show();
                } catch (Exception e) {
                    Log.d(FBBaseActivity.TAG, "crash with no window token showing welcome image: " + e.getLocalizedMessage());
                }
            } else if (status == FirstTimeStatus.ERROR) {
                //NO OP
            } else {
                //NO OP
            }
        }
    }

    private class DownloadImageTask extends AsyncTask<Void, Void, Void> {
        /**
         * These fields are written in doInBackground and read in onPostExecute on the main thread;
         * AsyncTask makes the background writes visible there.
         */
        URL url;
        URLConnection connection;
        Bitmap bitmap;
        Drawable drawable;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                url = new URL(welcomeImageURL());
                connection = url.openConnection();
                // decodeStream returns null for data it cannot decode, which leaves bitmap null.
                bitmap = BitmapFactory.decodeStream(connection.getInputStream());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) { //possible out of memory on the welcome image
                Log.d(FBBaseActivity.TAG, "possible out of memory at welcome image fetch: " + e.getLocalizedMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A null bitmap, from an exception or failed decoding, shows nothing, and the download
            // is tried again on the next resume.
            if (bitmap != null)
                displayWelcomeImage(bitmap);
        }
    }

    private class CheckDiscountProgramTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Network call on the background thread. A null program leaves the preference
            // unchanged.
            TMDiscountProgram discountProgram = TMWebService.getDiscountProgram(MainActivity.this, FuelbookApplicationType.NORMAL);
            if (discountProgram != null) {
                try {
                    final SharedPreferences prefs = getSharedPreferences("fuelbook", 0);
                    // Stores the inverse of hideMarket. onCreate, onResume and the More menu read
                    // this key to pick the layout.
                    prefs.edit().putBoolean("showLiveMarket", !discountProgram.getHideMarket()).apply();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }

            return null;
        }
    }

    //--------------------------------------------------------------------------------------------------
    //endregion

    //region ILocationAwareFragmentListener
    //--------------------------------------------------------------------------------------------------

    @Override
    public void requestLocation() {

        // With permission and location services on, a cached or fresh location is fetched. With
        // services off, a settings prompt is shown. Without permission, a rationale is shown if
        // the platform asks for one; otherwise permission is requested directly.
        if (hasLocationPermissions()) {
            if (locationServicesAreEnabled()) {
                checkForCachedLocationOrUpdate();
            } else {
                showSettingsAlert();
            }
        } else {
            if (shouldShowLocationPermissionsRationale()) {
                alertRequireLocationPermissions();
            } else {
                requestLocationPermissions();
            }
        }
    }

    @Override
    public void onLocationRetrieved() {
        // Base handling runs first, then the fragment in the holder receives lastLocation if it is
        // an IFBBaseFragment.
        super.onLocationRetrieved();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);

        if (fragment instanceof IFBBaseFragment) {
            ((IFBBaseFragment) fragment).onLocationRetrieved(lastLocation);
        }
    }

    @Override
    public void locationRequestDenied() {
        // Only the fragment in the holder is told, and only if it is an IFBBaseFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);

        if (fragment instanceof IFBBaseFragment) {
            ((IFBBaseFragment) fragment).noLocationPermission();
        }
    }
    //--------------------------------------------------------------------------------------------------
    //endregion

    //region Ads
    //--------------------------------------------------------------------------------------------------

    @Override
    public void hideAd() {
        // The base class handles its own ad first; then the fragment in the holder hides its ad if
        // it is an AdFragment.
        super.hideAd();
        Fragment adFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);

        if (adFragment instanceof AdFragment){
            ((AdFragment)adFragment).hideAd();
        }
    }

    @Override
    public void updateAdView() {
        // Same order as hideAd: base update first, then the AdFragment in the holder, if there is
        // one.
        super.updateAdView();
        Fragment adFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);

        if (adFragment instanceof AdFragment){
            ((AdFragment)adFragment).updateAdView();
        }
    }
    //--------------------------------------------------------------------------------------------------
    //endregion
}
