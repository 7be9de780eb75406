package com.dormelio.jinx;

import com.dormelio.util.Debug;
import java.util.ArrayList;
import java.util.Iterator;

import java.util.TooManyListenersException;

/**
 * Holds at most one packet listener, a copy-on-write list of transceiver listeners, and the
 * volatile state. Subclasses supply the transport.
 */
public abstract class TransceiverAdapter implements Transceiver
{
	/** Address, group  and name for the transceiver. */
	private short				address = JinxAddress.NULL_ADDRESS;
	private short				group = JinxAddress.MAIN_GROUP;
	private String				name = null;

	/** The one and only packet listener. */
	private PacketListener	pListener = null;

	/** The one or more transceiver listeners. */
	private ArrayList			tListener = new ArrayList ();

	/** Lock to protect the listener collections. */
	private Object				listenerLock = new Object ();

	/** Transceiver state. */
	private volatile byte	state = DISCONNECTED;

	/** Centralized copy of incidental statistics for use by callers. */
	protected ClientStats stats = new ClientStats ();

	//---------------------------------------------------------------------------
	/** @param addr			This client's address. */
	public void setAddress (short addr)
	{
		address = addr;
	} // end setAddress ()

	/** @return				Our current address. */
	public short getAddress ()
	{
		return (address);
	} // end getAddress ()

	/** @param grp			The new default group to send messages on.
	  */
	public void setGroup (short grp)
	{
		group = grp;
	} // end setGroup ()

	/** @return				The group we're on. */
	public short getGroup ()
	{
		return (group);
	} // end getGroup ()

	/** @param who			The name of the connection, for convenience. */
	public void setName (String who)
	{
		name = who;
	} // end setName ()

	/** @return				The name of the connection, possibly null. */
	public String getName ()
	{
		return (name);
	} // end getName ()

	//---------------------------------------------------------------------------
	/** @return				Connection state, from {@link #ESTABLISHED ESTABLISHED}, {@link #ENABLED ENABLED} or {@link #DISCONNECTED DISCONNECTED}. */
	public byte getState ()
	{
		return (state);
	} // end getState ()

	/** Set the state variable, updating the connect/disconnect statistics.
	  * @param newState		New state value from {@link #ESTABLISHED ESTABLISHED}, {@link #ENABLED ENABLED} or {@link #DISCONNECTED DISCONNECTED}.
	  * @return				Old state.
	  */
	protected byte setState (byte newState)
	{
		byte prev = state;
		state = newState;
		// ESTABLISHED is not counted. connect () is counted on every switch to ENABLED, including
		// when the state was already ENABLED.
		switch (state)
		{
			case ENABLED:		stats.connect (); break;
			case DISCONNECTED:	stats.disconnect (); break;
		} // end switch
		return (prev);
	} // end setState ()

	/** @return				true if the transceiver is enabled to send data. */
	public boolean isEnabled ()
	{
		return (getState () == ENABLED);
	} // end isEnabled ()

	/** @return				true if the transceiver is not disconnected. */
	public boolean isConnected ()
	{
		return (getState () != DISCONNECTED);
	} // end isConnected ()

	//---------------------------------------------------------------------------
	/** Enable sending of packets.
	  */
	public abstract void enable ();

	/** Disconnect the transceiver.
	  * @param why			Reason for disconnect (use static constants from TransceiverEvent).
	  */
	public abstract void disconnect (byte why);

	/** @return			Maximum transmission speed.
	  */
	public abstract int getMaxXmitSpeed ();

	/** @return		true if the transceiver has timed out.
	  */
	public abstract boolean isTimedOut ();

	/** Get the collection of statistics for this transceiver.
	  *
	  * @return	Statistics.
	  */
	public ClientStats getStatistics ()
	{
		return (stats);
	} // end getStatistics ()

	//---------------------------------------------------------------------------
	/** Register an object to receive callbacks when events arrive from the transceiver.
	  * Only one packet listener can be bound per transceiver.
	  *
	  * @param lst			The new listener.
	  * @throws TooManyListenersException If a packet listener is already registered.
	  */
	public void addPacketListener (PacketListener lst) throws TooManyListenersException
	{
		Debug.lockEnter (this, "addPacketListener", "listenerLock", listenerLock);
		synchronized (listenerLock)
		{
			// A second registration is refused. The current listener must be removed first with
			// that same object.
			if (pListener != null)
				throw new TooManyListenersException (getClass ().getName () + ": only 1 PacketListener allowed.");
			pListener = lst;
		} // end synchronized
		Debug.lockLeave (this, "addPacketListener", "listenerLock", listenerLock);
	} // end addPacketListener ()

