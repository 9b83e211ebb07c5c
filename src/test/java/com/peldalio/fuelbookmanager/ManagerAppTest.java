/*
 * Runs the manager app's screens end to end under FuelbookManagerApp, with a StandInServer rule
 * for the whole class. The tests cover sign-in with a forced password change, choosing a managed
 * location and editing its phone, parking and services. They also cover moving its map pin by drag
 * or by the device's position, market prices with sorting and a new retail price, parking status,
 * and coupons with camera or gallery pictures. The last tests cover About with logout and session
 * expiry. Each test enters through the sign-in screen with start, signIn or home, then moves
 * between screens with click, type and next. The private helpers open editors, reach the map,
 * check sort order, read button drawables and script the coupon picture exchange.
 */
package com.peldalio.fuelbookmanager;

import static com.peldalio.fuelbookmanager.Ui.alertMessage;
import static com.peldalio.fuelbookmanager.Ui.click;
import static com.peldalio.fuelbookmanager.Ui.closesBackTo;
import static com.peldalio.fuelbookmanager.Ui.comeBackTo;
import static com.peldalio.fuelbookmanager.Ui.home;
import static com.peldalio.fuelbookmanager.Ui.next;
import static com.peldalio.fuelbookmanager.Ui.open;
import static com.peldalio.fuelbookmanager.Ui.shows;
import static com.peldalio.fuelbookmanager.Ui.signIn;
import static com.peldalio.fuelbookmanager.Ui.start;
import static com.peldalio.fuelbookmanager.Ui.tapRow;
import static com.peldalio.fuelbookmanager.Ui.text;
import static com.peldalio.fuelbookmanager.Ui.type;
import static com.peldalio.fuelbookmanager.Ui.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.peldalio.fuelbookmanager.controller.LoginController;
import com.peldalio.fuelbookshared.model.TMPrice;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

import net.midario.StandInServer;

import stubserver.StubServer;

