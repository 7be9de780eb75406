package com.dormelio.jinx;

import java.util.EventObject;

public class TransceiverEvent extends EventObject
{
	/** Action on the transceiver. */
	public static final byte	ESTABLISHED = 1;
	/**
	 * These must keep the same values as Transceiver's ESTABLISHED, ENABLED and DISCONNECTED,
	 * because TransceiverAdapter passes its state values as the action.
	 */
	public static final byte	ENABLED = 2;
	public static final byte	DISCONNECTED = 3;

	/** Reason codes for disconnect. */
	public static final byte	REASON_NONE = 0;
	/**
	 * Reason codes double as indexes into REASONS, for example REASONS[REASON_WATCHDOG] is
	 * "watchdog". Keep the codes and the array in the same order.
	 */
	public static final byte	REASON_COMMAND = 1;
	public static final byte	REASON_REMOTE = 2;
	public static final byte	REASON_ERROR = 3;
	public static final byte	REASON_WATCHDOG = 4;

	/** English reason strings, in case someone wants a canned label. */
	public static final String[]	REASONS =
	{
		"none",
		"command",
		"remote",
		"error",
		"watchdog"
	}; // end REASONS []

	//---------------------------------------------------------------------------
	private Transceiver	transceiver = null;
	private byte			action = ESTABLISHED;
	private byte			previous = DISCONNECTED;
	private byte			reason = REASON_NONE;

	/** Standard constructor for connection events that don't have reason codes.
	  * @param src		Source object, supplied separately from the transceiver.
	  * @param who		The transceiver being affected.
	  * @param what		What's up with the transceiver, from {@link #ESTABLISHED ESTABLISHED}, {@link #ENABLED ENABLED} or {@link #DISCONNECTED DISCONNECTED}.
	  * @param prev		Previous state of the transceiver.
	  */
	public TransceiverEvent (Object src, Transceiver who, byte what, byte prev)
	{
		// Events built with this constructor always carry REASON_NONE.
		this (src, who, what, prev, REASON_NONE);
	} // end TransceiverEvent ()

	/** Standard constructor for transceiver events that may have reason codes.
	  * @param src		Source object, supplied separately from the transceiver.
	  * @param who		The transceiver being affected.
	  * @param what		The action on the transceiver, from {@link #ESTABLISHED ESTABLISHED}, {@link #ENABLED ENABLED} or {@link #DISCONNECTED DISCONNECTED}.
	  * @param prev		Previous state of the transceiver.
	  * @param why		Disconnect reason, from {@link #REASON_NONE REASON_NONE}, {@link #REASON_COMMAND REASON_COMMAND},
	  *					{@link #REASON_REMOTE REASON_REMOTE}, {@link #REASON_ERROR REASON_ERROR} or {@link #REASON_WATCHDOG REASON_WATCHDOG}.
	  */
	public TransceiverEvent (Object src, Transceiver who, byte what, byte prev, byte why)
	{
		// EventObject rejects a null src with IllegalArgumentException.
		super (src);
		action = what;
		previous = prev;
		reason = why;
		transceiver = who;
	} // end TransceiverEvent ()

	/** @return		The transceiver in this event. */
	public Transceiver getTransceiver ()
	{
		return (transceiver);
	} // end getTransceiver ()

	/** @return		The action on the transceiver in this event: {@link #ESTABLISHED ESTABLISHED}, {@link #ENABLED ENABLED} or {@link #DISCONNECTED DISCONNECTED}. */
	public byte getAction ()
	{
		return (action);
	} // end getAction ()

	/** @return		The previous state of the transceiver. */
	public byte getPreviousState ()
	{
		return (previous);
	} // end getPreviousState ()

	/** @return		The reason code of the notification: {@link #REASON_NONE REASON_NONE},
	  * {@link #REASON_COMMAND REASON_COMMAND}, {@link #REASON_REMOTE REASON_REMOTE},
	  * {@link #REASON_ERROR REASON_ERROR} or {@link #REASON_WATCHDOG REASON_WATCHDOG}.
	  */
	public byte getReason ()
	{
		return (reason);
	} // end getReason ()

	/** @return		A textual representation of the event.
	  */
	public String toString ()
	{
		String str = getClass ().getName () + " - ";

		switch (action)
		{
			case ESTABLISHED:	str += "Established ";		break;
			case ENABLED:		str += "Enabled ";			break;
			case DISCONNECTED:	str += "Disconnect ";		break;
			default:			str += "??? ";
		} // end switch
		// Requires a non-null transceiver. A null name prints as "null".
		str += transceiver.getName () + "(" + transceiver.getAddress () + ")";
		return (str);
	} // end toString ()
} // end TransceiverEvent
