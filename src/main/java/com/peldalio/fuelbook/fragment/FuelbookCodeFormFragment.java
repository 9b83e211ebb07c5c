/*
 * Lets the user register a discount code with first name, last name and email, or clear a code
 * already saved, using the "fuelbook" shared preferences as the record of which state applies.
 * onCreateView restores saved values and locks the fields when a code exists. currentCode then
 * decides whether the options menu offers submit or reset, and every text edit re-invalidates the
 * menu so onPrepareOptionsMenu can enable submit only when all fields are filled and the code has
 * the required length. Submit checks the email, then PostCodeFormTask posts the form off the main
 * thread, stores the returned token and details, and shows a success or error dialog. Reset
 * removes the stored keys and unlocks the form.
 */
package com.peldalio.fuelbook.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.utility.SoundHelper;
import com.peldalio.fuelbook.view.SearchFilterRowEditText;
import com.peldalio.fuelbookshared.controller.CodeSignupController;
import com.peldalio.fuelbookshared.controller.TMWebService;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMDiscountProgram;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.midario.khtoolbox.foundation.KHValidator;

public class FuelbookCodeFormFragment extends FBBaseFragment {

    /**
     * Row widgets for the four form inputs; PostCodeFormTask reads their text through the outer
     * instance because its own fields of the same names shadow these.
     */
    SearchFilterRowEditText first;
    SearchFilterRowEditText last;
    SearchFilterRowEditText code;
    SearchFilterRowEditText email;
    /**
     * Shown in place of scrollContainer while a submission is in flight, and swapped back in
     * onPostExecute.
     */
    View progBar;
    View scrollContainer;

