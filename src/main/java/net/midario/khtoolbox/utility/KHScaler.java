package net.midario.khtoolbox.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class to help drawables and other images find their correct height and width given a DIP
 * measurement to scale the layout parameters.
 * <p>
 * An android device's output device can vary greatly in dots per inch (dpi) pixels.  Many times, the OS
 * scales the pixels down using a sophisticated scaling mechanisim that is both automatic and mandatory.
 * Scaling pixels should not be done in the code space; however, the code space is sometimes a great place
 * to help convert a measurement to a size where
 * the layout parameters of a component can be scaled and adjusted to.
 * <p>
 * The {@code KHScaler} class adjusts only one of the physical dimensions: the one that is either the
 * height or width dimension of the drawable: {@code KHScaler.HEIGHT} or {@code KHScaler.WIDTH}.  It will
 * adjust only one dimension and keep the other the same as it was before.
 * <p>
 * The prime function takes in a measurement and returns a LayoutParam with a predefined height or width and 
 * the opposite dimension as is was.  The method is named <b><i>getLayoutParamsScaleOneDimension</i></b>:
 * <pre>
 * 	public static LayoutParams getLayoutParamsScaleOneDimension(Drawable drawable, float measurement, int dimension)
 * </pre>
 * The {@code measurement} is given in DIPs and the {@code dimension} should be
 * set to either {@code KHScaler.HEIGHT} or {@code KHScaler.WIDTH}.
 * <pre><code>
 *	Drawable lock = getResources().getDrawable(R.drawable.padlock);
 *	ImageView imageView1 = (ImageView)findViewById(R.id.lock);
 *	imageView1.setImageDrawable(lock);
 *	
 *	// Sets image which is gluttonously large
 *	DisplayMetrics metrics = new DisplayMetrics();
 *	getWindowManager().getDefaultDisplay().getMetrics(metrics);
 *	KHScaler.setDisplayMetrics(metrics);
 *	
 *	LayoutParams lp;
 *	float entireHeight = metrics.heightPixels / metrics.density;
 *	lp = KHScaler.getLayoutParamsScaleOneDimension(lock, entireHeight / 5, KHScaler.HEIGHT);
 *	imageView1.setLayoutParams(lp);
 *	imageView1.setScaleType(ImageView.ScaleType.FIT_START);
 *							
 *  lp = KHScaler.getLayoutParamsScaleEqually(lock, entireHeight / 3, KHScaler.HEIGHT);
 *  imageView1.setLayoutParams(lp);
 *  imageView1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
 *  
 *	// Although the ImageView is small, the image is still the same size as before
 *	lp = new LayoutParams(lock.getIntrinsicWidth(), lock.getIntrinsicHeight());
 *	imageView1.setLayoutParams(lp);
 *	imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
 * </code></pre>
 * After setting the {@code LayoutParam} with the new height, the {@code ImageView}'s Scale Type
 * can then be changed to anything that allows the drawable to fit or fill within the bounds of the
 * {@code ImageView}.  The {@code ImageView} should of course remain within the size of the Display.
 * <p>
 * The conversion from DIPs to pixels makes use of the 
 * DisplayMetrics and the {@code TypedValue.applyDimension()} method call.
 * <p>
 * To display Bitmap pictures from a catalog, this class also contains static methods that will
 * convert a Bitmap picture to and from a scaled subsampled Bitmap:
 * <ul>
 *		<li>{@code scaledBitmapFromAbsolutePath():} Converts an absolute path to a
 * 			bitmap</li>
 * 		<li>{@code scaledBitmapFromIntentData():} Converts a URI from an Intent to a
 *			bitmap</li>
 *		<li>{@code scaledBitmapFromRawBytesWidthHeight():} Converts a byte[] of bytes from a 
 *		    file into a bitmap</li>
 * 		<li>{@code scaledBitmapFromUri():} Converts a URI into a bitmap</li>
 * </ul>
 *  
 * @see		android.util.DisplayMetrics
 * @see		android.view.ViewGroup.LayoutParams
 * @see		android.util.TypedValue
 */

public class KHScaler {
	
	/**
	 * This is shared static state. Until setDisplayMetrics is called, DIP values pass through
	 * unconverted and the layout methods return intrinsic sizes.
	 */
	private static DisplayMetrics _metrics;
	
	/** Use the height parameter to scale */
	public static final int HEIGHT = 1;
	/** Use the width parameter to scale */
	public static final int WIDTH  = 2;
	
	/**
	 * Sets the display metrics so that DIP measurements translate to the correct number of rendered pixels
	 * given the output hardware.
	 * 
	 * @param metrics 	The DisplayMetrics data filled in from a call to a context's display manager.
	 */
	public static void setDisplayMetrics(DisplayMetrics metrics) {
		_metrics = metrics;
		return;
	}
	
