/*
 * Draws a map pin that shows a rank number, a price and optional tags over a white rounded box
 * with a downward tip. init inflates the child layout, finds its labels and builds two paints.
 * Each onMeasure rebuilds the background paths from the measured size, and onDraw fills that path,
 * lets the superclass draw, then strokes the same path. The setters change only the text,
 * visibility or color of the inflated children.
 */
package com.peldalio.fuelbook.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;

import net.midario.khtoolbox.foundation.KHMath;

public class RoutePriceMarker extends RelativeLayout {

    /**
     * Number of decimal places passed to KHMath when setPrice formats the price.
     */
    private static final int DECIMAL_PRECISION = 3;

    private TextView ranking;
    private TextView price;
    /**
     * Closed shape rebuilt on every measure; onDraw uses it for both the white fill and the gray
     * stroke.
     */
    private Path background;
    private Path backgroundOutline;
    private Paint backgroundPaint;
    private Paint fillPaint;
    private TextView lessIFTA;
    private TextView specials;
    private ImageView noRankingDot;

    public RoutePriceMarker(Context context) {
        super(context);
        init();
    }

    public RoutePriceMarker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoutePriceMarker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoutePriceMarker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs from every constructor, so the children and paints exist before any setter or draw. The
     * minimum width is 80dp in pixels, for example 160px at density 2, and the stroke is 1dp wide.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.route_results_pin_layout, this);
        this.setMinimumWidth((int)(80.0f * getResources().getDisplayMetrics().density));
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ranking = (TextView) findViewById(R.id.numberLabel);
        price = (TextView) findViewById(R.id.priceLabel);
        this.lessIFTA = (TextView) findViewById(R.id.less_ifta);
        this.specials = (TextView) findViewById(R.id.specials_label);
        this.noRankingDot = (ImageView) findViewById(R.id.no_ranking_dot);

        this.backgroundPaint = new Paint();
        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setColor(this.getResources().getColor(R.color.hint_gray));
        this.backgroundPaint.setStyle(Paint.Style.STROKE);
        this.backgroundPaint.setStrokeWidth(1.0f * this.getResources().getDisplayMetrics().density);

        this.fillPaint = new Paint();
        this.fillPaint.setColor(this.getResources().getColor(R.color.white));
        this.fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Rebuilding here keeps the path matched to the latest measured width and height, which
        // onDraw reads; nothing else updates the paths.
        this.constructPath();
    }

    /**
     * Traces the pin clockwise from the top-left: the top edge, the top-right corner, the right
     * edge and the bottom-right corner. It then draws a triangular tip 10dp wide and 5dp tall
     * centered on the bottom, followed by the bottom-left and top-left corners. At density 2 on a
     * 200x100px view the corner radius is 8px, and the tip runs from (110,90) down to (100,100)
     * and back to (90,90). backgroundOutline repeats the same steps and is then scaled.
     */
    private void constructPath() {
        final float density = this.getResources().getDisplayMetrics().density;
        float cornerRadius = 4.0f * density;
        this.background = new Path();
        this.backgroundOutline = new Path();

        this.background.moveTo(0, 0);
        this.background.moveTo(cornerRadius, 0);
        this.background.lineTo(getMeasuredWidth() - cornerRadius, 0);
        this.background.arcTo(new RectF(getMeasuredWidth() - cornerRadius, 0, getMeasuredWidth(), cornerRadius), 270, 90);
        this.background.lineTo(getMeasuredWidth(), getMeasuredHeight() - 7.0f * density);
        this.background.arcTo(new RectF(getMeasuredWidth() - cornerRadius, getMeasuredHeight() - (cornerRadius + 5.0f * density), getMeasuredWidth(), getMeasuredHeight() - cornerRadius), 0, 90);
        // getMeasuredWidth() / 2 is integer division, so an odd width such as 201px puts the tip
        // at x = 100.
        this.background.lineTo(getMeasuredWidth() / 2 + (5.0f * density), getMeasuredHeight() - (5.0f * density));
        this.background.lineTo(getMeasuredWidth() / 2, getMeasuredHeight());
        this.background.lineTo((getMeasuredWidth() / 2) - (5.0f * density), getMeasuredHeight() - (5.0f * density));
        this.background.lineTo(2.0f * density, getMeasuredHeight() - (5.0f * density));
        this.background.arcTo(new RectF(0, getMeasuredHeight() - (cornerRadius + 5.0f * density), 2.0f * density, getMeasuredHeight() - (5.0f * density)), 90, 90);
        this.background.lineTo(0, cornerRadius);
        this.background.arcTo(new RectF(0, 0, cornerRadius, cornerRadius), 180, 90);

        this.backgroundOutline.moveTo(cornerRadius, 0);
        this.backgroundOutline.lineTo(getMeasuredWidth() - cornerRadius, 0);
        this.backgroundOutline.arcTo(new RectF(getMeasuredWidth() - cornerRadius, 0, getMeasuredWidth(), cornerRadius), 270, 90);
        this.backgroundOutline.lineTo(getMeasuredWidth(), getMeasuredHeight() - 7.0f * density);
        this.backgroundOutline.arcTo(new RectF(getMeasuredWidth() - cornerRadius, getMeasuredHeight() - (cornerRadius + 5.0f * density), getMeasuredWidth(), getMeasuredHeight() - cornerRadius), 0, 90);
        this.backgroundOutline.lineTo((getMeasuredWidth() / 2) + (5.0f * density), getMeasuredHeight() - (5.0f * density));
        this.backgroundOutline.lineTo(getMeasuredWidth() / 2, getMeasuredHeight());
        this.backgroundOutline.lineTo((getMeasuredWidth() / 2) - (5.0f * density), getMeasuredHeight() - (5.0f * density));
        this.backgroundOutline.lineTo(2.0f * density, getMeasuredHeight() - (5.0f * density));
        this.backgroundOutline.arcTo(new RectF(0, getMeasuredHeight() - (cornerRadius + 5.0f * density), 2.0f * density, getMeasuredHeight() - (5.0f * density)), 90, 90);
        this.backgroundOutline.lineTo(0, cornerRadius);
        this.backgroundOutline.arcTo(new RectF(0, 0, cornerRadius, cornerRadius), 180, 90);

        // Shrink the outline around its center by 6dp in each dimension
        float outlineScaleX = ((float) getMeasuredWidth() - (6.0f * density)) / getMeasuredWidth();
        // Worked at density 2 on a 200x100px view: scaleX = (200 - 12) / 200 = 0.94 and scaleY =
        // (100 - 12) / 100 = 0.88.
        float outlineScaleY = ((float) getMeasuredHeight() - (6.0f * density)) / getMeasuredHeight();

        Matrix matrix = new Matrix();
        RectF bounds = new RectF();
        this.backgroundOutline.computeBounds(bounds, true);
        // Scaling about the bounds center rather than the origin keeps the smaller outline
        // centered inside the original shape.
        matrix.setScale(outlineScaleX, outlineScaleY, bounds.centerX(), bounds.centerY());
        this.backgroundOutline.transform(matrix);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //Draw background ui
        canvas.drawPath(this.background, this.fillPaint);
        super.onDraw(canvas);
        // The fill is drawn before super.onDraw and the stroke after it, so the white sits under
        // whatever the superclass draws and the gray border sits on top.
        canvas.drawPath(this.background, this.backgroundPaint);
    }

    public void setRanking(int ranking) {
        // Ranks 0 through 9 are shown one-based, so 0 displays "1" and 9 displays "10". Any other
        // value, such as -1 or 10, clears the number and shows the dot instead.
        if (ranking >= 0 && ranking < 10) {
            this.ranking.setText(Integer.toString(ranking + 1));
            this.noRankingDot.setVisibility(GONE);

        }
        else {
            this.ranking.setText("");
            this.noRankingDot.setVisibility(VISIBLE);
        }
    }

    public void setPrice(double price) {
        // -1.0 means no price and blanks the label. Any other value, including 0, is formatted to
        // DECIMAL_PRECISION places by KHMath and prefixed with a dollar sign.
        if (price == -1.0) this.price.setText("");
        else this.price.setText("$" + KHMath.getStringFromDouble(price, DECIMAL_PRECISION));
    }

    public void setLessIFTAVisibility(boolean showing) {
        if (showing) {
            this.lessIFTA.setVisibility(View.VISIBLE);
            // Showing the tag also recolors the rank label's background. Hiding it only hides the
            // tag and leaves that color in place.
            this.ranking.setBackgroundColor(this.getResources().getColor(R.color.map_less_ifta_tab_color));
        }
        else this.lessIFTA.setVisibility(View.GONE);
    }

    public void setSpecialsVisibility(boolean showing) {
        if (showing) this.specials.setVisibility(View.VISIBLE);
        else this.specials.setVisibility(View.GONE);
    }
}
