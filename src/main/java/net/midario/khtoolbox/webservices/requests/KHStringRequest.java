package net.midario.khtoolbox.webservices.requests;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Only used internally
 * 
 * The request builder creates all of these
 * 
 */

class KHStringRequest extends KHBaseRequest {

  //Logging
  private static final String TAG = KHStringRequest.class.getSimpleName();

  //Instance variables
  private String _payload;
  /**
   * Content type as given by the builder; the JSON builders pass "application/json".
   */
  private String _contentType;

  /**
   * Constructor
   * 
   * @param builder
   * @param payload
   * @param contentType
   */
  KHStringRequest(KHRequestBuilder builder, String payload, String contentType) {
    super(builder);
    _payload = payload;
    _contentType = contentType;
  }

  /**
   * Constructor with no payload.
   *
   * @param builder
   * @param contentType
   */
  KHStringRequest(KHRequestBuilder builder, String contentType) {
    // A null payload means POST and PUT are sent without a body.
    this(builder, null, contentType);
  }

  /**
   * Implements execute in super
   */
  @Override
  public void execute() {

    //Just grab a copy of the connection
    DefaultHttpClient connectionClient = getConnectionClient();

    //Grab the correct HttpUriRequest type
    HttpUriRequest methodRequestObject = null;
    // PUT, POST and DELETE are matched explicitly. GET, and anything else including a null
    // protocol, becomes a GET.
    if (_protocol == KHRequestBuilder.RequestProtocol.PUT)
      methodRequestObject = constructPutRequest();
    else if (_protocol == KHRequestBuilder.RequestProtocol.POST)
      methodRequestObject = constructPostRequest();
    else if (_protocol == KHRequestBuilder.RequestProtocol.DELETE)
      methodRequestObject = constructDeleteRequest();
    else
      methodRequestObject = constructGetRequest();

    //Make the request synchronously, but with exception handling
    try {

      //Try to execute the request
      _response = connectionClient.execute(methodRequestObject);

    } catch (ClientProtocolException ex) {

      // Failures are recorded in _errorMessage instead of being thrown, and _response keeps
      // whatever value it had before. SocketTimeoutException is a subclass of IOException, so its
      // catch must come before the IOException catch to be reached.
      _errorMessage = ex.getMessage();

    } catch (SocketTimeoutException ex) {

      _errorMessage = ex.getMessage();

    } catch (IOException ex) {

      _errorMessage = ex.getMessage();

    }

  }


  //===============================================================
  // BUILD REQUESTS
  //===============================================================

  /**
   * Constructs DELETE request with url and headers
   *
   * @return an http-compliant DELETE request
   */
  private HttpUriRequest constructDeleteRequest() {
    HttpDelete httpMethod = new HttpDelete(_url);
    addHeadersToMethod(httpMethod);
    return httpMethod;
  }

  /**
   * Constructs a POST request
   * 
   * @return an http-compliant POST request
   */
  private HttpUriRequest constructPostRequest() {

    HttpPost httpMethod = new HttpPost(_url);
    addHeadersToMethod(httpMethod);

    //If a payload has been specified in this KHRequest instance, add it to this request
    if (_payload != null) {
      StringEntity stringEntity;
      try {
        stringEntity = new StringEntity(_payload, "UTF-8");
        stringEntity.setContentType(_contentType);
        httpMethod.setEntity(stringEntity);
      } catch (UnsupportedEncodingException e) {
      }
    }

    return httpMethod;

  }

  /**
   * Constructs a GET request
   * 
   * @return an http-compliant GET request
   */
  private HttpUriRequest constructGetRequest() {
    HttpGet httpMethod = new HttpGet(_url);
    addHeadersToMethod(httpMethod);
    return httpMethod;
  }

  /**
   * Constructs a PUT request
   * 
   * @return an http-compliant PUT request
   */
  private HttpUriRequest constructPutRequest() {
    HttpPut putMethod = new HttpPut(_url);
    addHeadersToMethod(putMethod);
    if (_payload != null) {
      StringEntity stringEntity;
      try {
        stringEntity = new StringEntity(_payload, "UTF-8");
        stringEntity.setContentType(_contentType);
        putMethod.setEntity(stringEntity);
      } catch (UnsupportedEncodingException e) {
      }
    }
    return putMethod;
  }

  /**
   * Example: a POST at NORMAL priority with JSON content gives "post normal priority
   * application/json request".
   */
  @Override
  public String getChildRequestName() {

    //Initialize the return value
    String returnValue = "";

    //Add "Unknown" if the _protocol hasn't been set
    returnValue += _protocol == null ? "Unknown " : _protocol.toString();

    //Add the priority
    returnValue += " " + getPriority() + " priority ";

    //Add the content type
    returnValue += _contentType;

    returnValue += " request";

    return returnValue;

  }

  @Override
  public String getErrorMessage() {
    return _errorMessage;
  }

  @Override
  public HttpResponse getHttpResponse() {
    return _response;
  }

  @Override
  public boolean isValidRequest() {
    // Always true, so the builders' IllegalStateException checks never fire for string requests.
    return true;
  }


} //END KHStringRequest()
