/*
 * A TextView that uses the same asset-font lookup as KHCustomButtonView. Each XML constructor
 * reads the typeface attribute, and when it names an asset path, it builds a Typeface from the
 * app's assets and applies it. The lookup is skipped while isInEditMode is true.
 */
package net.midario.khtoolbox.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import net.midario.khtoolbox.R;

public class KHCustomTextView extends TextView {

  public KHCustomTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    if (!isInEditMode()) {
      // If the typeface attribute is absent, getString returns null and the font work below is
      // skipped.
      TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.KHCustomTextView);
      String typeface = typedArray.getString(R.styleable.KHCustomTextView_typeface);
      typedArray.recycle();
      if (typeface != null) {
        Typeface customTypeface = Typeface.createFromAsset(context.getAssets(), typeface);
        setTypeface(customTypeface, defStyle);
      }
    }

  }

  public KHCustomTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (!isInEditMode()) {
      TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.KHCustomTextView);
      String typeface = typedArray.getString(R.styleable.KHCustomTextView_typeface);
      typedArray.recycle();
      if (typeface != null) {
        Typeface customTypeface = Typeface.createFromAsset(context.getAssets(), typeface);
        setTypeface(customTypeface);
      }
    }

  }

  public KHCustomTextView(Context context) {
    // When the view is built from code, there are no attributes to read, so the default font
    // stays.
    super(context);
  }
}
