/*
 * Holds the state shared by the concrete requests and turns their outcome into callback calls. The
 * constructor copies the settings from a KHRequestBuilder. A subclass's execute then fills either
 * _response or _errorMessage, and processResults reports one of them. equals and hashCode treat
 * two requests as the same when their URL and protocol match, and the controller's contains and
 * remove checks rely on that.
 */
package net.midario.khtoolbox.webservices.requests;

import java.util.Date;
import java.util.HashMap;

import net.midario.khtoolbox.webservices.requests.KHRequestBuilder.RequestPriority;
import net.midario.khtoolbox.webservices.requests.KHRequestBuilder.RequestProtocol;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

abstract class KHBaseRequest implements KHInternetRequest
{
	protected String _url;

	private KHInternetRequestCallback _callback;
	protected RequestProtocol _protocol;
	private RequestPriority _priority;
	private boolean _canBeDuplicated;
	
	private float _timeoutInSeconds;
	protected HashMap<String, String> _header;
	
	/**
	 * Milliseconds since the epoch at construction; the controller breaks priority ties with it,
	 * oldest first.
	 */
	private long _creationTime;
	
	protected String _errorMessage;
	
	protected HttpResponse _response;
	
	protected KHBaseRequest(KHRequestBuilder builder)
	{
		_url = builder.getUrl();
		
		_callback = builder.getCallback();
		_protocol = builder.getRequestProtocol();
		_priority = builder.getPriority();
		
		// A builder without a priority falls back to NORMAL, so the queue comparator always has a
		// priority to compare.
		if (_priority == null)
		{
			_priority = RequestPriority.NORMAL;
		}
		
		_canBeDuplicated = builder.isCanBeDuplicated();
		_timeoutInSeconds = builder.getTimeoutInSeconds();
		_header = builder.getHeaders();
		
		_creationTime = new Date().getTime();
		_errorMessage = null;
		_response = null;
	}
	
	@Override
	public long getCreationTime()
	{
		return _creationTime;
	}
	
	@Override
	public RequestPriority getPriority()
	{
		return _priority;
	}

	@Override
	public boolean canDuplicate()
	{
		return _canBeDuplicated;
	}
	
	@Override
	public void executeRequest()
	{
		execute();
	}

	@Override
	public void processResults()
	{
		// An error takes precedence over a response. If execute caught an exception whose message
		// was null, both fields stay null and the fixed empty-stream message is reported instead.
		if (_errorMessage != null && !_errorMessage.equals(""))
		{
			_callback.handleError(getErrorMessage());
		}
		else if (_response == null)
		{
			_callback.handleError("The Request's response resulted in an empty InputStream.");
		}
		else
		{
			_callback.handleResponse(getHttpResponse());
		}
	}
	
	@Override
	public String getDescription()
	{
		return toString();
	}
	

	protected void addHeadersToMethod(HttpMessage method)
	{
		if (_header != null)
		{
			for (String key: _header.keySet())
			{
				method.addHeader(key, _header.get(key));
			}
		}
	}
	
	protected DefaultHttpClient getConnectionClient()
	{
		DefaultHttpClient client = new DefaultHttpClient();
		
		HttpParams params = client.getParams();
		
		// The connect and read timeouts both come from the same seconds value, e.g. 2.5 becomes
		// 2500 ms; HttpClient reads 0 as no timeout.
		HttpConnectionParams.setConnectionTimeout(params, (int)(_timeoutInSeconds * 1000));
		HttpConnectionParams.setSoTimeout(params, (int)(_timeoutInSeconds * 1000));
		
		return client;
	}
	
	@Override
	public String toString()
	{
		return getChildRequestName() + " from " + _url;
	}
	
	/**
	 * Headers, payload, priority and callback are ignored, so two requests to one URL with one
	 * protocol count as equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean equals = false;
		
		if (o != null && o instanceof KHBaseRequest)
		{
			KHBaseRequest request = (KHBaseRequest)o;
			
			if (_url.equals(request._url))
			{
				if (_protocol == request._protocol)
				{
					equals = true;
				}
			}
		}
		
		return equals;
	}
	
	@Override
	public int hashCode()
	{
		// The protocol offsets (GET -3, POST -2, PUT -1, others 0) keep equal requests on equal
		// hash codes.
		int hashCode = _url.hashCode();
		
		if (_protocol == RequestProtocol.GET)
		{
			hashCode -= 3;
		}
		else if (_protocol == RequestProtocol.POST)
		{
			hashCode -= 2;
		}
		else if (_protocol == RequestProtocol.PUT)
		{
			hashCode -= 1;
		}
		
		return hashCode;
	}
	
	public abstract boolean isValidRequest();
	public abstract String getChildRequestName();
	
	public abstract void execute();
	public abstract HttpResponse getHttpResponse();
	public abstract String getErrorMessage();
}
