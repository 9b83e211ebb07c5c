package net.midario.khtoolbox.webservices.requests;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import net.midario.khtoolbox.application.KHBaseActivity;
import net.midario.khtoolbox.webservices.khloud.KHLoudSyncableContext;

import org.json.JSONObject;

/**
 * This object is used to build KHInternetRequests.  It's a standard builder pattern.
 * An example:
 * <p>
 * <code>
 * KHRequestBuilder builder = 
 *   new KHRequestBuilder(
 *   "http://example.com/some_resource", 
 *   this, 
 *   RequestProtocol.POST);
 * builder.setTimeoutInSeconds(10.0f);
 * KHInternetRequest request = builder.buildJsonRequestWithPayload("{...}");
 * <\code>
 * <\p>
 */

public final class KHRequestBuilder {

  /**
   * Tag for the error log written just before buildJsonRequest throws.
   */
  private static final String TAG = KHRequestBuilder.class.getSimpleName();

  //=======================================================================================================================
  // ENUMS
  //=======================================================================================================================

  //The list of protocols that can be passed into the KHRequestBuilder initializer
  public static enum RequestProtocol {
    /**
     * Each constant carries a lower-case name that toString returns.
     * KHStringRequest.getChildRequestName builds its label from it, e.g. "post".
     */
    POST("post"),
    GET("get"),
    DELETE("delete"),
    PUT("put");

    private final String _description;

    private RequestProtocol(String name) {
      _description = name;
    }

    /**
     * Overrides Enum.toString, so labels read "post" rather than the constant name "POST".
     */
    public String toString() {
      return _description;
    }
  }

  //The list of priorities for these requests
  public static enum RequestPriority {
    /**
     * Every constructor starts a builder at NORMAL; setPriority is the only way to change it.
     */
    HIGH("high"),
    NORMAL("normal"),
    LOW("low");

    private final String _description;

    private RequestPriority(String name) {
      _description = name;
    }

    public String toString() {
      return _description;
    }
  }

  //=======================================================================================================================
  // HEADER KEYS AND VALUES FOR KHREQUESTS
  //=======================================================================================================================

  //For any header key with {appprefix} in front of it, place the appprefix of the app before that header key -
  //e.g. if an app has a short name of "mg", then return "mg-header-key" instead of "-header-key."

  //==========================
  // {appprefix}header keys regarding Midario core  API
  //==========================

  public static String HEADER_KEY_FOR_DEVELOPMENT_MODE = "kha-dev";                 //Development mode flag
  /**
   * These keys are not final, so they can be reassigned at runtime. Each builder reads the current
   * value when it builds headers. The setters prepend the app prefix with no separator, e.g.
   * prefix "mg" + "kha-platform" gives the key "mgkha-platform".
   */
  public static String HEADER_KEY_FOR_PLATFORM         = "kha-platform";            //e.g. "android".  This should be one word in lower case
  /**
   * Both header setters fill this key and HEADER_KEY_FOR_DID with the same getDeviceIdentifier
   * value.
   */
  public static String HEADER_KEY_FOR_UDID             = "kha-udid";                //Generally the same as HEADER_KEY_FOR_DID
  /**
   * Only setStandardKHRequestHeadersWithSyncableContext sends the token. The activity variant
   * never adds it.
   */
  public static String HEADER_KEY_FOR_TOKEN            = "token";                   //The device request token
  public static String HEADER_KEY_FOR_DID              = "kha-did";                 //The device ID
  public static String HEADER_KEY_FOR_OS_VERSION       = "kha-osversion";           //The device os version
  public static String HEADER_KEY_FOR_VERSION          = "kha-appversion";          //The version of the app being run
  public static String HEADER_KEY_FOR_APP_ID           = "kha-appid";               //The app ID of the app that is being run
  public static String HEADER_KEY_FOR_BUNDLE_IDENTIFIER= "kha-bundle";              //The bundle identifier of the app that is being run
  public static String HEADER_KEY_FOR_IDIOM            = "kha-idiom";               //The device idiom, e.g. "phone" or "phone,tablet"
  public static String HEADER_KEY_FOR_LANGUAGE         = "kha-language";            //The language codes, if there are multiple languages then this should be a comma-separated string
  public static String HEADER_KEY_FOR_TIMEZONE         = "kha-timezone";            //The current timezone string


