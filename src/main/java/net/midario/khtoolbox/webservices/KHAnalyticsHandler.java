/*
 * Builds a map of analytics request headers that describe the device and app. Each
 * AnalyticsHeaderMapping constant pairs a header name with a ValueDeterminer that computes its
 * value from a Context; addKHAnalyticsToHeader walks a set of those constants and puts each name
 * and value into a map the caller passes in or a new one. The UDID determiner alone keeps state:
 * on first use it generates a random UUID and stores it in private SharedPreferences, so later
 * calls return the same id. The class has only static members, and its constructor throws.
 */
package net.midario.khtoolbox.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class KHAnalyticsHandler
{
	private static final String ANALYTIC_PREFS  = "net.midario.analytics.header.prefs";
	private static final String STORED_UDID     = "khanalystics.udid";
	/**
	 * Returned when no id is stored; a stored value equal to it is treated as missing and
	 * replaced.
	 */
	private static final String DEFAULT_UDID    = "default udid";

	private static final String IDIOM_PHONE             = "phone";
	private static final String IDIOM_TABLET            = "pad";
	private static final String IDIOM_NO_DIAL           = "pod";
	private static final String PLATFORM                = "android";

	/**
	 * Computes one header value; each enum constant holds one and calls it through getValue.
	 */
	private interface ValueDeterminer
	{
		String getValue( Context context );
	}

	public enum AnalyticsHeaderMapping
	{
		/**
		 * The first argument is the header name put into the map.
		 */
		UDID("kha-udid", _udidDeterminer),
		PLATFORM("kha-platform", _platformDeterminer),
		OS_VERSION("kha-osversion", _osVersionDeterminer),
		APP_VERSION("kha-appversion", _appVersionDeterminer),
		IDIOM("kha-idiom", _idiomDeterminer),
		LANGUAGE_PREFERENCE("kha-language", _languageDeterminer),
		TIMEZONE("kha-timezone", _timezoneDeterminer);

		private final String _key;
		private final ValueDeterminer _valueDeterminer;

		AnalyticsHeaderMapping( String key, ValueDeterminer valueDeterminer )
		{
			_key = key;
			_valueDeterminer = valueDeterminer;
		}

		private String getKey()
		{
			return _key;
		}

		private String getValue( Context context )
		{
			return _valueDeterminer.getValue(context);
		}
	}

	private static final ValueDeterminer _udidDeterminer = new ValueDeterminer()
	{
		@Override
		public String getValue( Context context )
		{
			String udid;

			SharedPreferences preferences = context.getSharedPreferences( ANALYTIC_PREFS, Context.MODE_PRIVATE );

			udid = preferences.getString( STORED_UDID, DEFAULT_UDID );

			// On first use the sentinel comes back, so a UUID is generated; commit writes
			// synchronously, so the id is stored before it is returned.
			if( udid.equals(DEFAULT_UDID) )
			{
				udid = UUID.randomUUID().toString();

				SharedPreferences.Editor editor = preferences.edit();

				editor.putString( STORED_UDID, udid );
				editor.commit();
			}

			return udid;
		}
	};

	private static final ValueDeterminer _idiomDeterminer = new ValueDeterminer()
	{
		@Override
		public String getValue( Context context )
		{
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// Any phone type other than PHONE_TYPE_NONE reports phone, whatever the screen size.
			boolean hasTelephony = (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

			if( hasTelephony )
			{
				return IDIOM_PHONE;
			}
			else
			{
				// Masks out the size class; SCREENLAYOUT_SIZE_LARGE and SCREENLAYOUT_SIZE_XLARGE
				// meet the bound, so a large or xlarge screen without telephony reports pad and
				// smaller ones report pod.
				if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
				{
					return IDIOM_TABLET;
				}

				return IDIOM_NO_DIAL;
			}
		}
	};

	private static final ValueDeterminer _appVersionDeterminer = new ValueDeterminer()
	{
		@Override
		public String getValue( Context context )
		{
			// Kept when the package lookup throws NameNotFoundException.
			String versionName = "0.0";

			try
			{
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

				versionName = packageInfo.versionName;
			}
			catch( PackageManager.NameNotFoundException ignored ) {}

			return versionName;
		}
	};

	private static final ValueDeterminer _osVersionDeterminer = new ValueDeterminer()
	{
		@Override
		public String getValue( Context context )
		{
			// API level as decimal text, e.g. SDK_INT 28 becomes 28.
			return "" + Build.VERSION.SDK_INT;
		}
	};

	private static final ValueDeterminer _platformDeterminer = new ValueDeterminer()
	{
		@Override
		public String getValue( Context context )
		{
			return PLATFORM;
		}
	};

	private static final ValueDeterminer _languageDeterminer = new ValueDeterminer()
	{
		@Override
		public String getValue( Context context )
		{
			// Language code of the default locale only, e.g. en, not the full locale tag.
			return Locale.getDefault().getLanguage();
		}
	};

	private static final ValueDeterminer _timezoneDeterminer = new ValueDeterminer()
	{
		@Override
		public String getValue( Context context )
		{
			// Short time zone name in its daylight-saving form, since the first argument is true.
			return TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);
		}
	};

	private KHAnalyticsHandler()
	{
		// Throwing also blocks instances made through reflection.
		throw new RuntimeException( "KHAnalyticsHandler should not be constructed." );
	}

	public static HashMap<String, String> createKHAnalyticsHeader( Context context )
	{
		// Adds every mapping to a new map.
		return addKHAnalyticsToHeader( context, null );
	}

	public static HashMap<String, String> addKHAnalyticsToHeader( Context context, HashMap<String, String> header )
	{
		// Copies all enum constants into a set, so every header is requested.
		return addKHAnalyticsToHeader( context, new HashSet<>( Arrays.asList(AnalyticsHeaderMapping.values()) ), header );
	}

	public static HashMap<String, String> createKHAnalyticsHeader( Context context, Set<AnalyticsHeaderMapping> additional )
	{
		// Adds only the mappings in the given set.
		return addKHAnalyticsToHeader( context, additional, null );
	}

	public static HashMap<String, String> addKHAnalyticsToHeader( Context context, Set<AnalyticsHeaderMapping> additional, HashMap<String, String> header )
	{
		HashMap<String, String> fillableHeader = header;

		// A non-null header is filled in place and the same instance returned; null gets a new
		// map.
		if( fillableHeader == null )
		{
			fillableHeader = new HashMap<>();
		}

		// With a null context or set nothing is added and the map is returned as it is.
		if( context != null && additional != null )
		{
			for( AnalyticsHeaderMapping analyticsHeaderEntry : additional )
			{
				try
				{
					// put replaces any value the caller already had under that header name; an
					// exception from one determiner skips only that header.
					fillableHeader.put( analyticsHeaderEntry.getKey(), analyticsHeaderEntry.getValue(context) );
				}
				catch( Exception ignored ) {}
			}
		}

		return fillableHeader;
	}
}
