/*
 * Implements the responder side of the transfer library, which only receives transfers. Local load
 * and remove requests throw, and onChannelData serves the server's commands instead: a push
 * creates or resets an RMLEntry and replies OK, a data packet is routed to its entry by the UID in
 * the buffer header, and a delete drops the entry and replies OK. Every outgoing ACK, OK, urgency
 * and sync message is addressed to the server and handed to the inherited channel. RMLEntry holds
 * no StreamCache and only counts the bytes written through it.
 */
package com.dormelio.groupware.transfer;

import com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.RecvWindow;
import com.dormelio.jinx.RecvWindowListener;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.util.Debug;
import java.util.Iterator;
import java.util.Map;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Library of transfer items associated with a particular responder.
 */

public class ResponderTransferLibrary extends TransferLibrary
{
	// -----------------------------------------------------------------------

	/**
     * Trivial subclass of {@link TransferLibraryEntry} that doesn't hold an actual cache and
     * maintains a bytes-received accumulator.
     *
     * @see TransferLibraryEntry
     */

	static class RMLEntry extends TransferLibraryEntry
	{
		/** Bytes received so far. */
		long posn;

		// -----------------------------------------------------------------------

		public RMLEntry(ResponderTransferLibrary library, int id, long len, String nm, String type,
				Map attrs, RecvWindowListener lst, Urgency u)
		{
			// No cache is passed, so getCache returns null and received data is tracked only
			// through posn.
			super(id, len, null, nm, type, " ---", attrs, lst, u);
			this.library = library;
			posn = 0;
		}

		// -----------------------------------------------------------------------

		/**
         * {@inheritDoc}
         */

		public long getPosition()
		{
			// The position is the running total counted in write, not a location within a cache.
			return (posn);
		}

		// -----------------------------------------------------------------------

		/**
         * {@inheritDoc}
         */

		public void setCache(StreamCache cache)
		{
		}

		// -----------------------------------------------------------------------

		/**
         * {@inheritDoc}
         */

		public StreamCache getCache()
		{
			return (null);
		}

		// -----------------------------------------------------------------------

		/**
         * {@inheritDoc}
         */

		public void write(ProtocolBuffer buf)
		{
			// The count grows before delegating, so buffers of 396 and 100 bytes leave posn at
			// 496.
			posn += buf.getSize();
			super.write(buf);
		}

		// -----------------------------------------------------------------------
		private final ResponderTransferLibrary library;
	} // RMLEntry

	// -----------------------------------------------------------------------

    public ResponderTransferLibrary()
	{
		super(null);
	}

	/**
	 * Responders can't do loads, throws RuntimeException.
	 */
	public int load(File f, Map attrs, FileTransferRequestListener lst)
	{
		throw new RuntimeException(
				"Load operation not supported from responders.");
	}

	// -----------------------------------------------------------------------
	// -----------------------------------------------------------------------

	/**
	 * Responders can't do loads, throws RuntimeException.
	 */

	public int load(URL u, Map attrs, FileTransferRequestListener lst)
	{
		throw new RuntimeException(
				"Load operation not supported from responders.");
	}

	// -----------------------------------------------------------------------
	// -----------------------------------------------------------------------

	/**
	 * Responders can't do removes, throws RuntimeException.
	 */

	public int remove(int id, FileTransferRequestListener lst)
	{
		throw new RuntimeException(
				"Remove operation not supported from responders.");
	}

	// -----------------------------------------------------------------------
	// -----------------------------------------------------------------------

	/**
	 * Encodes a ChannelDataEvent that will send an ACK for the current RecvWindow acknowledgement
	 * threshold.
	 */

