/*
 * Represents one file in a transfer library: its ID, metadata, auth value, server percent,
 * per-marker status counts, and a stream cache that receives incoming data. Buffers passed to
 * write(ProtocolBuffer) go to the cache as events and are counted against an optional receive
 * window. Each file or stream write is a WriteRequest thread. It is registered in the shared
 * requests map under a process-wide sequential ID, subscribes to the cache, and copies streamed
 * buffers out until the full length is written, reporting to a listener. RequestWaiter turns that
 * path into blocking calls, while cancelWrite and dispose end requests through finish.
 */
package com.dormelio.groupware.transfer;

import com.dormelio.groupware.imps.filetransfer.FileTransferItem;
import com.dormelio.groupware.imps.filetransfer.FileTransferProgressListener;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.RecvWindow;
import com.dormelio.jinx.RecvWindowListener;
import com.dormelio.jinx.ShortList;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.crypto.DiffieHellman;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;

public class TransferLibraryEntry implements FileTransferItem
{
	/**
	 * Request IDs are shared by all entries, start at 1 and are only advanced under requestLock in
	 * getNextRequest, so concurrent requests get distinct IDs.
	 */
	private static int nextRequest = 1;
	private static Object requestLock = new Object();

	private int uid;
	private String name;
	private String mime;
	private long length;
	private BigInteger auth;
	/**
	 * Null until the second constructor or setCache supplies it; while null, getPosition reports 0
	 * and write(ProtocolBuffer) only feeds the window. WriteRequest.run and finish call into it,
	 * so a write request needs a cache.
	 */
	private StreamCache cache = null;
	private short source = 0;
	/**
	 * Only created when a RecvWindowListener is given; otherwise received sizes are not counted
	 * anywhere.
	 */
	private RecvWindow window = null;
	private String owner = null;
	private HashMap attrs = null;
	/**
	 * Signed percent: exactly 100 reads as server complete, 0 to 99 as loading, and any negative
	 * value as incomplete.
	 */
	private byte serverPct = 0;
	/**
	 * One count per TransferProtocol.STATUS_PERCENT marker; this length fixes how many shorts
	 * encodeProgress writes and decodeProgress reads.
	 */
	private short status[] = new short[TransferProtocol.STATUS_PERCENT.length];
	/**
	 * Integer request ID to pending WriteRequest; every access locks this map, and membership is
	 * what isPending tests.
	 */
	private HashMap requests = new HashMap();
	private Urgency urgency = null;
	/**
	 * Holds ShortList.get values for the users passed to setActive; a set, so repeated activation
	 * of one user counts once.
	 */
	private HashSet activeUsers = new HashSet();

	/**
	 * Background thread that copies the entry's cached stream to a file or
	 * output stream, reporting progress to a listener.
	 */
	static class WriteRequest extends WorkerThread implements StreamListener
	{
		private int req;
		private File file;
		/**
		 * Set at construction for stream requests; for file requests it stays null until run opens
		 * the file.
		 */
		private DataOutputStream stream;
		private FileTransferProgressListener listener;
		/**
		 * Bytes copied so far; reaching entry.length marks completion.
		 */
		private long nWritten;
		/**
		 * Last percent reported, so the listener hears only when the integer percent changes or on
		 * completion.
		 */
		private int percent;
		private final TransferLibraryEntry entry;

		/**
		 * Starts its own thread, so the ID from getRequestID is usable with cancelWrite as soon as
		 * the constructor returns.
		 */
		public WriteRequest(final TransferLibraryEntry entry, File f,
			FileTransferProgressListener lst)
		{
			super("Transfer Write Thread - " + entry.name, Thread.NORM_PRIORITY);
			this.entry = entry;
			file = null;
			stream = null;
			listener = null;
			nWritten = 0L;
			percent = 0;

			Integer key = getNextRequest();

			req = key.intValue();
			file = f;
			listener = lst;

			// Registered before start(), so run's first isPending check passes; a request
			// cancelled before run starts is gone from the map, and run returns without opening
			// the file.
			synchronized (entry.requests) {
				entry.requests.put(key, this);
			}

			start();
		}

