/*
 * Creates a trucker from a fleet card number through the web service, stores its id in shared
 * preferences, and later reloads or forgets that stored trucker. Every member is static and shares
 * one error slot. Each operation that can fail writes a TruckerError there; hasError peeks at it,
 * and getError returns it and resets it to NO_ERROR. Read the error right after the call that set
 * it, since the next such call overwrites it. A stored id of -1 means no trucker.
 */
package com.peldalio.fuelbookshared.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMTrucker;

import net.midario.khtoolbox.foundation.KHCheckDigit;

/** This class controls all interaction between a TMTrucker and the
 *  rest of the system. Creation of the trucker is done through
 *  the public facing class method createTrucker.
 */
public class TMTruckerController {

    private static final String TAG = TMTruckerController.class.getSimpleName();

    /**
     * createTrucker runs the check-digit test only on card strings of exactly this length.
     */
    public static final int FLEET_ONE_CARD_LENGTH = 19;

    //Preferences keys to search for the ID
    private static final String TRUCKER_ID_PREFS = "store.a.trucker!";
    private static final String TRUCKER_ID = "TMTrucker.id";
    /**
     * Sentinel for no stored trucker; removeStoredTrucker writes it, and hasStoredTrucker compares
     * against -1.
     */
    private static final long   DEFAULT_ID = -1;
    /**
     * Last error recorded by a static operation; starts as NO_ERROR.
     */
    private static TruckerError _error = TruckerError.NO_ERROR;

    /**
     * Checks run in order: null context, then null or wrong-length card, then check digit, then
     * the web call. Only a non-null web result stores its id and clears the error. For example, an
     * 18-character card returns null with CARD_LENGTH_ERROR and never contacts the service.
     */
    public static TMTrucker createTrucker (Context context, String cardNumber) {

        TMTrucker result = null;

        if (context == null) _error = TruckerError.NULL_CONTEXT;
        else if (cardNumber != null && cardNumber.length() == FLEET_ONE_CARD_LENGTH) {

            if (!KHCheckDigit.ValidNumber(cardNumber)) _error = TruckerError.INVALID_CARD;
            else {

                //create the trucker via the web service
                result = TMWebService.createTrucker(context, cardNumber);

                if (result == null) _error = TruckerError.WEB_SERVICE_ERROR;
                else {

                    //write the trucker ID to SP
                    SharedPreferences sp = context.getSharedPreferences(TRUCKER_ID_PREFS, 0);
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putLong(TRUCKER_ID, result.getId());
                    spe.commit();
                    _error = TruckerError.NO_ERROR;
                }
            }
        }
        else _error = (cardNumber == null) ?
                TruckerError.NULL_CARD_ERROR :
                TruckerError.CARD_LENGTH_ERROR;

        return result;
    }

    /**
     * Read-and-clear: a second call right after this one returns NO_ERROR.
     */
    public static TruckerError getError () {

        TruckerError error = _error;
        _error = TruckerError.NO_ERROR;
        return error;
    }

    /**
     * Peeks without clearing.
     */
    public static boolean hasError () { return _error != TruckerError.NO_ERROR; }

    //Allows anyone with this class to try to recreate a trucker
    public static TMTrucker getStoredTrucker(Context context){

        TMTrucker result;

        if (context == null) {

            _error = TruckerError.NULL_CONTEXT;
            result = null;
        }
        else {

            // The id is sent as read, including -1 when nothing is stored; hasStoredTrucker can be
            // checked first.
            long tckID = getTruckerIdFromPrefs(context);
            Log.d(TAG, "at getStoredTrucker, the prefs id: " + tckID);
            // Always looks up with the NORMAL application type.
            result = TMWebService.getTruckerById(context, tckID, FuelbookApplicationType.NORMAL);
            Log.d(TAG, "and the response from web: " + result);
            _error = (result == null) ? TruckerError.WEB_SERVICE_ERROR : TruckerError.NO_ERROR;
        }

        return result;
    }

    /**
     * Overwrites the id with the sentinel rather than removing the key, which hasStoredTrucker
     * then reads as no trucker. A null context does nothing and leaves the error unchanged.
     */
    public static void removeStoredTrucker (Context context) {

        if (context != null) {

            SharedPreferences sp = context.getSharedPreferences(TRUCKER_ID_PREFS, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sp.edit();
            editor.putLong(TRUCKER_ID, DEFAULT_ID);
            editor.commit();
        }
    }

    /**
     * Unlike the other methods, a null context here both records NULL_CONTEXT and throws.
     */
    public static boolean hasStoredTrucker (Context context) throws RuntimeException {

        if (context == null) {

            _error = TruckerError.NULL_CONTEXT;
            throw new RuntimeException("TMTruckerController.hasStoredTrucker(Context) was called with a null context.");
        }
        else return getTruckerIdFromPrefs(context) != -1;
    }

    private static long getTruckerIdFromPrefs (Context context) {

        return context.getSharedPreferences(TRUCKER_ID_PREFS, Context.MODE_PRIVATE)
            .getLong(TRUCKER_ID, DEFAULT_ID);
    }

    /**
     * Each constant carries a message that toString also returns, so printing an error shows its
     * message.
     */
    public enum TruckerError {

        NO_ERROR ("No error."),
        CARD_LENGTH_ERROR ("The card is of an inappropriate length."),
        NULL_CARD_ERROR ("The card string passed in is null."),
        WEB_SERVICE_ERROR ("Error retrieving trucker data from web service."),
        INVALID_CARD ("The provided card number is invalid."),
        NO_STORED_TRUCKER ("There is no trucker stored on the device."),
        NULL_CONTEXT ("The context provided was null.");

        private final String _errorMessage;

        TruckerError (String message) {

            _errorMessage = message;
        }

        public String getErrorMessage () {

            return _errorMessage;
        }

        public String toString () {

            return _errorMessage;
        }
    }
}
