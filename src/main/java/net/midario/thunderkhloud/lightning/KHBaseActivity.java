package net.midario.thunderkhloud.lightning;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import net.midario.thunderkhloud.R;

import timber.log.Timber;

/**
 * This is a base activity class for basic functionality at the Activity level
 */
public class KHBaseActivity extends AppCompatActivity {

    //region Convenience view-related methods

    /**
     * Convenience method to convert dps to pixels. Note, this does NOT use scaledDensity
     */
    public int dpToPixels(final float dp) {
        // Uses density, not scaledDensity, so the result ignores the user's font-size setting.
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 1.5 gives
        // 15.5, which becomes 15.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * The inverse of dpToPixels, but returns an unrounded float.
     */
    public float pixelsToDP(int pixels) { return pixels / getResources().getDisplayMetrics().density; }

    /**
     * Convenience method to cause a forced keyboard hide for an activity
     */
    public void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Super simple method to check if an application is installed on the device
     *
     * @param uri - the package name to look up
     * @return true if the package is installed
     */
    public boolean isAppWithPackageInstalledOnDevice(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            // Only the throw matters here; the returned PackageInfo is discarded.
            pm.getPackageInfo(uri, PackageManager.GET_META_DATA);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Get global rect for view (absolute position)
     */
    public Rect getGlobalRectForView(View view) {
        Rect r = new Rect();
        // Fills r in window-absolute coordinates; the boolean result saying whether any part is
        // visible is ignored.
        view.getGlobalVisibleRect(r);
        return r;
    }

    /**
     * Received device screen dimensions
     */
    public int getScreenWidthInPixels() {
        return screenDimensionsInPixels().x;
    }
    public int getScreenHeightinPixels() {
        return screenDimensionsInPixels().y;
    }
    public Point screenDimensionsInPixels() {
        // getSize on the default display may leave out areas taken by system decorations such as
        // the navigation bar.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Listen to and handle view layout when a view gets laid out. A good use
     * for this is to not animate something until it has it's correct frame
     * set in the layout hierarchy.
     *
     * @param view - the view to watch
     */
    public void listenForLayoutForView(final View view) {
        // The listener removes itself on the first layout, so viewDidLayout fires once for each
        // call to this method.
        view.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Implementation of the getViewTreeObserver listener
                    @Override
                    public void onGlobalLayout() {
                        // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN); older
                        // versions must use the older name.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        // view will have the real height and width now
                        viewDidLayout(view);
                    }

                });
    }

    /**
     * Use this method when listening for layout for a view using the above
     * method, listenForLayoutForView.
     *
     * @param view - the view that was laid out
     */
    public void viewDidLayout(View view) {
        // Subclasses override this hook; the base version only logs.
        Timber.d("viewDidLayout! No need to call super; just over ride in Activity");
    }

    //endregion
    //region Regular user-level helpers/errors

    /**
     * Show toast!
     *
     * @param id - resource of string to show
     * @param isShort - true for a short toast, false for a long one
     */
    protected void showToastWithMessageResourceAndIsShort(int id, boolean isShort ) {
        // getString throws Resources.NotFoundException if the id is not a valid string resource.
        showToastWithMessageStringAndIsShort(getString(id), isShort);
    }

    protected void showToastWithMessageStringAndIsShort(String string, boolean isShort ) {
        int duration = isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        Toast.makeText(this, string, duration).show();
    }

    /**
     * Display a standard error view with an error message. Are you sure you're not just
     * looking for a simple showToast?
     *
     * @param titleResource - resource of string to use on title
     * @param messageResource - resource of string to use on message
     */
    protected void displayErrorAlertWithTitleAndMessageResources(final int titleResource, final int messageResource) {

        // Set the title
        final String title = getString(titleResource);

        // Set the messsage body
        final String message = getString(messageResource);

        displayErrorAlertWithTitleAndMessage(title, message);
    }

    /**
     * Display a standard error view with an error title and message via strings
     *
     * @param title - the string title
     * @param message - the string message
     */
    protected void displayErrorAlertWithTitleAndMessage(final String title, final String message) {

        // Posting to the UI thread allows this to be called from background callbacks such as
        // network responses.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Create alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(KHBaseActivity.this);
                // Set the title
                builder.setTitle(title);
                // Set the message body
                builder.setMessage(message);
                // Add a normal button that just dismisses the alert
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel, not dismiss, so any cancel listener on the dialog also runs.
                        dialog.cancel();
                    }
                });
                // Create the error dialog and show it!
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Display a standard error alert given a title string resource and a message that has already been loaded from a string
     *
     * @param title - normal string resource title
     * @param message - string that has already been pre-loaded
     */
    protected void displayErrorAlertWithTitleAndExternalMessage(final int title, final String message) {
        String finalTitle = getString(title);
        displayErrorAlertWithTitleAndMessage(finalTitle, message);
    }

    /**
     * The int message is passed to setMessage, which treats it as a string resource id; title is
     * resolved here with getString.
     */
    protected void displayErrorAlertWithTitleAndMessageUsingClickHandler(final int title, final int message, final DialogInterface.OnClickListener yesHandler) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Create alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(KHBaseActivity.this);
                // Set the title
                builder.setTitle(getString(title));
                // Set the message body
                builder.setMessage(message);

                // Add a button that uses the given click handler
                builder.setPositiveButton(R.string.ok, yesHandler);

                // Create the error dialog and show it!
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    //endregion
    //region Other system handlers

    public String getWiFiMacAddress() {
        // getSystemService may return null on devices without Wi-Fi, which would throw at
        // getConnectionInfo.
        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String addr = info.getMacAddress();
        return addr;
    }

    public String getDeviceDisplayWidthInPixelsString() {
        // Concatenating with "" converts the int to its decimal string, for example 1080 becomes
        // "1080".
        return "" + getScreenWidthInPixels();
    }

    public String getDeviceDisplayHeightInPixelsString() {
        return "" + getScreenHeightinPixels();
    }

    //endregion
    //region Basic KHLoud View Controllers

    protected void startAnimatedActivityTransition(Intent intent) {
        // Scene-transition options take effect only when the window supports activity transitions;
        // otherwise the activity starts normally.
        ActivityCompat.startActivity(this, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
    }


    protected void startAnimatedActivityTransitionForResult(Intent intent, int requestId) {
        ActivityCompat.startActivityForResult(this, intent, requestId, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
    }

    //endregion

}
