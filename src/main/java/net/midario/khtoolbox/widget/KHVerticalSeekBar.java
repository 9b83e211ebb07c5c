/*
 * A SeekBar turned on its side. Measurement and size callbacks hand the superclass swapped width
 * and height, drawing rotates the canvas so the horizontal bar runs from bottom to top, and
 * touches become progress according to their vertical position. Listener calls come from this
 * class, not from the superclass.
 */
package net.midario.khtoolbox.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar that is measured, drawn and touched vertically.
 */
public class KHVerticalSeekBar extends SeekBar {

  /**
   * These hold the last arguments to onSizeChanged in unswapped order. setProgress replays them so
   * the superclass lays itself out again against the swapped size after each progress change.
   */
  protected int x;
  protected int y;
  protected int z;
  protected int w;
  protected OnSeekBarChangeListener changeListener;


  public KHVerticalSeekBar(Context context) {
    super(context);
  }

  public KHVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public KHVerticalSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(h, w, oldh, oldw);
    this.x = w;
    this.y = h;
    this.z = oldw;
    this.w = oldh;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
  }

  @Override
  protected void onDraw(Canvas c) {
    // Translating left by the height and then rotating by -90 puts drawing x=0 at the bottom edge
    // and x=height at the top.
    c.rotate(-90);
    c.translate(-getHeight(), 0);
    super.onDraw(c);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    if (!isEnabled()) {
      return false;
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        setSelected(true);
        setPressed(true);

        if (changeListener != null) {
          changeListener.onStartTrackingTouch(this);
        }

        break;

      case MotionEvent.ACTION_MOVE:
        // The top of the view maps to max and the bottom to 0. With max 100 and height 200, a
        // touch at y=50 gives 100-25=75. A touch below the view gives a negative value, which
        // setProgress turns into 0.
        final int newProgress =  getMax() - (int) (getMax() * event.getY() / getHeight());
        setProgress(newProgress);

        onSizeChanged(getWidth(), getHeight(), 0, 0);


        if (changeListener != null) {
          // setProgress has already told the listener about this change with fromUser false. This
          // second call reports the same value as a user change.
          changeListener.onProgressChanged(this, newProgress, true);
        }
        break;

      case MotionEvent.ACTION_UP:
        setSelected(false);
        setPressed(false);

        if (changeListener != null) {
          changeListener.onStopTrackingTouch(this);
        }

        break;
    }

    return true;
  }

  @Override
  public synchronized void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
    // The listener is kept only in this field and is not handed to the superclass.
    changeListener = listener;
  }

  @Override
  public synchronized void setProgress(int progress) {

    if (progress >= 0) {
      super.setProgress(progress);
    }
    else {
      super.setProgress(0);
    }

    onSizeChanged(x, y, z, w);

    if (changeListener != null) {
      changeListener.onProgressChanged(this, progress, false);
    }
  }

}
