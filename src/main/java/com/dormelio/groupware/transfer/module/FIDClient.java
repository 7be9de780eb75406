package com.dormelio.groupware.transfer.module;

import com.dormelio.groupware.transfer.TransferProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.Debug;
import com.dormelio.util.crypto.DiffieHellman;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * The client that obtains unique transfer IDs from the connected server.
 */
public class FIDClient
	implements ChannelDataListener
{
	//----------------------------------------------------------------
	// SESSION VARIABLES
	//----------------------------------------------------------------

	/** The channel through which messages are routed. */
	private Channel chnl = null;

	/** The listeners receiving transfer ID assignments. */
	private volatile HashSet listeners = new HashSet();

	/** The synchronization lock object for all listener structures. */
	private Object listenerLock = new Object();

	/** The synchronization lock for all request structures. */
	private Object requestLock = new Object();

	/**
	 * The next request to be issued by this client.
	 */
	private int nextReq = 1;

	/** The map of pending requests. */
	private HashMap requests = new HashMap();

	//----------------------------------------------------------------
	// PUBLIC INTERFACE
	//----------------------------------------------------------------

	/**
	 * Initialize the FID client to communicate through the given channel.
	 *
	 * @param chnl the channel through which the client will send ID
	 *             requests.
	 */
	public FIDClient(Channel chnl)
	{
		this.chnl = chnl;
	}

	/**
	 * Receive packets from the transmit channel.
	 *
	 * @param e the event that arrives with the packet
	 */
	public void onChannelData(ChannelDataEvent e)
	{
		// Only FID replies, command 34, are expected here. Anything else is logged and dropped.
		if (e.getCommand() != TransferProtocol.ID_ASSIGN)
		{
			Debug.error
				(
				this, "onChannelData",
				"Unexpected message received by transfer ID processor - "
				+ e.getCommand()
			);
			return;
		}
		try
		{
			DataInputStream istr = e.read();
			int req = istr.readInt();
			int id = istr.readInt();
			String rsp = istr.readUTF();
			Integer key = new Integer(req);
			BigInteger secret = null;

			synchronized (requestLock)
			{
				// The pending request is removed, so a duplicate or unknown reply produces no
				// event.
				DiffieHellman dh = (DiffieHellman)requests.remove(key);
				if (dh != null)
				{
					dh.setResponse(rsp);
					// The Diffie-Hellman secret becomes the auth code handed to listeners.
					secret = dh.getSecret();
				}
			}
			// Listeners are called outside requestLock.
			if (secret != null)
				fireFIDAssigned(req, id, secret);

			istr.close();
		}
		catch (IOException ex)
		{
			Debug.exception(this, "onChannelData", ex, true);
		}
	}

	/**
	 * Send the server a request to assign a FID.
	 *
	 * @param req the calling request's ID
	 */
	public void requestFID(int req)
	{
		DiffieHellman dh;
		synchronized (requestLock)
		{
			// The exchange is registered before the request is sent, so the reply always finds it.
			dh = new DiffieHellman();
			requests.put(new Integer(req), dh);
		}

		ChannelDataEvent e =
			ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS, TransferProtocol.ID_REQUEST);
		try
		{
			DataOutputStream ostr = e.write();
			ostr.writeInt(req);
			ostr.writeUTF(dh.getChallenge());
			ostr.close();
		}
		catch (IOException ex)
		{
			Debug.exception(this, "requestFID", ex, true);
			e.dispose();
			return;
		}
		chnl.onChannelData(e);
	}

	/**
	 * Adds an FID listener to assign so that it will be notified when the
	 * server lets it know a FID has been assigned.
	 *
	 * @param lst the listener to add to our structure.
	 */
	public void addFIDListener(FIDListener lst)
	{
		synchronized (listenerLock)
		{
			// In order to allow safe exit from listener methods
			// as well as ability to have client call addFIDListener
			//in the middle of firing events, we make a clone
			//of the listeners set when adding & removing listeners

			HashSet nl = (HashSet)listeners.clone();
			nl.add(lst);
			listeners = nl;
		}
	}

	/**
	 * Removes an FID listener.  It will not recieve events after being
	 * removed.
	 *
	 * @param lst the listener to remove.
	 */
	public void removeFIDListener(FIDListener lst)
	{
		synchronized (listenerLock)
		{
			// In order to allow safe exit from listener methods
			// as well as ability to have client call removeFIDListener
			//in the middle of firing events, we make a clone
			//of the listeners set when adding & removing listeners

			HashSet nl = (HashSet)listeners.clone();
			nl.remove(lst);
			listeners = nl;
		}
	}

	/**
	 * Sends an assignID event to all listeners.
	 *
	 * @param req  the requesting client's request for this ID
	 * @param id   the ID being assigned
	 * @param auth the auth code
	 */
	private void fireFIDAssigned(int req, int id, BigInteger auth)
	{
		FIDEvent e = new FIDEvent(this, req, id, auth);
		// Iterates whichever set is current at this moment; later changes only affect future
		// events.
		Iterator i = listeners.iterator();
		while (i.hasNext())
		{
			FIDListener lst = (FIDListener)i.next();
			try
			{
				// An exception from one listener is logged and does not stop delivery to the rest.
				lst.assignedFID(e);
			}
			catch (Throwable t)
			{
				Debug.exception(this, "fireIDAssigned", t, true);
			}
		}
	}
}
