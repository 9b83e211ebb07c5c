package com.peldalio.fuelbook.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.formasytems.fuelbook.WebRequestableContext;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMApp;

/**
 * The app's own settings from the server (its TMApp record): support e-mail, quick-dial title and
 * welcome image. Each getter answers null until load has run.
 */
public class TMAppConfiguration {

    /**
     * Kept for the life of the process; a failed load keeps the previous record.
     */
    private static TMApp app;

    /**
     * Blocking web call, so it runs off the main thread. A welcome image URL other than the stored
     * one is stored and marked as not seen yet.
     */
    public static void load(Context context) {
        // White-label builds ask for the QUICK app's record, all others for NORMAL.
        FuelbookApplicationType type = ((WebRequestableContext) context).isWhiteLabel()
                ? FuelbookApplicationType.QUICK : FuelbookApplicationType.NORMAL;
        TMApp loaded = TMWebService.getShowTMAppRequest(context, type);
        // A failed call leaves both the record and the stored welcome URL unchanged.
        if (loaded == null) {
            return;
        }
        app = loaded;
        String url = loaded.getStringURLForWelcomeImage();
        SharedPreferences prefs = context.getSharedPreferences(FuelbookInternalConstants.FUELBOOK_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Only a changed URL resets the seen flag, so the same image is not shown again on every
        // launch. A null URL keeps the stored one.
        if (url != null && !url.equals(prefs.getString(FuelbookInternalConstants.WELCOME_URL, null))) {
            prefs.edit().putString(FuelbookInternalConstants.WELCOME_URL, url)
                    .putBoolean(FuelbookInternalConstants.DID_SEE_WELCOME, false).apply();
        }
    }

    public static String supportEmailTo() {
        return app == null ? null : app.getSupportEmailTo();
    }

    public static String supportEmailSubject() {
        return app == null ? null : app.getSupportEmailSubject();
    }

    public static String supportEmailMessage() {
        return app == null ? null : app.getSupportEmailMessage();
    }

    public static String directoryTitle() {
        return app == null ? null : app.getDirectoryTitle();
    }
}