	protected void doSendAck(RecvWindow window, TransferLibraryEntry entry)
	{
		// The ACK payload is the entry UID followed by the window's ack value, two ints. When
		// channel is null the message is built but never delivered.
		ChannelDataEvent resp = ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
				TransferProtocol.LIB_ACK);
		DataOutputStream ostr = resp.write();
		try
		{
			ostr.writeInt(entry.getUID());
			ostr.writeInt(window.ack());

			ostr.close();

			if (channel != null)
				channel.onChannelData(resp);
		}
		catch (IOException iox)
		{
			Debug.exception(this, "doSendAck", iox, true);
		}
	}

	// -----------------------------------------------------------------------
	// -----------------------------------------------------------------------

	/**
	 * Encodes a ChannelDataEvent that will send an OK, in response to a load or remove command.
	 */

	protected void doSendOK(int seq, int id)
	{
		// The reply carries the request's seq so the requester can match it, followed by the item
		// id.
		ChannelDataEvent resp = ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
				TransferProtocol.LIB_OK);
		DataOutputStream ostr = resp.write();
		try
		{
			ostr.writeInt(seq);
			ostr.writeInt(id);
			ostr.close();
			channel.onChannelData(resp);
		}
		catch (IOException iox)
		{
			Debug.exception(this, "doSendOK", iox, true);
		}
	}

	// -----------------------------------------------------------------------
	// -----------------------------------------------------------------------

	/**
	 * Handles incoming load, remove and data commands.
	 */

	public void onChannelData(ChannelDataEvent e)
	{
		DataInputStream istr = null;
		DataOutputStream ostr = null;
		RMLEntry entry = null;
		String name = null;
		String type = null;
		String owner = null;
		ProtocolBuffer buf;
		ChannelDataEvent resp = null;
		int id, seq;
		long len;
		Map attrs;

		buf = null;
		try
		{
			istr = e.read();
			// Commands other than push, data and delete fall through the switch and are ignored.
			switch (e.getCommand())
			{
				case TransferProtocol.LIB_PUSH: // load
					// The fields must be read in the sender's order: seq, id, name, type, owner
					// and length, then a long and a string, then the attributes.
					seq = istr.readInt();
					id = istr.readInt();

					name = istr.readUTF();
					type = istr.readUTF();
					owner = istr.readUTF();
					len = istr.readLong();
					// This long and the string after it are read only to advance the stream to the
					// attributes.
					istr.readLong();
					istr.readUTF();

					attrs = TransferProtocol.readAttrs(istr);

					// A push for an id that already exists resets the existing entry, so the name,
					// type, length and attributes in this push are not applied to it.
					entry = (RMLEntry) get(id);
					if (entry == null)
					{
						entry = new RMLEntry(this, id, len, name, type, attrs,
								windowListener, this);
						insert(id, entry);
					}
					else
					{
						entry.reset();
					}

					// The OK is sent for both new and reset entries.
					doSendOK(seq, id);
					break;

				case TransferProtocol.LIB_DATA: // data
					// For data, the event stream is closed and the id comes from the first 4 bytes
					// of the buffer header.
					buf = e.getBuffer();
					istr.close();
					istr = buf.readHeader(4);
					id = istr.readInt();
					istr.close();
					// Clearing istr stops the close at the end of the method from closing this
					// header stream a second time.
					istr = null;
					entry = (RMLEntry) get(id);
					// Data for an unknown id is dropped without a reply.
					if (entry == null)
						break;

					entry.write(buf);
					break;

				case TransferProtocol.LIB_DELETE: // remove
					seq = istr.readInt();
					id = istr.readInt();
					// The OK follows the delete with no check that an entry existed.
					delete(id);

					doSendOK(seq, id);
					break;
			} // switch
		}
		catch (IOException ex)
		{
			// After an IOException no reply is sent, so the requester receives no OK for that
			// command.
			Debug.exception(this, "onChannelData", ex, true);
		}

		// This closes the command stream for push and delete, and whatever stream was open when an
		// exception occurred.
		if (istr != null)
		{
			try
				{
				istr.close();
			}
			catch (IOException io)
			{
				//Ignored
			}
		}
	}

	// -----------------------------------------------------------------------
	// -----------------------------------------------------------------------

	/**
	 * Responders don't need transmit status, ignored.
	 */

	public void transmitStatusChange(TransmitStatusEvent e)
	{
	}

	// -----------------------------------------------------------------------
	// -----------------------------------------------------------------------

	/**
	 * Proxies not used on responders, ignored.
	 */

	public void removeProxy(short proxyAddress)
	{
	}

	// -----------------------------------------------------------------------
	// -----------------------------------------------------------------------

	/**
	 * Sends a request to the server to alter the urgency of a transfer.
	 */

	public void setUrgent(int uid, boolean isUrgent)
	{
		// No request is sent for an unknown or already complete entry.
		TransferLibraryEntry ent = get(uid);
		if (ent == null)
			return;

		if (ent.isComplete())
			return;

		ChannelDataEvent e = ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
				TransferProtocol.LIB_URGENT);
		try
		{
			DataOutputStream ostr = e.write();
			ostr.writeInt(uid);
			// Urgency is encoded as a single byte, 1 for urgent and 0 otherwise.
			ostr.writeByte(isUrgent ? 1 : 0);
			ostr.close();
		}
		catch (IOException ex)
		{
			Debug.exception(this, "sendUrgent", ex, true);
			// If encoding fails, nothing is sent.
			return;
		}
		if (channel != null)
			channel.onChannelData(e);
	}

	// -----------------------------------------------------------------------
	// -----------------------------------------------------------------------

	/**
	 * Adds the server as a proxy, sending it the status of every entry.  Only the server
	 * may be a proxy.
	 */

	public void addProxy(short proxy)
	{
		// The server address is the only proxy accepted, and the call fails with an exception
		// rather than building a message while disconnected.
		if (proxy != JinxAddress.SERVER_ADDRESS)
			throw new IllegalArgumentException(
					"Only the server may be a client proxy.");
		if (channel == null)
			throw new IllegalStateException(
					"Cannot add proxy when not connected.");
		ChannelDataEvent e = ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
				TransferProtocol.LIB_SYNC);
		try
		{
			DataOutputStream ostr = e.write();
			Iterator i = iterator();
			while (i.hasNext())
			{
				TransferLibraryEntry ent = (TransferLibraryEntry) i.next();
				// Each entry writes its own status, given this connection's address.
				ent.encodeStatus(ostr, getConnection().getAddress());
			}
			// A final int 0 follows the entries, so an empty library sends only this 0.
			ostr.writeInt(0);
			ostr.close();

			channel.onChannelData(e);
		}
		catch (IOException ex)
		{
			Debug.exception(this, "addProxy", ex, true);
		}
	}
} // ResponderTransferLibrary
