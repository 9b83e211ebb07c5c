package com.peldalio.fuelbook.activity;

import com.peldalio.fuelbookmanager.FuelbookManagerApp;
import com.peldalio.fuelbookmanager.MainActivity;

import org.robolectric.annotation.Config;

/**
 * Not a test: RunApp for the manager app, under its own Application, starting at its sign-in screen
 * (or -Dactivity=...). Run: mvn -q -Prun test -Dtest=RunManager
 */
@Config(application = FuelbookManagerApp.class)
public class RunManager extends RunApp {

    @Override
    protected String defaultActivity() {
        // The manager app's own sign-in MainActivity, not the one in the fuelbook package.
        return MainActivity.class.getName();
    }
}
