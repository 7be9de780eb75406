package com.dormelio.vclass.client;

import com.dormelio.util.WorkerThread;

import java.io.IOException;
import java.net.URL;

/**
 * StatusNotifier fetches the given status URL in a worker thread.
 *
 */
class StatusNotifier
	extends WorkerThread
{
	URL url;
				
	public StatusNotifier(URL stat)
	{
		url = stat;
	}
	
	public void run()
	{
		try
		{
			// Fetching the content is the notification: the result is discarded and I/O errors are
			// ignored.
			url.getContent();
		}
		catch (IOException e)
		{}
	}
}
