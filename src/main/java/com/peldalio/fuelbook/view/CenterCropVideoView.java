/*
 * A VideoView that measures itself larger than the space it is given so the video fills that
 * space, then widens its layout bounds on both sides so the excess spills evenly and is cropped.
 */
package com.peldalio.fuelbook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CenterCropVideoView extends VideoView {

    private int leftAdjustment;
    private int topAdjustment;

    public CenterCropVideoView(Context context) {
        super(context);
    }

    public CenterCropVideoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CenterCropVideoView(Context context, AttributeSet attributeSet,  int defaultStyle) {
        super(context, attributeSet,  defaultStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,  int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // vw and vh are the size the VideoView chose to keep the video's aspect ratio; width and
        // height are the size the parent offers.
        int vw = super.getMeasuredWidth();
        int vh = super.getMeasuredHeight();
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);

        leftAdjustment = 0;
        topAdjustment = 0;

        // Scale the video up to fill the view and remember the offset that
        // centres the overflowing part so layout() can crop it evenly.
        if (vw == width) {
            int localHeight = (int) ((float) vw /  (float) vh * height);

            setMeasuredDimension(localHeight, height);
            // With vw 1080, vh 608 and height 1920, the width becomes (int)(1080/608*1920) = 3410
            // and the left shift is -(3410-1080)/2 = -1165, which layout applies to both edges.
            leftAdjustment = -(localHeight - width) / 2;
        } else {
            int localWidth = (int) ((float) vh / (float) vw * width);

            setMeasuredDimension(width, localWidth);
            topAdjustment = -(localWidth - height) / 2;
        }
    }

    @Override
    public void layout(int l, int t, int r,  int b) {
        super.layout(l + leftAdjustment, t + topAdjustment, r - leftAdjustment, b - topAdjustment);
    }
}
