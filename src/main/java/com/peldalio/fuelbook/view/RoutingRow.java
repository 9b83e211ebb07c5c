/*
 * Extends the editable filter row so it can swap between the standard layout and an
 * origin/destination pair. It sets layout_2 before the superclass inflates, then finds the extra
 * fields. The origin and destination fields are made non-focusable and forward their taps to the
 * row's own click listener, so the whole row behaves like a single button.
 */
package com.peldalio.fuelbook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.peldalio.fuelbook.activity.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class RoutingRow extends SearchFilterRowEditText {

    private RelativeLayout normalLayout;
    private RelativeLayout routingLayout;
    private TextInputLayout originInputLayout;
    private TextInputEditText origin;
    private TextInputLayout destinationInputLayout;
    private TextInputEditText destination;

    private ImageView badgeNew;
    private ImageView badgeRouting;

    public RoutingRow(Context context) {
        super(context);
    }

    public RoutingRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoutingRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RoutingRow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The superclass constructor calls this override, so layout_2 must be set before super.init
     * for the routing layout to be inflated instead of the default. These fields have no
     * initializers, so the values assigned here, during the superclass constructor, survive.
     * Giving them initial values would overwrite what init stored.
     */
    @Override
    protected void init(AttributeSet attrs) {
        this.layout_2 = R.layout.search_filter_cell_routing;
        super.init(attrs);

        this.setPadding(0, 0, 0, 0);
        this.setAddStatesFromChildren(true);

        this.normalLayout = (RelativeLayout) this.findViewById(R.id.standard_layout);
        this.routingLayout = (RelativeLayout) this.findViewById(R.id.routing_layout);

        this.originInputLayout = (TextInputLayout) findViewById(R.id.origin_layout);
        this.origin = (TextInputEditText) findViewById(R.id.origin_text);
        // defaultTextColor has already been read from the XML attributes by super.init, so the
        // hints take the configured color.
        this.origin.setHintTextColor(this.defaultTextColor);

        this.destinationInputLayout = (TextInputLayout) findViewById(R.id.destination_layout);
        this.destination = (TextInputEditText) findViewById(R.id.destination_text);
        this.destination.setHintTextColor(this.defaultTextColor);

        this.badgeNew = (ImageView) this.findViewById(R.id.badge_new);
        this.badgeRouting = (ImageView) this.findViewById(R.id.badge_routing);


        this.originInputLayout.setHint("Origin:");
        this.destinationInputLayout.setHint("Destination:");

    }

    public void setOrigin(String text) {
        this.origin.setText(text);
    }

    public void setDestination(String text) {
        this.destination.setText(text);
    }

    @Override
    public void setEditTextEnabled(boolean enabled) {
        super.setEditTextEnabled(enabled);
        this.origin.setClickable(false);
        this.origin.setFocusable(false);
        this.originInputLayout.setClickable(false);
        this.originInputLayout.setFocusable(false);
        this.destination.setClickable(false);
        this.destination.setFocusable(false);
        this.destinationInputLayout.setClickable(false);
        this.destinationInputLayout.setFocusable(false);
    }

    @Override
    public void addOnClickListener(OnClickListener listener) {
        super.addOnClickListener(listener);

        OnClickListener newListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                RoutingRow.this.callOnClick();
            }
        };
        this.origin.setOnClickListener(newListener);
        this.originInputLayout.setOnClickListener(newListener);

        this.destination.setOnClickListener(newListener);
        this.destinationInputLayout.setOnClickListener(newListener);
    }

    public void switchToRoutingView() {
        this.normalLayout.setVisibility(View.GONE);
        this.routingLayout.setVisibility(View.VISIBLE);
    }

    public void switchToNormalView() {
        this.normalLayout.setVisibility(View.VISIBLE);
        this.routingLayout.setVisibility(View.GONE);
    }

    /**
     * Only false changes anything, and it hides both badges. Passing true leaves them as they are,
     * so it does not bring back badges hidden earlier.
     */
    public void shouldShowBadge(boolean isPro) {
        if (isPro == false) {
            this.badgeNew.setVisibility(View.GONE);
            this.badgeRouting.setVisibility(View.GONE);
        }
    }
}
