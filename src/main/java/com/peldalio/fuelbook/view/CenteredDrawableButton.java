/*
 * A button that paints an extra drawable to the left of its text, with the pair shifted to sit
 * near the middle. setCenterDrawable stores the drawable with its intrinsic bounds and the current
 * state. onMeasure grows the button to fit it, drawableStateChanged keeps its state matched to
 * presses, and onDraw moves the text and paints the drawable.
 */
package com.peldalio.fuelbook.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class CenteredDrawableButton extends AppCompatButton {

    private Drawable mDrawableCenter;

    public CenteredDrawableButton(Context context) {
        super(context);
    }

    public CenteredDrawableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteredDrawableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCenterDrawable(int drawable) {
        // Resource id 0 clears the drawable.
        if (drawable == 0) {
            setCenterDrawable(null);
        }
        else {
            setCenterDrawable(getContext().getResources().getDrawable(drawable));
        }
    }

    public void setCenterDrawable(Drawable drawable) {
        final int[] stateSet = getDrawableState();

        if (drawable != null) {
            drawable.setState(stateSet);
            drawable.setBounds(0,0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.setCallback(this);
        }

        this.mDrawableCenter = drawable;
        invalidate();
        // requestLayout is needed as well as invalidate because onMeasure sizes the button from
        // the drawable.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mDrawableCenter != null) {
            setMeasuredDimension(Math.max(getMeasuredWidth(), mDrawableCenter.getIntrinsicWidth()),
                    Math.max(getMeasuredHeight(), mDrawableCenter.getIntrinsicHeight()));
        }

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mDrawableCenter != null) {
            final int[] stateSet = getDrawableState();
            mDrawableCenter.setState(stateSet);
            mDrawableCenter.setBounds(0,0, mDrawableCenter.getIntrinsicWidth(), mDrawableCenter.getIntrinsicHeight());
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        if (mDrawableCenter != null) {
            // Moves the button's own text right by half the drawable's width before super.onDraw
            // paints it.
            canvas.translate(mDrawableCenter.getIntrinsicWidth() / 2, 0);
        }

        super.onDraw(canvas);

        if (mDrawableCenter != null) {
            final Rect bounds = mDrawableCenter.getBounds();
            canvas.save();

            Paint textPaint = getPaint();
            Float textWidth = textPaint.measureText(getText().toString());

            // With width 400, height 100, text 120 px wide and a 24x24 drawable, this offset is
            // (200 - 60) - 48 = 92 across and 50 - 12 = 38 down, on top of the earlier 12 px
            // shift, so the drawable starts at x 104.
            canvas.translate((getWidth() / 2 - textWidth.intValue() / 2) - (bounds.right * 2), (getHeight() / 2) - (bounds.bottom / 2));
            mDrawableCenter.draw(canvas);
            canvas.restore();
        }
    }
}
