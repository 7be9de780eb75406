package com.dormelio.groupware.transfer.module;

import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener;
import com.dormelio.groupware.transfer.AbstractLoader;
import com.dormelio.groupware.transfer.FileLoader;
import com.dormelio.groupware.transfer.LoaderListener;
import com.dormelio.groupware.transfer.StreamCache;
import com.dormelio.groupware.transfer.StreamProxy;
import com.dormelio.groupware.transfer.TransferLibrary;
import com.dormelio.groupware.transfer.TransferLibraryEntry;
import com.dormelio.groupware.transfer.TransferProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.RecvWindow;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18nMessage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.util.TooManyListenersException;

/**
 * The client side of a file transfer.
 */
public class ClientTransferLibrary extends TransferLibrary
{
	//----------------------------------------------------------------
	// SESSION VARIABLES
	//----------------------------------------------------------------

	/** The proxy used to obtain files from the server */
	private StreamProxy svrProxy = null;

	/** The listener assigned to media load operations */
	private LoaderListener loadListener = null;

	private LinkedList ftListeners = new LinkedList();

	/**
	 * The client/server used to obtain token IDs for this library.
	 */
	private FIDClient idClient = null;

	/**
	 * The client list from the connection.
	 */
	private ClientList clients = null;

	//----------------------------------------------------------------
	// REQUEST HANDLER
	//----------------------------------------------------------------

