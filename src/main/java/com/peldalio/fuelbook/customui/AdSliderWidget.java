/*
 * Inflates an ad banner layout into itself and reveals it with a slide-up animation. One flag
 * makes the slide play once per hide/show cycle: showAd clears it after starting the animation,
 * and hideAd sets it again while removing the view from layout.
 */
package com.peldalio.fuelbook.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.peldalio.fuelbook.activity.R;

public class AdSliderWidget extends RelativeLayout {
    /**
     * Length of the slide-in, handed to setDuration on each reveal.
     */
    private int _animationDuration = 2000;

    private boolean _shouldShow = true;

    public AdSliderWidget(Context context) {
        super(context);
        init();
    }

    public AdSliderWidget(Context context, AttributeSet attributes) {
        super(context, attributes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.ad_banner, this);
    }

    public void showAd() {
        if (_shouldShow) {
            setVisibility(VISIBLE);
            // Starts offset downward by the view's current height and ends at its laid-out
            // position; if the view has not been measured yet the height is 0, so no movement is
            // seen.
            TranslateAnimation animator = new TranslateAnimation(0, 0, getHeight(), 0);
            animator.setDuration(_animationDuration);
            animator.setInterpolator(new AccelerateInterpolator(1));
            startAnimation(animator);
            _shouldShow = false;
        }
    }

    public void hideAd() {
        _shouldShow = true;
        setVisibility(GONE);
    }

}
