/*
 * Hosts the app's home screen: a five-button bottom bar swaps the single fragment in
 * fragment_holder, and fragments call back through the listener interfaces to push further
 * fragments, open coupon detail activities, or ask for location. The fragmentDisplayState field
 * records the selected tab so that repeated taps do not rebuild it, and it survives recreation
 * through the saved-instance Bundle. Each onResume starts background tasks for the first-time
 * dialog and the discount-program preference, and starts a welcome-image download while the user
 * has not yet seen the image. Location and ad events from the base activity are forwarded to
 * whichever fragment is current. Coupon links that arrive through onNewIntent go through the same
 * coupon-opening path as taps inside fragments.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.fragment.AboutFragment;
import com.peldalio.fuelbook.fragment.AdFragment;
import com.peldalio.fuelbook.fragment.FuelbookSearchFragment;
import com.peldalio.fuelbook.fragment.IFBBaseFragment;
import com.peldalio.fuelbook.fragment.IFragmentListener;
import com.peldalio.fuelbook.fragment.ILocationAwareFragmentListener;
import com.peldalio.fuelbook.fragment.NewLiveMarketFragment;
import com.peldalio.fuelbook.fragment.PFJOffersFragment;
import com.peldalio.fuelbook.fragment.PFJTruckCareFragment;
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

public class PFJMainActivity extends ServiceActivity implements KHBottomNavigationBar.onNavigationButtonClickedListener, IFragmentListener, ILocationAwareFragmentListener {

    /**
     * Button IDs passed to navBar.addButton and matched again in onButtonClicked, so each value
     * must stay unique and identical in both places.
     */
    private static final int DIESEL = 400;
    private static final int NEWS = 401;
    private static final int TRUCK_CARE = 402;
    private static final int OFFERS = 404;
    private static final int INFO = 406;

    /**
     * Request codes for the coupon detail activities; onActivityResult uses them to decide which
     * list elements to restore.
     */
    private static final int COUPON_INSPECT = 430;
    private static final int COUPON_BUY_INSPECT = 431;
    private static final int COUPON_VIDEO_INSPECT = 432;

    /**
     * Starts as diesel because a fresh onCreate shows FuelbookSearchFragment, which is the Diesel
     * tab's fragment.
     */
    private FragmentDisplayState fragmentDisplayState = FragmentDisplayState.diesel;

    private KHBottomNavigationBar navBar;

    /**
     * Constant names are written with name() and read back with valueOf(), so renaming a constant
     * breaks restoring a previously saved state.
     */
    private enum FragmentDisplayState {
        diesel, news, truckCare, offers, info
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_grid);

        navBar = findViewById(R.id.nav_bar);
        navBar.setUnselectedTint(getResources().getColor(R.color.hint_gray));
        navBar.setSelectedTint(getResources().getColor(R.color.app_tint));
        // Buttons are added before the listener is attached, so building the bar cannot trigger
        // onButtonClicked.
        setNavBarState();
        navBar.setOnNavigationButtonClickedListener(this);

        // The initial fragment is added only on a fresh start; on recreation the FragmentManager
        // restores the fragments itself, so only the tab state has to be read back.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, new FuelbookSearchFragment()).commit();
        } else {
            String savedState = savedInstanceState.getString("fragmentDisplayState");
            if (savedState != null) {
                fragmentDisplayState = FragmentDisplayState.valueOf(savedState);
            }
        }
        // Rebuilding the options menu on every back-stack change lets the menu follow the fragment
        // that is now on top.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override public void onBackStackChanged() {
                invalidateOptionsMenu();
            }
        });
        // Hardware volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fragmentDisplayState", fragmentDisplayState.name());
    }

    /**
     * Handles http or https links that carry a "c" query parameter holding a numeric coupon id.
     * The coupon is fetched and then opened with no shared elements and position -1. A non-numeric
     * id is ignored.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri data = null;
        if ((data = intent.getData()) != null && ((data.getScheme().equals("http") || data.getScheme().equals("https")))) {
            String couponIdString = data.getQueryParameter("c");
            if (couponIdString != null) {
                long couponId;
                try {
                    couponId = Long.parseLong(couponIdString);
                } catch (NumberFormatException e) {
                    return;
                }
                // Passes the last known latitude and longitude, or null for both when there is no
                // fix yet.
                TMOkHttpFactory okHttpFactory = new TMOkHttpFactory(this, lastLocation != null ? lastLocation.getLatitude() : null, lastLocation != null ? lastLocation.getLongitude() : null, null);
                okHttpFactory.getCouponController().show(couponId).enqueue(new KHCallback<TMCoupon>(this) {
                    @Override protected void onSuccessfulResponse(TMCoupon tmCoupon) {
                        // An empty pairs list makes makeSceneTransition return null, so a plain
                        // startActivityForResult is used; position -1 keeps onActivityResult from
                        // touching list elements, because that code requires couponPosition >= 0.
                        showCouponInspectFragment(tmCoupon, new ArrayList<Pair<View,String>>(), -1);
                    }
                });
            }
        }
    }

    /**
     * The order of the addButton calls sets the order of the buttons on screen, from Diesel
     * through Info.
     */
    private void setNavBarState() {

        navBar.addButton(R.drawable.vd_pfj_diesel, "Diesel", DIESEL);
        navBar.addButton(R.drawable.vd_pfj_news, "News", NEWS);
        navBar.addButton(R.drawable.vd_pfj_truck_care, "Truck Care", TRUCK_CARE);
        navBar.addButton(R.drawable.vd_pfj_offers, "Offers", OFFERS);
        navBar.addButton(R.drawable.vd_pfj_info, "Info", INFO);

    }


    @Override protected void onResume() {
        super.onResume();

        // Clears any location chosen on another screen whenever this activity comes back to the
        // front.
        FuelbookApp.setSelectedLocation(null);

        SharedPreferences prefs = getSharedPreferences("fuelbook", 0);
        boolean _allowsServiceOption = prefs.getBoolean("allowsServiceOption", true);
        boolean _showLiveMarket = prefs.getBoolean("showLiveMarket", true);


        // Runs on every resume; the task itself marks the user as seen, so the first-time dialog
        // shows only once.
        new FirstTimeTask().execute();

        // The seen flag is set only by the click on the dialog layout, so a dialog closed by a
        // touch outside shows the image again on the next resume.
        if (!userHasSeenWelcomeImage()) {
            Log.d("MAIN", "the welcome image url is: " + welcomeImageURL());
            new DownloadImageTask().execute();
        }

        new CheckDiscountProgramTask().execute();

    }

    /**
     * Shows the downloaded bitmap in a full-screen, untitled dialog with a transparent background.
     * It is called from DownloadImageTask.onPostExecute, which may run after the activity has
     * begun finishing, hence the early return.
     */
    private void displayWelcomeImage(Bitmap bitmap) {

        if (getWindow() == null || isFinishing()) {
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.welcome_image_layout);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView imageView = dialog.findViewById(R.id.welcome_image_view);
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);

        dialog.setCanceledOnTouchOutside(true);

        View layout = dialog.findViewById(R.id.welcome_image_layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                updateUserHasSeenWelcomeImage(true);
            }
        });

        // show() can still throw if the window is gone between the check above and this call; the
        // image is then skipped.
        try {
            dialog.show();
        } catch (Exception ignore) {}

    }

    @Override
    public void onButtonClicked(int buttonID, KHBottomNavigationButton khBottomNavigationButton) {

        // The action bar is hidden only for the News tab, and every other button shows it again.
        if (buttonID != NEWS) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
        switch (buttonID) {
            case DIESEL: {
                // Each case acts only when the tab changes, so tapping the selected button keeps
                // the current fragment and its state.
                if (fragmentDisplayState != FragmentDisplayState.diesel) {
                    fragmentDisplayState = FragmentDisplayState.diesel;
                    addFragmentCrossFadeRemoveBackStack(new FuelbookSearchFragment());
                }
                break;
            } case NEWS:{
                if (fragmentDisplayState != FragmentDisplayState.news) {
                    fragmentDisplayState = FragmentDisplayState.news;
                    addFragmentCrossFadeRemoveBackStack(new NewLiveMarketFragment());
                }
                break;
            } case TRUCK_CARE: {
                if (fragmentDisplayState != FragmentDisplayState.truckCare) {
                    fragmentDisplayState = FragmentDisplayState.truckCare;
                    addFragmentCrossFadeRemoveBackStack(new PFJTruckCareFragment());
                }
                break;
            } case OFFERS: {
                if (fragmentDisplayState != FragmentDisplayState.offers) {
                    fragmentDisplayState = FragmentDisplayState.offers;
                    addFragmentCrossFadeRemoveBackStack(new PFJOffersFragment());
                }
                break;
            } case INFO: {
                if (fragmentDisplayState != FragmentDisplayState.info) {
                    fragmentDisplayState = FragmentDisplayState.info;
                    addFragmentCrossFadeRemoveBackStack(new AboutFragment());
                }
                break;
            }
        }
    }

    /**
     * Uses reflection to find the PopupMenu's declared field named mPopup and call
     * setForceShowIcon(true) on the helper object it holds, so menu items show their icons.
     * getDeclaredFields covers only the exact runtime class. If the field or method is not found,
     * the loop ends or the throwable is caught and printed, and the menu works without icons.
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
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * If replace is true the fragment replaces the current one, otherwise it is added on top of it.
     * Either way the transaction is added to the back stack.
     */
    @Override
    public void addFragment(Fragment fragment, boolean replace) {
        addFragmentSlide(fragment, replace);
    }

    /**
     * Single-argument form that always replaces and slides, keeping the transaction on the back
     * stack.
     */
    @Override
    public void addFragment(Fragment fragment) {
        addFragmentSlide(fragment, true);
    }

    /**
     * Clears the back stack and cross-fades, in the same way a tab switch does.
     */
    @Override
    public void replaceFragment(Fragment fragment) {
        addFragmentCrossFadeRemoveBackStack(fragment);
    }

    /**
     * Picks the detail activity by coupon content: a coupon with a location opens
     * CouponInspectActivity, a coupon with a video and no location opens
     * CouponVideoInspectActivity, and any other coupon opens CouponBuyInspectActivity.
     */
    @Override
    public void showCouponInspectFragment(TMCoupon coupon, ArrayList<Pair<View, String>> pairs, int pos) {

        TMOkHttpFactory okHttpFactory = new TMOkHttpFactory(this, lastLocation != null ? lastLocation.getLatitude() : null, lastLocation != null ? lastLocation.getLongitude() : null, null);
        okHttpFactory.getCouponController().show(coupon.getId()).enqueue(new KHCallback<TMCoupon>(this) {
            @Override protected void onSuccessfulResponse(TMCoupon tmCoupon) {
            }
        });

        Intent intent;
        if (coupon.getLocation() != null) {
            intent = new Intent(this, CouponInspectActivity.class);
        } else if (coupon.getVideo() != null) {
            intent = new Intent(this, CouponVideoInspectActivity.class);
        } else {
            intent = new Intent(this, CouponBuyInspectActivity.class);
        }

        // Kept so that onActivityResult knows which list position to restore when the detail
        // screen returns.
        this.couponPosition = pos;

        ActivityOptionsCompat options = makeSceneTransition(pairs);

        // The coupon travels as a JSON string built with superclass exclusion and a UTC date
        // adapter, not as a parcelable object.
        Gson gson = new GsonBuilder()
                .setLenient()
                .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
                .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .create();

        String couponString = gson.toJson(coupon);
        intent.putExtra("coupon", couponString);

        // The position is sent as a String, for example "3" for position 3.
        intent.putExtra("pos", Integer.toString(pos));
        if (options != null) {
            // Uses the same rule as the activity choice above, so each request code matches the
            // activity started: location gives COUPON_INSPECT, no location and no video gives
            // COUPON_BUY_INSPECT, and otherwise COUPON_VIDEO_INSPECT.
            int requestCode = COUPON_VIDEO_INSPECT;
            if (coupon.getLocation() != null) {
                requestCode = COUPON_INSPECT;
            } else if (coupon.getVideo() == null) {
                requestCode = COUPON_BUY_INSPECT;
            }
            startActivityForResult(intent, requestCode, new Bundle());
        } else {
            int requestCode = COUPON_VIDEO_INSPECT;
            if (coupon.getLocation() != null) {
                requestCode = COUPON_INSPECT;
            } else if (coupon.getVideo() == null) {
                requestCode = COUPON_BUY_INSPECT;
            }
            startActivityForResult(intent, requestCode);
        }

    }


    /**
     * Maps a list of one to four shared-element pairs onto the varargs overloads. The status-bar
     * and navigation-bar backgrounds are added when their views exist, so they take part in the
     * transition. For example, two pairs with both bars present give four shared elements. An
     * empty list, or one with more than four entries, returns null.
     */
    private ActivityOptionsCompat makeSceneTransition(ArrayList<Pair<View, String>> pairs) {

        boolean hasStatusBar = findViewById(android.R.id.statusBarBackground) != null;
        boolean hasNavBar = findViewById(android.R.id.navigationBarBackground) != null;

        if (hasStatusBar && hasNavBar) {
            if (pairs.size() == 1) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.get(0), makeStatusBarPair(), makeNavBarPair());
            } else if (pairs.size() == 2) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.get(0), pairs.get(1), makeStatusBarPair(), makeNavBarPair());
            } else if (pairs.size() == 3) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.get(0), pairs.get(1), pairs.get(2), makeStatusBarPair(), makeNavBarPair());
            } else if (pairs.size() == 4) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.get(0), pairs.get(1), pairs.get(2), pairs.get(3), makeStatusBarPair(), makeNavBarPair());
            }
        } else if (hasStatusBar) {
            if (pairs.size() == 1) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.get(0), makeStatusBarPair());
            } else if (pairs.size() == 2) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.get(0), pairs.get(1), makeStatusBarPair());
            } else if (pairs.size() == 3) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.get(0), pairs.get(1), pairs.get(2), makeStatusBarPair());
            } else if (pairs.size() == 4) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.get(0), pairs.get(1), pairs.get(2), pairs.get(3), makeStatusBarPair());
            }
        } else {
            if (pairs.size() == 1) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.get(0));
            } else if (pairs.size() == 2) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.get(0), pairs.get(1));
            } else if (pairs.size() == 3) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.get(0), pairs.get(1), pairs.get(2));
            } else if (pairs.size() == 4) {
                return ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.get(0), pairs.get(1), pairs.get(2), pairs.get(3));
            }

        }

        return null;
    }

    private Pair<View, String> makeStatusBarPair() {
        return new Pair<>(findViewById(android.R.id.statusBarBackground), Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME); // Statusbar
    }

    private Pair<View, String> makeNavBarPair() {
        return new Pair<>(findViewById(android.R.id.navigationBarBackground), Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME); // Navigation Bar
    }



    /**
     * Written by showCouponInspectFragment and read in onActivityResult; -1 means there is no list
     * element to restore.
     */
    private int couponPosition;

    /**
     * resultCode and data are not examined; only the request code and the current fragment decide
     * what happens. Restoring elements needs Lollipop or later, a NewLiveMarketFragment in the
     * holder, and a non-negative position. COUPON_VIDEO_INSPECT has no branch here.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == COUPON_INSPECT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
                if (fragment instanceof NewLiveMarketFragment && couponPosition >= 0) {
                    NewLiveMarketFragment liveMarketFragment = ((NewLiveMarketFragment) fragment);
                    liveMarketFragment.reAlphaCouponElements(couponPosition);
                }
            }
        } else if (requestCode == COUPON_BUY_INSPECT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
                if (fragment instanceof NewLiveMarketFragment && couponPosition >= 0) {
                    NewLiveMarketFragment liveMarketFragment = ((NewLiveMarketFragment) fragment);
                    liveMarketFragment.reAlphaBuyElements(couponPosition);
                }
            }

        }

    }

    /**
     * The four animations are enter, exit, pop-enter and pop-exit, so Back slides the views the
     * opposite way. commitAllowingStateLoss lets the call run after state has been saved without
     * throwing, but such a transaction can be lost if the activity is recreated.
     */
    private void addFragmentSlide(Fragment fragment, boolean replace) {
        if (replace) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .addToBackStack(null)
                    .replace(R.id.fragment_holder, fragment)
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .addToBackStack(null)
                    .add(R.id.fragment_holder, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Empties the whole back stack at once while the app-wide disable flag is set, so the popped
     * fragments vanish without their slide animations. It then swaps in the new root with a fade.
     * commitNow runs synchronously and cannot be combined with addToBackStack, so the new fragment
     * sits at the bottom of the stack.
     */
    private void addFragmentCrossFadeRemoveBackStack(Fragment fragment) {

        FuelbookApp.setDisableFragmentTransitionAnimations(true);
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FuelbookApp.setDisableFragmentTransitionAnimations(false);

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fade_in, 0)
                .replace(R.id.fragment_holder, fragment)
                .commitNow();

    }

    /**
     * The current fragment decides: back leaves or pops only when activityBackPressed returns
     * true. If the holder is empty or holds a fragment that is not an IFBBaseFragment, the press
     * is consumed and nothing happens.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (fragment instanceof IFBBaseFragment) {
            if (((IFBBaseFragment) fragment).activityBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Decision order: with permission, use a cached or fresh location if services are on, or else
     * prompt for settings; without permission, explain the rationale when the system asks for it,
     * and otherwise request permission directly.
     */
    @Override
    public void requestLocation() {
        if (hasLocationPermissions()) {
            if (locationServicesAreEnabled()) {
                checkForCachedLocationOrUpdate();
            } else {
                showSettingsAlert();
            }
        } else if (shouldShowLocationPermissionsRationale()) {
            alertRequireLocationPermissions();
        } else {
            requestLocationPermissions();
        }
    }

    @Override
    public void onLocationRetrieved() {
        // super runs first, so lastLocation is the value handed to the fragment.
        super.onLocationRetrieved();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (fragment != null && fragment instanceof IFBBaseFragment) {
            ((IFBBaseFragment) fragment).onLocationRetrieved(lastLocation);
        }
    }

    @Override
    public void locationRequestDenied() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (fragment != null && fragment instanceof IFBBaseFragment) {
            ((IFBBaseFragment) fragment).noLocationPermission();
        }
    }

    /**
     * Both ad hooks run the base behaviour first and then pass the call to the current fragment
     * only when it is an AdFragment.
     */
    @Override
    public void hideAd() {
        super.hideAd();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (fragment != null && fragment instanceof AdFragment) {
            ((AdFragment) fragment).hideAd();
        }
    }

    @Override
    public void updateAdView() {
        super.updateAdView();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (fragment != null && fragment instanceof AdFragment) {
            ((AdFragment) fragment).updateAdView();
        }
    }

    /**
     * ERROR covers any exception while reading or writing the first-time flag, and in that case no
     * dialog is shown.
     */
    private enum FirstTimeStatus {
        ERROR,
        NEW_USER,
        RETURNING_USER
    }
    private class FirstTimeTask extends AsyncTask<Void, Void, FirstTimeStatus> {
        /**
         * The flag is read and written off the main thread; it is cleared right away, so a second
         * resume reports RETURNING_USER even if the dialog never appeared.
         */
        @Override protected FirstTimeStatus doInBackground(Void[] nothing) {
            FirstTimeStatus result = FirstTimeStatus.ERROR;
            try {
                boolean _firstTime = FuelbookApp.isFirstTimeUser(PFJMainActivity.this);
                if (_firstTime) {
                    FuelbookApp.setFirstTimeUser(PFJMainActivity.this);
                    result = FirstTimeStatus.NEW_USER;
                } else {
                    result = FirstTimeStatus.RETURNING_USER;
                }
            } catch (Exception ex) {
                result = FirstTimeStatus.ERROR;
                ex.printStackTrace();
            }
            return result;
        }

        @Override protected void onPostExecute(FirstTimeStatus result) {
            if (result == FirstTimeStatus.NEW_USER) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PFJMainActivity.this);
                builder.setTitle(R.string.first_time_title)
                        .setMessage(R.string.first_time_body)
                        .setCancelable(false)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        });

                // Showing can fail when the activity's window token is gone by the time the task
                // finishes; the failure is logged and the dialog is skipped.
                try {

                    builder.show();

                } catch (Exception e) {
                    Log.d(FBBaseActivity.TAG, "crash with no window token showing welcome image: " + e.getLocalizedMessage());
                }
            }

        }

    }

    /**
     * The fields carry the result from the background thread to onPostExecute; bm stays null on
     * any failure, including an image that BitmapFactory cannot decode, so no dialog is shown.
     */
    private class DownloadImageTask extends AsyncTask<Void, Void, Void> {
        URL url;
        URLConnection conn;
        Bitmap bm;
        Drawable drawable;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                url = new URL(welcomeImageURL());

                conn = url.openConnection();
                bm = BitmapFactory.decodeStream(conn.getInputStream());

                return null;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Broad catch for other runtime failures such as memory exhaustion while decoding
                // a large image.
                Log.d(FBBaseActivity.TAG, "possible out of memory at welcome image fetch: " + e.getLocalizedMessage());
            }
            return null;
        }

        @Override protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (bm != null) {
                displayWelcomeImage(bm);
            }
        }
    }

    /**
     * Stores showLiveMarket as the inverse of the program's hideMarket value; when no program is
     * returned, the stored preference is left as it was.
     */
    private class CheckDiscountProgramTask extends AsyncTask<Void, Void, Void> {
        @Override protected Void doInBackground(Void... voids) {
            TMDiscountProgram discountProgram = TMWebService.getDiscountProgram(PFJMainActivity.this, FuelbookApplicationType.NORMAL);
            if (discountProgram != null) {
                try {
                    SharedPreferences sharedPreferences = getSharedPreferences("fuelbook", 0);
                    // apply() writes asynchronously, so a later read in the same resume may still
                    // see the old value.
                    sharedPreferences.edit().putBoolean("showLiveMarket", !discountProgram.getHideMarket()).apply();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            return null;
        }
    }

}
