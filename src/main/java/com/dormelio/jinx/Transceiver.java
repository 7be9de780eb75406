package com.dormelio.jinx;

import java.util.TooManyListenersException;

/**
 * Extending PacketListener lets a transceiver be passed wherever a PacketListener is expected.
 */
public interface Transceiver extends PacketListener
{
	/** Transceiver states, given out to listeners implementing {@link TransceiverListener TransceiverListener}. */
	public static final byte		ESTABLISHED = 1;
	/**
	 * These values must stay equal to the matching constants in TransceiverEvent. Implementations
	 * pass their own state into events built with those constants.
	 */
	public static final byte		ENABLED = 2;
	public static final byte		DISCONNECTED = 3;

	//---------------------------------------------------------------------------
	/** Register an object to receive callbacks when events arrive from the transceiver. */
	void addPacketListener (PacketListener lst) throws TooManyListenersException;

	/** Remove a packet listener from the transceiver. */
	void removePacketListener (PacketListener lst);

	/** Register an object to receive callbacks when state changes occur for this transceiver.
	  * @param lst			The new listener.
	  */
	void addTransceiverListener (TransceiverListener lst);

	/** Remove a transceiver listener. This is a behavioral complement to the {@link #addTransceiverListener addTransceiverListener ()}
	  * method.
	  * @param lst			The listener to remove.
	  */
	void removeTransceiverListener (TransceiverListener lst);

	//---------------------------------------------------------------------------
	/** Disconnect the transceiver.
	  * @param reason		Reason for disconnect.
	  */
	void disconnect (byte reason);

	/** @return				Our current address. */
	short getAddress ();

	/** @return				The group we're on. */
	short getGroup ();

	/** @param grp			The new default group to send messages on.
	  */
	void setGroup (short grp);

	/** @return				The name of the connection, possibly null. */
	String getName ();

	/** @return				Connection state, {@link #ESTABLISHED ESTABLISHED}, {@link #ENABLED ENABLED} or {@link #DISCONNECTED DISCONNECTED}. */
	byte getState ();

	/** @return				true if the transceiver is enabled to send data. */
	boolean isEnabled ();

	/** Enable sending of packets.
	  */
	void enable ();

	/** @return			Maximum transmission speed.
	  */
	int getMaxXmitSpeed ();

	/** @return		true if the transceiver has timed out.
	  */
	boolean isTimedOut ();

	/** Get the collection of statistics for this transceiver.
	  *
	  * @return	Statistics.
	  */
	ClientStats getStatistics ();
} // end Transceiver
