package com.dormelio.jinx;

import java.util.EventListener;

/** Interface for an object to be notified of transmit status changes.
  */
public interface TransmitStatusListener extends EventListener
{
	//---------------------------------------------------------------------------
	/** Application notification of a transmit related status change. */
	void transmitStatusChange (TransmitStatusEvent event);
} // end TransmitStatusListener