	/**
	 * Uses the metrics to get the pixels that correctly match the physical input measurement given in DIPs
	 * (sometimes referred to as DP) based on the actual device.
	 * 
	 * @param dp 		The DIP measurement of the desired pixel size
	 * @return			An integer of the total number of pixels rendered
	 */
	public static int getPixelsFromDpi(float dp) {
		if (_metrics != null) {
			// Converts DIP to pixels using the density. At a density of 1.5, 100dp becomes 150
			// pixels. The cast truncates rather than rounds.
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, _metrics);
		} else {
			// Without metrics, one DIP is treated as one pixel.
			return (int) dp;
		}
	}
	
	/**
	 * Gets a resized LayoutParam for a specified Drawable to work with a variety of different hardware lcd densities.
	 * <p>
	 * Scales the drawable in either the width direction or the height direction.  This is to allow the user
	 * of the Android application to show a drawable on the screen that is relatively nice and finely sized.
	 * <p>
	 * {@code getLayoutParamsScaleOneDimension} converts the DIP measurement to pixels rendered.
	 * <p>
	 * Once the dimensions of the drawable has been adjusted in one of the parameters (either height or width,
	 * the other dimension is left untouched.  It is for the calling object to adjust the scaling type and or
	 * the larger dimension of the drawable if it is still bigger than the calling's object dimensions.
	 * 
	 * @param d 		The drawable that needs to be resized on the screen
	 * @param measurement 	The desired measurement to have one of the Height of Width dimensions set before
	 * @param dimension	Set to either {@code KHScaler.HEIGHT} or {@code KHScaler.WIDTH} to denote scaling direction
	 * @return 			A LayoutParam object containing the internal height or width measurements adjusted to fit under the
	 * 					desired measurement scaling.
	 */
	public static ViewGroup.LayoutParams getLayoutParamsScaleOneDimension(Drawable d, float measurement, int dimension) {
		int dHeight = d.getIntrinsicHeight();
		int dWidth  = d.getIntrinsicWidth();
		
		// Without metrics the drawable's intrinsic size is returned unchanged, whatever dimension
		// is requested.
		if (_metrics != null) {
			// A dimension value other than HEIGHT or WIDTH also leaves both intrinsic sizes
			// unchanged.
			if (dimension == KHScaler.HEIGHT) {
				dHeight = getPixelsFromDpi(measurement);
			} else if (dimension == KHScaler.WIDTH) {
				dWidth = getPixelsFromDpi(measurement);
			}
		}
		
		// ViewGroup.LayoutParams takes width first, then height.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(dWidth, dHeight);
		return lp;
	}
	
	/**
	 * Scales the drawable in width and height proportional to each other so that if one measurement fits
	 * within the {@code measurement} parameter, the other will too.  
	 * 
	 * @param d		The drawable that is to be scaled to a DIP measurement
	 * @param measurement The desired measurement to have one of the Height of Width dimensions set before
	 * @param dimension	Set to either {@code KHScaler.HEIGHT} or {@code KHScaler.WIDTH} to denote scaling direction
	 * @return			A LayoutParam object containing the internal height and width measurements adjusted to fit under the
	 * 					desired measurement scaling.
	 */
	public static ViewGroup.LayoutParams getLayoutParamsScaleEqually(Drawable d, float measurement, int dimension) {
		int dHeight = d.getIntrinsicHeight();
		int dWidth  = d.getIntrinsicWidth();
		
		if (_metrics != null) {
			if (dimension == KHScaler.HEIGHT) {
				// The ratio is computed from the intrinsic sizes before they are overwritten. For
				// a 200x100 (w x h) drawable scaled to a height of 50dp, rat is 2.0 and the width
				// becomes 100dp in pixels.
				float rat = getRatio(dHeight, dWidth);    // Get the ratio of width to height
				dHeight = getPixelsFromDpi(measurement);  // Set the height to what it should be
				dWidth = getPixelsFromDpi(rat * measurement); // Width is just ratio of width to height
			} else if (dimension == KHScaler.WIDTH) {
				// Here the ratio is height over width. For the same 200x100 drawable scaled to a
				// width of 50dp, rat is 0.5 and the height becomes 25dp in pixels.
				float rat = getRatio(dWidth, dHeight);
				dHeight = getPixelsFromDpi(rat * measurement); // Height is set as the ratio of height to width
				dWidth = getPixelsFromDpi(measurement);
			}
		}
		
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(dWidth, dHeight);

		return lp;
	}
	
	/**
	 * Scales the drawable in width and height proportional to each other so that if one measurement fits
	 * within the {@code measurement} parameter, the other will too.  
	 * 
	 * @param d		The drawable that is to be scaled to a DIP measurement
	 * @param measurement The desired measurement to have one of the Height of Width dimensions set before
	 * @param dimension	Set to either {@code KHScaler.HEIGHT} or {@code KHScaler.WIDTH} to denote scaling direction
	 * @return			A FrameLayout.LayoutParam object containing the internal height and width measurements adjusted to fit under the
	 * 					desired measurement scaling.
	 */
	public static FrameLayout.LayoutParams getFrameLayoutParamsScaleEqually(Drawable d, float measurement, int dimension) {
		// This has the same arithmetic as getLayoutParamsScaleEqually; only the returned
		// LayoutParams type differs, so FrameLayout children can use the result directly.
		int dHeight = d.getIntrinsicHeight();
		int dWidth  = d.getIntrinsicWidth();
		if (_metrics != null) {
			if (dimension == KHScaler.HEIGHT) {
				float rat = getRatio(dHeight, dWidth);    // Get the ratio of width to height
				dHeight = getPixelsFromDpi(measurement);  // Set the height to what it should be
				dWidth = getPixelsFromDpi(rat * measurement); // Width is just ratio of width to height
			} else if (dimension == KHScaler.WIDTH) {
				float rat = getRatio(dWidth, dHeight);
				dHeight = getPixelsFromDpi(rat * measurement); // Height is set as the ratio of height to width
				dWidth = getPixelsFromDpi(measurement);
			}
		}
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dWidth, dHeight);
		return lp;
	}
	
	/**
	 * Creates a scaled bitmap from the absolute path to the image on the device. 
	 * @param context 	The context that the file particular is made available.  Most Contexts will do
	 * @param absolutePath Path to the image to be scaled
	 * @param newHeight Desired height of the scaled image
	 * @param newWidth 	Desired width of the scaled image
	 * @return 			A bitmap of the desired image in the specified boundaries
	 */
	public static Bitmap scaledBitmapFromAbsolutePath(Context context, String absolutePath, int newHeight, int newWidth) {
		// The path is parsed as a URI string and handed to the content resolver. A plain path with
		// no scheme is turned into a file URI.
		Uri photoUri = Uri.parse(absolutePath);
		if (photoUri.getScheme() == null) {
			photoUri = Uri.fromFile(new File(absolutePath));
		}
		return scaledBitmapFromUri(context, photoUri, newHeight, newWidth);
	}
	
	/**
	 * Converts a URI to a scaled bitmap
	 * <p>
	 * This function creates a bitmap from a URI, most commonly taken from an Intent 
	 * that has requested a specific file from the SD card.  The Context is required
	 * to open and read from a file (most contexts will do).
	 * <p>
	 * The new bitmap is created to such that in a scaled subsampling, the new bitmap 
	 * will have an height smaller than {@code newHeight} and a width smaller than the
	 * {@code newWidth}.  If the original bitmap is smaller than {@code newHeight} && 
     * {@code newWidth}, the calling function is unsampled.
	 * 
	 * @param context	The context that the file particular is made available.  Most Contexts will do
	 * @param photoUri 	The URI of the photo to be manipulated into a bitmap
	 * @param newHeight	The new maximum height of the image after scaling
	 * @param newWidth	The new maximum width of the image after scaling
	 * @return 			The scaled bitmap of the original URI to the specified height and width dimensions
	 */
	public static Bitmap scaledBitmapFromUri(Context context, Uri photoUri, int newHeight, int newWidth) {
		Bitmap bm = null;
		try {
			// Get dimensions from picture
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the header to get outWidth and outHeight. No pixel memory
			// is allocated, and decodeStream returns null in this mode.
			options.inJustDecodeBounds = true;
			InputStream isA = context.getContentResolver().openInputStream(photoUri);
			InputStream isB = null;
			BitmapFactory.decodeStream(isA, null, options);
			int scaleFactor = inSampeSizeForWidthAndHeightFromOptions(newHeight, newWidth, options);
			
			// Scale the picture accordingly
			isA.close();
			isB = context.getContentResolver().openInputStream(photoUri);
			BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
			scaledOptions.inJustDecodeBounds = false;
			// BitmapFactory uses the sample size to keep one pixel in every scaleFactor in each
			// direction, so a factor of 4 yields 1/16 of the pixels.
			scaledOptions.inSampleSize = scaleFactor;
			bm = BitmapFactory.decodeStream(isB, null, scaledOptions);
			isB.close();
		} catch (FileNotFoundException e) {
			// On an open or read failure the error is printed and null is returned, so callers
			// must handle a null bitmap.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The result can also be null if the data cannot be decoded.
		return bm;
	}
	
	/**
	 * Calculates an appropriate in-sample-size from an options object
	 * 
	 * Method must be called with a filled in options object; Uses {@code newHeight}
	 * and {@code newWidth} to grab the outWidth and outHeight from the options parameter.
	 * Then uses a logarithm to determine an appropriate size.
	 * @param newHeight	The maximum height
	 * @param newWidth The maximum width
	 * @param options	A filled in options object.
	 * @return			The in-sample-size; set to 1 if the image already fits
	 * 					or if (newHeight < 1 || newWidth < 1)
 	 */
	private static int inSampeSizeForWidthAndHeightFromOptions(int newHeight, int newWidth, BitmapFactory.Options options) {
		int scaleFactor = 1;
		// A non-positive limit disables sampling, and the full-size image is decoded.
		if (newHeight > 0 && newWidth > 0) {
			int curHeight = options.outHeight;
			int curWidth = options.outWidth;
			// Sampling starts only if either side exceeds its limit. Otherwise the factor stays 1.
			if (curHeight > newHeight || curWidth > newWidth) {
				// The factor is the smallest power of two that brings both sides within their
				// bounds. For a height of 4000 and a newHeight of 500, the ratio is 8, the exponent
				// is 3 and the factor is 8.
				int exponentArg = (int)Math.ceil(Math.log(Math.max(curHeight/(double)newHeight, curWidth/(double)newWidth))/   Math.log(2));
				scaleFactor = (int)Math.pow(2, exponentArg);
			}
		}
		return scaleFactor;
	}
	
	/**
	 * Converts an incoming Intent's URI to a scaled bitmap.
	 * <p>
	 * The Context is required to open and read from a file (most contexts will do).
	 * <p>
	 * The new bitmap is created to such that in a scaled subsampling, the new bitmap 
	 * will have an height smaller than {@code newHeight} and a width smaller than the
	 * {@code newWidth}.  If the height and width of the new bitmap is smaller than 
     * {@code newHeight} && {@code newWidth}, the original bitmap is not sampled down.
	 * 
	 * @param context	The context that the file particular is made available.  Most Contexts will do
	 * @param imageReturnedIntent An Intent object with the image URI
	 * @param newHeight	The maximum height for the new sampled down Bitmap
	 * @param newWidth	The maximum width for the new sampled down Bitmap
	 * @return			The bitmap whose maximum height is smaller than the specified newHeight,
	 * 					and whose maximum width is smaller than the specified newWidth.
	 */
	public static Bitmap scaledBitmapFromIntentData(Context context, Intent imageReturnedIntent, int newHeight, int newWidth) {
		// getData may be null if the Intent carries no URI.
		Uri photoUri = imageReturnedIntent.getData();
		return scaledBitmapFromUri(context, photoUri, newHeight, newWidth);
	}
	
	/**
	 * Converts the raw byte[] of bytes directly into a Bitmap using a scaledDown inSampleSize to
	 * an appropriate height or width
	 * @param rawBytes	Raw byte[] of bytes representing the image; can come from API and query.getString(from bin file)
	 * @param newHeight	The desired maximum height of the image
	 * @param newWidth	The desired maximum width of the image
	 * @return			A bitmap of the data with an inSample Size of "appropriate" numbers
	 */
	public static Bitmap scaledBitmapFromRawBytesWidthHeight(byte[] rawBytes, int newHeight, int newWidth) {
		Bitmap bmImage = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads bounds only. The same options object is then reused for the full
		// decode once inJustDecodeBounds is turned off.
		options.inJustDecodeBounds = true;
		// A null rawBytes array throws here, since its length is read.
		BitmapFactory.decodeByteArray(rawBytes, 0,  rawBytes.length, options);
		int scaleFactor = inSampeSizeForWidthAndHeightFromOptions(newHeight, newWidth, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = scaleFactor;
		bmImage = BitmapFactory.decodeByteArray( rawBytes, 0, rawBytes.length, options);
		return bmImage;
	}
	
	/**
	 * Simple function to return a float ratio between two square notions.
	 * <p>
	 * The float will return the ratio of dividend to divisor.
	 * <p>
	 * If the divisor is equal to zero, 1.0 is returned.
	 *  
	 * @param divisor The denominator of the desired ratio
	 * @param dividend The numerator of the desired ratio
	 * @return dividend / divisor if divisor != 0; 1.0 if divisor is equal to zero
	 */
	private static float getRatio(int divisor, int dividend) {
		// Returns dividend / divisor, with the second argument over the first. getRatio(100, 200)
		// is 2.0. A zero divisor, such as a drawable with no intrinsic size, gives 1.0 instead of
		// dividing by zero.
		return (divisor != 0) ? (float)dividend / divisor : (float)1.0;
	}
}