  //==========================
  // Other header keys
  //==========================

  public static final String HEADER_KEY_FOR_API_KEY             = "apikey";     //The API key
  /**
   * These keys are final, but the setters still put the app prefix in front of the lat, lon, batch
   * size and batch index keys.
   */
  public static final String HEADER_KEY_FOR_KEYWORD             = "keyword";    //A searchable keyword
  public static final String HEADER_KEY_FOR_LAT                 = "lat";        //The latitude coordinate as sent by the device
  public static final String HEADER_KEY_FOR_LON                 = "lon";        //The longitude coordinate as sent by the device
  public static final String HEADER_KEY_FOR_BATCH_SIZE          = "batchsize";  //The number of items returned in every batch for requests to batch by items
  public static final String HEADER_KEY_FOR_BATCH_INDEX         = "batchindex"; //The page of result you may wish to return for paginated results
  public static final String HEADER_KEY_FOR_DEVIATION           = "deviation";  //The amount of error permitted from the kept coordinate
  public static final String HEADER_KEY_FOR_SHARE_CHANNEL       = "share-channel";  //The share channel being used or tracked against
  public static final String HEADER_KEY_FOR_COUNT               = "count";      //The number of items requested
  /**
   * Unlike the other keys these are mixed case. HTTP header names are matched without regard to
   * case, so the casing does not affect the server's lookup.
   */
  public static final String HEADER_KEY_FOR_ID_GREATER_THAN     = "Id-Greater-Than";    //The lowest ID to be included in the results
  public static final String HEADER_KEY_FOR_ID_LESS_THAN        = "Id-Less-Than";       //The highest ID to be excluded in the resutls
  public static final String HEADER_KEY_FOR_IF_MODIFIED_SINCE   = "If-Modified-Since";  //To request objects modified after a certain time
  public static final String HEADER_KEY_FOR_CODE                = "code";

  //Header key for batching: the number of items in the entire set
  public static final String HEADER_KEY_FOR_BATCH_COUNT = "batchcount";

  //=======================================================================================================================
  // INSTANCE VARS
  //=======================================================================================================================

  private KHInternetRequestCallback _callback;
  private RequestProtocol _protocol;
  private RequestPriority _priority;
  /**
   * Left at false by every constructor. Only setCanBeDuplicated changes it.
   */
  private boolean _canBeDuplicated;
  /**
   * Measured in seconds as a float, so fractions such as 2.5 are allowed. Every constructor sets
   * it to 30.
   */
  private float _timeoutInSeconds;
  /**
   * Every header setter replaces this map with a new one. mergeHeadersWithDefaults writes into it
   * directly, so it must be non-null first: build it with a setStandard method or setHeaders.
   */
  private HashMap<String, String> _header;
  private String _url;

  //=======================================================================================================================
  // CONSTRUCTOR
  //=======================================================================================================================

  /**
   * Constructor
   *
   * @param url                  URL to make request to
   * @param callback             class that will receive the callback after the request is made
   * @param protocol             protocol to use for the request.  see {@link net.midario.khtoolbox.webservices.requests.KHRequestBuilder.RequestProtocol}
   * @throws IllegalArgumentException url, callback, protocol are required
   * @throws MalformedURLException    url is validated via the URL class and thrown if malformed
   */
  public KHRequestBuilder(String url, KHInternetRequestCallback callback, RequestProtocol protocol) throws IllegalArgumentException, MalformedURLException {

    //Argument check to make sure none of them are null
    if (url == null || url.equals("") || callback == null || protocol == null) {
      // An empty url is rejected along with the null arguments, although the message mentions only
      // null.
      throw new IllegalArgumentException("Calls to constructor for RequestBuilder must not be null.");
    }

    //Throw an exception if this is not a valid URL
    new URL(url);

    //Set instance vars
    _url = url;
    // The URL object above is built only to validate the string. A MalformedURLException leaves
    // the constructor before any field is assigned.
    _callback = callback;
    _protocol = protocol;
    _priority = RequestPriority.NORMAL;
    _timeoutInSeconds = 30f;
    // This constructor sends no headers until a header setter or setHeaders is called.
    _header = null;
  }

