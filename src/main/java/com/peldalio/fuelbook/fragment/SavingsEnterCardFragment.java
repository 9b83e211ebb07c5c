/*
 * Lets a user type an existing card number and register it, or shows an unavailable layout instead
 * when the stored discount program code starts with "8". On the card form, the accept button
 * checks the entry's prefix, shows a blocking progress dialog and runs EnterCardInfo.
 * EnterCardInfo reads the field on the UI thread and hands it to TMTruckerController.createTrucker
 * off the UI thread. A non-null result leads to makeRequest(999), and handleRequest answers code
 * 999 by replacing this fragment with SavingsDetailFragment. A null result shows the controller's
 * last error message in an alert.
 */
package com.peldalio.fuelbook.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.utility.SoundHelper;
import com.peldalio.fuelbookshared.controller.TMTruckerController;
import com.peldalio.fuelbookshared.model.TMTrucker;

public class SavingsEnterCardFragment extends FBBaseFragment implements View.OnClickListener
{
    private EditText _cardEntry;
    private Button _acceptCard;
    /**
     * Discount program code read from the "fuelbook" preferences; it is only used to choose the
     * layout in onCreateView.
     */
    private String _code;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        SharedPreferences preferences = getActivity().getSharedPreferences("fuelbook", Activity.MODE_PRIVATE);
        _code = preferences.getString("DiscountProgram", "");
        ((FBBaseActivity)getActivity()).getSupportActionBar().setTitle("Enter Card");
        setHasOptionsMenu(true);

        // With the empty default, a missing preference does not start with "8", so the card form
        // is shown.
        if(_code != null && _code.startsWith("8"))
        {
            // In this branch _acceptCard and _cardEntry stay null and this fragment is never
            // registered as a click listener.
            return inflater.inflate(R.layout.savings_unavailable, container, false);
        }

        View view = inflater.inflate(R.layout.savings_enter_card, container, false);
        _acceptCard = view.findViewById(R.id.accept_card_entry);

        _cardEntry = view.findViewById(R.id.card_entry_field);

        _acceptCard.setOnClickListener(this);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            getActivity().onBackPressed();
        }
        // Returns true for every item, so the event is consumed even when it is not the home
        // button.
        return true;
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == _acceptCard.getId())
        {
            SoundHelper.playOrangeButton(getActivity());
            // Only entries beginning with the prefix from FuelbookApp go to the server; any other
            // entry gets the invalid-card alert without a background task.
            if(_cardEntry.getText().toString().startsWith(FuelbookApp.getFleetOnePrefix()))
            {
                _progressDialog = new ProgressDialog(getContext());
                _progressDialog.setTitle("Please Wait");
                _progressDialog.setMessage("Logging in with your info...");
                // Not cancelable, so the user stays blocked until onPostExecute dismisses it.
                _progressDialog.setCancelable(false);
                _progressDialog.show();

                new EnterCardInfo().execute();
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Error")
                        .setMessage(getResources().getString(R.string.invalid_card))
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    protected void handleRequest(int request)
    {
        // 999 is the same code onPostExecute passes to makeRequest after a card is accepted.
        if(request == 999)
        {
            fragmentListener.replaceFragment(new SavingsDetailFragment());
        }
    }

    /**
     * The String parameter type goes unused: execute() is called with no arguments, and the entry
     * is captured in onPreExecute instead.
     */
    class EnterCardInfo extends AsyncTask<String, Void, TMTrucker>
    {
        String entry;

        @Override
        protected void onPreExecute()
        {
            // Read here on the UI thread so that doInBackground never touches the view.
            entry = _cardEntry.getText().toString();
        }

        @Override
        protected TMTrucker doInBackground(String... strings)
        {
            // Null marks failure; onPostExecute then reads the reason from
            // TMTruckerController.getError().
            return TMTruckerController.createTrucker(getContext(), entry);
        }

        @Override
        protected void onPostExecute(TMTrucker tmTrucker)
        {
            super.onPostExecute(tmTrucker);
            if(_progressDialog != null)
            {
                _progressDialog.dismiss();
            }
            if(tmTrucker != null)
            {
                if(fragmentListener != null)
                {
                    // Skipped when no listener is attached, which leaves the user on this screen
                    // with the dialog already dismissed.
                    makeRequest(999);
                }
            }
            else
            {
                if(getContext() == null)
                {
                    // Without a context no dialog can be built, as happens when the fragment was
                    // detached while the task ran.
                    return;
                }
                String message =  TMTruckerController.getError().getErrorMessage();

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Error")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
