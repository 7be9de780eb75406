package com.dormelio.util;

import java.util.EventListener;

/**
 * This interface defines the method for monitoring the
 * buffering of data from a remote source such as reading a URL.
 */
public interface BufferFillListener extends EventListener
{
	//***************************************************************************
	//*
	//*  Methods
	//*
	//***************************************************************************

	/**
	 * Will be called when the content filling buffer has advanced.
	 * The event carries the current and total length as well as the
	 * last buffer read and the length of data in it.
	 *
	 * @param event the buffer fill event we are telling about.
	 */
	public void onBufferWrite(BufferFillEvent event);
}
