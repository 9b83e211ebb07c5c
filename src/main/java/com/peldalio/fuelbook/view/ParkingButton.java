/*
 * A clickable container holding an image and a label, inflated from the parking_button layout into
 * this RelativeLayout. Every constructor runs init, which inflates the children and applies
 * android:src and android:text given in XML. setOnClickListener routes taps on either child to the
 * container's listener, and the setters change the image and text later.
 */
package com.peldalio.fuelbook.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.peldalio.fuelbook.activity.R;

public class ParkingButton extends RelativeLayout {

    private TextView parkingLabel;
    private ImageView parkingImage;

    public ParkingButton(Context context) {
        super(context);
        init(null);
    }

    public ParkingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ParkingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ParkingButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.parking_button, this);

        parkingImage = (ImageView) findViewById(R.id.parking_image);
        parkingLabel = (TextView) findViewById(R.id.parking_label);

        // The container takes on the pressed and focused states of its children, so a state-based
        // background reacts when a child is touched.
        this.setAddStatesFromChildren(true);

        if (attrs != null) {
            // Retrieve styling information
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ParkingButton, 0, 0);

            try {
                // Populate user's desired styling
                if (typedArray.hasValue(R.styleable.ParkingButton_android_src)) {
                    // An id of 0 is not a usable reference, so the image from the layout stays.
                    int buttonImage = typedArray.getResourceId(R.styleable.ParkingButton_android_src, 0);

                    if (buttonImage != 0) {
                        parkingImage.setImageResource(buttonImage);
                    }
                }

                if (typedArray.hasValue(R.styleable.ParkingButton_android_text)) {
                    String buttonText = typedArray.getString(R.styleable.ParkingButton_android_text);

                    // A null string leaves the label text from the layout unchanged.
                    if (buttonText != null) {
                        parkingLabel.setText(buttonText);
                    }
                }
            } catch (Exception e) {
                // Ignore failures
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
        // Because the ImageView and TextView consume the Click events, let's "trickle down" the event
        parkingImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ParkingButton.this.callOnClick();
            }
        });

        parkingLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ParkingButton.this.callOnClick();
            }
        });
    }

    public void setText(String text) {
        parkingLabel.setText(text);
    }

    public void setImageResource(int resourceId) {
        parkingImage.setImageResource(resourceId);
    }
}
