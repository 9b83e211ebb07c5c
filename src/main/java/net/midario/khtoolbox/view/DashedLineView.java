/*
 * Draws one dashed line through the middle of the view, horizontally or vertically. The line is
 * styled from XML attributes that are read once in the constructor into a Paint, which onDraw
 * reuses on every draw.
 */
package net.midario.khtoolbox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.midario.khtoolbox.R;

public class DashedLineView extends View {

    public static int ORIENTATION_HORIZONTAL = 0;
    public static int ORIENTATION_VERTICAL = 1;

    private Paint mPaint;
    private int orientation; // 0 = horizontal, 1 = vertical.

    public DashedLineView(Context context) {
        // Passes no attribute set, so the fallback values in the two-argument constructor apply.
        this(context, null);
    }

    public DashedLineView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // get the attributes specified in attrs.xml using the name we included
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet,
                R.styleable.DashedLineView, 0, 0);
        try {
            // Fallbacks when an attribute is absent: 5 px dashes with 5 px gaps, 3 px thick,
            // black, horizontal.
            int dashGap = typedArray.getDimensionPixelSize(R.styleable.DashedLineView_dashGap, 5);
            int dashLength = typedArray.getDimensionPixelSize(R.styleable.DashedLineView_dashLength, 5);
            int dashThickness = typedArray.getDimensionPixelSize(R.styleable.DashedLineView_dashThickness, 3);
            int dashedLineColor = typedArray.getColor(R.styleable.DashedLineView_dashedLineColor,
                    Color.BLACK);
            orientation = typedArray.getInt(R.styleable.DashedLineView_orientation, ORIENTATION_HORIZONTAL);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setColor(dashedLineColor);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dashThickness);
            // The interval array alternates on and off lengths, so dashLength is drawn and dashGap
            // is skipped, starting at phase 0.
            mPaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashGap}, 0));
        } finally {
            // Done in finally so the TypedArray is recycled even if reading an attribute throws.
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any orientation other than 0 draws vertically. The line is centred on the cross axis;
        // for example, a 40 px tall horizontal view draws at y = 20.
        if (orientation == ORIENTATION_HORIZONTAL) {
            float center = getHeight() * .5f;
            canvas.drawLine(0, center, getWidth(), center, mPaint);
        } else {
            float center = getWidth() * .5f;
            canvas.drawLine(center, 0, center, getHeight(), mPaint);
        }
    }
}