  /**
   * Constructor that accepts five objects and sets up headers from the base activity.
   *
   * @param url
   * @param callback
   * @param protocol
   * @param activity
   * @param optionalHeaderValues
   * @throws IllegalArgumentException
   * @throws MalformedURLException
   */
  public KHRequestBuilder(String url, KHInternetRequestCallback callback, RequestProtocol protocol, KHBaseActivity activity, HashMap<String, String> optionalHeaderValues) throws IllegalArgumentException, MalformedURLException {

    //Argument check to make sure none of them are null
    if (url == null || url.equals("") || callback == null || protocol == null) {
      // activity is not part of this check. A null activity fails with NullPointerException at the
      // default-header step below.
      throw new IllegalArgumentException("Calls to constructor for RequestBuilder must not be null.");
    }

    //Throw an exception if this is not a valid URL
    new URL(url);

    //Set instance vars
    _url = url;
    _callback = callback;
    _protocol = protocol;
    _priority = RequestPriority.NORMAL;
    _timeoutInSeconds = 30f;

    // set the default headers
    setStandardKHRequestHeadersForAppWithPrefix(activity.getAppPrefix(), activity);

    //Add more headers if they were specified
    if (optionalHeaderValues != null) {
      // The optional headers are merged after the defaults, so any key they share with the
      // defaults overrides the default value.
      mergeHeadersWithDefaults(optionalHeaderValues);
    }
  }

  /**
   * Constructor
   *
   * @param url URL to make request to
   * @param callback           class that will receive the callback after the request is made
   * @param protocol            protocol to use for the request.  see {@link net.midario.khtoolbox.webservices.requests.KHRequestBuilder.RequestProtocol}
   * @param context
   * @param optionalHeaderValues
   * @throws IllegalArgumentException
   * @throws MalformedURLException
   */
  public KHRequestBuilder(String url, RequestProtocol protocol, KHLoudSyncableContext context, HashMap<String, String> optionalHeaderValues, Integer batchSize, Integer batchIndex, KHInternetRequestCallback callback ) throws IllegalArgumentException, MalformedURLException {

    //Argument check to make sure none of them are null
    if (url == null || url.equals("") || callback == null || protocol == null || context == null || (batchSize != null && batchIndex == null) || (batchSize == null && batchIndex != null) ) {
      // batchSize and batchIndex must be both null or both set. This rule protects the batch-index
      // unboxing in the header setter, which tests only the size.
      throw new IllegalArgumentException("Calls to constructor for RequestBuilder must not be null.");
    }

    //Throw an exception if this is not a valid URL
    new URL(url);

    //Set instance vars
    _url = url;
    _callback = callback;
    _protocol = protocol;
    _priority = RequestPriority.NORMAL;
    _timeoutInSeconds = 30f;

    //Set up the headers
    setStandardKHRequestHeadersWithSyncableContext(context, batchSize, batchIndex);

    //Add more headers if they were specified
    if (optionalHeaderValues != null) {
      // The context's own optional headers are merged inside the setter. These caller headers are
      // merged afterwards, so on a duplicate key the caller's value wins.
      mergeHeadersWithDefaults(optionalHeaderValues);
    }
  }


  //=======================================================================================================================
  // WRAPPER INITIALIZERS FOR OBJECTS
  //=======================================================================================================================

