/*
 * A Button that can take its font from the app's assets. When it is inflated from XML outside the
 * layout editor, it reads the typeface attribute of the KHCustomTextView styleable as an asset
 * path and applies the font built from that path. When it is created from code, it keeps the
 * default font.
 */
package net.midario.khtoolbox.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import net.midario.khtoolbox.R;

public class KHCustomButtonView extends Button {

  public KHCustomButtonView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    if (!isInEditMode()) {
      // The attribute array is recycled as soon as the string is read, so nothing touches it after
      // recycle. A missing attribute yields null and leaves the font unchanged.
      TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.KHCustomTextView);
      String typeface = typedArray.getString(R.styleable.KHCustomTextView_typeface);
      typedArray.recycle();
      if (typeface != null) {
        // createFromAsset resolves the path relative to the assets folder, so fonts/a.ttf names
        // assets/fonts/a.ttf.
        Typeface customTypeface = Typeface.createFromAsset(context.getAssets(), typeface);
        setTypeface(customTypeface, defStyle);
      }
    }
  }

  public KHCustomButtonView(Context context, AttributeSet attrs) {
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

  public KHCustomButtonView(Context context) {
    super(context);
  }
}
