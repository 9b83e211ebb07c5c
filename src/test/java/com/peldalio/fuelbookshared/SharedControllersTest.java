/*
 * Exercises the shared search, location, login and signup controllers against StubServer, which
 * the SERVER rule starts once for the class and stops after it. Each test begins with
 * StubServer.reset(), so the phone number written in one test is not read by another. Every
 * controller call gets the same WebContext, whose baseURL comes from the url_base string resource,
 * so requests go wherever that resource points. The controllers are called on the test thread and
 * their return values are asserted directly.
 */
package com.peldalio.fuelbookshared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldalio.fuelbookshared.controller.CodeSignupController;
import com.peldalio.fuelbookshared.controller.FuelPriceSearchController;
import com.peldalio.fuelbookshared.controller.StateController;
import com.peldalio.fuelbookshared.controller.TMLocationController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMChain;
import com.peldalio.fuelbookshared.model.TMLocation;
import com.peldalio.fuelbookshared.model.TMPrice;
import com.peldalio.fuelbookshared.model.TMState;
import com.peldalio.fuelbookshared.model.TMTrucker;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import net.midario.StandInServer;

import stubserver.StubServer;

/** The shared controllers' jobs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SharedControllersTest {

    // west of Amarillo, TX
    private static final double LAT = 35.19;
    private static final double LON = -101.83;

    /**
     * Built on Robolectric's application so that getString can resolve the test build's resources.
     * JUnit creates a new test object for each test method, so each test gets its own instance.
     */
    private final WebContext context = new WebContext(RuntimeEnvironment.getApplication());

    @ClassRule
    public static final StandInServer SERVER = new StandInServer();

    @Before
    public void freshData() {
        StubServer.reset();
    }

    @Test
    public void nearbyPricesSortByPriceAndByDistance() {
        FuelPriceSearchController search = new FuelPriceSearchController(context, FuelbookApplicationType.NORMAL);
        // The sort setters below are followed by getDisplayedResults with no further search call,
        // so both orderings come from this one search's results.
        search.quickSearch(context, LAT, LON);

        search.setSortByFuelPrice();
        List<TMPrice> byPrice = search.getDisplayedResults();
        // More than two results keeps the pairwise loop meaningful; with zero or one result it
        // would pass without checking anything.
        assertTrue(byPrice.size() > 2);
        for (int i = 1; i < byPrice.size(); i++) {
            // Adjacent pairs must be non-decreasing, so tied prices pass in either order.
            assertTrue(byPrice.get(i - 1).getFuelPriceAmount() <= byPrice.get(i).getFuelPriceAmount());
        }

        search.setSortByDistance();
        List<TMPrice> byDistance = search.getDisplayedResults();
        // The nearest result must be id 105, which ties this check to the server's data for this
        // point.
        assertEquals(105, byDistance.get(0).getId());
        for (int i = 1; i < byDistance.size(); i++) {
            assertTrue(byDistance.get(i - 1).distanceAsDouble() <= byDistance.get(i).distanceAsDouble());
        }
    }

    @Test
    public void aPowerSearchKeepsOnlyTheChosenStateAndChain() {
        FuelPriceSearchController search = new FuelPriceSearchController(context, FuelbookApplicationType.NORMAL);
        ArrayList<TMState> states = new ArrayList<>();
        // Only Texas is selected, which is why each location below must report TX.
        states.add(new TMState("Texas", "TX", StateController.StateType.US));
        search.setSelectedStates(states);
        ArrayList<TMChain> chains = new ArrayList<>();
        // The chain objects come from the server's own list instead of being built here, so the
        // selection carries whatever the server returns for id 3.
        for (TMChain chain : TMWebService.getAllChains(context, FuelbookApplicationType.NORMAL)) {
            if (chain.getId() == 3) chains.add(chain);
        }
        search.setSelectedChains(chains);

        List<TMPrice> results = search.powerSearch(context, LAT, LON);
        // A non-empty result is required so the loop cannot pass by checking nothing.
        assertFalse(results.isEmpty());
        for (TMPrice price : results) {
            TMLocation location = price.getFuelPriceLocation();
            assertEquals("TX", location.getState());
            assertEquals(3, location.getChain().getId());
        }
    }

    @Test
    public void aLocationUpdateIsReadBack() {
        TMLocationController controller = new TMLocationController(106, FuelbookApplicationType.MANAGER);
        assertEquals("Big Rig Haven Groom", controller.getLocation(context).getName());
        // updatePhoneNumber reports success as a boolean. A false value fails the test before the
        // read-back.
        assertTrue(controller.updatePhoneNumber(context, "(806) 555-0199"));
        // The controller is reset to the same id before the second getLocation, so the assertion
        // checks the location as read after a reset, not the state the update left in the
        // controller.
        controller.resetWithLocationId(106);
        assertEquals("(806) 555-0199", controller.getLocation(context).getPhoneNumber());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        // A refused login still returns a TMTrucker. The reason is carried by getError rather than
        // by a null or an exception.
        TMTrucker refused = TMWebService.loginTruckerForManagerApp(context, "mgr.amarillo", "wrong");
        assertEquals(TMTrucker.TruckerManagerLoginError.PASSWORD_ERROR, refused.getError());
    }

    @Test
    public void anUnknownFuelCodeComesBackAsTheServersError() {
        // The result is a map, and the server's error text is read from its ERROR key.
        assertEquals("Invalid Code", CodeSignupController.postSignupCodeFormToServer(context,
                "Pat", "Driver", "pat@example.com", "NOPE").get("ERROR"));
    }
}