/** The manager app's jobs, each through its real screens from the sign-in screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FuelbookManagerApp.class)
public class ManagerAppTest {

    /**
     * As a ClassRule it wraps the whole class run once, rather than each test separately.
     */
    @ClassRule
    public static final StandInServer SERVER = new StandInServer();

    @Before
    public void freshData() {
        // This runs before each test, so whatever StubServer.reset restores is the same for every
        // test, whatever an earlier test changed.
        StubServer.reset();
    }

    @Test
    public void aWrongPasswordIsRefusedThenANewManagerMustChangeThePassword() {
        MainActivity main = start(MainActivity.class, null);
        type(main, R.id.login_username, "mgr.walcott");
        type(main, R.id.login_password, "nope");
        click(main, R.id.login_button);
        // The alert must carry exactly LoginController's PASSWORD_ERROR message.
        assertEquals(LoginController.LoginError.PASSWORD_ERROR.getErrorMessage(), alertMessage());

        // The temporary password signs in but leads to PasswordReset rather than to the location
        // list.
        type(main, R.id.login_password, "TempPass1");
        click(main, R.id.login_button);
        PasswordReset reset = next(PasswordReset.class);
        type(reset, R.id.new_password, "Walcott1");
        type(reset, R.id.confirm_password, "Walcott2");
        click(reset, R.id.reset_password_button);
        // Both entries are eight characters long, so only the match rule can fail here.
        assertEquals(reset.getString(R.string.password_match_error), alertMessage());
        type(reset, R.id.new_password, "Short1");
        type(reset, R.id.confirm_password, "Short1");
        click(reset, R.id.reset_password_button);
        // Short1 has six characters, under the minimum of 8 that is passed into
        // password_length_error.
        assertEquals(reset.getString(R.string.password_length_error, 8), alertMessage());
        type(reset, R.id.new_password, "Walcott2025");
        type(reset, R.id.confirm_password, "Walcott2025");
        click(reset, R.id.reset_password_button);
        next(LocationList.class);
        // The reset screen finishes once LocationList has started, so going back does not return
        // to it.
        assertTrue(reset.isFinishing());

        // the server took it: the new password now leads straight to the locations
        signIn("mgr.walcott", "Walcott2025");
    }

    @Test
    public void aLocationIsPickedAndItsHomeGridOpens() {
        LocationList list = signIn("mgr.amarillo", "Plains#Fuel24");
        ListView rows = list.findViewById(R.id.location_list_view);
        waitUntil("the managed locations", () -> rows.getVisibility() == View.VISIBLE);
        // The manager has three locations, and tapRow picks one by its label rather than by its
        // position.
        assertEquals(3, rows.getAdapter().getCount());
        tapRow(rows, "Big Rig Haven Groom");
        LocationHomeActivity home = next(LocationHomeActivity.class);
        assertEquals("Fuelbook: Big Rig Haven Groom", text(home, R.id.title_text));
        GridView grid = home.findViewById(R.id.home_grid);
        List<String> icons = new ArrayList<>();
        // The labels are read from the grid's child views, so they come out in the order laid out
        // on screen.
        for (int i = 0; i < grid.getChildCount(); i++) {
            icons.add(((TextView) grid.getChildAt(i).findViewById(R.id.home_icon_label)).getText().toString());
        }
        assertEquals(List.of("Location", "Market", "Parking", "Specials", "About"), icons);
    }

    @Test
    public void thePhoneNumberIsChangedAndReadBack() {
        LocationDetailsActivity details = details();
        shows(details, R.id.phone_text, "806-555-0106");
        // editNumber returns the editor after saving, and closesBackTo checks that it leads back
        // to the details.
        closesBackTo(editNumber(details, R.id.phone_layout, "806-555-0199"), details);
        shows(details, R.id.phone_text, "806-555-0199");
    }

    @Test
    public void parkingSpotsPastTheLimitAreRefused() {
        LocationDetailsActivity details = details();
        shows(details, R.id.parking_text, "110");
        EditNumber edit = editNumber(details, R.id.parking_layout, "1001");
        // 1001 is one past the limit of 1000 passed into parking_spots_error; the editor shows the
        // alert and stays open for a new value.
        assertEquals(edit.getString(R.string.parking_spots_error, 1000), alertMessage());
        assertFalse(edit.isFinishing());
        // 1000 itself is accepted, so the limit includes its own value.
        type(edit, R.id.number_edit, "1000");
        click(edit, R.id.number_save);
        closesBackTo(edit, details);
        shows(details, R.id.parking_text, "1000");
    }

    @Test
    public void aServiceIsAddedAndCounted() {
        LocationDetailsActivity details = details();
        shows(details, R.id.general_services_display, "General Services (3)");
        click(details, R.id.general_services);
        ServiceList services = next(ServiceList.class);
        // Tapping Laundry and confirming raises the count in the details label from 3 to 4.
        tapRow(services.findViewById(R.id.service_list_view), "Laundry");
        click(services, R.id.confirm_services_button);
        closesBackTo(services, details);
        shows(details, R.id.general_services_display, "General Services (4)");
    }

    @Test
    public void thePinIsMovedOnTheMap() {
        LocationDetailsActivity details = details();
        UpdateGpsActivity gps = pinScreen(details);
        GoogleMap map = map(gps);
        // Dragging the first marker sets the position that the details then show, as dragged.
        map.dragMarker(map.getMarkers().get(0), new LatLng(35.2041, -101.1077));
        closesBackTo(gps, details);
        shows(details, R.id.latlong_text, "35.2041, -101.1077");
    }

    @Test
    public void theDevicesPositionIsSavedOnceAFixArrives() {
        // Fine location is granted before the screen opens, so it can receive the device's
        // position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationDetailsActivity details = details();
        UpdateGpsActivity gps = pinScreen(details);
        map(gps);
        // The GPS button stays disabled until a position has arrived.
        assertFalse(gps.findViewById(R.id.update_from_gps).isEnabled());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.2);
        fix.setLongitude(-101.1);
        // simulateLocation delivers the position through the shadow LocationManager, and idling
        // runs the listener before the button is clicked.
        shadowOf(gps.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        click(gps, R.id.update_from_gps);
        closesBackTo(gps, details);
        // The saved position prints as 35.2, -101.1, with no trailing zeros.
        shows(details, R.id.latlong_text, "35.2, -101.1");
    }

    @Test
    public void marketPricesAreSortedBothWaysAndANewRetailPriceIsPostedAndShown() {
        MarketWatchLanding landing = open(home("Big Rig Haven Groom"), "Market", MarketWatchLanding.class);
        shows(landing, R.id.update_price_button, "Update Price: 3.499");
        click(landing, R.id.search_button);
        MarketWatchList market = next(MarketWatchList.class);
        assertEquals("Market Watch: Big Rig Haven Groom", text(market, R.id.title_text));
        ListView list = market.findViewById(R.id.market_list_view);
        waitUntil("the nearby prices", () -> list.getVisibility() == View.VISIBLE);
        // More than two rows are required, so each sort check compares at least two pairs.
        assertTrue(list.getAdapter().getCount() > 2);
        assertTrue(isSorted(list, TMPrice::distanceAsDouble));
        Spinner sort = market.findViewById(R.id.sort_by_spinner);
        // Spinner position 0 sorts by price and position 1 by distance. Each order is polled,
        // since setSelection returning does not prove that the list has been sorted again.
        sort.setSelection(0);
        waitUntil("the sort by price", () -> isSorted(list, TMPrice::getFuelPriceAmount));
        sort.setSelection(1);
        waitUntil("the sort by distance", () -> isSorted(list, TMPrice::distanceAsDouble));

        // The landing screen stays under the market list, so its price button is clicked directly.
        click(landing, R.id.update_price_button);
        FuelPriceActivity price = next(FuelPriceActivity.class);
        assertEquals("3.499", text(price, R.id.fuel_price_edit));
        type(price, R.id.fuel_price_edit, "8.10");
        click(price, R.id.fuel_price_save);
        // 8.10 is refused with invalid_price_details and the screen stays open; 3.459 is then
        // saved and shows on the landing button.
        assertEquals(price.getString(R.string.invalid_price_details), alertMessage());
        type(price, R.id.fuel_price_edit, "3.459");
        click(price, R.id.fuel_price_save);
        closesBackTo(price, landing);
        shows(landing, R.id.update_price_button, "Update Price: 3.459");
    }

    @Test
    public void howFullParkingIsIsSet() {
        Parking parking = open(home("Big Rig Haven Groom"), "Parking", Parking.class);
        shows(parking, R.id.lot_size, "Lot Size: 110");
        // The lot starts at half, shown by the selected half drawable on medium_lot.
        assertEquals(R.drawable.half_radio_selected, drawable(parking, R.id.medium_lot));
        click(parking, R.id.full_lot);
        // Choosing full swaps the two drawables before anything is sent: full becomes selected and
        // half unselected.
        assertEquals(R.drawable.full_radio_selected, drawable(parking, R.id.full_lot));
        assertEquals(R.drawable.half_radio_not_selected, drawable(parking, R.id.medium_lot));
        click(parking, R.id.update_parking_button);
        waitUntil("the thanks", () -> "Thank you for helping the Fuelbook Community!".equals(ShadowToast.getTextOfLatestToast()));
        // After coming back to the screen, the drawables are polled until they show the saved full
        // status.
        comeBackTo(parking);
        waitUntil("the saved status", () -> drawable(parking, R.id.full_lot) == R.drawable.full_radio_selected
                && drawable(parking, R.id.medium_lot) == R.drawable.half_radio_not_selected);
    }

    /**
     * Native graphics mode lets Bitmap compress and decode real pixels, which the colour check in
     * assertRed depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCouponIsMadeWithAPictureFromTheCamera() throws Exception {
        CouponList coupons = open(home("Big Rig Haven Groom"), "Specials", CouponList.class);
        ListView list = coupons.findViewById(R.id.coupon_list_view);
        waitUntil("the specials", () -> list.getAdapter() != null);
        // The location starts with no coupons, so the saved coupon is the only row to tap later.
        assertEquals(0, list.getAdapter().getCount());
        type(coupons, R.id.coupon_name, "Free shower");
        type(coupons, R.id.coupon_expires, "2045-12-31");
        type(coupons, R.id.coupon_details, "With 50 gallons of diesel.");

        // the phone's camera app answers with a photo of the test's own
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A ResolveInfo registered for ACTION_IMAGE_CAPTURE makes the package manager report an
        // app that can take the capture request.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        String url = picture(coupons, R.id.coupon_take_picture, FuelbookManagerApp.LINK4_RESULT_NEW_IMAGE, request -> {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
            // The capture request names an output Uri in EXTRA_OUTPUT, and the photo is written
            // there. The answer returns null because the picture travels through that Uri.
            try (OutputStream out = app.getContentResolver().openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                photo(Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return null;
        });
        assertRed(url);

        click(coupons, R.id.coupon_save);
        tapRow(list, "Free shower");
        shows(coupons, R.id.coupon_details, "With 50 gallons of diesel.");
        // The saved coupon keeps the URL that picture returned.
        assertEquals(url, text(coupons, R.id.coupon_image_url));
        assertEquals("2045-12-31", text(coupons, R.id.coupon_expires));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCouponGetsAPhotoFromTheUsersPicturesThenIsDeleted() throws Exception {
        CouponList coupons = open(home("Prairie Star Amarillo East"), "Specials", CouponList.class);
        ListView list = coupons.findViewById(R.id.coupon_list_view);
        tapRow(list, "Free coffee with fill-up");
        shows(coupons, R.id.coupon_name, "Free coffee with fill-up");
        // Tapping the coupon fills the form, including its stored category in the spinner.
        assertEquals("Food (Rest, Fast Food, Deli)", ((Spinner) coupons.findViewById(R.id.coupon_category)).getSelectedItem());
        assertEquals(5, ((Spinner) coupons.findViewById(R.id.coupon_category)).getCount()); // the five CouponController names

        // The chosen photo is written to the cache directory, and the gallery answer points at it
        // with a file Uri.
        File chosen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chosen.jpg");
        try (OutputStream out = new FileOutputStream(chosen)) {
            photo(Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String url = picture(coupons, R.id.coupon_choose_photo, FuelbookManagerApp.LINK4_RESULT_GALLERY_IMAGE, request -> {
            assertEquals(Intent.ACTION_PICK, request.getAction());
            // The pick request must target the external images collection.
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, request.getData());
            return new Intent().setData(Uri.fromFile(chosen));
        });
        click(coupons, R.id.coupon_save);
        // The save is confirmed by its toast before the row is tapped again, so the reload can
        // show the new URL.
        waitUntil("the coupon saved", () -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        tapRow(list, "Free coffee with fill-up");
        waitUntil("the new picture", () -> text(coupons, R.id.coupon_image_url).equals(url));

        click(coupons, R.id.coupon_delete);
        // Deleting empties both the list and the coupon's form fields.
        waitUntil("the coupon gone", () -> list.getAdapter().getCount() == 0 && text(coupons, R.id.coupon_name).isEmpty());
    }

    @Test
    public void aboutShowsWhoIsSignedInAndLoggingOutEndsTheSession() {
        LocationHomeActivity home = home("Big Rig Haven Groom");
        About about = open(home, "About", About.class);
        assertEquals("Signed in as mgr.amarillo", text(about, R.id.about_user));
        // clickMenuItem fires the logout item without opening the menu.
        shadowOf(about).clickMenuItem(R.id.logout);
        next(MainActivity.class);
        // a screen left open under the sign-in screen is no way back in
        comeBackTo(home);
        next(MainActivity.class);
    }

    @Test
    public void aSessionLeftAloneForFifteenMinutesEnds() {
        LocationHomeActivity home = home("Big Rig Haven Groom");
        SharedPreferences session = home.getSharedPreferences("", Context.MODE_PRIVATE);
        // commit writes the stamp before the resume reads it. 14 minutes back starts no activity,
        // while 16 minutes back leads to MainActivity.
        session.edit().putLong("LoginController.time_stamp", System.currentTimeMillis() - 14 * 60_000).commit();
        comeBackTo(home);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        session.edit().putLong("LoginController.time_stamp", System.currentTimeMillis() - 16 * 60_000).commit();
        comeBackTo(home);
        next(MainActivity.class);
    }

    private static LocationDetailsActivity details() {
        return open(home("Big Rig Haven Groom"), "Location", LocationDetailsActivity.class);
    }

    /** Opens the number editor from a row of the location's details, types the value and saves it. */
    private static EditNumber editNumber(LocationDetailsActivity details, int row, String value) {
        click(details, row);
        EditNumber edit = next(EditNumber.class);
        type(edit, R.id.number_edit, value);
        click(edit, R.id.number_save);
        return edit;
    }

    /** From the location's details to the map with its pin. */
    private static UpdateGpsActivity pinScreen(LocationDetailsActivity details) {
        // The starting position is checked first, so both pin tests begin from the same
        // coordinates.
        shows(details, R.id.latlong_text, "35.2037, -101.1063");
        click(details, R.id.lat_long_layout);
        return next(UpdateGpsActivity.class);
    }

    private static GoogleMap map(UpdateGpsActivity gps) {
        // The callback runs later and a lambda cannot assign a local variable, so a one-element
        // array carries the map out of it.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) gps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The wait also requires a marker, because callers use getMarkers().get(0).
        waitUntil("the map", () -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    private static boolean isSorted(ListView list, ToDoubleFunction<TMPrice> key) {
        // Each adjacent pair is compared by the key. Equal keys pass, so ties in any order count
        // as sorted, and lists of zero or one item are sorted.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if (key.applyAsDouble((TMPrice) list.getAdapter().getItem(i - 1)) > key.applyAsDouble((TMPrice) list.getAdapter().getItem(i))) return false;
        }
        return true;
    }

    private static int drawable(Activity screen, int id) {
        // getCreatedFromResId gives the resource id that the button's current drawable was created
        // from.
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Answers an intent sent to another app with the result intent that is delivered back as
     * RESULT_OK; the answer may be null.
     */
    interface Device {
        Intent answer(Intent request) throws Exception;
    }

    /**
     * Opens the coupon picture screen with the button, lets the device answer its camera or
     * gallery request, accepts the picture and hands the uploaded picture's URL back to the
     * coupon screen; returns that URL.
     */
    private static String picture(CouponList coupons, int button, int requestCode, Device device) throws Exception {
        click(coupons, button);
        // The coupon screen started CouponImageEdit for a result. The request code tells the
        // camera flow from the gallery flow, and the recorded intent starts the picture screen by
        // hand.
        ShadowActivity.IntentForResult edit = shadowOf(coupons).getNextStartedActivityForResult();
        assertEquals(requestCode, edit.requestCode);
        CouponImageEdit picture = start(CouponImageEdit.class, edit.intent);
        click(picture, R.id.take_picture);
        ShadowActivity.IntentForResult request = shadowOf(picture).getNextStartedActivityForResult();
        // receiveResult hands the device's answer to the picture screen as a RESULT_OK result for
        // the request it sent.
        shadowOf(picture).receiveResult(request.intent, Activity.RESULT_OK, device.answer(request.intent));
        assertEquals(View.VISIBLE, picture.findViewById(R.id.accept).getVisibility());
        click(picture, R.id.accept);
        // The picture screen finishes once its upload ends, so isFinishing is polled as the end of
        // the upload.
        waitUntil("the upload", picture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picture).getResultCode());
        // The picture screen's result intent is passed on to the coupon screen, which puts the URL
        // into coupon_image_url.
        shadowOf(coupons).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(picture).getResultIntent());
        return text(coupons, R.id.coupon_image_url);
    }

    private static Bitmap photo(int color) {
        // The bitmap is 40 by 30 and filled with one colour; ARGB_8888 keeps full colour for the
        // later check.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        return photo;
    }

    /** The stand-in server serves the uploaded picture: the camera's red photo. */
    private static void assertRed(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            assertEquals(40, uploaded.getWidth());
            // The centre pixel at 20, 15 must be strongly red and weakly blue. The loose bounds
            // allow for JPEG compression at quality 90.
            assertTrue(Color.red(uploaded.getPixel(20, 15)) > 200 && Color.blue(uploaded.getPixel(20, 15)) < 60);
        }
    }
}
