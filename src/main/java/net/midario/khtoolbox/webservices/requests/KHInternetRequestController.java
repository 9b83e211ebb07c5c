package net.midario.khtoolbox.webservices.requests;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * Process-wide singleton with two stages, each with its own queue, lock and worker thread: one
 * thread runs requests, a second calls the callbacks, so a slow callback does not hold up the
 * network work.
 */
public class KHInternetRequestController
{
	private static final int INITIAL_QUEUE_SIZE = 12;
	private static final String APP_TAG = "KHIRB";

	private static KHInternetRequestController _instance;

	private Lock _downloadLock;
	private Lock _responseLock;
	private PriorityQueue<KHInternetRequest> _downloadRequests;
	private PriorityQueue<KHInternetRequest> _requestsToProcess;
	private boolean _isDownloaderRunning;
	private boolean _isResponseProcessorRunning;
	
	/**
	 * Static so the static helpers below can check it; any call to setLogging changes it for every
	 * caller.
	 */
	private static boolean _logErrors;

	private KHInternetRequestController()
	{
		Comparator<KHInternetRequest> requestComparator = new Comparator<KHInternetRequest>()
		{
			/**
			 * Highest priority first.  Ties are broken with FIFO.
			 */
			public int compare(KHInternetRequest lhs, KHInternetRequest rhs)
			{
				// Priority order is HIGH, then NORMAL, then everything else; e.g. NORMAL against
				// LOW gives -1, so the NORMAL request comes out first.
				int returnValue = 0;

				KHRequestBuilder.RequestPriority lhsPriority = lhs.getPriority();
				KHRequestBuilder.RequestPriority rhsPriority = rhs.getPriority();
				
				// order by priority when the priorities differ.
				if (lhsPriority != rhsPriority)
				{
					if (lhsPriority == KHRequestBuilder.RequestPriority.HIGH)
					{
						returnValue = -1;
					}
					else if (rhsPriority == KHRequestBuilder.RequestPriority.HIGH)
					{
						returnValue = 1;
					}
					else if (lhsPriority == KHRequestBuilder.RequestPriority.NORMAL)
					{
						returnValue = -1;
					}
					else if (rhsPriority == KHRequestBuilder.RequestPriority.NORMAL)
					{
						returnValue = 1;
					}
				}
				
				// priority didn't decide, so fall back to creation order.
				if (returnValue == 0)
				{
					// Comparing the long difference directly instead of casting it to an int,
					// so tiny or huge differences can't be truncated into a wrong result.
					long timeDiff = lhs.getCreationTime() - rhs.getCreationTime();
					
					if (timeDiff < 0)
					{
						returnValue = -1;
					}
					else if (timeDiff > 0)
					{
						returnValue = 1;
					}
				}
				
				return returnValue;
			}
		};

		// Both queues use the same ordering, so callbacks run in priority order too.
		_downloadRequests = new PriorityQueue<KHInternetRequest>(INITIAL_QUEUE_SIZE, requestComparator);
		_requestsToProcess = new PriorityQueue<KHInternetRequest>(INITIAL_QUEUE_SIZE, requestComparator);

		_downloadLock = new ReentrantLock();
		_responseLock = new ReentrantLock();
		
		// Creating the instance turns logging off again.
		_logErrors = false;
	}

	/**
	 * Gets the KHInternetRequestController without turning any logging.  This is the static method for getting controller
	 * when you have released your application.
	 * 
	 * @return The live instance
	 */
	public static synchronized KHInternetRequestController getInstance()
	{
		if (_instance == null)
		{
			_instance = new KHInternetRequestController();
		}

		return _instance;
	}

	/**
	 * Gets the KHInternetRequestController and turns logging on.  This is for use while debugging or initial app releases
	 * when you understand the implications of the logging and suspect problems with requests.
	 * 
	 * @return The live instance
	 */
	public static synchronized KHInternetRequestController getInstanceWithLogging()
	{
		if (_instance == null)
		{
			_instance = new KHInternetRequestController();
		}
		
		_instance.setLogging(true);
		
		return _instance;
	}
	