  /**
   * Takes the default set of headers off a KHLoudSyncableContext object
   * and repackages those into a fresh headers hash that optionally includes batchSize and batchIndex values.
   *
   * @param khLoudSyncableContext the context providing the app prefix and header values
   * @param optionalBatchSize     (Optional) If set, this will be the size of the object batch to send as a header to the server
   * @param optionalBatchIndex    (Optional) If set, this will be the page of objects (of optionalBatchSize size) to send as a header to the server
   */
  public void setStandardKHRequestHeadersWithSyncableContext(KHLoudSyncableContext khLoudSyncableContext, Integer optionalBatchSize, Integer optionalBatchIndex) {

    //Grab the app prefix value out of the context object
    String appPrefix = khLoudSyncableContext.getAppPrefixForKHRequestHeaderKeys();

    //Instantiate the _header HashMap
    _header = new HashMap<String, String>();

    //Set up the KHA proprietary headers
    _header.put(appPrefix + HEADER_KEY_FOR_PLATFORM, "android");

    //If Location data is present, add that to the hashmap
    if (khLoudSyncableContext.getLastKnownLocation() != null) {
      // String concatenation gives Java's decimal text of the double, e.g. 40.5 becomes "40.5".
      // Both coordinates must be present together, so only their presence is checked here.
      _header.put(appPrefix + HEADER_KEY_FOR_LAT, "" + khLoudSyncableContext.getLastKnownLocation().getLatitude());
      _header.put(appPrefix + HEADER_KEY_FOR_LON, "" + khLoudSyncableContext.getLastKnownLocation().getLongitude());
    }

    //If batch size and batch index have been defined, put those into the hash
    if (optionalBatchSize != null) {
      // Only the size is null-checked. A direct caller that passes a size with a null index gets a
      // NullPointerException here. The constructor rules that case out.
      _header.put(appPrefix + HEADER_KEY_FOR_BATCH_SIZE, String.valueOf(optionalBatchSize.intValue()));
      _header.put(appPrefix + HEADER_KEY_FOR_BATCH_INDEX, String.valueOf(optionalBatchIndex.intValue()));
    }

    //Repackage the rest of the values into headers for the request
    _header.put(appPrefix + HEADER_KEY_FOR_LANGUAGE, khLoudSyncableContext.getLanguages());
    // HashMap accepts null values, so a getter that returns null stores a null header value rather
    // than leaving the key out.
    _header.put(appPrefix + HEADER_KEY_FOR_BUNDLE_IDENTIFIER, khLoudSyncableContext.getPackageIdentifier());
    _header.put(appPrefix + HEADER_KEY_FOR_OS_VERSION, khLoudSyncableContext.getAndroidVersion());
    _header.put(appPrefix + HEADER_KEY_FOR_VERSION, khLoudSyncableContext.getAppVersionString());
    _header.put(appPrefix + HEADER_KEY_FOR_UDID, khLoudSyncableContext.getDeviceIdentifier());
    _header.put(appPrefix + HEADER_KEY_FOR_DID, khLoudSyncableContext.getDeviceIdentifier());
    _header.put(appPrefix + HEADER_KEY_FOR_TIMEZONE, khLoudSyncableContext.getCurrentTimeZoneString());
    // This line is the only difference in keys from the activity variant besides the batch
    // headers.
    _header.put(appPrefix + HEADER_KEY_FOR_TOKEN, khLoudSyncableContext.getDeviceKHRequestToken());

    //Add any optional header values from the context object
    if (khLoudSyncableContext.getOptionalDefaultKHRequestHeaders() != null) {
      // The context defaults are merged last, so they override any standard header above that has
      // the same key.
      mergeHeadersWithDefaults(khLoudSyncableContext.getOptionalDefaultKHRequestHeaders());
    }

  }

  /**
   * Initializes the header hash with some default values for android
   *
   * @param appPrefixForHeaders
   * @param baseActivity
   */
  public void setStandardKHRequestHeadersForAppWithPrefix(String appPrefixForHeaders, KHBaseActivity baseActivity) {

    //Instantiate the hash object
    _header = new HashMap<String, String>();

    //Set up the KHA proprietary headers
    _header.put(appPrefixForHeaders + HEADER_KEY_FOR_PLATFORM, "android");

    //If Location data is present, add that to the hashmap
    if (baseActivity.getLastKnownLocation() != null) {
      // Same location rule as the context variant. This variant adds no batch and no token
      // headers.
      _header.put(appPrefixForHeaders + HEADER_KEY_FOR_LAT, "" + baseActivity.getLastKnownLocation().getLatitude());
      _header.put(appPrefixForHeaders + HEADER_KEY_FOR_LON, "" + baseActivity.getLastKnownLocation().getLongitude());
    }

    //Repackage the rest of the values into headers for the request
    _header.put(appPrefixForHeaders + HEADER_KEY_FOR_LANGUAGE, baseActivity.getLanguages());
    _header.put(appPrefixForHeaders + HEADER_KEY_FOR_BUNDLE_IDENTIFIER, baseActivity.getPackageIdentifier());
    _header.put(appPrefixForHeaders + HEADER_KEY_FOR_OS_VERSION, baseActivity.getAndroidVersion());
    _header.put(appPrefixForHeaders + HEADER_KEY_FOR_VERSION, baseActivity.getAppVersionString());
    _header.put(appPrefixForHeaders + HEADER_KEY_FOR_UDID, baseActivity.getDeviceIdentifier());
    _header.put(appPrefixForHeaders + HEADER_KEY_FOR_DID, baseActivity.getDeviceIdentifier());
    _header.put(appPrefixForHeaders + HEADER_KEY_FOR_TIMEZONE, baseActivity.getCurrentTimeZoneString());

  }

