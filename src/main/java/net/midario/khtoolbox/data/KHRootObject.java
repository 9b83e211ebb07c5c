package net.midario.khtoolbox.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only wrapper over a JSONObject that converts loosely typed values, including numbers and
 * booleans sent as strings, into Java types with defaults.
 */
public abstract class KHRootObject {

	// Defaults
	protected static final int DEFAULT_INTEGER 		= 0;
	protected static final long DEFAULT_LONG 		= 0;
	protected static final double DEFAULT_DOUBLE 	= 0.0;
	protected static final String DEFAULT_STRING 	= "";
	protected static final boolean DEFAULT_BOOLEAN 	= false;

	// constants
	private static final String DEFAULT_TIMEZONE 	= "GMT+0";
	/**
	 * Expects UTC timestamps such as 2013-04-05T10:20:30Z; the trailing Z is matched literally,
	 * not as a zone offset.
	 */
	private static final String DATE_FORMAT 		= "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final String NULL_AS_STRING 		= "null";
	
	// members
	private JSONObject _data;

	protected KHRootObject() {

	}

	/**
	 * 
	 * @param dataIn
	 */
	protected KHRootObject(JSONObject dataIn) {
		_data = dataIn;
	}

	/**
	 * 
	 * @param dataIn
	 */
	protected KHRootObject(String dataIn) {

		try {
			_data = new JSONObject(dataIn);
		} 
		catch (JSONException e) {
			// Invalid JSON text leaves the model without data, so every accessor returns its
			// default.
			_data = null;
			e.printStackTrace();
		}
	}

	/**
	 * Must return the model name as it should appear in the json, i.e.  User
	 * @return Model Name
	 */
	public abstract String getModelName();

	/**
	 * Check to see if a json object is owned by this class.
	 * @return boolean, true if the model has data
	 */
	public boolean modelHasData() {
		return (_data != null);
	}

	/**
	 * Extracts an int value from the json data.  Will convert a long to an int if necessary.
	 * If no value is found it will return DEFAULT_INTEGER.
	 * @param keyIn - the key whose value to extract
	 * @return the value found or DEFAULT_INTEGER if none found
	 */
	protected int intValueForKey(String keyIn) {
		return intValueForKey(keyIn, DEFAULT_INTEGER);
	}

