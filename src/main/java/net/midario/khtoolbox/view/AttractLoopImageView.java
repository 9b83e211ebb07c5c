/*
 * Plays a timed crossfade slideshow over a list of drawable resource IDs once the view has been
 * idle long enough. setActive(false) records when idling began, cancels everything this view
 * posted and blanks the view. preLoop, called after the idle delay, fades the view in on black and
 * schedules animateLoop two seconds later. animateLoop posts one full cycle of crossfades on the
 * supplied Handler, with this view as token, then reposts itself. Nothing is scheduled until
 * setHandler is called.
 */
package net.midario.khtoolbox.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import net.midario.khtoolbox.R;

public class AttractLoopImageView extends ImageView {
	/**
	 * Drawable resource IDs: index 0 is the opening image, and the rest are walked in groups of
	 * three.
	 */
	private ArrayList<Integer> imageIds;
	private Handler mHandler;
	private Context context;
	/**
	 * Checked by every scheduled step, so clearing it makes pending runnables return without
	 * drawing.
	 */
	private boolean isActive=false;
	private int currentImage=0;
	/**
	 * Set only by setActive(false), so that call must come before preLoop, which subtracts it from
	 * the current time.
	 */
	private Long startWaitTime;
	private ScheduledFuture<?> scheduledFuture;
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	private Long delayStartMillis=30000L;

	public AttractLoopImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public AttractLoopImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AttractLoopImageView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context con) {
		this.context = con;
		imageIds = new ArrayList<Integer>();
	}
	
	/**
	 * With the default 30000 ms delay, the loop starts once at least 29900 ms have passed since
	 * the last setActive(false). Earlier calls, and calls while already active, do nothing.
	 */
	public synchronized void preLoop() {
		if (isActive)
			return;
		else if(System.currentTimeMillis()-startWaitTime>delayStartMillis-100) {
			isActive = true;
		}
		else
			return;
		
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.slowfadein);
		// Hidden while the fade-in runs and made visible when the animation ends.
		this.setVisibility(View.INVISIBLE);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}

			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
		});
		this.startAnimation(anim);
		setBackgroundColor(Color.BLACK);
		Runnable startRunnable = new Runnable() {
			@Override
			public void run() {
				animateLoop();
			}
		};

		// Posted with this view as token so setActive(false) can cancel it through
		// removeCallbacksAndMessages.
		if (mHandler != null)
			mHandler.postAtTime(startRunnable, this, SystemClock.uptimeMillis() + 2000);
		
	}

	public void animateLoop() {
		if(!isActive)
			return;
		
		Runnable firstRunnable = new Runnable() {
			public void run() {
				animateTransition(0,1);
			}
		};
		if (mHandler != null)
			mHandler.postAtTime(firstRunnable, this, SystemClock.uptimeMillis());

		// With n IDs there are (n-1)/3 groups, and this loop schedules all but the last, 15000 ms
		// apart. For n = 10: 1→2 at 3100, 2→3 at 6200, 3→4 at 15000, then 4→5 at 18100, 5→6 at
		// 21200, 6→7 at 30000 ms.
		for (int i = 0; i < ((imageIds.size() - 1) / 3) - 1; i++) {
			final int setNum = i;
			Runnable secondRunnable = new Runnable() {
				public void run() {
					animateTransition(1 + setNum * 3, 2 + setNum * 3);
				}
			};

			Runnable thirdRunnable = new Runnable() {

				public void run() {
					animateTransition(2 + setNum * 3, 3 + setNum * 3);
				}
			};
			Runnable fourthRunnable = new Runnable() {

				public void run() {
					animateTransition(3 + setNum * 3, 4+ setNum * 3);
				}
			};
			if (mHandler != null) {
				mHandler.postAtTime(secondRunnable, this, SystemClock.uptimeMillis() + 3100 + setNum * 15000);
				mHandler.postAtTime(thirdRunnable, this, SystemClock.uptimeMillis() + 6200 + setNum * 15000);
				mHandler.postAtTime(fourthRunnable, this, SystemClock.uptimeMillis() + 15000 + setNum * 15000);
			}
		}
		// The last group fades back to image 0, at 12000 ms into its slot; for n = 10: 7→8 at
		// 33100, 8→9 at 36200, 9→0 at 42000 ms.
		final int lastSet = ((imageIds.size() - 1) / 3) - 1;
		Runnable secondRunnable = new Runnable() {
			public void run() {
				animateTransition(1 + lastSet * 3, 2 + lastSet * 3);
			}
		};

		Runnable thirdRunnable = new Runnable() {

			public void run() {
				animateTransition(2 + lastSet * 3, 3 + lastSet * 3);
			}
		};
		Runnable fourthRunnable = new Runnable() {

			public void run() {
				animateTransition(3 + lastSet * 3, 0);
			}
		};
		if (mHandler != null) {
			mHandler.postAtTime(secondRunnable, this, SystemClock.uptimeMillis() + 3100 + lastSet * 15000);
			mHandler.postAtTime(thirdRunnable, this, SystemClock.uptimeMillis() + 6200 + lastSet * 15000);
			mHandler.postAtTime(fourthRunnable, this, SystemClock.uptimeMillis() + 12000 + lastSet * 15000);
		}
		
		// Restarts the cycle 100 ms after the last slot ends, at 45100 ms for n = 10.
		Runnable loopRunnable = new Runnable() {
			@Override
			public void run() {
				animateLoop();
			}
		};
		if (mHandler != null)
			mHandler.postAtTime(loopRunnable, this, SystemClock.uptimeMillis() + 15000+lastSet*15000 + 100);
	}

	/**
	 * Crossfades from imageIds[start] to imageIds[end] over 3000 ms.
	 */
	private void animateTransition(int start, int end) {
		if(!isActive)
			return;

		Resources res = context.getResources();
		Drawable[] drawables = new Drawable[2];
		drawables[0] = res.getDrawable(imageIds.get(start));
		drawables[1] = res.getDrawable(imageIds.get(end));
		TransitionDrawable transDrawable = new TransitionDrawable(drawables);
		this.setImageDrawable(transDrawable);
		transDrawable.startTransition(3000);

	}
	public void setDelayStartMillis(Long delayMillis) {
		delayStartMillis = delayMillis;
	}

	/**
	 * Deactivating resets the idle timer used by preLoop and clears the image and the black
	 * backdrop. Runnables this view has posted are removed.
	 */
	public void setActive(boolean isActive) {

		this.isActive=isActive;
		if(!isActive) {
			startWaitTime = System.currentTimeMillis();
			if (mHandler != null)
				mHandler.removeCallbacksAndMessages(this);
			this.setImageDrawable(null);
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public void addImageId(int id) {
		imageIds.add(id);
	}
	public void clearImages() {
		imageIds.clear();
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

}