  /**
   * This method takes a KVHash and merges it to the set of headers already defined in the KHRequestBuilder object.  The sets are merged such that any value defined in
   * the passed-in set of headers replaces the value already defined.
   *
   * @param newHeaders a KVHash of new headers to be merged into the default
   */
  public void mergeHeadersWithDefaults(HashMap<String, String> newHeaders) {

    //Iterate through the set of new headers, replacing the master set with these values
    for (String headerKey : newHeaders.keySet()) {
      String headerValue = newHeaders.get(headerKey);
      // An existing key is overwritten and keys missing from newHeaders are kept. Null values are
      // copied as they are. newHeaders must not be null.
      _header.put(headerKey, headerValue);
    }
  } //End mergeHeadersWithDefaults()

  //=======================================================================================================================
  // GETTERS
  //=======================================================================================================================

  public String getUrl() {
    return _url;
  }

  public KHInternetRequestCallback getCallback() {
    return _callback;
  }

  public RequestProtocol getRequestProtocol() {
    return _protocol;
  }

  public RequestPriority getPriority() {
    return _priority;
  }

  /**
   * The setters return this so that calls can be chained before build.
   */
  public KHRequestBuilder setPriority(RequestPriority rp) {
    _priority = rp;
    return this;
  }

  public boolean isCanBeDuplicated() {
    return _canBeDuplicated;
  }

  public KHRequestBuilder setCanBeDuplicated(boolean b) {
    _canBeDuplicated = b;
    return this;
  }

  public float getTimeoutInSeconds() {
    return _timeoutInSeconds;
  }

  public KHRequestBuilder setTimeoutInSeconds(float seconds) {
    _timeoutInSeconds = seconds;
    return this;
  }

  public HashMap<String, String> getHeaders() {
    // Returns the builder's own map, not a copy. Changes made by the caller change the headers of
    // later builds.
    return _header;
  }

  public KHRequestBuilder setHeaders(HashMap<String, String> headers) {
    // Stores the given reference without copying. Passing null leaves the builder with no headers.
    _header = headers;
    return this;
  }

  //=======================================================================================================================
  // BUILDERS
  //=======================================================================================================================

  /**
   * Builds a string request with a content-type of "application/json"
   *
   * @throws IllegalStateException if the request is invalid
   * @throws IllegalArgumentException if the payload is empty
   * @return KHInternetRequest to be used in an {@link net.midario.khtoolbox.webservices.requests.KHQueue }
   */
  public KHInternetRequest buildStringRequestWithPayload(String payload) throws IllegalArgumentException, IllegalStateException {

    //Argument check to make sure a payload is not null
    if (payload == null || payload.equals("")) {
      // Both null and "" are rejected. A whitespace-only payload passes.
      throw new IllegalArgumentException("Argument to RequestBuilder.buildStringRequestWithPayload should not have an empty payload");
    }

    //Instantiate the object, passing in a content-type of "application/json"
    KHStringRequest request = new KHStringRequest(this, payload, "application/json");

    //Confirm that the request is valid; if not, throw an IllegalStateException
    if (!request.isValidRequest()) {
      throw new IllegalStateException("The KHInternetRequest as being built cannot be built in this state.");
    }

    //Return the created request
    return request;

  }