	/**
	 * Allows you to turn logging on or off.  You should off for any release app.  On while debugging in response 
	 * to app errors with network connections.
	 * 
	 * @param loggingOn Whether or not to turn logging on.
	 */
	public void setLogging(boolean loggingOn)
	{
		_logErrors = loggingOn;
	}
	
	/**
	 * Adds a request to the queue.
	 * 
	 * @param request The request, either built by a KHRequestBuilder, or an extension of the KHBinaryRequest or KHFormValuesRequest 
	 * 		that uses the KHRequestBuilder.
	 * 
	 * @return Whether or not the request was added to the queue.
	 */
	public boolean addRequest(KHInternetRequest request)
	{
		boolean addedRequest = false;
		
		if (request != null)
		{
			// Read before taking the lock, so the request's own code is not called while the queue
			// is locked.
			boolean isRequestDuplicatable = request.canDuplicate();

			_downloadLock.lock();
			try 
			{
				// contains() uses equals(), so a request with the same URL and protocol is dropped
				// unless this one allows duplicates.
				if (!_downloadRequests.contains(request) || isRequestDuplicatable)
				{
					_downloadRequests.add(request);
					addedRequest = true;
				}

				// If the downloader is already running, then the thread will pick up on the new request.
				if (_isDownloaderRunning == false)
				{
					_isDownloaderRunning = true;
					startDownloadWorkerThread();
				}

			} 
			catch (Exception e)
			{
				Log.d(APP_TAG, "caught exception building request: " + e.getMessage());
				e.printStackTrace();
			} 
			finally 
			{
				_downloadLock.unlock();
			}
		}
		
		return addedRequest;
	}

	/**
	 * Removes a request from the queue, if it matches based on equals.  
	 * 
	 * @param request The KHInternetRequest to remove.
	 * 
	 * @return If the request was removed.
	 */
	public boolean removeRequest(KHInternetRequest request)
	{
		boolean removedRequest = false;
		
		if (request != null)
		{
			_downloadLock.lock();
			try
			{
				// Only requests still waiting are affected; one already taken by the worker thread
				// keeps running.
				removedRequest = _downloadRequests.remove(request);
			}
			finally
			{
				_downloadLock.unlock();
			}
		}
		
		return removedRequest;
	}
	

	/**
	 * Starts the download thread which takes requests into their individual executions.
	 */
	private void startDownloadWorkerThread()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				boolean breakApart = false;
				KHInternetRequest request = null;

