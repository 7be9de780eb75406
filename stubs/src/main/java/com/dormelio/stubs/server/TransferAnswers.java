package com.dormelio.stubs.server;

import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener;
import com.dormelio.groupware.transfer.AbstractLoader;
import com.dormelio.groupware.transfer.LoaderListener;
import com.dormelio.groupware.transfer.StreamCache;
import com.dormelio.groupware.transfer.StreamProxy;
import com.dormelio.groupware.transfer.TransferLibrary;
import com.dormelio.groupware.transfer.TransferLibraryEntry;
import com.dormelio.groupware.transfer.TransferProtocol;
import com.dormelio.groupware.transfer.URLLoader;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.NewChannelEvent;
import com.dormelio.jinx.NewChannelListener;
import com.dormelio.jinx.ParticipantEvent;
import com.dormelio.jinx.ParticipantListener;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.jinx.RecvWindow;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.crypto.DiffieHellman;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * STAND-IN for the server side of file transfer (TransferProtocol) in the stand-in session server.
 * The protocol's own responder (TransferResponder) only mirrors a library, as a recorder does:
 * it assigns no file IDs, stores nothing and relays nothing. Here each "transfer.&lt;name&gt;"
 * channel a member opens gets a library at address 0, built on the project's TransferLibrary,
 * StreamCache, StreamProxy and URLLoader:
 * <ul>
 * <li>ID_REQUEST: a new file ID (unique in the session) and the Diffie-Hellman answer;</li>
 * <li>LIB_PUSH: the uploader's file is taken (LIB_OK) unless the uploader is neither the chair
 * nor given access ("transfer.file.access") or the files stored would pass {@link #QUOTA}
 * (LIB_ERROR), stored in a temporary file as its LIB_DATA comes (acknowledged
 * with LIB_ACK), and streamed to every other member on the channel under flow control;</li>
 * <li>LIB_LOAD: the URL is read here (URLLoader, which reports its own errors) and shared the
 * same way, owned by the member who asked, refused as an upload is;</li>
 * <li>LIB_DELETE: the file is dropped, everyone is told, the asker gets LIB_OK;</li>
 * <li>LIB_STATUS to everyone when how far the server has a file, or how many members have how
 * much of it, changes.</li>
 * </ul>
 * A member coming onto the channel is sent every file; a member leaving is dropped, and a file
 * it was still uploading stays incomplete. LIB_SYNC and LIB_URGENT are not served.
 */
class TransferAnswers implements ProtocolResponder, NewChannelListener
{
	/** The most bytes of shared files the session stores. */
	static final long QUOTA = 8L * 1024 * 1024;

	/** The server's connection at address 0. */
	private Connection connection;

	/** The libraries by channel name. */
	private final HashMap libraries = new HashMap();

	/** The last file ID given out. */
	private int lastID = 0;

	TransferAnswers(SessionServer server)
	{
		// the protocol names no channel; its channels are served here
		server.serve(null);
	}

	public void join(Connection c, String ignored)
	{
		connection = c;
		c.addNewChannelListener(this);
	}

	public void leave(String ignored)
	{
		connection.removeNewChannelListener(this);
	}

	public void channelCreated(NewChannelEvent e)
	{
		String name = e.getName();

		synchronized (libraries) {
			if (!name.startsWith("transfer.") || libraries.containsKey(name)) {
				return;
			}
			try {
				libraries.put(name, new Library(name));
			} catch (JinxChannelException ex) {
				Debug.exception(this, "channelCreated", ex, true);
			}
		}
	}

	private synchronized int nextID()
	{
		return ++lastID;
	}

	/**
	 * The files of one transfer channel.
	 */
	class Library extends TransferLibrary implements ParticipantListener, LoaderListener, PropertyChangeListener
	{
		/** The streams to the members, by address. */
		private final HashMap proxies = new HashMap();

		/** The bytes each member has acknowledged, by "address:id". */
		private final HashMap acked = new HashMap();

		Library(String name) throws JinxChannelException
		{
			super(null);
			setChannel(connection.acquireChannel(name, TransferProtocol.BASE_PRIORITY, null, this));
			channel.setProtocol(new TransferProtocol());
			channel.addParticipantListener(this);
		}

		public synchronized void onChannelData(ChannelDataEvent e)
		{
			short from = e.getSourceAddress();

			if (from == JinxAddress.SERVER_ADDRESS) {
				return;
			}
			try {
				DataInputStream in = e.read();

				switch (e.getCommand()) {
					case TransferProtocol.ID_REQUEST: {
						int seq = in.readInt();
						DiffieHellman dh = new DiffieHellman();

						dh.setResponse(in.readUTF());
						DataOutputStream out = send(from, TransferProtocol.ID_ASSIGN);
						out.writeInt(seq);
						out.writeInt(nextID());
						out.writeUTF(dh.getChallenge());
						out.close();
						break;
					}
					case TransferProtocol.LIB_PUSH: {
						int seq = in.readInt();
						int id = in.readInt();
						String name = in.readUTF();
						String type = in.readUTF();
						String owner = in.readUTF();
						long len = in.readLong();

						in.readLong();
						in.readUTF();
						Map attrs = TransferProtocol.readAttrs(in);

						if (!mayLoad(from)) {
							sendError(from, seq, "Transfer.noAccess", name, null);
							break;
						}
						if (stored() + len > QUOTA) {
							sendError(from, seq, "Transfer.overQuota", name, Long.toString(QUOTA));
							break;
						}
						TransferLibraryEntry entry = new TransferLibraryEntry(new StreamCache(id, len), null,
							name, type, owner, attrs, windowListener, this);

						entry.setSource(from);
						add(entry);
						sendOK(from, seq, id);
						break;
					}
					case TransferProtocol.LIB_DATA: {
						ProtocolBuffer buf = e.getBuffer();
						DataInputStream hdr = buf.readHeader(4);
						TransferLibraryEntry entry = get(hdr.readInt());

						hdr.close();
						if (entry != null) {
							entry.write(buf);
						}
						break;
					}
					case TransferProtocol.LIB_ACK: {
						int id = in.readInt();
						int n = in.readInt();
						StreamProxy proxy = (StreamProxy) proxies.get(Short.valueOf(from));
						String key = from + ":" + id;
						Long had = (Long) acked.get(key);

						if (proxy != null) {
							proxy.ack(id, n);
						}
						acked.put(key, Long.valueOf(n + (had == null ? 0 : had.longValue())));
						status(get(id));
						break;
					}
					case TransferProtocol.LIB_LOAD: {
						int seq = in.readInt();
						String url = in.readUTF();
						Map attrs = TransferProtocol.readAttrs(in);

						if (!mayLoad(from)) {
							sendError(from, seq, "Transfer.noAccess", url, null);
							break;
						}
						try {
							new URLLoader(seq, nextID(), attrs, getLock(), new URL(url), this, this, from).start();
						} catch (IOException ex) {
							sendError(from, seq, "Transfer.cantConnect", url, ex.toString());
						}
						break;
					}
					case TransferProtocol.LIB_DELETE: {
						int seq = in.readInt();
						int id = in.readInt();
						TransferLibraryEntry entry = delete(id);

						if (entry != null) {
							for (Iterator i = proxies.values().iterator(); i.hasNext();) {
								((StreamProxy) i.next()).disconnect(entry);
							}
							entry.dispose();
						}
						DataOutputStream out = send(JinxAddress.BROADCAST_OTHERS, TransferProtocol.LIB_DELETE);
						out.writeInt(seq);
						out.writeInt(id);
						out.close();
						sendOK(from, seq, id);
						break;
					}
				}
				in.close();
			} catch (IOException ex) {
				Debug.exception(this, "onChannelData", ex, true);
			}
		}

		/**
		 * Sends a message from address 0 once its contents are written and the stream closed.
		 */
		private DataOutputStream send(final short to, final byte cmd)
		{
			final ChannelDataEvent e = ChannelDataEvent.getInstance(this, to, cmd);

			return new DataOutputStream(e.write()) {
				public void close() throws IOException
				{
					super.close();
					channel.onChannelData(e);
				}
			};
		}

		/** The chair, and a member the chair gives access, load files and URLs. */
		private boolean mayLoad(short from)
		{
			ClientInfo ci = connection.getClientList().get(from);

			return ChairProtocol.getChair(connection).contains(from)
				|| (ci != null && ci.getProperty(TransferProtocol.PROPERTY, false));
		}

		/** The bytes of the files stored. */
		private long stored()
		{
			long n = 0;

			for (Iterator i = iterator(); i.hasNext();) {
				n += ((TransferLibraryEntry) i.next()).getLength();
			}
			return n;
		}

		/**
		 * Stores a file and sends it to every member on the channel but its source.
		 */
		private void add(TransferLibraryEntry entry)
		{
			entry.getCache().setLock(getLock());
			entry.getCache().addPropertyChangeListener(StreamCache.LOCATION_PROP, this);
			insert(entry.getUID(), entry);
			for (Iterator i = proxies.values().iterator(); i.hasNext();) {
				StreamProxy proxy = (StreamProxy) i.next();

				if (proxy.getAddress() != entry.getSource()) {
					proxy.connect(entry);
				}
			}
			status(entry);
		}

		/**
		 * The server has more of a file.
		 */
		public void propertyChange(PropertyChangeEvent e)
		{
			synchronized (this) {
				status(get(((StreamCache) e.getSource()).getStreamID()));
			}
		}

		/**
		 * Works out how far the server has the file (100 complete, a negative share when its
		 * source left before it was complete) and how many members have how much of it (the
		 * source has it all), and tells everyone if that changed.
		 */
		private void status(TransferLibraryEntry entry)
		{
			if (entry == null) {
				return;
			}
			long len = entry.getLength();
			int pct = (len == 0) ? 100 : (int) (entry.getPosition() * 100 / len);

			if (pct < 100 && entry.getSource() == JinxAddress.NULL_ADDRESS) {
				pct = -pct;
			}
			boolean changed = entry.setServerPercent((byte) pct);
			short[] hist = new short[TransferProtocol.STATUS_PERCENT.length];

			for (Iterator i = proxies.keySet().iterator(); i.hasNext();) {
				Short addr = (Short) i.next();
				Long had = (Long) acked.get(addr + ":" + entry.getUID());
				long n = (addr.shortValue() == entry.getSource()) ? len : (had == null ? 0 : Math.min(len, had.longValue()));
				int has = (len == 0) ? 100 : (int) (n * 100 / len);
				int b = 0;

				while (has > TransferProtocol.STATUS_PERCENT[b]) {
					b++;
				}
				hist[b]++;
			}
			for (int b = 0; b < hist.length; b++) {
				changed |= entry.setStatusCount(b, hist[b]);
			}
			if (!changed) {
				return;
			}
			try {
				DataOutputStream out = send(JinxAddress.BROADCAST_OTHERS, TransferProtocol.LIB_STATUS);
				entry.encodeProgress(out);
				out.writeInt(0);
				out.close();
			} catch (IOException ex) {
				Debug.exception(this, "status", ex, true);
			}
		}

		/**
		 * A member comes onto the channel: it is sent every file but its own.
		 */
		public synchronized void joinChannel(ParticipantEvent e)
		{
			if (e.getAddress() != JinxAddress.SERVER_ADDRESS && !proxies.containsKey(Short.valueOf(e.getAddress()))) {
				addProxy(e.getAddress());
			}
		}

		public synchronized void leaveChannel(ParticipantEvent e)
		{
			removeProxy(e.getAddress());
		}

		public void addProxy(short addr)
		{
			StreamProxy proxy = new StreamProxy(channel, addr);

			proxies.put(Short.valueOf(addr), proxy);
			for (Iterator i = iterator(); i.hasNext();) {
				TransferLibraryEntry entry = (TransferLibraryEntry) i.next();

				if (entry.getSource() != addr) {
					proxy.connect(entry);
				}
				status(entry);
			}
		}

		public void removeProxy(short addr)
		{
			StreamProxy proxy = (StreamProxy) proxies.remove(Short.valueOf(addr));

			if (proxy == null) {
				return;
			}
			disconnectProxy(proxy);
			for (Iterator i = iterator(); i.hasNext();) {
				TransferLibraryEntry entry = (TransferLibraryEntry) i.next();

				acked.remove(addr + ":" + entry.getUID());
				status(entry);
			}
		}

		/**
		 * Acknowledges what came from the source of a file.
		 */
		protected void doSendAck(RecvWindow window, TransferLibraryEntry entry)
		{
			try {
				DataOutputStream out = send(entry.getSource(), TransferProtocol.LIB_ACK);
				out.writeInt(entry.getUID());
				out.writeInt(window.ack());
				out.close();
			} catch (IOException ex) {
				Debug.exception(this, "doSendAck", ex, true);
			}
		}

		/**
		 * A URL is open: it is refused if the files stored would pass the quota, else shared,
		 * owned by the member who asked.
		 */
		public boolean startingLoad(AbstractLoader loader)
		{
			synchronized (this) {
				if (stored() + loader.getLength() > QUOTA) {
					loader.reportError(new I18nMessage(TransferLibrary.class, "Transfer.overQuota",
						loader.getName(), Long.toString(QUOTA)));
					loader.getCache().dispose();
					return false;
				}
				ClientInfo asker = connection.getClientList().get(loader.getNotifyAddress());
				TransferLibraryEntry entry = new TransferLibraryEntry(loader.getCache(), null, loader.getName(),
					loader.getMimeType(), asker == null ? " ---" : asker.getName(), loader.getAttributes(), null, this);

				add(entry);
			}
			return true;
		}

		public boolean mayTransmit(AbstractLoader loader)
		{
			loader.reportOK();
			return true;
		}

		/**
		 * The length is checked when the load starts.
		 */
		public boolean quotaCheck(AbstractLoader loader)
		{
			return true;
		}

		public int load(File f, Map props, FileTransferRequestListener listener)
		{
			throw new UnsupportedOperationException();
		}

		public int load(URL u, Map props, FileTransferRequestListener listener)
		{
			throw new UnsupportedOperationException();
		}

		public int remove(int id, FileTransferRequestListener listener)
		{
			throw new UnsupportedOperationException();
		}

		public void setUrgent(int id, boolean urgent)
		{
		}

		public void transmitStatusChange(TransmitStatusEvent evt)
		{
		}
	}
}