	/**
	 * The request handler class.
	 * <p>
	 * Each request dispatches a private request instance which can either
	 * obtain a public file ID for a private local file, load a URL, or
	 * remove a file it owns on the server.
	 */
	class Request
		implements FIDListener,
		FileTransferRequestListener, LoaderListener
	{
		/** The request's unique ID. */
		int req = getNextRequestID();

		/** The optional file name (local) */
		File f = null;

		/** If uploading from a URL, the URL */
		URL u = null;

		/** The ID assigned by the server. */
		int id = -1;

		/** The external request listener. */
		FileTransferRequestListener listener = null;

		/** The authorization code */
		BigInteger auth = null;

		/** The file attributes */
		Map attrs = null;

		/** The completion state. */
		volatile boolean done = false;

		/** The completion status. */
		volatile boolean failed = false;

		/**
		 * Constructs a media load request.
		 *
		 * @param f    the local file
		 * @param lst  the request listener
		 */
		public Request(File f, Map attrs, FileTransferRequestListener lst)
		{
			// Only file requests listen for FIDs. The listener is removed in assignedFID once this
			// request's own ID arrives.
			this.f = f;
			this.listener = lst;
			// The attributes are copied so later changes by the caller don't affect the request.
			// null becomes an empty map.
			if (attrs == null)
				this.attrs = new HashMap();
			else
				this.attrs = new HashMap(attrs);
			idClient.addFIDListener(this);
		}

		/**
		 * Constructs a media load request.
		 *
		 * @param u    the URL to load
		 * @param lst  the request listener
		 */
		public Request(URL u, Map attrs, FileTransferRequestListener lst)
		{
			this.u = u;
			this.listener = lst;
			if (attrs == null)
				this.attrs = new HashMap();
			else
				this.attrs = new HashMap(attrs);
		}

		/**
		 * Constructs a media delete request.
		 *
		 * @param id   the ID to delete
		 * @param lst  the request listener
		 */
		public Request(int id, FileTransferRequestListener lst)
		{
			this.id = id;
			this.listener = lst;
		}

		/**
		 * Obtain the unique request ID for this request.
		 *
		 * @return the local request ID.
		 */
		public int getRequestID()
		{
			return req;
		}

		/**
		 * Execute the request.
		 */
		public void execute()
		{
			beginRequest(req, this);
			// A file needs a server-assigned FID first, and the upload starts from assignedFID. A
			// URL is sent as command 1 (req, URL text, attributes). A request with neither a file
			// nor a URL is a delete, sent as command 4 (req, id).
			if (f != null)
				idClient.requestFID(req);
			else if (u != null)
			{
				ChannelDataEvent e = serverMsg(TransferProtocol.LIB_LOAD);
				try
				{
					DataOutputStream ostr = e.write();
					ostr.writeInt(req);
					ostr.writeUTF(u.toExternalForm());
					TransferProtocol.writeAttrs(ostr, attrs);
					ostr.close();
					channel.onChannelData(e);
				}
				catch (IOException ex)
				{
					Debug.exception(this, "add", ex, true);
				}
			}
			else
			{
				ChannelDataEvent e = serverMsg(TransferProtocol.LIB_DELETE);
				try
				{
					DataOutputStream ostr = e.write();
					ostr.writeInt(req);
					ostr.writeInt(id);
					ostr.close();
					channel.onChannelData(e);
				}
				catch (IOException ex)
				{
					Debug.exception(this, "remove", ex, true);
				}
			}
		}

		/**
		 * FIDListener interface. This will forward an ID request to the
		 * media library's internal add methods.
		 *
		 * @param e the event that arrives with the assigned FID
		 */
		public void assignedFID(FIDEvent e)
		{
			// Every pending request receives every FID event, so each one ignores events for other
			// request IDs.
			if (e.getRequestID() != req)
				return;

			id = e.getFID();
			auth = e.getAuthCode();
			try
			{
				add(this, f, id, auth, attrs);
			}
			catch (IllegalStateException isx)
			{
				Debug.exception(this, "assignedFID", isx, true);
				sendError(JinxAddress.NULL_ADDRESS, req, "Transfer.cantConnect", f.getName(), isx.getMessage());
			}
			finally
			{
				// The listener is removed only after add(), even when add() fails, so each request
				// handles its assignment exactly once.
				idClient.removeFIDListener(this);
			}
		}

		/**
		 * From TransferRequestListener and FileTransferRequestListener.
		 *
		 * @param id   the resulting ID
		 */
		public void notifyComplete(int seq, int id)
		{
			// The external listener is told first, then waiters in waitFor are woken.
			if (listener != null)
				listener.notifyComplete(seq, id);

			// done and failed are set together under the monitor so waitFor never sees done with a
			// stale failed.
			synchronized (this)
			{
				failed = false;
				done = true;
				notifyAll();
			}
		}

		/**
		 * From TransferRequestListener and FileTransferRequestListener.
		 *
		 * @param ftx an exception describing the failure
		 */
		public void notifyException(int seq, FileTransferException ftx)
		{
			if (listener != null)
				listener.notifyException(seq, ftx);

			synchronized (this)
			{
				failed = true;
				done = true;
				notifyAll();
			}
		}

		/**
		 * Wait for the request to complete.
		 *
		 * @return true if the request succeeded, or false if it failed or
		 *         the wait was interrupted.
		 */
		public boolean waitFor()
		{
			synchronized (this)
			{
				// The loop handles spurious wakeups. An interrupt counts as failure.
				for (; !done;)
					try
					{
						wait();
					}
					catch (InterruptedException ix)
					{
						return false;
					}
			}
			return !failed;
		}

		/**
		 * LoaderListener interface.
		 *
		 * @param loader the loader to begin transmitting
		 */
		public boolean startingLoad(AbstractLoader loader)
		{
			return startLoad(loader);
		}

		/**
		 * LoaderListener interface.  Waits for the request to complete.
		 *
		 * @param loader the loader to begin transmitting
		 */
		public boolean mayTransmit(AbstractLoader loader)
		{
			// Blocks the loader until the server reports completion or failure for this request.
			boolean result = waitFor();
			if (!result)
				remove(id, null);
			return result;
		}

		/**
		 * LoaderListener interface.  Does not apply to client; returns
		 * true to not restrict.
		 *
		 * @param loader the loader to begin transmitting
		 */
		public boolean quotaCheck(AbstractLoader loader)
		{
			// The client sets no quota, so a URLLoader spools an unbounded body completely.
			return true;
		}
	}

