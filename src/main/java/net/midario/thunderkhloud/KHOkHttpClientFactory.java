/*
 * Builds Retrofit instances for the backend whose requests carry app and device headers. The
 * constructor fills the fields from the Context, and getRetrofit wraps the client returned by
 * getClient. That client's first interceptor calls addHeadersToRequest on every request and reads
 * this factory's fields at send time, so setters called later still change later requests. All
 * factories share one static OkHttpClient with body logging and an optional disk cache, and each
 * derives its own copy that only adds its header interceptor. Subclasses add headers through
 * addAppSpecificHeaders.
 */
package net.midario.thunderkhloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.midario.thunderkhloud.lightning.model.GsonUTCDateAdapter;
import net.midario.thunderkhloud.lightning.model.SuperClassExclusionStrategy;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class KHOkHttpClientFactory {
  protected static final String HEADER_KEY_FOR_COUNT = "count";
  protected static final String HEADER_KEY_FOR_DEVIATION = "deviation";
  protected static final String HEADER_KEY_FOR_KEYWORD = "keyword";
  protected static final String HEADER_KEY_FOR_CODE = "code";
  protected static final String HEADER_KEY_FOR_ID_GREATER_THAN = "Id-Greater-Than";
  protected static final String HEADER_KEY_FOR_ID_LESS_THAN = "Id-Less-Than";
  protected static final String HEADER_KEY_FOR_IF_MODIFIED_SINCE = "If-Modified-Since";
  protected static final String HEADER_KEY_FOR_BATCH_COUNT = "batchcount";
  protected static final String HEADER_KEY_FOR_BATCH_INDEX = "batchindex";
  protected static final String HEADER_KEY_FOR_BATCH_SIZE = "batchsize";
  protected static final String HEADER_KEY_FOR_LAT = "lat";
  protected static final String HEADER_KEY_FOR_LON = "lon";
  protected static final String HEADER_KEY_FOR_API_KEY = "apikey";
  /**
   * The keys from here through HEADER_KEY_FOR_TOKEN are not final, so any code with access can
   * rename them for all factories at once. Each is sent with the instance prefix in front.
   */
  protected static String HEADER_KEY_FOR_APP_ID = "kha-appid";
  protected static String HEADER_KEY_FOR_BUNDLE_IDENTIFIER = "kha-bundle";
  protected static String HEADER_KEY_FOR_IDIOM = "kha-idiom";
  protected static String HEADER_KEY_FOR_DID = "kha-did";
  protected static String HEADER_KEY_FOR_DEVELOPMENT_MODE = "kha-dev";
  protected static String HEADER_KEY_FOR_LANGUAGE = "kha-language";
  protected static String HEADER_KEY_FOR_TIMEZONE = "kha-timezone";
  protected static String HEADER_KEY_FOR_UDID = "kha-udid";
  protected static String HEADER_KEY_FOR_OS_VERSION = "kha-osversion";
  protected static String HEADER_KEY_FOR_VERSION = "kha-appversion";
  protected static String HEADER_KEY_FOR_PLATFORM = "kha-platform";
  protected static String HEADER_KEY_FOR_TOKEN = "token";
  private static final String CACHE_FILE_NAME = "khache";
  protected static final String HEADER_KEY_FOR_SHARE_CHANNEL = "share-channel";

  /**
   * Prefix for header keys
   */
  protected String prefix;

  /**
   * Base URL of service
   */
  protected String baseUrl;

  /**
   * User's default language in ISO 639 format
   */
  protected String languages;

  /**
   * User's current latitude
   */
  protected Double latitude;

  /**
   * User's current longitude
   */
  protected Double longitude;

  /**
   * The package name of the client
   */
  protected String packageIdentifier;

  /**
   * Android SDK level
   */
  protected String androidVersion;

  /**
   * App Version
   */
  protected String appVersion;

  /**
   * Identifier for the device (Android ID)
   */
  protected String deviceIdentifier;

  /**
   * Short display name and ID of the default time zone
   */
  protected String timeZone;

  protected String token;

  /**
   * Static, so the first factory to build it fixes the logging and cache for all later instances.
   */
  private static OkHttpClient client;
  /**
   * Every constructor overwrites this, but it is read only when the shared client is first built.
   * The cache therefore sits under the directory of the last factory constructed before that
   * build.
   */
  private static File cacheRoot;
  /**
   * This has an effect only for the factory whose getClient call builds the shared client.
   */
  private boolean enableCache;


  /**
   * addHeadersToRequest reads these fields when each request passes the interceptor. A change
   * therefore applies to every later request, even through a Retrofit built earlier.
   */
  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }
  public void setLatitude(Double latitude) {
    this.latitude = latitude;
  }
  public void setLongitude(Double longitude) {
    this.longitude = longitude;
  }
  public void setLanguages(String languages) {
    this.languages = languages;
  }
  public void setPackageIdentifier(String packageIdentifier) {
    this.packageIdentifier = packageIdentifier;
  }
  public void setAndroidVersion(String androidVersion) {
    this.androidVersion = androidVersion;
  }
  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }
  public void setDeviceIdentifier(String deviceIdentifier) {
    this.deviceIdentifier = deviceIdentifier;
  }
  public void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }
  public void setToken(String token) {
    this.token = token;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  /**
   * setValuesFromContext runs before cacheRoot and enableCache are set. A subclass override of it
   * runs before the subclass's own field initializers.
   */
  public KHOkHttpClientFactory(Context context, boolean enableCache) {
    setValuesFromContext(context);
    cacheRoot = context.getCacheDir();
    this.enableCache = enableCache;
  }

  protected void setValuesFromContext(Context context) {
    // If the package lookup fails this stays null, which leaves appVersion null so its header is
    // skipped.
    PackageInfo packageInfo = null;
    TimeZone timeZone = TimeZone.getDefault();
    try {
      packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    setBaseUrl(context.getString(R.string.base_khloud_request_url));
    setLanguages(String.format("%s", Locale.getDefault().getLanguage()));
    // The time zone value joins the short standard-time name and the ID, for example
    // CET-Europe/Berlin.
    setTimeZone(String.format("%s-%s", timeZone.getDisplayName(false, TimeZone.SHORT), timeZone.getID()));
    // The same Android ID is later sent under both the udid and did keys.
    setDeviceIdentifier(Settings.Secure.getString(context.getContentResolver(),
                                                  Settings.Secure.ANDROID_ID));
    setPackageIdentifier(context.getPackageName());
    setPrefix(context.getString(R.string.app_prefix));
    setAndroidVersion(Integer.toString(Build.VERSION.SDK_INT));
    // versionName 1.4 with versionCode 12 gives 1.4(12).
    setAppVersion(packageInfo != null ? String.format("%s(%s)", packageInfo.versionName, Integer.toString(packageInfo.versionCode)) : null);
  }

  protected OkHttpClient getClient() {
    // The shared client is built only once; enableCache is that of the factory that first calls
    // this.
    if (client == null) {
      OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
      HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
          Timber.tag("OkHttp").d(message);
        }
      });
      // The BODY level writes the headers and whole bodies of requests and responses to the OkHttp
      // Timber tag.
      httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
      clientBuilder.addInterceptor(httpLoggingInterceptor);
      if (enableCache) {
        // 10 * 1024 * 1024 = 10,485,760 bytes is the size limit of the cache.
        clientBuilder.cache(new Cache(getDirectory(), 10 * 1024 * 1024));
      }
      client = clientBuilder.build();
    }

    // Each factory gets a client derived from the shared one (same connections and cache) with its
    // own header interceptor, added first so the logging interceptor sees the added headers.
    OkHttpClient.Builder factoryClientBuilder = client.newBuilder();
    factoryClientBuilder.interceptors().add(0, new Interceptor() {
      @Override
      public Response intercept(Chain chain) throws IOException {
        return chain.proceed(addHeadersToRequest(chain.request()));
      }
    });
    // Nothing is kept between calls: each call returns a newly built client with a new
    // interceptor.
    return factoryClientBuilder.build();
  }

  /**
   * Cache files go in <cacheRoot>/UCC/khache. Only UCC is created here.
   */
  private static File getDirectory() {
    File cacheDirectory = new File(cacheRoot, "UCC");
    cacheDirectory.mkdirs();
    return new File(cacheDirectory, CACHE_FILE_NAME);
  }

  protected Retrofit getRetrofit() {
    // A new Gson is built on every call, with lenient parsing, the superclass exclusion strategy
    // in both directions, and GsonUTCDateAdapter for every Date field.
    Gson gson = new GsonBuilder()
        .setLenient()
        .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
        .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
        .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
        .create();

    // baseUrl comes from the base_khloud_request_url string unless it is reset. Retrofit rejects a
    // null base URL and one whose path does not end in /.
    return new Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(getClient())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build();
  }

  private Request addHeadersToRequest(Request origRequest) {
    // Request.Builder.header replaces any value the caller already set under the same prefixed
    // name, so these values win over per-call headers.
    Request.Builder requestBuilder = origRequest.newBuilder();
    addHeaderIfArgumentNotNull(requestBuilder,
                               HEADER_KEY_FOR_PLATFORM,
                               "android");
    addHeaderIfArgumentNotNull(requestBuilder,
                               HEADER_KEY_FOR_LANGUAGE,
                               languages);
    addHeaderIfArgumentNotNull(requestBuilder,
                               HEADER_KEY_FOR_BUNDLE_IDENTIFIER,
                               packageIdentifier);
    addHeaderIfArgumentNotNull(requestBuilder,
                               HEADER_KEY_FOR_OS_VERSION,
                               androidVersion);
    addHeaderIfArgumentNotNull(requestBuilder,
                               HEADER_KEY_FOR_VERSION,
                               appVersion);
    addHeaderIfArgumentNotNull(requestBuilder,
                               HEADER_KEY_FOR_UDID,
                               deviceIdentifier);
    addHeaderIfArgumentNotNull(requestBuilder,
                               HEADER_KEY_FOR_DID,
                               deviceIdentifier);
    addHeaderIfArgumentNotNull(requestBuilder,
                               HEADER_KEY_FOR_TIMEZONE,
                               timeZone);
    // This runs last, so a subclass header with the same key replaces one set above.
    addAppSpecificHeaders(requestBuilder);

    return requestBuilder.build();
  }

  /**
   * A null value adds nothing. Strings are sent as they are, and Doubles go through
   * Double.toString, so 48.1 becomes "48.1". Any other type is dropped and an error is logged. The
   * key gets the prefix in front, so prefix "ab-" with key "lat" sends header "ab-lat".
   */
  protected void addHeaderIfArgumentNotNull(Request.Builder requestBuilder, String headerKey,
                                            Object object) {
    if (object != null) {
      String stringValue = null;
      if (object instanceof String) {
        stringValue = (String)object;
      }
      else if (object instanceof Double) {
        stringValue = Double.toString(((Double)object));
      }

      if (stringValue != null) {
        requestBuilder.header(String.format("%s%s", prefix, headerKey), stringValue);
      }
      else {
        Timber.e("Could not add header %s because argument was null", headerKey);
      }
    }
  }

  /**
   * An empty hook that is called last for each request. Subclasses add their own headers here.
   */
  protected void addAppSpecificHeaders(Request.Builder requestBuilder) {

  }

}
