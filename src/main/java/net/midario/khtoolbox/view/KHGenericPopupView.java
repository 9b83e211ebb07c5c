/*
 * A LinearLayout that inflates a layout resource into itself when built with its ID; the other
 * constructors leave it empty.
 */
package net.midario.khtoolbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class KHGenericPopupView extends LinearLayout {
	private final static String TAG = KHGenericPopupView.class.getSimpleName();
	/**
	 * -1 means there is no layout to inflate.
	 */
	private int layoutID=-1;

  public KHGenericPopupView(Context context) {
      super(context);
  }

  public KHGenericPopupView(Context context, int layoutID) {
      super(context);
	  Log.d(TAG, "KHGenericPopupView constructor with layout id: " + layoutID);
      this.layoutID=layoutID;
      init();
  }

  public KHGenericPopupView(Context context, AttributeSet attrs) {
      super(context, attrs);
  }

  public KHGenericPopupView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
  }

  private void init() {
		Log.d(TAG, "init");
	  if ( layoutID!=-1 ) {
		  // Passing this as root attaches the inflated views as children of this layout.
		  inflate(getContext(), layoutID, this);
	  }
  }

}