				do
				{
					// If we don't have a Request then there wasn't one in our processor during our previous iteration, so go get one.
					// Otherwise we'll execute the current request and poll our queue for the next one on this go around. 
					if (request == null)
					{
						_downloadLock.lock();
						try
						{
							request = _downloadRequests.poll();
						}
						finally
						{
							_downloadLock.unlock();
						}
					}

					try
					{
						processRequest(request);
					}
					catch (RuntimeException e)
					{
						if (_logErrors)
						{
							Log.e(APP_TAG, "Request execution failed: " + e.getMessage());
						}
					}

					_downloadLock.lock();
					try
					{
						// The empty check and clearing the flag happen under one lock, so an
						// addRequest racing with this either lands in the queue before the poll or
						// sees the flag false and starts a new thread.
						if ((request = _downloadRequests.poll()) == null)
						{
							breakApart = true;
							_isDownloaderRunning = false;
						}
					}
					finally
					{
						_downloadLock.unlock();
					}
				}
				while(!breakApart);
			}
		}.start();
	}

	/**
	 * Attempts to download the info from the request given, assigns the result in the Request, adds the request to the 
	 * processor for actual Handling of the request's callback, and handles the initialization and processing of the 
	 * processor thread.
	 * 
	 * @param request The KHInternetRequest to attempt the provided request.
	 */
	private void processRequest(KHInternetRequest request)
	{
		if (request != null)
		{
			// Let each request do its thing.
			request.executeRequest();
			
			// Once the native or binary data is assigned we add the request to the queue for processing and launch a processor
			// thread if one is not running.
			_responseLock.lock();
			try
			{
				_requestsToProcess.add(request);

				// Same as with the downloader.  If we have a thread running then it will pickup our request.  Otherwise, start it up.
				if (_isResponseProcessorRunning == false)
				{
					_isResponseProcessorRunning = true;
					startProcessWorkerThread();
				}
			}
			finally
			{
				_responseLock.unlock();
			}
		}
	}

	/**
	 * Starts the response processor thread which calls the individual process methods of a KHRequest.  This is where the 
	 * callback occurs.  The callback's methods will be running in the non-UI thread.
	 */
	private void startProcessWorkerThread()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				boolean breakApart = false;
				KHInternetRequest request = null;

				do
				{
					if (request == null)
					{
						_responseLock.lock();
						try
						{
							request = _requestsToProcess.poll();
						}
						finally
						{
							_responseLock.unlock();
						}
					}

					// A thread is only started after an add, so the first poll should find a
					// request; if another thread already took it, request is null here and this
					// call throws, which is caught below like any callback failure.
					try
					{
						request.processResults();
					}
					catch (RuntimeException e)
					{
						if (_logErrors)
						{
							Log.e(APP_TAG, "Request callback failed: " + e.getMessage());
						}
					}

					// While we're executing the last call we should have looked ahead for another request to execute,
					// so we don't have to around the lock when we initially try to get a request.
					_responseLock.lock();
					try
					{
						// Same hand-off as the download thread: clearing the flag under the lock
						// means a later add starts a new processor.
						if ((request = _requestsToProcess.poll()) == null)
						{
							breakApart = true;
							_isResponseProcessorRunning = false;
						}
					}
					finally
					{
						_responseLock.unlock();
					}
				}
				while(!breakApart);
			}
		}.start();
	}
	
	/**
	 * Lets you know if the response from the server matches a given status.  Mainly, useful when making sure that you 
	 * get the expected HTTP status code from a response, and it triggers some logic.
	 * 
	 * @param response The Response from the server to check against.
	 * @param httpStatus The expected status from the server.
	 * 
	 * @return If the given response from the server matches the desired status.
	 */
	public static boolean doesMatchHttpResponse(HttpResponse response, int httpStatus)
	{
		boolean match = false;
		
		if (response != null)
		{
			StatusLine status = response.getStatusLine();
			if (status != null)
			{
				if (status.getStatusCode() == httpStatus)
				{
					match = true;
				}
				else if (_logErrors)
				{
					Log.e("KHInternetRequestController.doesMatchHttpResponse()", "HttpStatus match not met; expected " + httpStatus +
							" received " + status.getStatusCode());
				}
			}
			else if (_logErrors)
			{
				Log.e("KHInternetRequestController.doesMatchHttpResponse()", "The StatusLine was null.");
			}
		}
		else if (_logErrors)
		{
			Log.e("KHInternetRequestController.doesMatchHttpResponse()", "HttpResponse argument is null.");
		}

		return match;
	}

	/**
	 * Returns the string version of the server response.
	 * 
	 * @param entity The entity resulting from the HttpResponse's .getEntity() call.
	 * 
	 * @return The String version of the HttpEntity of the HttpReponse from the server.
	 */
	public static String getStringFromHttpEntity(HttpEntity entity)
	{
		String responseBody = null;
		// A null entity or any read failure gives an empty string, never null.
		if (entity != null)
		{	
			BufferedReader in = null;
			try 
			{
				in = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = in.readLine()) != null) 
				{
					// readLine drops line breaks, so a multi-line body comes back joined into one
					// line.
					sb.append(line);
				}

				responseBody = sb.toString();
			} 
			catch (Exception e)
			{
				if (_logErrors)
				{
					Log.e("KHInternetRequestController.getStringForHttpEntity()", e.getMessage());
				}
			} 
			finally 
			{  
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						if (_logErrors)
						{
							Log.e("KHInternetRequestController.getStringForHttpEntity()", "Error closing reader.");
						}
					}
				}
			}  	
		}
		else if (_logErrors)
		{
			Log.e("KHInternetRequestController.getStringForHttpEntity()", "The HttpEntity was null");
		}

		if (responseBody == null)
		{
			responseBody = "";
		}

		return responseBody;
	}
}