  /**
   * Builds a String with a different custom content-type
   *
   * @throws IllegalStateException if the request is invalid
   * @throws IllegalArgumentException if the payload is empty
   * @return KHInternetRequest to be used in an {@link net.midario.khtoolbox.webservices.requests.KHQueue }
   */
  public KHInternetRequest buildStringRequestWithPayloadAndType(String payload, String contentType) throws IllegalArgumentException, IllegalStateException {

    //Argument check to make sure a payload is not null
    if (payload == null || payload.equals("")) {
      throw new IllegalArgumentException("Argument to RequestBuilder.buildStringRequestWithPayload should not have an empty payload");
    }

    //Set up a default content type of "application/json"
    if (contentType == null) {
      // Only null falls back to JSON. An empty string is passed on as the content type.
      contentType = "application/json";
    }

    //Instantiate the object, passing in the received content-type
    KHStringRequest request = new KHStringRequest(this, payload, contentType);

    //Confirm that the request is valid; if not, throw an IllegalStateException
    if (!request.isValidRequest()) {
      throw new IllegalStateException("The KHInternetRequest as being built cannot be built in this state.");
    }

    //Return the created request
    return request;

  }


  /**
   * Builds a form values request from a KVHash of parameters.
   *
   * @param parms a KVHash of form data to send with the post data.
   * @throws IllegalStateException    if the resulting request is invalid
   * @throws IllegalArgumentException if the parms are null or empty
   * @return KHInternetRequest to send to the {@link net.midario.khtoolbox.webservices.requests.KHQueue}
   */
  public KHInternetRequest buildFormValuesRequestWithPayloadHash(HashMap<String, String> parms) {

    //Argument check to make sure a payload is not null or empty
    if (parms == null || parms.isEmpty()) {
      // An empty map is rejected as well as null, so a form request always has at least one field.
      throw new IllegalArgumentException("Argument to RequestBuilder.buildStringRequestWithPaylod should not be null or empty");
    }

    //Make the parms into a KHFormValuesRequest
    KHFormValuesRequest request = new KHFormValuesRequest(this, parms, null);

    //Confirm that the request is valid; if not, throw an IllegalStateException
    if (!request.isValidRequest()) {
      throw new IllegalStateException("The KHFormValuesRequest cannot be built in this state: INVALID");
    }

    //Return the created request
    return request;
  }

  /**
   * Builds JSON object request
   *
   * @param payload
   * @throws IllegalStateException if the request is invalid
   * @return KHInternetRequest use in an {@link net.midario.khtoolbox.webservices.requests.KHQueue }
   */
  public KHInternetRequest buildJsonRequestWithPayload(JSONObject payload) throws IllegalArgumentException, IllegalStateException {

    //Argument check to make sure a payload is not null
    if (payload == null) {
      // JSONObject.toString produces the string form. An empty object serialises to "{}", which
      // still passes the string overload's check.
      throw new IllegalArgumentException("Argument to RequestBuilder.buildJsonRequestWithPayload should not have a null payload");
    }

    //Just re-call the method below.
    return buildJsonRequestWithPayload(payload.toString());

  }

  /**
   * Builds JSON string request
   *
   * @param payload
   * @throws IllegalStateException if the request is invalid
   * @return KHInternetRequest use in an {@link net.midario.khtoolbox.webservices.requests.KHQueue }
   */
  public KHInternetRequest buildJsonRequestWithPayload(String payload) throws IllegalArgumentException, IllegalStateException {

    //Argument check to make sure a payload is not null or empty
    if (payload == null || payload.equals("")) {
      // Both null and "" are rejected before the request is built.
      throw new IllegalArgumentException("Argument to RequestBuilder.buildJsonRequestWithPayload should not have an empty payload");
    }

    //Instantiate the string request with the passed payload
    KHStringRequest request = new KHStringRequest(this, payload, "application/json");

    //Confirm that the request is valid; if not, throw an IllegalStateException
    if (!request.isValidRequest()) {
      throw new IllegalStateException("The KHInternetRequest cannot be built in this state.");
    }

    return request;

  }