    /**
     * Saved discount code, empty when none is stored; a non-empty value means the form is locked
     * and the menu offers reset instead of submit.
     */
    private String currentCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fuelbook_code_form, container, false);

        first = (SearchFilterRowEditText) rootView.findViewById(R.id.row_first_name);
        last = (SearchFilterRowEditText) rootView.findViewById(R.id.row_last_name);
        code = (SearchFilterRowEditText) rootView.findViewById(R.id.row_code);
        // The maximum length set here must stay equal to numDigits in onPrepareOptionsMenu, or the
        // submit item could never be enabled (for example a cap of 4 against a required length of
        // 5).
        if (((FBBaseActivity)getActivity()).isPFJWhiteLabel()) {
            code.setEditTextMaxLength(5);
        }
        else {
            code.setEditTextMaxLength(4);
        }

        email = (SearchFilterRowEditText) rootView.findViewById(R.id.row_email);

        email.setErrorEnabled(true);

        // All four rows share one watcher, so an edit in any of them triggers a menu refresh.
        first.addTextChangedListener(textWatcher);
        first.setOptionalVisibility(false);
        last.addTextChangedListener(textWatcher);
        last.setOptionalVisibility(false);
        code.addTextChangedListener(textWatcher);
        code.setOptionalVisibility(false);
        email.addTextChangedListener(textWatcher);
        email.setOptionalVisibility(false);

        // Same preference file and keys that the reset handler clears and PostCodeFormTask writes.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                "fuelbook", Context.MODE_PRIVATE);
        currentCode = sharedPref.getString("DiscountProgram", "");

        // A stored code means a registration already succeeded, so all inputs stay read-only until
        // the user resets.
        if (!currentCode.equals("")) {
            first.setEnabled(false);
            last.setEnabled(false);
            email.setEnabled(false);
            code.setEnabled(false);
        }
        // Missing keys fall back to empty text, which leaves a fresh form blank.
        first.setResultText(sharedPref.getString("DiscountFirst", ""));
        last.setResultText(sharedPref.getString("DiscountLast", ""));
        code.setResultText(currentCode);
        email.setResultText(sharedPref.getString("DiscountEmail", ""));

        progBar = rootView.findViewById(R.id.signup_progbar);
        // Hidden at start; it becomes visible only while PostCodeFormTask runs.
        progBar.setVisibility(View.GONE);
        scrollContainer = rootView.findViewById(R.id.signup_scroll);

        ((FBBaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((FBBaseActivity)getActivity()).getSupportActionBar().setTitle("Fuel Code");

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Only afterTextChanged acts: invalidating the menu makes onPrepareOptionsMenu recheck whether
     * submit may be enabled.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    /**
     * Returns true for every item, so the activity never treats these selections as unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (item.getItemId() == R.id.mi_submit) {
            SoundHelper.playOrangeButton(getActivity());
            // A null result means every check passed; otherwise the string is the message shown in
            // the dialog below.
            String errorString = validateEntries();

            if (errorString == null) {
                // The form is hidden during the request so it cannot be edited or resubmitted;
                // onPostExecute restores it.
                progBar.setVisibility(View.VISIBLE);
                scrollContainer.setVisibility(View.GONE);
                PostCodeFormTask pcft = new PostCodeFormTask();
                // Field text is captured in onPreExecute, on the main thread, before the request
                // starts.
                pcft.execute();
            } else {
                Resources r = getResources();
                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(getContext());
                builder.setTitle(r.getString(R.string.signup_error_title))
                        .setMessage(errorString)
                        .setCancelable(true)
                        .setPositiveButton(r.getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }

        } else if (item.getItemId() == R.id.mi_reset) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Are you sure?");
            builder.setMessage("Are you sure you want to delete your current Fuel Code?");
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // Removes the keys that a successful submission writes, plus showLiveMarket, so the
            // app returns to the no-code state.
            builder.setPositiveButton("Clear Code", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences sharedPref = getActivity().getSharedPreferences(
                            "fuelbook", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.remove("DiscountProgram");
                    editor.remove("DiscountToken");
                    editor.remove("DiscountEmail");
                    editor.remove("DiscountFirst");
                    editor.remove("DiscountLast");
                    editor.remove("allowsServiceOption");
                    editor.remove("showLiveMarket");

                    // commit writes synchronously, so the keys are gone before the form is
                    // unlocked below.
                    editor.commit();

                    first.setResultText("");
                    first.setEnabled(true);
                    last.setResultText("");
                    last.setEnabled(true);
                    code.setResultText("");
                    code.setEnabled(true);
                    email.setResultText("");
                    email.setEnabled(true);

                    // Clearing currentCode before invalidating the menu makes onCreateOptionsMenu
                    // inflate the submit menu instead of reset.
                    FuelbookCodeFormFragment.this.currentCode = "";
                    getActivity().invalidateOptionsMenu();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        return true;
    }

    /**
     * Collects the lowercased label of each invalid field and builds one message from them, or
     * returns null when the list is empty. Only the email is checked here; names and code are
     * gated by onPrepareOptionsMenu. For example, an invalid email gives the singular prompt, then
     * ": ", the lowercased email label and ".". The row's inline error is set or cleared on each
     * call, so a corrected email loses its old error.
     */
    private String validateEntries() {
        ArrayList<String> entries = new ArrayList<>();

        Resources r = getResources();

        // Validity comes from KHValidator's simple email check; the row was set to show errors in
        // onCreateView.
        if (!KHValidator.isValidEmailAddressSimple(email.getText())) {
            entries.add(r.getString(R.string.signup_email).toLowerCase(Locale.getDefault()));
            email.setErrorMessaged("Must be a valid email address.");
        } else {
            email.setErrorMessaged(null);
        }

        int size = entries.size();
        String returnString = null;

        if (size == 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(r.getString(R.string.signup_please_check_singular));
            sb.append(": ");

            sb.append(entries.get(0));

            sb.append(".");
            returnString = sb.toString();

        } else if (size > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(r.getString(R.string.signup_please_check_plural));
            sb.append(": ");

            // Entries are joined with ", " and no separator after the last, so labels a, b, c
            // become "a, b, c".
            for (int i = 0; i < size; i++) {
                sb.append(entries.get(i));

                if (i != size - 1) {
                    sb.append(", ");
                }
            }
            sb.append(".");
            returnString = sb.toString();
        }

        return returnString;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Chooses the whole menu from currentCode: a saved code gets the reset menu, otherwise the
        // submit menu.
        if (currentCode != null && currentCode.length() > 0)
            menuInflater.inflate(R.menu.reset, menu);
        else
            menuInflater.inflate(R.menu.submit, menu);
    }

    /**
     * Acts only when no code is saved, the case where the submit menu was inflated, so item 0 is
     * taken to be the submit item.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        if (currentCode == null || currentCode.length() == 0) {
            boolean codeValid = false;
            // if this is the PFJ white label, five digits, all others, four
            int numDigits = ((FBBaseActivity)getActivity()).isPFJWhiteLabel() ? 5 : 4;

            // Every field must be non-empty and the code exactly numDigits long; with numDigits 4,
            // names and email filled and a code of "123", the result is false and submit stays
            // disabled.
            codeValid = first.getText().length() > 0 &&
                        last.getText().length() > 0 &&
                        email.getText().length() > 0 &&
                        code.getText().length() == numDigits;
            codeValid = codeValid && !code.getText().equals(currentCode);

            menu.getItem(0).setEnabled(codeValid);
        }
    }

    /**
     * Does the network post and first save on a background thread, then updates the UI back on the
     * main thread. Its fields hold the form text read in onPreExecute, so doInBackground never
     * touches the views.
     */
    public class PostCodeFormTask extends AsyncTask<Void, Void, HashMap<String, String>> {

        String first;
        String last;
        String email;
        String code;
        Context appContext;

        @Override
        protected void onPreExecute() {
            first = FuelbookCodeFormFragment.this.first.getText();
            last = FuelbookCodeFormFragment.this.last.getText();
            email = FuelbookCodeFormFragment.this.email.getText();
            code = FuelbookCodeFormFragment.this.code.getText();
            // The application context is kept because the background work needs no UI and may
            // outlive the activity.
            appContext = getActivity().getApplicationContext();
        }

        @Override
        protected HashMap<String, String> doInBackground(Void... params) {
            // The result map signals success by holding "TOKEN"; otherwise onPostExecute looks for
            // an "ERROR" entry to pick its message.
            HashMap<String, String> returnMap = CodeSignupController.postSignupCodeFormToServer(appContext, first, last, email, code);

            if (returnMap.containsKey("TOKEN")) {
                // ensure that the discount program is saved in this shared preference file for
                // the purposes of the API referencing in this thread
                String token = returnMap.get("TOKEN");
                // Boolean.valueOf gives false for a missing value or anything other than "true" in
                // any letter case.
                boolean allowsServiceOption = Boolean.valueOf(returnMap.get("allowsServiceOption"));
                SharedPreferences sharedPref = appContext.getSharedPreferences(
                        "fuelbook", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("DiscountProgram", code);
                editor.putString("DiscountToken", token);
                editor.putString("DiscountEmail", email);
                editor.putString("DiscountFirst", first);
                editor.putString("DiscountLast", last);
                editor.putBoolean("allowsServiceOption", allowsServiceOption);
                editor.commit();

                // now get the discount program to determine whether we should show the live market
                TMDiscountProgram program = TMWebService.getDiscountProgram(appContext, FuelbookApplicationType.NORMAL);
                if (program != null) {
                    sharedPref.edit()
                            .putBoolean("showLiveMarket", !program.getHideMarket())
                            .apply();
                }
            }

            return returnMap;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> returnMap) {
            super.onPostExecute(returnMap);
            // The fragment may have been detached while the request ran; without this check the
            // calls below that need the activity would fail.
            if (getActivity() == null) {
                return;
            }
            progBar.setVisibility(View.GONE);
            scrollContainer.setVisibility(View.VISIBLE);

            // Writes the same values again on the main thread through the activity's preferences
            // before reporting success.
            if (returnMap.containsKey("TOKEN")) {
                String token = returnMap.get("TOKEN");
                boolean allowsServiceOption = Boolean.valueOf(returnMap.get("allowsServiceOption"));
                SharedPreferences sharedPref = getActivity().getSharedPreferences(
                        "fuelbook", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("DiscountProgram", code);
                editor.putString("DiscountToken", token);
                editor.putString("DiscountEmail", email);
                editor.putString("DiscountFirst", first);
                editor.putString("DiscountLast", last);
                editor.putBoolean("allowsServiceOption", allowsServiceOption);
                editor.commit();

                // The analytics event is logged only while the fragment still has a context.
                if (getContext() != null) {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                    mFirebaseAnalytics.logEvent("fuel_code_entry", null);
                }

                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Success!")
                        .setCancelable(true)
                        .setMessage(getResources().getString(R.string.code_signup_initial_thanks))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // OK closes the dialog and then leaves the screen through the
                                // activity's back handling.
                                getActivity().onBackPressed();
                            }
                        });

                // The dialog is skipped if the activity is finishing; the values are saved either
                // way.
                if (!getActivity().isFinishing()) {
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                String error = returnMap.get("ERROR");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String title, message;

                // The web service's "Invalid Code" error (the server's 409), in any letter case, gets
                // a message naming the code. Any other error, or no error at all, gets the generic
                // retry message.
                if (error != null && error.equalsIgnoreCase("Invalid Code") ) {
                    title = "Invalid Code";
                    message = "The code you entered, " + code + " is not valid";
                }
                else
                {
                    title = "Error!";
                    message = "There was a problem with your request; please try again.";
                }
                builder.setTitle(title).setMessage(message);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                // The form stays visible with the user's text, so the entries can be corrected and
                // submitted again.
                alert.show();
            }
        }
    }
}
