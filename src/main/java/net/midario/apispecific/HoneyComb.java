/*
 * Reads a bitmap's byte count by calling Bitmap.getByteCount through reflection. It returns -1 for
 * a null bitmap or for any failure in the lookup or call, and it logs each failure.
 */
package net.midario.apispecific;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class HoneyComb {

	private static final String GET_BYTE_COUNT_FUNCTION = "getByteCount";

	/**
	 * This should never be called
	 */
	private HoneyComb() {

	}

	/**
	 * The value -1 stands for both null input and failure, so callers cannot tell the two apart.
	 */
	public static int getBytesForBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return -1;
		}

		int returnValue = -1;

		try {
			// A null parameter-type array asks getMethod for the no-argument method, and the null
			// argument list likewise invokes it with no arguments.
			Class<?> partypes[] = null;
			Method method = Bitmap.class.getMethod(GET_BYTE_COUNT_FUNCTION, partypes);
			Object arglist[] = null;

			// The int result comes back boxed as an Integer and is unboxed here.
			returnValue = ((Integer) method.invoke(bitmap, arglist)).intValue();
		} catch (SecurityException e) {
			Log.e("HoneComb.getBytesForBitmap()", "security exception: " + e.getMessage());
		} catch (NoSuchMethodException e) {
			Log.e("HoneComb.getBytesForBitmap()", "no such method exception: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e("HoneComb.getBytesForBitmap()", "illegal argument exception: " + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e("HoneComb.getBytesForBitmap()", "illegal access exception: " + e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e("HoneComb.getBytesForBitmap()", "invocation target exception: " + e.getMessage());
		} catch (Exception e) {
			Log.e("HoneComb.getBytesForBitmap()", "general exception " + e.getMessage());
		}
		
		return returnValue;
	}
}
