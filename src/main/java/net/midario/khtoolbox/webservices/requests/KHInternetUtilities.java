/*
 * Static helpers that classify HTTP status codes into their hundred-range blocks.
 */
package net.midario.khtoolbox.webservices.requests;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class KHInternetUtilities 
{
	private KHInternetUtilities()
	{
		// Throwing here means the helper class cannot be instantiated, even through reflection.
		throw new RuntimeException("Nope.");
	}
	
	public static boolean isServerResponseSuccessful(HttpResponse response)
	{
		boolean statusLineCheckSucceeded = false;
		// A null response or status line counts as unsuccessful; only codes 200 to 299 succeed.
		if (response != null)
		{
			StatusLine statusLine = response.getStatusLine();
			if (statusLine != null)
			{
				statusLineCheckSucceeded = HttpStatusBlock.SUCCESS.isStatusWithinBlock(statusLine.getStatusCode());
			}
		}

		return statusLineCheckSucceeded;
	}

	public enum HttpStatusBlock
	{
		SUCCESS (200, 299),
		REDIRECTION (300, 399),
		CLIENT_ERROR (400, 499),
		SERVER_ERROR (500, 599);

		private final int _low;
		private final int _high;

		private HttpStatusBlock(int low, int high)
		{
			_low = low;
			_high = high;
		}

		public static HttpStatusBlock getStatusBlockForStatus(int status)
		{
			// Returns the first block that contains the status, or null outside 200 to 599; e.g.
			// 204 gives SUCCESS and 101 gives null.
			HttpStatusBlock block = null;

			// Increase the range if future HTTP statuses increase.
			for (HttpStatusBlock statusBlock: values())
			{
				if (statusBlock.isStatusWithinBlock(status))
				{
					block = statusBlock;
					break;
				}
			}

			return block;
		}

		public boolean isStatusWithinBlock(int status)
		{
			// Both ends are inclusive, so 299 is SUCCESS and 300 is REDIRECTION.
			return (status >= _low && status <= _high);
		}
	}
}
