/*
 * Static helpers that call View, ListView and Build members by name through reflection, so each
 * member is found at run time rather than linked when compiled. The methods are independent of one
 * another and share only the name constants. Any failure during lookup or call is caught and
 * logged through Log.e, which leaves the view unchanged or the result null.
 */
package net.midario.apispecific;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GingerBread {

	/**
	 * Names looked up by reflection; a misspelling shows up only at run time, as a logged
	 * NoSuchMethodException or NoSuchFieldException.
	 */
	private static final String OVERSCROLL_MODE_FUNCTION = "setOverScrollMode";
	private static final String OVERSCROLL_FOOTER_FUNCTION_NAME = "setOverscrollFooter";
	private static final String OVERSCROLL_NEVER = "OVER_SCROLL_NEVER";
	private static final String SERIAL_FIELD_NAME = "SERIAL";

	/**
	 * Sets the view's overscroll mode to the platform's OVER_SCROLL_NEVER value; a null view
	 * returns at once without logging.
	 */
	public static void turnOffScrollFade(View listView) {
		if (listView == null) {
			return;
		}
		try {
			// The single parameter type must be the primitive int, since getMethod treats int and
			// Integer as different types and would not find setOverScrollMode(int) with
			// Integer.class.
			Class<?> partypes[] = new Class[1];
			partypes[0] = Integer.TYPE;
			Method method = View.class.getMethod(OVERSCROLL_MODE_FUNCTION, partypes);

			// The mode value is read from the field rather than hard-coded, so whatever value the
			// running platform defines is the one passed.
			Field overScrollField = View.class.getField(OVERSCROLL_NEVER);
			int overScrollNever = overScrollField.getInt(listView);

			Object arglist[] = new Object[1];
			arglist[0] = new Integer(overScrollNever);
			method.invoke(listView, arglist);
		} catch (SecurityException e) {
			Log.e("GingerBread.turnOffScrollFade(...)", "security exception: " + e.getMessage());
		} catch (NoSuchMethodException e) {
			Log.e("GingerBread.turnOffScrollFade(...)", "no such method exception: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e("GingerBread.turnOffScrollFade(...)", "illegal argument exception: " + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e("GingerBread.turnOffScrollFade(...)", "illegal access exception: " + e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e("GingerBread.turnOffScrollFade(...)", "invocation target exception: " + e.getMessage());
		} catch (NoSuchFieldException e) {
			Log.e("GingerBread.turnOffScrollFade(...)", "no such field exception: " + e.getMessage());
		} catch (Exception e) {
			Log.e("GingerBread.turnOffScrollFade(...)", "general exception: " + e.getMessage());
		}
	}

	/**
	 * Clears the ListView's overscroll footer by calling setOverscrollFooter with a null Drawable;
	 * a null list returns at once.
	 */
	public static void turnOffOverScrollFooter(ListView listView) {
		if (listView == null) {
			return;
		}
		try {
			Class<?> partypes[] = new Class[1];
			partypes[0] = Drawable.class;
			Method method = ListView.class.getMethod(OVERSCROLL_FOOTER_FUNCTION_NAME, partypes);
			// A one-element array holding null passes a single null argument, whereas a null array
			// would mean no arguments and invoke would reject the call for the wrong argument
			// count.
			Object arglist[] = new Object[1];
			arglist[0] = null;
			method.invoke(listView, arglist);
		} catch (SecurityException e) {
			Log.e("GingerBread.turnOffOverScrollFooter()", "security exception: " + e.getMessage());
		} catch (NoSuchMethodException e) {
			Log.e("GingerBread.turnOffOverScrollFooter()", "no such method exception: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e("GingerBread.turnOffOverScrollFooter()", "illegal argument exception: " + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e("GingerBread.turnOffOverScrollFooter()", "illegal access exception: " + e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e("GingerBread.turnOffOverScrollFooter()", "invocation target exception: " + e.getMessage());
		} catch (Exception e) {
			Log.e("GingerBread.turnOffOverScrollFooter()", "general exception " + e.getMessage());
		}
	}

	/**
	 * Returns the static Build.SERIAL value, or null when the field is missing or any exception
	 * occurs, so callers must handle null.
	 */
	public static String getSerialNumber() {
		String serialNumber = null;
		try {
			Field field = Build.class.getField(SERIAL_FIELD_NAME);
			field.setAccessible(true);
			
			// The receiver is null because the field is static.
			serialNumber = (String) field.get(null);

		} catch (SecurityException e) {
			Log.e("GingerBread.getSerialNumber()", "Security exception: " + e.getMessage());
		} catch (NoSuchFieldException e) {
			Log.e("GingerBread.getSerialNumber()", "NoSuchField exception " + e.getMessage());
		} catch (Exception e) {
			Log.e("GingerBread.getSerialNumber()", "generic exception: " + e.getMessage());
		}
		
		return serialNumber;
	}
}
