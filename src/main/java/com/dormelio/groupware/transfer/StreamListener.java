package com.dormelio.groupware.transfer;

import java.util.EventListener;

/**
 * A receiver of the data of a stream: a {@link StreamCache} is fed by its loader or by the
 * network, and hands its data on to the listeners subscribed to it.
 */
public interface StreamListener extends EventListener
{
	/**
	 * The next block of the stream; the receiver disposes the event when done with it.
	 */
	public void streamingData(StreamEvent e);

	/**
	 * The stream ended before all of its data came.
	 */
	public void streamAbort(StreamEvent e);
}
