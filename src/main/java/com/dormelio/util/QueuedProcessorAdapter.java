package com.dormelio.util;

/**
 * A {@link QueuedProcessor} that does nothing when the queue becomes idle
 * and drops discarded objects.  Subclasses supply the processing.
 */
public abstract class QueuedProcessorAdapter implements QueuedProcessor
{
	public abstract void process(Object data, Object context);

	public void idle()
	{
	}

	public void discard(Object data)
	{
	}
}
