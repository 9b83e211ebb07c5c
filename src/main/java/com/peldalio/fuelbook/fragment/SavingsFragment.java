/*
 * Shows the savings home screen, or an unavailable layout when the stored discount program code
 * starts with "8", and in both cases passes the inflated view to bindAdUI. From the home layout,
 * the two buttons push either SavingsSignupFragment or SavingsEnterCardFragment through
 * fragmentListener. onResume sets the action-bar title and hides the up arrow. In white-label
 * builds it switches the title to the cards string and clears the icon.
 */
package com.peldalio.fuelbook.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.peldalio.fuelbook.FBBaseActivity;
import com.peldalio.fuelbook.activity.R;
import com.peldalio.fuelbook.utility.SoundHelper;

public class SavingsFragment extends AdFragment implements View.OnClickListener
{
    private Button _applyForCard;
    private Button _enterExistingCard;
    private ProgressDialog _progressDialog;
    private TextView cardDescription;

    /**
     * Only used in onCreateView to choose between the unavailable and home layouts.
     */
    private String _code;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        SharedPreferences preferences = getActivity().getSharedPreferences("fuelbook", Activity.MODE_PRIVATE);
        _code = preferences.getString("DiscountProgram", "");

        View view;

        if(_code != null && _code .startsWith("8"))
        {
            view =  inflater.inflate(R.layout.savings_unavailable, container, false);
        }

        else
        {
            view =  inflater.inflate(R.layout.savings_home, container, false);

            // The HTML card description is filled only outside white-label builds; otherwise the
            // layout's own text is left as is.
            if(!((FBBaseActivity)getActivity()).isWhiteLabel())
            {
                cardDescription = view.findViewById(R.id.tv_card_description);
                // Guarded so that a layout without this view is tolerated; Html.fromHtml renders
                // the markup in the card_description string.
                if (cardDescription != null)
                    cardDescription.setText(Html.fromHtml(getString(R.string.card_description)));
            }
            _applyForCard = view.findViewById(R.id.apply_for_card);
            _applyForCard.setOnClickListener(this);
            _enterExistingCard = view.findViewById(R.id.enter_existing_card);
            _enterExistingCard.setOnClickListener(this);

        }

        // Receives the view from whichever branch ran.
        bindAdUI(view);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.savings);
        ((FBBaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Runs after the default title is set, so white-label builds override it.
        if(((FBBaseActivity) getActivity()).isWhiteLabel())
        {
            ((FBBaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.cards);
            ((FBBaseActivity) getActivity()).getSupportActionBar().setIcon(null);
        }
    }



    @Override
    public void onClick(View v)
    {
        // The buttons are only wired in the home layout, so they are never null when this runs.
        if(v.getId() == _applyForCard.getId())
        {
            SoundHelper.playOrangeButton(getContext());
            // Without a listener only the sound plays and nothing is opened.
            if(fragmentListener != null)
            {
                fragmentListener.addFragment(new SavingsSignupFragment());
            }
        }
        else if(v.getId() == _enterExistingCard.getId())
        {
            SoundHelper.playOrangeButton(getContext());
            if(fragmentListener != null)
            {
                fragmentListener.addFragment(new SavingsEnterCardFragment());
            }
        }

    }


}