		/**
		 * Wraps the caller's stream at once, so run skips file opening; finish closes the stream
		 * only when file is set, so a caller's stream stays open.
		 */
		public WriteRequest(final TransferLibraryEntry entry, OutputStream str,
			FileTransferProgressListener lst)
		{
			super("Transfer Write Thread - " + entry.name, Thread.NORM_PRIORITY);
			this.entry = entry;
			file = null;
			stream = null;
			listener = null;
			nWritten = 0L;
			percent = 0;

			Integer key = getNextRequest();

			req = key.intValue();
			stream = new DataOutputStream(str);
			listener = lst;

			synchronized (entry.requests) {
				entry.requests.put(key, this);
			}

			start();
		}

		public int getRequestID()
		{
			return req;
		}

		/**
		 * Called by the cache for each streamed buffer once this request is subscribed. Every
		 * event is disposed on both the error and normal paths.
		 */
		public void streamingData(StreamEvent e)
		{
			ProtocolBuffer buf = e.getBuffer();

			try {
				buf.writeTo(stream);
			} catch (IOException iox) {
				listener.exceptionNotify(req, iox);
				cancel();
				e.dispose();
				return;
			}

			nWritten += buf.getSize();

			// Integer percent: with length 1000, after 333 bytes nPct is 33; after 1000 bytes done
			// is true, 100 is reported and finish(false) keeps the file.
			int nPct = (int) ((nWritten * 100L) / entry.length);
			boolean done = (nWritten == entry.length);

			if (nPct != percent || done) {
				listener.progressNotify(req, nPct, done);
				percent = nPct;

				if (done)
					finish(false);
			} // end if

			e.dispose();
		}

		/**
		 * Cleans up and deletes the file before reporting, so a RequestWaiter wakes with this
		 * IOException.
		 */
		public void streamAbort(StreamEvent e)
		{
			finish(true);
			listener.exceptionNotify(req, new IOException("Stream aborted"));
		}

		private boolean isPending()
		{
			synchronized (entry.requests) {
				return entry.requests.containsKey(new Integer(req));
			}
		}

		/**
		 * Opens the file if needed, then subscribes to the cache; from then on data arrives
		 * through streamingData on the cache's calls.
		 */
		public void run()
		{
			if (!isPending())
				return;

			// Only file requests reach this with a null stream.
			if (stream == null) {
				try {
					stream = new DataOutputStream(new FileOutputStream(file));
				} catch (IOException iox) {
					// If the file cannot be opened, the listener gets the error and the request
					// leaves the map.
					listener.exceptionNotify(req, iox);
					cancel();
					return;
				} // end try-catch
			} // end if

			entry.cache.addStreamListener(this);

			// Cancelled meanwhile; a write that the subscription above completed is kept.
			if (!isPending() && nWritten != entry.length)
				finish(true);
		}

		public void cancel()
		{
			finish(true);
		}

		/**
		 * Removes the request from the map first, so isPending and cancelWrite no longer find it.
		 * It then unsubscribes and closes only streams it opened on a file, deleting that file
		 * when delete is true.
		 */
		public void finish(boolean delete)
		{
			synchronized (entry.requests) {
				entry.requests.remove(new Integer(req));
			}

			entry.cache.removeStreamListener(this);

			if (file != null) {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException iox) {}
				}