	/**
	 * Extracts an int value from the json data.  Will convert a long to an int if necessary.
	 * If no value is found it will return defaultIn.
	 * @param keyIn - the key whose value to extract
	 * @param defaultIn - the value to return if no value is found.
	 * @return the value found or defaultIn if none found
	 */
	protected int intValueForKey(String keyIn, int defaultIn) {

		int retVal = defaultIn;

		if (modelHasData()) {

			boolean found = false;

			try {
				// getInt also accepts numeric strings and doubles, truncating them, so the
				// fallback below runs only for values it rejects.
				retVal = _data.getInt(keyIn);
				found = true;
			} 
			catch (JSONException e) {
				/* not a plain integer; parse the string value instead, as a double
				 * when it has a decimal point, and clamp it to the int range.
				 */
			}

			if (!found) {

				String strValue = stringValueForKey(keyIn, "");
				if (!strValue.equals("")) {

					double dblValue;
					try {
						if (strValue.contains(".")) {
							dblValue = Double.parseDouble(strValue);
							// Values below Integer.MIN_VALUE are not clamped; the int cast
							// saturates them, e.g. "-3e10." gives Integer.MIN_VALUE.
							if (dblValue > Integer.MAX_VALUE)
								retVal = Integer.MAX_VALUE;
							else
								retVal = (int)dblValue;
						}
						else {
							// A whole-number string outside the int range fails here and keeps the
							// default.
							retVal = Integer.parseInt(strValue);
						}
					}
					catch (NumberFormatException nfe) {
						// nothing to do
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Extracts a String value from the json data.  If no value is found it will return DEFAULT_STRING.
	 * @param keyIn - the key whose value to extract
	 * @return the value found or DEFAULT_STRING if none found
	 */
	protected String stringValueForKey(String keyIn) {
		return stringValueForKey(keyIn, DEFAULT_STRING);
	}

	/**
	 *  Extracts a String value from the json data.  If no value is found it will return defaultIn.
	 * @param keyIn - the key whose value to extract
	 * @param defaultIn - the value to return if no value is found.
	 * @return the value found or defaultIn if none found
	 */
	protected String stringValueForKey(String keyIn, String defaultIn) {

		String retVal = defaultIn;

		if (modelHasData()) {
			try {

				String valueStr = _data.getString(keyIn);

				if (valueStr != null) {

					// A value spelled null in any case, with surrounding spaces, counts as missing
					// and gives the default.
					if (!valueStr.toLowerCase().trim().equals(NULL_AS_STRING))
						retVal = valueStr;
				}
			}
			catch (JSONException e) {
				// default already set - nothing to do
			}
		}

		return retVal;
	}

	/**
	 * Extracts a boolean value from the json data.  This will use the key passed to assign
	 * a boolean value. If you know that the key is a boolean value then send that key.  If
	 * not this method will try many different ways to figure out the correct boolean value.  If
	 * no value is found it will return DEFAULT_BOOLEAN.
	 * @param keyIn - the key whose value to extract
	 * @return the boolean value found or DEFAULT_BOOLEAN if none found
	 */
	protected boolean booleanValueForKey(String keyIn) {
		return booleanValueForKey(keyIn, DEFAULT_BOOLEAN);
	}

	/**
	 * Extracts a boolean value from the json data.  This will use the key passed to assign
	 * a boolean value. If you know that the key is a boolean value then send that key.  If
	 * not this method will try many different ways to figure out the correct boolean value.  If
	 * no value is found it will return defaultIn; an empty string value gives false.
	 * @param keyIn - the key whose value to extract
	 * @param defaultIn - the value to return if no value is found.
	 * @return the boolean value found or defaultIn if none found
	 */
	protected boolean booleanValueForKey(String keyIn, boolean defaultIn) {

		boolean retVal = defaultIn;

		if (modelHasData()) {

			boolean found = false;

			try {
				// getBoolean accepts JSON booleans and the strings "true"/"false" in any case.
				retVal = _data.getBoolean(keyIn);
				found = true;
			}
			catch (JSONException e) {
				// nothing to do here
			}

			// try a different way
			if (!found) {

				// An empty string forces false rather than the caller default, and also skips the
				// integer fallback since found stays false but the int parse of "" returns the
				// default.
				String strValue = stringValueForKey(keyIn, "");
				if (!strValue.equals("")) {

					strValue = strValue.toLowerCase().trim();

					for (BooleanString boolEnum : BooleanString.values()) {
						// Matching is against the lowercase trimmed text, e.g. " YES " gives true
						// and "nil" gives false.
						if (strValue.equals(boolEnum.stringValue)) {
							retVal = boolEnum.boolValue;
							found = true;
							break;
						}
					}
				}
				else if (!_data.isNull(keyIn)) {
					// only a value that is there and empty; a missing key keeps defaultIn
					retVal = false;
				}
			}

			// if not found still means the value could come back as an int
			if (!found) {
				int intDefault = DEFAULT_INTEGER;

				// check int first
				int intValue = intValueForKey(keyIn, Integer.MIN_VALUE);

				if (intValue != Integer.MIN_VALUE) {
					boolean boolRetVal = true;
					// Any non-zero integer, negative included, is true; "2.7" parses to 2 and
					// gives true, "0.4" truncates to 0 and gives false.
					if (intValue == 0) {
						boolRetVal = false;
					}
					retVal = boolRetVal;
				} else {
					// the value might be Integer.MIN_VALUE itself, check against the other bound
					intDefault = Integer.MAX_VALUE;
					int maxIntValue = intValueForKey(keyIn, intDefault);
					if (maxIntValue != intDefault) {
						if (maxIntValue == 0) {
							retVal = false;
						} else {
							retVal = true;
						}
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Extracts a long value from the json data.  If no value is found it will return DEFAULT_LONG.
	 * @param keyIn - the key whose value to extract
	 * @return the value found or DEFAULT_LONG if none found
	 */
	protected long longValueForKey(String keyIn) {
		return longValueForKey(keyIn, DEFAULT_LONG);
	}

	/**
	 * Extracts a long value from the json data.  If no value is found it will return defaultIn.
	 * @param keyIn - the key whose value to extract
	 * @param defaultIn - the value to return if no value is found.
	 * @return the value found or defaultIn if none found
	 */
	protected long longValueForKey(String keyIn, long defaultIn) {

		long retVal = defaultIn;

		if (modelHasData()) {

			boolean found = false;

			// try simple extraction
			long optValue = _data.optLong(keyIn, Long.MIN_VALUE);
			if (optValue == Long.MIN_VALUE) {

				long maxLong = Long.MAX_VALUE;

				// When the second lookup also fails the key is treated as absent and the string
				// fallback runs.
				if (_data.optLong(keyIn, maxLong) == maxLong)
					found = false;
				else {
					found = true;
					retVal = optValue;
				}
			}
			else {
				found = true;
				retVal = optValue;
			}

			if (!found) {

				// If the value was a double then grab the info as a string and parse it
				String strValue = stringValueForKey(keyIn, "");
				if (!strValue.equals("")) {

					// this will pick up either an int or a long from this point
					double dblValue;
					try {
						if (strValue.contains(".")) {
							dblValue = Double.parseDouble(strValue);
							// A double beyond the long range loses precision; above Long.MAX_VALUE
							// it is pinned, below the minimum the cast saturates.
							if (dblValue > Long.MAX_VALUE)
								retVal = Long.MAX_VALUE;
							else
								retVal = (long)dblValue;
						}
						else
							retVal = Long.parseLong(strValue);
					}
					catch (NumberFormatException nfe) {
						// nothing to do
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Extracts a double value from the json data.  If no value is found it will return DEFAULT_DOUBLE.
	 * @param keyIn - the key whose value to extract
	 * @return the value found or DEFAULT_DOUBLE if none found
	 */
	protected double doubleValueForKey(String keyIn) {
		return doubleValueForKey(keyIn, DEFAULT_DOUBLE);
	}

	/**
	 * Extracts a double value from the json data. If no value is found it will return defaultIn.
	 * @param keyIn - the key whose value to extract
	 * @param defaultIn - the value to return if no value is found.
	 * @return the value found or defaultIn if none found
	 */
	protected double doubleValueForKey(String keyIn,  double defaultIn) {

		double retVal = defaultIn;

		if (modelHasData()) {
			try {
				// getDouble also parses numeric strings, so the string fallback rarely adds
				// anything beyond the null-text check.
				retVal = _data.getDouble(keyIn);
			}
			catch (JSONException e) {

				/* If the value is not a double it may still come back as a string,
				 * so check for a string value and parse it to its double value.
				 */
				String strValue = stringValueForKey(keyIn, "");
				if (!strValue.equals("")) {
					try {
						retVal = Double.parseDouble(strValue);
					}
					catch (NumberFormatException nfe) {
						// nothing to do
					}
				}
			}
		}

		return retVal;
	}

	/**
	 * Extracts a JSONObject value from the json data.  If no value is found it will return null.
	 * @param keyIn - the key whose value to extract
	 * @return the value found or null if none found
	 */
	protected JSONObject jsonObjectForKey(String keyIn) {

		if (modelHasData()) {
			try {
				return _data.getJSONObject(keyIn);
			}
			catch (JSONException e) {

			}
		}

		return null;
	}

	/**
	 * Extracts a JSONArray value from the json data.  If no value is found it will return null.
	 * @param keyIn - the key whose value to extract
	 * @return the value found or null if none found
	 */
	protected JSONArray jsonArrayForKey(String keyIn) {

		if (modelHasData()) {
			try {
				return _data.getJSONArray(keyIn);
			}
			catch (JSONException e) {

			}
		}

		return null;
	}

	/**
	 * Finds the date string for the key, parses it as a GMT date in DATE_FORMAT and returns it
	 * as a Calendar, or null if no valid date is found.
	 * @param keyIn
	 * @return
	 */
	protected Calendar calendarForKey(String keyIn) {

		Date tempDate = dateForKey(keyIn);

		Calendar retCal = null;
		
		if (tempDate != null) {
			
			// The Calendar uses the device default zone, while the instant itself was parsed as
			// UTC.
			retCal = Calendar.getInstance();
			retCal.setTime(tempDate);
		}
		
		return retCal;
	}
	
	/**
	 * Finds the date string for the key, parses it as a GMT date in DATE_FORMAT and returns a
	 * Date object, or null if no valid date is found.
	 * @param keyIn
	 * @return
	 */
	protected Date dateForKey(String keyIn) {

		if (modelHasData()) {
			String value =  stringValueForKey(keyIn, "");
			if (!value.equals("")) {

				// A new formatter per call, since SimpleDateFormat instances are not thread-safe
				// to share.
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				sdf.setTimeZone(TimeZone.getTimeZone(DEFAULT_TIMEZONE));

				try {
					return sdf.parse(value);
				} 
				catch (ParseException e) {
					return null;
				}
			}
		}

		return null;
	}

	/**
	 * For use with booleanValueForKey.  Known boolean string values.
	 *
	 */
	private enum BooleanString {

		/**
		 * Lookup compares against lowercase text, so every stringValue must stay lowercase.
		 */
		True("true", true),
		False("false", false),
		Yes("yes", true),
		No("no", false),
		/**
		 * The null spellings never reach this table, because stringValueForKey already turns them
		 * into the empty string.
		 */
		Null("null", false),
		Nil("nil", false),
		One("1", true),
		Zero("0", false),
		T("t", true),
		F("f", false);

		public final String stringValue;
		public final boolean boolValue;

		BooleanString(String strValue, boolean boolValue) {
			this.stringValue = strValue;
			this.boolValue = boolValue;
		}
	}
	
	/**
	 * @return the _data
	 */
	public JSONObject getData() {
		return _data;
	}

}
