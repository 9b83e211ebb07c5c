/*
 * A tappable filter row with a single label. The prompt and its color come from XML attributes,
 * setResultText replaces them with a chosen value in black, and resetFilter restores the prompt
 * and its color.
 */
package com.peldalio.fuelbook.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;

public class SearchFilterRow extends RelativeLayout {
    protected String prompt;
    protected TextView label;
    protected int defaultTextColor = Color.BLACK;

    public SearchFilterRow(Context context) {
        super(context);
        init(null);
    }

    public SearchFilterRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SearchFilterRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SearchFilterRow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Called from each constructor; the one-argument constructor passes null attrs. The color
     * falls back to black when no value is supplied. Left padding is zero, while the top, right
     * and bottom sides use search_button_padding.
     */
    private void init(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.search_filter_cell, this);
        this.setBackgroundResource(R.drawable.filter_button_middle);
        this.setClickable(true);
        int padding = (int) getResources().getDimension(R.dimen.search_button_padding);
        this.setPadding(0, padding, padding, padding);

        this.label = (TextView) this.findViewById(R.id.filter_text);

        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SearchFilterRow, 0, 0);
        try {
            this.prompt = a.getString(R.styleable.SearchFilterRow_filterText);
            this.defaultTextColor = a.getColor(R.styleable.SearchFilterRow_defaultTextColor, Color.BLACK);

            this.label.setText(this.prompt);
            this.label.setTextColor(this.defaultTextColor);
        } finally {
            // Recycling in finally releases the TypedArray even if reading an attribute throws.
            a.recycle();
        }
    }

    public void setResultText(String text) {
        // A chosen value is always shown in black, whatever defaultTextColor is; resetFilter
        // brings back the configured color.
        this.label.setTextColor(Color.BLACK);
        this.label.setText(text);
    }

    public void resetFilter() {
        this.label.setTextColor(this.defaultTextColor);
        this.label.setText(this.prompt);
    }
}