	/**
	 * Initializes the client media library.
	 *
	 * @param chnl the channel through which the client will communicate
	 * @param fidc the FID client associated with the channel.
	 */
	public ClientTransferLibrary(Channel chnl, FIDClient fidc)
	{
		super(chnl);

		clients = chnl.getConnection().getClientList();
		idClient = fidc;
		try
		{
			// If another status listener is already registered, this is only logged, and transmit
			// status changes won't reach this library.
			chnl.addTransmitStatusListener(this);
		}
		catch (TooManyListenersException tmlx)
		{
			Debug.exception(this, "<init>", tmlx, true);
		}
	}

	/**
	 * Obtain a FID and add the named file to the library.
	 *
	 * @param f   the file to add
	 * @param lst the listener
	 * @param attrs the attributes for the file
	 *
	 * @return the request ID fo the pending request.
	 */
	public int load(File f, Map attrs, FileTransferRequestListener lst)
	{
		Request req = new Request(f, attrs, lst);
		req.execute();
		return req.getRequestID();
	}

	/**
	 * Obtain a file by URL.
	 *
	 * @param u   the URL from which to load
	 * @param lst the listener
	 * @param attrs the attributes for this load
	 *
	 * @return the request ID fo the pending request.
	 */
	public int load(URL u, Map attrs, FileTransferRequestListener lst)
	{
		Request req = new Request(u, attrs, lst);
		req.execute();
		return req.getRequestID();
	}

	/**
	 * Add an upload from the named file.  This is an internal method used
	 * by the ID request listener.
	 *
	 * @param req  the originating request
	 * @param file the file from which to upload the media.
	 * @param id   the assigned media file ID.
	 * @param auth the authorization code
	 * @param attrs the attributes for this load
	 */
	protected void add(Request req, File file, int id, BigInteger auth, Map attrs)
	{
		// A server proxy must exist; otherwise this throws before any loader is started.
		if (svrProxy == null)
			throw new IllegalStateException("Not connected.");
		String name = file.getName();
		String type = Platform.getMimeType(name);

		FileLoader loader;

		// The request doubles as the loader's listener, which ties startingLoad and mayTransmit to
		// this request.
		loader = new FileLoader(req.getRequestID(), file, id, attrs, getLock(), req, this);

		loader.setAuth(auth);
		loader.start();
	}

	/**
	 * Obtain the loader's cache stream and open a connection to upload
	 * to the server.
	 */
	private boolean startLoad(AbstractLoader loader)
	{
		String name = loader.getName();
		String type = loader.getMimeType();
		BigInteger auth = loader.getAuth();
		StreamCache cache = loader.getCache();
		int id = cache.getStreamID();
		String owner = clients.getMyName();
		TransferLibraryEntry entry = null;
		// The entry is inserted under the cache's stream ID before the proxy connects, so later
		// server messages that look the entry up by ID can find it.
		entry = new TransferLibraryEntry(cache, auth, name, type, owner, loader.getAttributes(), windowListener, this);
		// Marking this connection as the source makes setUrgent skip entries that this client is
		// uploading.
		entry.setSource(channel.getConnection().getAddress());

		insert(id, entry);
		cache.setLock(getLock());
		svrProxy.connect(entry, loader.getRequestID());

		return true;
	}

	/**
	 * Remove the specified ID from the media library.
	 */
	public int remove(int id, FileTransferRequestListener lst)
	{
		Request req = new Request(id, lst);
		req.execute();
		return req.getRequestID();
	}

