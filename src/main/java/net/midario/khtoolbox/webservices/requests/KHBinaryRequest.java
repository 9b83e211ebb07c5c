/*
 * Sends a byte array as the body of a PUT or POST, using the base class's timeouts and headers,
 * and stores either the response or an error message for processResults.
 */
package net.midario.khtoolbox.webservices.requests;

import java.io.IOException;
import java.net.SocketTimeoutException;

import net.midario.khtoolbox.webservices.requests.KHRequestBuilder.RequestProtocol;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

class KHBinaryRequest extends KHBaseRequest
{
	private byte[] _payload; 
	
	KHBinaryRequest(KHRequestBuilder builder, byte[] postPayload)
	{
		super(builder);
		
		_payload = postPayload;
	}
	
	@Override
	public void execute()
	{
		DefaultHttpClient client = getConnectionClient();
		HttpUriRequest method = null;

		// Only PUT and POST produce a method; GET, DELETE or a null protocol leave it null and
		// record an error instead of sending.
		if (_protocol == RequestProtocol.PUT)
		{
			method = constructPutRequest();
		}
		else if (_protocol == RequestProtocol.POST)
		{
			method = constructPostRequest();
		}

		if (method != null)
		{
			try
			{
				// The two specific catches must come before IOException, which both exception
				// types extend. Each one only keeps the exception's message, which may be null.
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
		else
		{
			_errorMessage = "Invalid RequestProtocol.";
		}
	}
	
	
	private HttpUriRequest constructPostRequest()
	{
		HttpPost post = new HttpPost(_url);
				
		addHeadersToMethod(post);
		
		// A null payload sends the request with no body.
		if (_payload != null)
		{
			ByteArrayEntity byteArrayEntity = new ByteArrayEntity(_payload);
			post.setEntity(byteArrayEntity);
		}

		return post;
	}
	
	private HttpUriRequest constructPutRequest()
	{
		HttpPut put = new HttpPut(_url);
		
		addHeadersToMethod(put);
		
		if (_payload != null)
		{
			ByteArrayEntity byteArrayEntity = new ByteArrayEntity(_payload);
			put.setEntity(byteArrayEntity);
		}

		return put;
	}
	
	@Override
	public String getChildRequestName()
	{
		// For example, a POST with HIGH priority yields "POST HIGH priority  binary request", with
		// a doubled space.
		String requestName = _protocol == null ? "Unknown " : _protocol.toString();
		requestName += " " + getPriority() + " priority ";
		
		requestName += " binary request";
		
		return requestName;
	}
	
	@Override
	public boolean isValidRequest()
	{
		// Any protocol other than GET or DELETE passes, null included.
		return (_protocol != RequestProtocol.GET && _protocol != RequestProtocol.DELETE);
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
}
