/*
 * Posts a map of values as a UTF-8 form-urlencoded body. execute always builds a POST from the
 * body map, whatever protocol the builder set. Like the binary request, it stores either the
 * response or the caught exception's message for the base class to report. The content type string
 * is used only in the description.
 */
package net.midario.khtoolbox.webservices.requests;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.midario.khtoolbox.webservices.requests.KHRequestBuilder.RequestProtocol;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class KHFormValuesRequest extends KHBaseRequest
{
	private static final String TAG = KHFormValuesRequest.class.getSimpleName();
	
	private String _contentType;
	private HashMap<String, String> body; 
	private HashMap<String, String> headers;
	
	public KHFormValuesRequest(KHRequestBuilder builder, HashMap<String, String> bodyValues, HashMap<String, String> headers)
	{
		super(builder);
		
		this.body = bodyValues;
		this.headers = headers;
		_contentType = "application/x-www-form-urlencoded";
		
		body = bodyValues;
	}
	
	@Override
	public void execute()
	{
		DefaultHttpClient client = getConnectionClient();
		// The form entity is built on each call, from the body map as it stands at execute time.
		HttpUriRequest method = constructPostRequest(body);

		try
		{
			_response = client.execute(method);
		}
		catch (ClientProtocolException cpe)
		{
			_errorMessage = cpe.getMessage();
		}
		catch (SocketTimeoutException ste)
		{
			_errorMessage = ste.getMessage();
		}
		catch (IOException e)
		{
			_errorMessage = e.getMessage();
		}
	}
	
	@Override
	public String getChildRequestName()
	{
		String requestName = _protocol == null ? "Unknown " : _protocol.toString();
		requestName += " " + getPriority() + " priority ";
		
		requestName += _contentType;
		requestName += " request";
		
		return requestName;
	}
	
	@Override
	public boolean isValidRequest()
	{
		// An empty body map makes the request invalid even for POST.
		return (_protocol == RequestProtocol.POST && !body.isEmpty());
	}

	@Override
	public String getErrorMessage()
	{
		return _errorMessage;
	}

	@Override
	public HttpResponse getHttpResponse()
	{
		return _response;
	}
	
	private HttpUriRequest constructPostRequest(HashMap<String, String> arguments)
	{
		HttpPost post = new HttpPost(_url);
		
		addHeadersToMethod(post);

			// Sorted keys first, the "data" value always last
			List<NameValuePair> postArgs = new ArrayList<NameValuePair>(arguments.size());
			
			// Every key except "data" is sent in sorted order and "data" goes last, so keys {"b",
			// "a", "data"} become a, b, data. The "data" pair is appended even when the map has no
			// such key, with a null value.
			ArrayList<String> sortedKeys = new ArrayList<String>(arguments.keySet());
			String data = arguments.get("data");
			sortedKeys.remove("data");
			Collections.sort(sortedKeys);
			
			for (String key : sortedKeys)
			{
				// Values are read from body rather than arguments; execute passes body, so they
				// are the same map.
				String value = body.get(key);
				Log.d(TAG, "The key: " + key + ", and value: " + value);
				postArgs.add(new BasicNameValuePair(key, value));
			}
			
			try
			{
				Log.d(TAG, "adding data param, with value: " + data);
				postArgs.add(new BasicNameValuePair("data", data));
					
				post.setEntity(new UrlEncodedFormEntity(postArgs, HTTP.UTF_8));
				// Reading the entity back only serves the debug log. UrlEncodedFormEntity is a
				// repeatable string entity, so the body is still sent in full.
				String postBody = EntityUtils.toString(post.getEntity(), HTTP.UTF_8);
				Log.d(TAG, "the post: " + post.getParams() + ", and it's entity: " + post.getEntity() + ", and arguments: " + postArgs + ", post body: " + postBody);
				
			}
			catch (UnsupportedEncodingException e)
			{
				// An encoding failure is only logged, and the POST is returned without a body.
				e.printStackTrace();
				Log.d(TAG, "ERROR setting post entity with arguments: " + postArgs);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		return post;
	}
}
