package com.dormelio.util;

import java.util.EventObject;

/**
 * This type of event reports the progress of a buffer filling process.
 */
public class BufferFillEvent extends EventObject
{
	//***************************************************************************
	//*
	//*  Variables
	//*
	//***************************************************************************

	/** The length of data received so far. */
	private long currentLength;

	/** The expected total length of the data. */
	private long totalLength;

	/** The last buffer read from the data source. */
	private byte[] lastBuffer;

	/** The actual length of data in the last buffer. */
	private int lastLength;


	//***************************************************************************
	//*
	//*  Methods
	//*
	//***************************************************************************

	/**
	 * Creates a buffer fill event instance that informs the callee
	 * of the length filled so far and the total data source length.
	 *
	 * @param source the object that generated the event.
	 * @param currentLength the length of data actually received.
	 * @param totalLength the length of the data source.
	 * @param lastData the last buffer read from the source data.
	 * @param lastLength the length of actual data in the last buffer.
	 */
	public BufferFillEvent(Object source, long currentLength, long totalLength,
		byte[] lastData, int lastLength)
	{
		// The source must not be null, because EventObject rejects a null source with
		// IllegalArgumentException.
		super(source);
		this.currentLength = currentLength;
		this.totalLength   = totalLength;
		// Only the array reference is stored, not a copy. Later writes to that array by the source
		// are visible to anyone holding the event. Only the first lastLength bytes hold data from
		// this read.
		this.lastBuffer    = lastData;
		this.lastLength    = lastLength;
	}


	/**
	 * Gets the length of the data actually filled so far.
	 *
	 * @return the current length of the data buffer.
	 */
	public long getCurrentLength()
	{
		return(currentLength);
	}


	/**
	 * gets the expected final length of the data buffer.
	 *
	 * @return the total data buffer length.
	 */
	public long getTotalLength()
	{
		return(totalLength);
	}


	/**
	 * gets the last data buffer that was read.  This gives
	 * the caller a chance to process the buffer or save it
	 * somewhere.  The length of actual data in this buffer
	 * will be returned by getLastLength() and can be less
	 * than the full length of this buffer.
	 *
	 * @return the last data buffer read from the source.
	 */
	public byte[] getLastBuffer()
	{
		return(lastBuffer);
	}


	/**
	 * Gets the length of data actually in the buffer returned
	 * from getLastBuffer().
	 *
	 * @return the length of data in the last buffer.
	 */
	public int getLastLength()
	{
		return(lastLength);
	}
}
