package net.midario.khtoolbox.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A sub-classed android Gallery object that caps the fling factor.
 */
public class KHGallery extends Gallery {
	
	
	/**
	 * Construct a new gallery.
	 */
    public KHGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Handle the fling gesture.  Constrains the fling to a maximum velocity.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
    {
    	// Only the horizontal velocity is clamped to the range -650 to 650; velocityY is passed
    	// through unchanged. A fling of 1200 becomes 650 and -900 becomes -650.
    	if (velocityX > 0)
    	{
    		velocityX = velocityX > 650 ? 650 : velocityX;
    	}
    	else
    	{
    		velocityX = velocityX < -650 ? -650 : velocityX;
    	}    	
    	
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
