/*
 * Collects a first name, last name, phone and email for a card application and posts them to the
 * server. Watchers on all four fields call invalidateOptionsMenu after every edit, so
 * onPrepareOptionsMenu enables submit only while all four are non-empty. Submitting runs
 * validateEntries, which marks each bad field and returns a combined message, or null when
 * everything passes. On null the form is hidden behind a progress bar and PostCardFormTask sends
 * the values. Its result either adds a success layout with a thank-you dialog that goes back on
 * OK, or restores the form with an error dialog.
 */
package com.peldalio.fuelbook.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.utility.SoundHelper;
import com.peldalio.fuelbook.view.SearchFilterRowEditText;
import com.peldalio.fuelbookshared.controller.SavingsController;

import java.util.ArrayList;

import net.midario.khtoolbox.foundation.KHValidator;

public class SavingsSignupFragment extends FBBaseFragment
{
    private SearchFilterRowEditText firstName;
    private SearchFilterRowEditText lastName;
    private SearchFilterRowEditText phone;
    private SearchFilterRowEditText email;
    private PhoneNumberFormattingTextWatcher phoneNumberFormattingTextWatcher = new PhoneNumberFormattingTextWatcher()
    {
        @Override
        public synchronized void afterTextChanged(Editable s)
        {
            super.afterTextChanged(s);
            getActivity().invalidateOptionsMenu();
        }
    };

    /**
     * Only afterTextChanged does anything, and it makes onPrepareOptionsMenu recompute whether
     * submit is enabled.
     */
    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            getActivity().invalidateOptionsMenu();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view =  inflater.inflate(R.layout.savings_signup, container, false);

        firstName = view.findViewById(R.id.row_first_name);
        // Each row shows its error line and hides its optional marker, since validateEntries
        // treats all four fields as required.
        firstName.setErrorEnabled(true);
        firstName.setOptionalVisibility(false);

        lastName = view.findViewById(R.id.row_last_name);
        lastName.setErrorEnabled(true);
        lastName.setOptionalVisibility(false);

        phone = view.findViewById(R.id.row_phone);
        phone.setErrorEnabled(true);
        phone.setOptionalVisibility(false);

        email = view.findViewById(R.id.row_email);
        email.setErrorEnabled(true);
        email.setOptionalVisibility(false);

        firstName.addTextChangedListener(textWatcher);
        lastName.addTextChangedListener(textWatcher);
        // The phone field gets the formatting watcher in place of the plain one; it still
        // refreshes the menu.
        phone.addTextChangedListener(phoneNumberFormattingTextWatcher);
        email.addTextChangedListener(textWatcher);

