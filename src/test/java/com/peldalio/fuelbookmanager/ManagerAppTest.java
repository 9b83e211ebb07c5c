package com.peldalio.fuelbookmanager;

import static com.peldalio.fuelbookmanager.Ui.alertMessage;
import static com.peldalio.fuelbookmanager.Ui.click;
import static com.peldalio.fuelbookmanager.Ui.next;
import static com.peldalio.fuelbookmanager.Ui.signIn;
import static com.peldalio.fuelbookmanager.Ui.start;
import static com.peldalio.fuelbookmanager.Ui.tapRow;
import static com.peldalio.fuelbookmanager.Ui.text;
import static com.peldalio.fuelbookmanager.Ui.type;
import static com.peldalio.fuelbookmanager.Ui.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalio.fuelbookmanager.controller.LoginController;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The manager app's jobs, each through its real screens from the sign-in screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FuelbookManagerApp.class)
public class ManagerAppTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void freshData() {
        StubServer.reset();
    }

    @Test
    public void aWrongPasswordIsRefusedThenANewManagerMustChangeThePassword() {
        MainActivity main = start(MainActivity.class, null);
        type(main, R.id.login_username, "mgr.walcott");
        type(main, R.id.login_password, "nope");
        click(main, R.id.login_button);
        assertEquals(LoginController.LoginError.PASSWORD_ERROR.getErrorMessage(), alertMessage());

        type(main, R.id.login_password, "TempPass1");
        click(main, R.id.login_button);
        PasswordReset reset = next(PasswordReset.class);
        type(reset, R.id.new_password, "Walcott1");
        type(reset, R.id.confirm_password, "Walcott2");
        click(reset, R.id.reset_password_button);
        assertEquals(reset.getString(R.string.password_match_error), alertMessage());
        type(reset, R.id.new_password, "Short1");
        type(reset, R.id.confirm_password, "Short1");
        click(reset, R.id.reset_password_button);
        assertEquals(reset.getString(R.string.password_length_error, 8), alertMessage());
        type(reset, R.id.new_password, "Walcott2025");
        type(reset, R.id.confirm_password, "Walcott2025");
        click(reset, R.id.reset_password_button);
        next(LocationList.class);
        assertTrue(reset.isFinishing());

        // the server took it: the new password now leads straight to the locations
        signIn("mgr.walcott", "Walcott2025");
    }

    @Test
    public void aLocationIsPickedAndItsHomeGridOpens() {
        LocationList list = signIn("mgr.amarillo", "Plains#Fuel24");
        ListView rows = list.findViewById(R.id.location_list_view);
        waitUntil("the managed locations", () -> rows.getVisibility() == View.VISIBLE);
        assertEquals(3, rows.getAdapter().getCount());
        tapRow(rows, "Big Rig Haven Groom");
        LocationHomeActivity home = next(LocationHomeActivity.class);
        assertEquals("Fuelbook: Big Rig Haven Groom", text(home, R.id.title_text));
        GridView grid = home.findViewById(R.id.home_grid);
        List<String> icons = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            icons.add(((TextView) grid.getChildAt(i).findViewById(R.id.home_icon_label)).getText().toString());
        }
        assertEquals(List.of("Location", "Market", "Parking", "Specials", "About"), icons);
    }
}
