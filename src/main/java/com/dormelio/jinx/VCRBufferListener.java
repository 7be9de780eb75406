package com.dormelio.jinx;

import java.util.EventListener;

/** Notification of update for VCR buffer state.
  */
public interface VCRBufferListener extends EventListener
{
	//---------------------------------------------------------------------------
	/** Interface for basic notification of a change in buffer status.
	  */
	void bufferStatus (VCRBufferEvent event);
} // end VCRBufferListener