        ((FBBaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            getActivity().onBackPressed();
        }
        else if(item.getItemId() == R.id.mi_submit)
        {
            SoundHelper.playOrangeButton(getContext());

            // Null means every field passed; otherwise it holds the text for the alert.
            String errors = validateEntries();
            if (errors == null)
            {
                // The form is hidden and the progress bar shown until the task finishes; on
                // failure they are restored.
                getView().findViewById(R.id.signup_progbar).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.signup_scroll).setVisibility(View.GONE);
                new PostCardFormTask().execute();
                // The keyboard is dismissed through each field's window token once the task has
                // started.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(firstName.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(lastName.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(phone.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
            }
            else
            {
                Resources r = getResources();
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(r.getString(R.string.signup_error_title)).setMessage(errors).setCancelable(true).setPositiveButton(r.getString(R.string.OK), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        // Returns true for every item, including ones this fragment does not handle.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.submit, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Index 0 is the item from R.menu.submit. It is enabled only when all four fields hold at
        // least one character, and the finer checks are left to validateEntries.
        menu.getItem(0).setEnabled(firstName.getText().length() > 0 && lastName.getText().length() > 0 && email.getText().length() > 0 &&  phone.getText().length() > 0);
    }

    /**
     * Checks the fields in a fixed order: first name, last name, phone, email. It sets or clears
     * each row's error, so errors from an earlier attempt do not linger. A field fails when it is
     * empty or equals its hint string, and phone and email must also pass the KHValidator checks.
     */
    private String validateEntries()
    {
        ArrayList<String> invalidFieldNames = new ArrayList<>();
        Resources r = getResources();

        String hint, text;
        String allInvalidTextFields = null;

        // first name
        hint = r.getString(R.string.signup_firstname_hint);
        text = firstName.getText();

        // Text equal to the hint counts as empty.
        if(text.equals("") || text.equals(hint))
        {
            invalidFieldNames.add(r.getString(R.string.signup_firstname).toLowerCase());
            firstName.setErrorMessaged("First name cannot be empty.");
        }
        else
        {
            firstName.setErrorMessaged(null);
        }

        // last name
        hint = r.getString(R.string.signup_lastname_hint);
        text = lastName.getText();

        if(text.equals("") || text.equals(hint))
        {
            invalidFieldNames.add(r.getString(R.string.signup_lastname).toLowerCase());
            lastName.setErrorMessaged("Last name cannot be empty.");
        }
        else
        {
            lastName.setErrorMessaged(null);
        }

        // phone number
        hint = r.getString(R.string.signup_phone_hint);
        text = phone.getText();

        // The empty and hint checks come first, so the validator only judges other input.
        if(text.equals("") || text.equals(hint) || !KHValidator.isValidNorthAmericanPhoneNumber(text))
        {
            invalidFieldNames.add(r.getString(R.string.signup_phone).toLowerCase());
            phone.setErrorMessaged("Must be a valid phone number.");
        }
        else
        {
            phone.setErrorMessaged(null);
        }


        // email

        hint = r.getString(R.string.signup_email_hint);
        text = email.getText();

        if(text.equals("") || text.equals(hint) || !KHValidator.isValidEmailAddressSimple(text))
        {
            invalidFieldNames.add(r.getString(R.string.signup_email).toLowerCase());
            email.setErrorMessaged("Must be a valid email");
        }
        else
        {
            email.setErrorMessaged(null);
        }

        // build appropriate string

        int size = invalidFieldNames.size();
        StringBuilder sb;
        // Example: if only the phone fails, the result is the singular prefix, ": ", the
        // lowercased phone label and "."; if first name and email fail, it is the plural prefix,
        // ": ", the first-name label, ", ", the email label and ".".
        if (size == 1)
        {
            sb = new StringBuilder();
            sb.append(r.getString(R.string.signup_please_check_singular));
            sb.append(": ");
            sb.append(invalidFieldNames.get(0));
            sb.append(".");
            allInvalidTextFields = sb.toString();
        }
        else if (size > 1)
        {
            sb = new StringBuilder();
            sb.append(r.getString(R.string.signup_please_check_plural));
            sb.append(": ");
            for (int i = 0; i < size; i++)
            {
                sb.append(invalidFieldNames.get(i));
                // A separator follows every label but the last, so the period comes straight after
                // the final label.
                if (i != size - 1)
                {
                    sb.append(", ");
                }
            }
            sb.append(".");
            allInvalidTextFields = sb.toString();
        }


        // Stays null when no field failed, which the caller reads as valid input.
        return allInvalidTextFields;
    }

    /**
     * Its four fields shadow the fragment's row views, so the outer ones are reached through
     * SavingsSignupFragment.this.
     */
    public class PostCardFormTask extends AsyncTask<Void, Void, Boolean>
    {
        private String firstName;
        private String lastName;
        private String phone;
        private String email;

        @Override
        protected void onPreExecute()
        {
            // Values are copied on the UI thread before doInBackground runs, so the background
            // work uses only these strings.
            firstName = SavingsSignupFragment.this.firstName.getText();
            lastName = SavingsSignupFragment.this.lastName.getText();
            phone = SavingsSignupFragment.this.phone.getText();
            email = SavingsSignupFragment.this.email.getText();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Its Boolean result chooses the branch in onPostExecute.
            return SavingsController.postSavingsFormToServer(getContext(), firstName, lastName, phone, email);
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // it is possible that the fragment has been taken offscreen and finished this task afterward wreaks havoc.
            if(!isAdded() || isDetached())
            {
                return;
            }
            super.onPostExecute(success);

            // On success the progress bar stays visible and the form stays hidden; the success
            // layout is added beneath them.
            if (success)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Passing signup_layout as the root attaches the inflated success layout to it.
                View.inflate(getContext(), R.layout.signup_success, (ViewGroup) getView().findViewById(R.id.signup_layout));

                builder.setTitle("Thank You!")
                        .setCancelable(true)
                        .setMessage("We will send you an email soon.")
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                                // Goes back only through OK; because the dialog is cancelable,
                                // closing it another way leaves the user on this screen.
                                getActivity().onBackPressed();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                // Failure restores the form that onOptionsItemSelected hid, so the user can edit
                // the fields and submit again.
                getView().findViewById(R.id.signup_progbar).setVisibility(View.GONE);
                getView().findViewById(R.id.signup_scroll).setVisibility(View.VISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.signup_error).setMessage("There was a problem with your request; please try again.");
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
