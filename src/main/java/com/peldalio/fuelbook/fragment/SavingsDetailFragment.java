/*
 * Shows the stored trucker's fuel savings, or a fixed unavailable layout when the saved discount
 * program starts with "8". On the savings path a non-cancelable progress dialog covers the screen
 * while DownloadSavings reads the stored trucker off the UI thread. onPostExecute then dismisses
 * the dialog and either fills the figures, shows pending placeholders when no gallons are
 * recorded, or shows an error dialog when no trucker comes back. The menu's delete action, once
 * confirmed, removes the stored trucker and swaps in SavingsFragment.
 */
package com.peldalio.fuelbook.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.FuelbookApp;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbookshared.controller.TMTruckerController;
import com.peldalio.fuelbookshared.model.TMTrucker;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class SavingsDetailFragment extends AdFragment
{
    private TextView savingsValue;
    private TextView gallonsValue;
    private TextView avgSavings;
    private TextView inNetwork;
    private TextView _sinceLabel;
    private ProgressDialog _progressDialog;
    private TextView _savingsPending;
    private TextView _gallonsPending;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        View v;
        // savings are not shown for discount programs starting with "8"
        SharedPreferences preferences = getActivity().getSharedPreferences("fuelbook", Context.MODE_PRIVATE);
        if (preferences.getString("DiscountProgram","").startsWith("8")) {
            // On this path the TextView fields stay unset and no download starts.
            v = inflater.inflate(R.layout.savings_unavailable, container, false);
        } else {
            v = inflater.inflate(R.layout.savings_detail, container, false);
            savingsValue = (TextView) v.findViewById(R.id.savingsValue);
            gallonsValue = (TextView) v.findViewById(R.id.gallonsValue);
            avgSavings = (TextView) v.findViewById(R.id.avgSavingsValue);
            inNetwork = (TextView) v.findViewById(R.id.inNetworkValue);
            _sinceLabel = (TextView) v.findViewById(R.id.since_label);
            _savingsPending = (TextView) v.findViewById(R.id.savingsPending);
            _gallonsPending = (TextView) v.findViewById(R.id.gallonsPending);
            _progressDialog = new ProgressDialog(this.getContext());
            _progressDialog.setTitle("Please Wait");
            _progressDialog.setMessage("Loading Savings Info");
            // Not cancelable by the user, so onPostExecute is what dismisses it.
            _progressDialog.setCancelable(false);
            _progressDialog.show();
            new DownloadSavings().execute();
        }

        bindAdUI(v);
        ((FBBaseActivity)getActivity()).getSupportActionBar().setTitle("Savings");
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.savings_delete, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.delete_savings:
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                builder.setTitle(R.string.delete_savings_title)
                        .setMessage(R.string.delete_savings_body)
                        .setCancelable(true)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The stored trucker is removed even when no listener is attached
                                // to swap the screen.
                                TMTruckerController.removeStoredTrucker(getContext());
                                if (fragmentListener != null) {
                                    fragmentListener.replaceFragment(new SavingsFragment());
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                break;

        }
        // Items not handled above go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the stored trucker on a background thread and fills the views once it returns on the
     * UI thread.
     */
    class DownloadSavings extends AsyncTask<Void, Void, TMTrucker> {
        @Override
        protected TMTrucker doInBackground(Void... params) {
            TMTrucker trucker = TMTruckerController.getStoredTrucker(SavingsDetailFragment.this.getActivity());
            return trucker;
        }
        protected void onPostExecute(TMTrucker trucker) {
            // Nothing is touched once the fragment has left its activity.
            if (!isAdded() || isDetached())
                return;
            super.onPostExecute(trucker);
            if (_progressDialog != null) {
                _progressDialog.dismiss();
            }
            if (trucker != null) {
                // Zero gallons means nothing is counted yet, so the pending labels replace the
                // figures.
                if (trucker.getGallons() > 0) {
                    _gallonsPending.setVisibility(View.INVISIBLE);
                    _savingsPending.setVisibility(View.INVISIBLE);
                    savingsValue.setVisibility(View.VISIBLE);
                    gallonsValue.setVisibility(View.VISIBLE);
                    NumberFormat format = NumberFormat.getCurrencyInstance();
                    DecimalFormat hundredsFormat = new DecimalFormat("#.00");
                    savingsValue.setText(format.format(trucker.getDollarsDiscount()));
                    // Gallons are rounded to a whole number, e.g. 1234.6 shows as "1235".
                    gallonsValue.setText(Long.toString(Math.round(trucker.getGallons())));
                    // "#.00" keeps two decimals and no leading zero below one, e.g. 0.456 shows
                    // ".46" and 12.3 shows "12.30"; the ".00" placeholder below has the same
                    // shape.
                    avgSavings.setText(hundredsFormat.format(trucker.getAverageDollarsDiscountedPerGallon()));

                    // A fraction becomes a truncated whole percent, e.g. 0.875 gives 87.
                    String percent = "" + (int) (trucker.getCompliancePercent() * 100);
                    inNetwork.setText(percent);

                    _sinceLabel.setText("Since: " + trucker.getTimeCreated());
                } else {
                    _gallonsPending.setVisibility(View.VISIBLE);
                    _savingsPending.setVisibility(View.VISIBLE);
                    savingsValue.setVisibility(View.INVISIBLE);
                    gallonsValue.setVisibility(View.INVISIBLE);
                    avgSavings.setText(".00");
                    inNetwork.setText("00");
                    _sinceLabel.setText("");
                }
            } else {
                // A null trucker shows the connection error dialog, and the fields keep their
                // layout defaults.
                FuelbookApp.showUnreachableDialog(getContext(), R.string.connection_error_dialog_title, R.string.savings_detail_error);
            }
        }
    }
}