	/** Remove a packet listener from the transceiver.
	  */
	public void removePacketListener (PacketListener lst)
	{
		Debug.lockEnter (this, "removePacketListener", "listenerLock", listenerLock);
		synchronized (listenerLock)
		{
			// Removal is by identity, so passing any other listener leaves the registered one in
			// place.
			if (pListener == lst)
				pListener = null;
		} // end synchronized
		Debug.lockLeave (this, "removePacketListener", "listenerLock", listenerLock);
	} // end removePacketListener ()

	/** Send an event to the packet listener. The event is disposed upon return from the notification.
	  *
	  * @param event	The event.
	  */
	protected void fireOnPacket (PacketEvent event)
	{
		try
		{
			// pListener is read once into a local so the null check and the call see the same
			// listener, even if it is swapped concurrently.
			PacketListener l = pListener;
			// We need the safety check here to guard against listener swap/race
			if (l != null)
				l.onPacket (event);
		} // end try
		catch (Throwable t)
		{
			// Throwable is caught so that a listener failure cannot escape into the thread that
			// delivers packets.
			Debug.exception (this, "fireOnPacket", t, true, "processing " + event.toString (true));
		} // end catch
		finally
		{
			// The event is disposed once the listener returns or throws. A listener must not keep a
			// reference to it or its content.
			event.dispose ();
		} // end finally
	} // end fireOnPacket ()

	/** Tell the packet listener that a given message has completed transmitting.
	  * @param event	Event to send.
	  */
	protected void fireTransmitComplete (TransmitStatusEvent event)
	{
		try
		{
			// We need the safety check here to guard against listener swap/race
			PacketListener l = pListener;
			if (l != null)
				l.onTransmitStatus (event);
		} // end try
		catch (Exception ex)
		{
			Debug.exception (this, "fireTransmitComplete", ex, true);
		} // end catch
	} // end fireTransmitComplete ()

	/** Register an object to receive callbacks when state changes occur for this transceiver.
	  * @param lst			The new listener.
	  */
	public void addTransceiverListener (TransceiverListener lst)
	{
		Debug.lockEnter (this, "addTransceiverListener", "listenerLock", listenerLock);
		// We use Copy-On-Write to avoid thread contention
		synchronized (listenerLock)
		{
			// A listener already present is not added again.
			if (!tListener.contains (lst))
			{
				// The list is replaced rather than changed in place. fireTransceiverStatusChanged
				// iterates without the lock, so an iteration already under way keeps its old list.
				ArrayList copy = (ArrayList)tListener.clone ();
				copy.add (lst);
				tListener = copy;
			} // end if
		} // end synchronized
		Debug.lockLeave (this, "addTransceiverListener", "listenerLock", listenerLock);
	} // end addTransceiverListener ()

	/** Remove a transceiver listener. This is a behavioral complement to the {@link #addTransceiverListener addTransceiverListener ()}
	  * method.
	  * @param lst			The listener to remove.
	  */
	public void removeTransceiverListener (TransceiverListener lst)
	{
		Debug.lockEnter (this, "removeTransceiverListener", "listenerLock", listenerLock);
		// We use Copy-On-Write to avoid thread contention
		synchronized (listenerLock)
		{
			if (tListener.contains (lst))
			{
				ArrayList copy = (ArrayList)tListener.clone ();
				copy.remove (lst);
				tListener = copy;
			} // end if
		} // end synchronized
		Debug.lockLeave (this, "removeTransceiverListener", "listenerLock", listenerLock);
	} // end removeTransceiverListener ()

	//---------------------------------------------------------------------------
	/** Send an event to the callbacks on the transceiver.
	  * @param action	Action on the transceiver, {@link #ESTABLISHED ESTABLISHED}, {@link #ENABLED ENABLED} or {@link #DISCONNECTED DISCONNECTED}.
	  * @param previous The previous state.
	  * @param reason	Reason code for the change.
	  * @throws JinxConnectionException		If a callback method throws it.
	  */
	protected void fireTransceiverStatusChanged (byte action, byte previous, byte reason) throws JinxConnectionException
	{
		// One event object is shared by every listener in this round.
		TransceiverEvent e = new TransceiverEvent (this, this, action, previous, reason);
		for (Iterator i = tListener.iterator (); i.hasNext (); )
		{
			TransceiverListener lst = (TransceiverListener)i.next ();
			try
			{
				// A JinxConnectionException stops the loop, and listeners after the one that threw
				// are not notified.
				lst.transceiverStatusChanged (e);
			} // end try
			catch (JinxConnectionException ex)
			{
				// Intended to propagate
				throw (ex);
			} // end catch
			catch (Exception ex)
			{
				// Try to keep the other listeners working
				Debug.exception (this, "fireTransceiverStatusChanged", ex, true);
			} // end catch
		} // end for
	} // end fireTransceiverStatusChanged ()
} // end TransceiverAdapter