	/**
	 * Abstract method to transmit an ACK.
	 */
	protected void doSendAck(RecvWindow window, TransferLibraryEntry entry)
	{
		ChannelDataEvent resp = ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS, TransferProtocol.LIB_ACK);
		try
		{
			DataOutputStream ostr = resp.write();
			ostr.writeInt(entry.getUID());
			ostr.writeInt(window.ack());
			ostr.close();
			if (channel.isUp())
				channel.onChannelData(resp);
		}
		catch (IOException iox)
		{
			Debug.exception(this, "doSendAck", iox, true);
		}
	}

	/**
	 * Receive packets from the transmit channel.
	 *
	 * @param event the event that arrives with the packet
	 */
	public void onChannelData(ChannelDataEvent event)
	{
		// Messages are ignored until addProxy has run, and accepted only from address 0.
		if (svrProxy == null)
			return;
		if (event.getSourceAddress() != JinxAddress.SERVER_ADDRESS)
			return;
		try
		{
			DataInputStream istr = event.read();
			int seq, id;
			String owner;
			TransferLibraryEntry entry;
			switch (event.getCommand())
			{
				// The read order is the wire format and must match the server's writer field for
				// field.
				case TransferProtocol.LIB_PUSH:
				{
					// new file uploaded by somebody else
					seq = istr.readInt();
					id = istr.readInt();
					String name = istr.readUTF();
					String type = istr.readUTF();
					owner = istr.readUTF();
					long len = istr.readLong();
					long posn = istr.readLong();
					String from = istr.readUTF(); // NOTE: part of protocol, but not used by the client
					Map attrs = TransferProtocol.readAttrs(istr);
					entry = get(id);
					StreamCache cache;
					// A known ID keeps its entry and cache, which are reset and moved to posn
					// rather than replaced.
					if (entry == null)
					{
						cache = new StreamCache(id, len);
						entry = new TransferLibraryEntry(cache, null, name, type, owner, attrs, windowListener, this);
						insert(id, entry);
					}
					else
					{
						entry.reset();
						cache = entry.getCache();
						cache.setLocation(posn);
					}
					cache.setLock(getLock());
					break;
				}
				case TransferProtocol.LIB_RESUME:
				{
					// server is demanding reconnection
					id = istr.readInt();
					long pos = istr.readLong();
					entry = get(id);
					if (entry != null)
						svrProxy.reconnect(entry, pos);
					break;
				}
				case TransferProtocol.LIB_DELETE:
				{
					// downloader to disconnect from transfer
					seq = istr.readInt();
					id = istr.readInt();
					entry = get(id);
					if (entry == null)
						return; // no such file
					if (svrProxy.isConnected(entry))
						svrProxy.disconnect(entry);
					// The entry leaves the library before it is disposed, so lookups no longer
					// find it.
					delete(id);
					entry.dispose();
					break;
				}

				case TransferProtocol.LIB_DATA:
				{
					// bytes sent from uploader
					ProtocolBuffer buf = event.getBuffer();
					// The data message has a 4-byte ID header. The rest of the buffer goes to the
					// entry as file data.
					istr.close();
					istr = buf.readHeader(4);
					id = istr.readInt();
					istr.close();
					// Set to null so the close after the switch is skipped.
					istr = null;
					entry = get(id);
					if (entry == null)
						return;
					entry.write(buf);
					break;
				}
				case TransferProtocol.LIB_ACK:
				{
					// acknowledgement of received bytes
					id = istr.readInt();
					int nBytes = istr.readInt();
					svrProxy.ack(id, nBytes);
					break;
				}

				case TransferProtocol.LIB_URGENT:
				{
					// change of transfer urgency
					id = istr.readInt();
					byte urgency = istr.readByte();
					istr.close();
					istr = null;
					if (svrProxy == null)
						return;
					svrProxy.setUrgent(id, urgency);
					break;
				}

				case TransferProtocol.LIB_STATUS:
				{
					// just reporting progress of loaders
					id = istr.readInt();
					// The progress list ends with an ID of 0 or less, matching the 0 terminator
					// written in addProxy.
					while (id > 0)
					{
						entry = get(id);
						if (entry != null)
						{
							entry.decodeProgress(istr);
							fireFileChanged(entry);
						}
						else
							istr.skipBytes(1 + TransferProtocol.STATUS_PERCENT.length * 2);
						id = istr.readInt();
					}
					break;
				}

				case TransferProtocol.LIB_OK:
				{
					// indicates closing was OK
					seq = istr.readInt();
					id = istr.readInt();
					sendOK(JinxAddress.NULL_ADDRESS, seq, id);
					break;
				}

				case TransferProtocol.LIB_ERROR:
				{
					seq = istr.readInt();
					I18nMessage err = new I18nMessage(istr);
					sendError(JinxAddress.NULL_ADDRESS, seq, err);
					break;
				}

				default:
				{
					// Unknown commands are reported with sequence -1 because no sequence number is
					// read for them.
					sendError(JinxAddress.NULL_ADDRESS, TransferLibrary.NULL_REQUEST, new I18nMessage(this, "ClientMediaLibrary.unexpectedMessage", "", Byte.toString(event.getCommand())));
					break;
				}
			}
			if (istr != null)
				istr.close();
		}
		catch (IOException ex)
		{
			Debug.exception(this, "onChannelData", ex, true);
		}
	}

	/**
	 * Respond to status changes for the channel while
	 * loads are open.
	 */
	public void transmitStatusChange(TransmitStatusEvent e)
	{
		// Only status changes for the server connection are relevant to the proxy.
		if (e.getSourceAddress() != JinxAddress.SERVER_ADDRESS)
			return;
		if (svrProxy == null)
			return;

		svrProxy.onTransmitStatusChanged(e);
	}

	/**
	 * Set the specified ID to be urgent or not urgent.
	 */
	public void setUrgent(int id, boolean isUrgent)
	{
		TransferLibraryEntry ent = get(id);
		if (ent == null)
			return;
		// Urgency can always be cleared, but a finished entry is never made urgent.
		if (isUrgent && ent.isComplete())
			return;
		if (ent.getSource() == channel.getConnection().getAddress())
			return;

		ChannelDataEvent evt = ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS, TransferProtocol.LIB_URGENT);
		try
		{
			DataOutputStream ostr = evt.write();
			ostr.writeInt(id);
			ostr.writeByte(isUrgent ? 1 : 0);
			ostr.close();
		}
		catch (IOException ex)
		{
			Debug.exception(this, "sendUrgent", ex, true);
			// If encoding fails, the event is disposed and nothing is sent.
			evt.dispose();
			return;
		}
		channel.onChannelData(evt);
	}

	/**
	 * Adds a proxy to serve data from the library.
	 *
	 * @param addr the address of the client that needs proxy service.
	 */
	public void addProxy(short addr)
	{
		// Only the server may be proxied. A second call after the proxy exists does nothing.
		if (addr != JinxAddress.SERVER_ADDRESS)
			throw new IllegalArgumentException("Only the server may be a client proxy.");
		if (channel == null)
			throw new IllegalStateException("Cannot add proxy when not connected.");
		if (svrProxy != null)
			return;

		svrProxy = new StreamProxy(channel, addr);
		ChannelDataEvent e = serverMsg(TransferProtocol.LIB_SYNC);
		try
		{
			DataOutputStream ostr = e.write();
			Iterator i = iterator();
			while (i.hasNext())
			{
				TransferLibraryEntry ent = (TransferLibraryEntry) i.next();
				// The status of each entry is sent to the server, followed by a terminating int 0.
				ent.encodeStatus(ostr, getConnection().getAddress());
			}
			ostr.writeInt(0);
			ostr.close();
			channel.onChannelData(e);
		}
		catch (IOException ex)
		{
			Debug.exception(this, "addProxy", ex, true);
		}
	}

	/**
	 * Removes the specified proxy from the client.  Only the server proxy
	 * is ever present on a client.
	 *
	 * @param addr the address of the client whose proxy will be removed.
	 */
	public void removeProxy(short addr)
	{
		if (addr == JinxAddress.SERVER_ADDRESS && svrProxy != null)
		{
			disconnectProxy(svrProxy);
			svrProxy = null;
		}
	}

	/**
	 * Make a new server message.
	 *
	 * @param cmd the new message command.
	 *
	 * @return the new message event.
	 */
	private ChannelDataEvent serverMsg(byte cmd)
	{
		return ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS, cmd);
	}
}
