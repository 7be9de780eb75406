package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Throwing JinxConnectionException aborts delivery to the remaining listeners and reaches the code
 * that fired the event.
 */
public interface TransceiverListener extends EventListener
{
	/** Handle notification of a change in transceiver status.
	  * @param e		Event being sent.
	  * @throws JinxConnectionException Propagated up to the caller that fired the event.
	  */
	void transceiverStatusChanged (TransceiverEvent e) throws JinxConnectionException;
} // end TransceiverListener