  /**
   * Only JPEG and PNG compression is supported
   *
   * @param bitmap
   * @param compressionFormat
   * @param compressionQuality
   * @throws NullPointerException     if the bitmap is null
   * @throws IllegalArgumentException if the compression format or quality is invalid
   * @throws IllegalStateException    if the resulting request is invalid
   * @return the request to go into the queue
   */
  public KHInternetRequest buildBinaryRequestWithBitmapPayload(Bitmap bitmap, Bitmap.CompressFormat compressionFormat, int compressionQuality) throws NullPointerException, IllegalArgumentException, IllegalStateException {

    //Argument checking - compressionFormat must be either JPEG or PNG; compressionQuality must be between 0 and 100, inclusive
    if (bitmap == null) {
      // Thrown explicitly so that a null bitmap fails before compress is called on it.
      throw new NullPointerException("Bitmap is null.");
    }
    else if (compressionFormat != Bitmap.CompressFormat.JPEG && compressionFormat != Bitmap.CompressFormat.PNG) {
      // Any other format, including a null format, is rejected.
      throw new IllegalArgumentException("Compression format must be JPG or PNG.");
    }
    else if (compressionQuality < 0 || compressionQuality > 100) {
      throw new IllegalArgumentException("Compression value must be between 0 and 100, inclussive.");
    }

    //Compress the bitmap
    ByteArrayOutputStream jpgBytesAsStream = new java.io.ByteArrayOutputStream();
    // Android compresses into the in-memory stream. PNG is lossless and ignores the quality value,
    // but the quality range is still checked above.
    bitmap.compress(compressionFormat, compressionQuality, jpgBytesAsStream);

    //Convert the compressed bitmap to a byte array
    byte[] jpgBytesAsArray = jpgBytesAsStream.toByteArray();

    //Build a KHBinaryRequest with the result
    KHBinaryRequest request = new KHBinaryRequest(this, jpgBytesAsArray);

    //Confirm that the request is valid; if not, throw an IllegalStateException
    if (!request.isValidRequest()) {
      // Unlike the string builders, this message includes the request's own error text.
      throw new IllegalStateException("The KHInternetRequest cannot be built in this state: " + request.getErrorMessage());
    }

    return request;

  }


  /**
   * Sends the string as raw UTF-8 bytes through KHBinaryRequest instead of a string entity. "UTF8"
   * is a Java alias for UTF-8, and the checked UnsupportedEncodingException is passed on to the
   * caller.
   */
  public KHInternetRequest buildStringAsDataRequestWithPayload(String payload) throws IllegalArgumentException, IllegalStateException, UnsupportedEncodingException {

    //Argument check to make sure a payload is not null or empty
    if (payload == null || payload.equals("")) {
      throw new IllegalArgumentException("Argument to RequestBuilder.buildStringRequestWithPayload should not have an empty payload");
    }

    //Transform the payload into UTF-8 bytes
    KHBinaryRequest request = new KHBinaryRequest(this, payload.getBytes("UTF8"));

    //Confirm that the request is valid; if not, throw an IllegalStateException
    if (!request.isValidRequest()) {
      throw new IllegalStateException("The KHInternetRequest cannot be built in this state: INVALID");
    }

    return request;

  }

  //=======================================================================================================================
  // UI CONVENIENCE
  //=======================================================================================================================

  /**
   * This is a basic request builder method that accepts no payload. Works for GET and DELETE methods.
   *
   * @throws IllegalStateException if the request is invalid
   * @return KHInternetRequest use in an {@link net.midario.khtoolbox.webservices.requests.KHQueue }
   */
  public KHInternetRequest buildJsonRequest() throws IllegalStateException {

    //Instantiate the string request without a payload
    KHStringRequest request = new KHStringRequest(this, "application/json");

    //Confirm that the request is valid; if not, throw an IllegalStateException
    if (!request.isValidRequest()) {
      // Logged before throwing, so the failure is also visible in logcat.
      Log.e(TAG, "the request is not valid");
      throw new IllegalStateException("The KHInternetRequest as being built cannot be built in this state.");
    }

    return request;

  }
}