				if (delete)
					file.delete();
			}
		}
	}

	/**
	 * Blocks the caller until a write request completes or fails.
	 */
	class RequestWaiter implements FileTransferProgressListener
	{
		/**
		 * ID returned by write, kept so an interrupted wait can cancel the request.
		 */
		private int req;
		private IOException iox = null;
		private boolean done = false;

		/**
		 * The write starts inside the constructor with this object as listener, so notifications
		 * may arrive before waitFor runs; the done and iox fields, set under this object's lock,
		 * keep them until waitFor reads them.
		 */
		public RequestWaiter(File f)
		{
			req = write(f, this);
		}

		public RequestWaiter(OutputStream str)
		{
			req = write(str, this);
		}

		/**
		 * Stores the error and wakes waitFor; a later error replaces an earlier one.
		 */
		public void exceptionNotify(int req, IOException iox)
		{
			synchronized (this) {
				this.iox = iox;
				notifyAll();
			}
		}

		/**
		 * Intermediate percents are ignored; only the final notification ends the wait.
		 */
		public void progressNotify(int req, int pct, boolean done)
		{
			if (!done)
				return;

			synchronized (this) {
				this.done = true;
				notifyAll();
			}
		}

		/**
		 * Loops until completion or an error. An interrupt cancels the write, which deletes a
		 * partial file, and sets an InterruptedIOException so the loop ends. The exception is
		 * thrown after the lock is released.
		 */
		public void waitFor() throws IOException
		{
			IOException x = null;

			synchronized (this) {
				while (!done && iox == null) {
					try {
						wait();
					} catch (InterruptedException ix) {
						cancelWrite(req);
						iox = new InterruptedIOException();
					} // end try-catch
				} // end while

				x = iox;
			} // end synchronized

			if (x != null)
				throw x;
		}
	}

	/***************************************************************************
	 * @param id int
	 * @param length long
	 * @param auth BigInteger
	 * @param name String
	 * @param type String
	 * @param owner String
	 * @param attrs Map
	 * @param lst RecvWindowListener
	 ***************************************************************************/
	public TransferLibraryEntry(int id, long length, BigInteger auth, String name,
		String type, String owner, Map attrs, RecvWindowListener lst,
		Urgency urgency)
	{
		// For entries whose data is not cached yet; position reads as 0 until setCache attaches a
		// cache.
		uid = id;
		this.name = name;
		mime = type;
		this.length = length;
		this.auth = auth;
		this.owner = owner;
		this.urgency = urgency;

		// Copied into a private HashMap, so later changes to the caller's map do not show here. A
		// null map becomes empty, so getAttributes and encodeStatus can still iterate it.
		if (attrs != null)
			this.attrs = new HashMap(attrs);
		else
			this.attrs = new HashMap();

		// The window gets the protocol's timing and size bounds and this entry.
		if (lst != null)
			window = new RecvWindow(TransferProtocol.WINDOW_MSEC,
				TransferProtocol.WINDOW_MIN, TransferProtocol.WINDOW_MAX, lst, this);
	}

	/***************************************************************************
	 * @param cache StreamCache
	 * @param attrs Map
	 * @param lst RecvWindowListener
	 ***************************************************************************/
	public TransferLibraryEntry(StreamCache cache, BigInteger auth, String name,
		String type, String owner, Map attrs, RecvWindowListener lst,
		Urgency urgency)
	{
		// ID and length come from the cache rather than from parameters.
		this.cache = cache;
		uid = cache.getStreamID();
		this.auth = auth;
		this.name = name;
		mime = type;
		length = cache.getLength();
		this.owner = owner;
		this.urgency = urgency;

		if (attrs != null)
			this.attrs = new HashMap(attrs);
		else
			this.attrs = new HashMap();

		if (lst != null)
			window = new RecvWindow(TransferProtocol.WINDOW_MSEC,
				TransferProtocol.WINDOW_MIN, TransferProtocol.WINDOW_MAX, lst, this);
	}

	/***************************************************************************
	 * @return String
	 ***************************************************************************/
	public String getName()
	{
		return name;
	}

	/***************************************************************************
	 * @return String
	 ***************************************************************************/
	public String getMimeType()
	{
		return mime;
	}

	/***************************************************************************
	 * @return int
	 ***************************************************************************/
	public int getUID()
	{
		return uid;
	}

	/***************************************************************************
	 * @return long
	 ***************************************************************************/
	public long getLength()
	{
		return length;
	}

	/***************************************************************************
	 * @return long
	 ***************************************************************************/
	public long getPosition()
	{
		return ((cache == null) ? 0L : cache.getLocation());
	}

	/***************************************************************************
	 * @return boolean
	 ***************************************************************************/
	public boolean isComplete()
	{
		// Compares cache position with length; with no cache, only a zero-length entry counts as
		// complete.
		return (getLength() == getPosition());
	}

	/***************************************************************************
	 * @param c StreamCache
	 ***************************************************************************/
	public void setCache(StreamCache c)
	{
		cache = c;
	}

	/***************************************************************************
	 * @return StreamCache
	 ***************************************************************************/
	public StreamCache getCache()
	{
		return cache;
	}

	/***************************************************************************
	 * @param b ProtocolBuffer
	 ***************************************************************************/
	public void write(ProtocolBuffer b)
	{
		// The cache receives a clone wrapped in a StreamEvent, leaving b itself with the caller;
		// the window is charged with b's size whether or not a cache exists.
		if (cache != null)
			cache.streamingData(StreamEvent.getInstance(this, uid,
				(ProtocolBuffer) b.clone()));

		if (window != null)
			window.recv(b.getSize());
	}

	/***************************************************************************
	 * @param f File
	 * @throws IOException
	 ***************************************************************************/
	public void write(File f) throws IOException
	{
		// Blocks until the whole length has been copied to f, or throws the error, including
		// InterruptedIOException when interrupted.
		RequestWaiter w = new RequestWaiter(f);

		w.waitFor();
	}

	/***************************************************************************
	 * @param str OutputStream
	 * @throws IOException
	 ***************************************************************************/
	public void write(OutputStream str) throws IOException
	{
		RequestWaiter w = new RequestWaiter(str);

		w.waitFor();
	}

	/***************************************************************************
	 * @param f File
	 * @param lst FileTransferProgressListener
	 * @return int
	 ***************************************************************************/
	public int write(File f, FileTransferProgressListener lst)
	{
		// Returns at once; the ID identifies this request in lst callbacks and in cancelWrite.
		WriteRequest request = new WriteRequest(this, f, lst);

		return request.getRequestID();
	}

	/***************************************************************************
	 * @param str OutputStream
	 * @param lst FileTransferProgressListener
	 ***************************************************************************/
	public int write(OutputStream str, FileTransferProgressListener lst)
	{
		WriteRequest request = new WriteRequest(this, str, lst);

		return request.getRequestID();
	}

	/***************************************************************************
	 * @param req int
	 ***************************************************************************/
	public void cancelWrite(int req)
	{
		// Looks the request up under the lock and cancels it after releasing the lock; unknown or
		// finished IDs are ignored.
		WriteRequest request;

		synchronized (requests) {
			request = (WriteRequest) requests.get(new Integer(req));
		}

		if (request != null)
			request.cancel();
	}

	/***************************************************************************
	 * @param nm String
	 * @return String
	 ***************************************************************************/
	public String getAttribute(String nm)
	{
		return (String) attrs.get(nm);
	}

	/***************************************************************************
	 * @return Map
	 ***************************************************************************/
	public Map getAttributes()
	{
		// Read-only view backed by the internal map, not a copy.
		return Collections.unmodifiableMap(attrs);
	}

	/***************************************************************************
	 * @return BigInteger
	 ***************************************************************************/
	public BigInteger getAuthCode()
	{
		return auth;
	}

	/***************************************************************************
	 * @param src short
	 ***************************************************************************/
	public void setSource(short src)
	{
		source = src;
	}

	/***************************************************************************
	 * @return short
	 ***************************************************************************/
	public short getSource()
	{
		return source;
	}

	/***************************************************************************
	 * @return String
	 ***************************************************************************/
	public String getOwner()
	{
		return owner;
	}

	/***************************************************************************
	 * @return boolean
	 ***************************************************************************/
	public boolean isServerComplete()
	{
		return (serverPct == 100);
	}

	/***************************************************************************
	 * @return boolean
	 ***************************************************************************/
	public boolean isLoading()
	{
		return (serverPct >= 0 && serverPct < 100);
	}

	/***************************************************************************
	 * @return boolean
	 ***************************************************************************/
	public boolean isIncomplete()
	{
		return (serverPct < 0);
	}

	/***************************************************************************
	 * @return boolean
	 ***************************************************************************/
	public boolean isUploading()
	{
		return (auth != null && !auth.equals("") && !isServerComplete());
	}

	/***************************************************************************
	 * @return int
	 ***************************************************************************/
	public int getServerPercent()
	{
		return serverPct;
	}

	/***************************************************************************
	 * @param pct byte
	 * @return boolean
	 ***************************************************************************/
	public boolean setServerPercent(byte pct)
	{
		// Reports whether the value differed, so callers can act on real changes only.
		boolean changed = (serverPct != pct);

		serverPct = pct;

		return changed;
	}

	/***************************************************************************
	 * @return short[]
	 ***************************************************************************/
	public short[] getStatusHist()
	{
		// Returns a copy; changes to it do not reach this entry.
		return (short[]) status.clone();
	}

	/***************************************************************************
	 * @param hist short[]
	 ***************************************************************************/
	public void getStatusHist(short hist[])
	{
		// Copies as many counts as fit: with 5 markers and a 3-element array, only the first 3
		// counts are copied.
		System.arraycopy(status, 0, hist, 0, Math.min(status.length, hist.length));
	}

	/***************************************************************************
	 * @param idx int
	 * @return short
	 ***************************************************************************/
	public short getStatusCount(int idx)
	{
		// idx must lie within the STATUS_PERCENT length, or the array access throws.
		return status[idx];
	}

	/***************************************************************************
	 * @param idx int
	 * @param n short
	 * @return boolean
	 ***************************************************************************/
	public boolean setStatusCount(int idx, short n)
	{
		// Returns whether the count changed, like setServerPercent.
		boolean changed = (status[idx] != n);

		status[idx] = n;

		return changed;
	}

	/***************************************************************************
	 * @param who short
	 * @param active boolean
	 ***************************************************************************/
	public void setActive(short who, boolean active)
	{
		// Urgency is told only when the set moves between empty and non-empty. With users 3 and 5
		// active, removing 3 makes no call; removing 5 then calls setUrgent(uid, false).
		boolean wasActive = isActive();

		if (active)
			activeUsers.add(ShortList.get(who));
		else
			activeUsers.remove(ShortList.get(who));

		if (wasActive != isActive())
			urgency.setUrgent(uid, isActive());
	}

	/***************************************************************************
	 * @param who short
	 * @return boolean
	 ***************************************************************************/
	public boolean isActive(short who)
	{
		return activeUsers.contains(ShortList.get(who));
	}

	/***************************************************************************
	 * @return boolean
	 ***************************************************************************/
	public boolean isActive()
	{
		return !activeUsers.isEmpty();
	}

	/***************************************************************************
	 * Cancel all pending write requests and release the stream cache.
	 ***************************************************************************/
	public void dispose()
	{
		// Requests are copied out under the lock and cancelled afterwards, because each cancel
		// removes its entry from the map. Each cancelled file request deletes its file, and the
		// cache is disposed and cleared, so getPosition then reports 0.
		ArrayList list;

		synchronized (requests) {
			list = new ArrayList(requests.values());
		}

		for (Iterator i = list.iterator(); i.hasNext();) {
			WriteRequest req = (WriteRequest) i.next();

			req.cancel();
		}

		if (cache != null) {
			cache.dispose();
			cache = null;
		}
	}

	/***************************************************************************
	 * Get the next sequential write request ID.
	 *
	 * @return A sequential, but unique request ID.
	 ***************************************************************************/
	private static Integer getNextRequest()
	{
		int req;

		synchronized (requestLock) {
			req = nextRequest++;
		} // end synchronized

		return new Integer(req);
	}

	public void reset()
	{
		// Does nothing when the entry was built without a window.
		if (window != null)
			window.reset();
	}

	/***************************************************************************
	 * @param str DataOutputStream
	 * @throws IOException
	 ***************************************************************************/
	public void encodeProgress(DataOutputStream str) throws IOException
	{
		// Layout of one LIB_STATUS record: int ID, byte percent, then one short per status marker.
		str.writeInt(uid);
		str.writeByte(serverPct);

		for (int i = 0; i < status.length; i++)
			str.writeShort(status[i]);
	}

	/***************************************************************************
	 * @param str DataInputStream
	 * @throws IOException
	 ***************************************************************************/
	public void decodeProgress(DataInputStream str) throws IOException
	{
		// Reads the same layout without the ID, which the caller must already have consumed.
		serverPct = str.readByte();

		for (int i = 0; i < status.length; i++)
			status[i] = str.readShort();
	}

	/***************************************************************************
	 * @param str DataOutputStream
	 * @param addr short
	 * @throws IOException
	 ***************************************************************************/
	public void encodeStatus(DataOutputStream str, short addr) throws IOException
	{
		// Reports from the current cache position, which is 0 when no cache is attached.
		encodeStatus(str, addr, getPosition());
	}

	/***************************************************************************
	 * @param str DataOutputStream
	 * @param addr short
	 * @param from long
	 * @throws IOException
	 ***************************************************************************/
	public void encodeStatus(DataOutputStream str, short addr, long from)
		throws IOException
	{
		// Field order matches one LIB_SYNC entry: ID, name, mime, owner, length, position, auth
		// string, attrs. Name, mime and owner must be non-null, since writeUTF cannot encode null.
		str.writeInt(uid);
		str.writeUTF(name);
		str.writeUTF(mime);
		str.writeUTF(owner);
		str.writeLong(length);
		str.writeLong(from);

		// A key string derived from auth and the decimal form of addr is sent only to non-server
		// addresses when auth exists; otherwise an empty string keeps the field present.
		if (addr != JinxAddress.SERVER_ADDRESS && auth != null)
			str.writeUTF(DiffieHellman.getKeyString(auth, Short.toString(addr)));
		else
			str.writeUTF("");

		TransferProtocol.writeAttrs(str, attrs);
	}

	/***************************************************************************
	 * @return String
	 ***************************************************************************/
	public String toString()
	{
		return name + "(" + uid + "," + mime + "," + getPosition() + "/" +
			getLength() + ")";
	}
}
