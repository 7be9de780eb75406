package com.dormelio.groupware.transfer;

import com.dormelio.compatibility.TempFile;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;
import java.util.HashMap;
import java.util.Iterator;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Provides local, temporary file storage of a streaming loadable and relays its data to
 * subscribers.
 */

public class StreamCache implements StreamListener
{
	/** The local file on which the loadable is cached */
	private File file = null;

	/** A stream of the locally stored loadable resource. */
	private RandomAccessFile store = null;

	/** The ID used to identify the loadable */
	private int id;

	/** The current size of the streaming loadable */
	private long size = 0;

	/** The current write location within the cached data */
	private long cursor = 0;

	/** Block size used when transmitting to subscribers. */
	private static final int BLOCK_SIZE = 396;

	/** Listeners that will be notified as streaming continues */
	private HashMap subscribers = new HashMap();

	/** A lock object for listener stuff that needs synchronization */
	private Object listenerLock = new Object();

	/** A Lock object for synchronization */
	private Object lock = new Object();

	/** Name of the location property */
	public final static String LOCATION_PROP = "location";

	/** A delegate for firing CPropertyChangeEvents */
	private CPropertyChangeSupport cSupport;

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Creates a new StreamCache object backed by a temporary file.
     *
     * @param uid the ID of the streaming loadable stream
     * @param len the length of the streaming loadable
     * @throws IOException if a problem occurs creating or opening the cache file
     */

	public StreamCache(int uid, long len)
		throws IOException
	{
		// Stored in a new temporary file, which dispose() deletes earlier than exit.
		this(uid, TempFile.get("StreamCache", ".xfer"), len);
		TempFile.deleteOnExit(file);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Creates a new StreamCache object where the loadable's data will be stored in the
     * specified file.
     *
     * @param uid the ID of the streaming loadable stream
     * @param f   the file in which the loadable's data is cached
     * @param len the length of the streaming loadable
     * @throws IOException if a problem occurs opening the cache file
     */

	public StreamCache(int uid, File f, long len)
		throws IOException
	{
		cSupport = new CPropertyChangeSupport(this);
		this.file = f;
		this.store = new RandomAccessFile(file, "rw");
		// size is the expected total length; cursor tracks the bytes actually stored.
		this.size = len;
		this.id = uid;

		ByteArrayOutputStream bstr = new ByteArrayOutputStream(4);
		DataOutputStream dstr = new DataOutputStream(bstr);
		dstr.writeInt(id);
		dstr.close();
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Sets the lock object for this stream cache.
     *
     * @param o the lock object
     */

	public void setLock(Object o)
	{
		// Writes in streamingData and reads in SubscriberData.transmit share the file pointer
		// under this lock. Replace it before either one runs.
		lock = o;
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Obtains the unique ID of the streaming loadable.
     *
     * @return the stream ID
     */

	public int getStreamID()
	{
		return (id);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Sets the new location within the loadable cache where new data will be streamed.
     *
     * @param where the current location within the streaming loadable
     */

	public void setLocation(long where)
	{
		long prev = cursor;
		cursor = where;
		// Fires with the old and new cursor, so listeners can tell how many bytes were just
		// stored.
		cSupport.firePropertyChange(LOCATION_PROP, prev, cursor);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Obtains the current location within the loadable cache at which new data may be streamed.
     *
     * @return the current location within the streaming loadable
     */

	public long getLocation()
	{
		return (cursor);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Obtains the total length of the streamed loadable.
     *
     * @return the current length of the loadable
     */

	public long getLength()
	{
		return (size);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Adds a listener for events on a streaming loadable and one that should be sent the whole
     * loadable.
     *
     * @param lst a listener to receive loadable streaming events
     */

	public void addStreamListener(StreamListener lst)
	{
		// The range end is the size at the time of the call; later changes to size do not extend
		// it.
		addStreamListener(lst, 0, size);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Adds a listener for events on a streaming loadable and one that should receive the loadable
     * from the specified starting location.
     *
     * @param lst  a listener to receive loadable streaming events
     * @param from the loadable starting location in bytes
     */

	public void addStreamListener(StreamListener lst, long from)
	{
		addStreamListener(lst, from, size);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Adds a listener for events on the streaming loadable and one that should be delivered the
     * loadable from the specified starting location to the specified ending location.
     *
     * @param lst  a listener for loadable streaming events
     * @param from the loadable starting location in bytes
     * @param to   the loadable ending location in bytes
     */

	public void addStreamListener(StreamListener lst, long from, long to)
	{
		// A new subscriber starts suspended; resume() below starts its delivery.
		SubscriberData sd = new SubscriberData(lst);
		sd.position = from;
		sd.last = to;

		synchronized (listenerLock)
		{
			// Copy-on-write: lookups and transmit() read the map without listenerLock, so the map
			// they see is never changed in place.
			HashMap newMap = (HashMap) subscribers.clone();
			newMap.put(lst, sd);
			subscribers = newMap;
		} // listener lock

		// Resuming can send already stored data on the caller's thread before this method returns.
		sd.resume();
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Removes a streaming loadable listener.
     *
     * @param lst the listener to remove
     */

	public void removeStreamListener(StreamListener lst)
	{
		SubscriberData sd = null;

		synchronized (listenerLock)
		{
			HashMap newMap = (HashMap) subscribers.clone();
			sd = (SubscriberData) newMap.remove(lst);
			subscribers = newMap;
		} // listener lock

		// Suspension takes effect at the next block boundary of a transmit loop already running.
		if (sd != null)
			sd.suspend();
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	public void suspendStreamListener(StreamListener lst)
	{
		// Unlocked read; it relies on the copy-on-write replacement of the map.
		SubscriberData sd = (SubscriberData) subscribers.get(lst);
		if (sd != null)
			sd.suspend();
	}
//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	public void resumeStreamListener(StreamListener lst)
	{
		SubscriberData sd = (SubscriberData) subscribers.get(lst);
		if (sd != null)
			sd.resume();
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * {@inheritDoc}
     */

	public void streamingData(StreamEvent e)
	{
		ProtocolBuffer buf = e.getBuffer();
		synchronized (lock)
		{
			try
				{
				// Subscribers move the shared file pointer while reading, so the write position is
				// restored by seeking under the lock each time.
				store.seek(cursor);
				buf.writeTo(store);
				setLocation(cursor + buf.getSize());
			}
			catch (IOException ex)
			{
				// A write failure leaves cursor unchanged and trims size to the bytes stored.
				// Later subscriptions and getLength see the shorter length.
				size = cursor;
			}
		} // lock

		// The event is disposed once written; its buffer must not be used after this.
		e.dispose();
		// Subscribers are pushed outside the lock, because their listeners may take time.
		transmit();
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * {@inheritDoc}
     */

	public void streamAbort(StreamEvent e)
	{
		// After an abort, the length becomes whatever the file holds, so new subscriptions stop at
		// the data already stored.
		try
			{ size = store.length(); }
		catch (IOException ex) {/* IGNORED */}
		transmit();
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Releases any resources used by the StreamCache object.
     */

	public void dispose()
	{
		HashMap old;
		synchronized (listenerLock)
		{
			old = subscribers;
			subscribers = new HashMap();
		} // listener lock

		Iterator i = ((HashMap) old.clone()).values().iterator();
		while (i.hasNext())
		{
			// Subscribers that still hold a listener are sent streamAbort with an empty buffer.
			SubscriberData sd = (SubscriberData) i.next();
			i.remove();
			sd.dispose();
		}

		try
			{ store.close(); }
		catch (IOException ex) {/* IGNORED */}
		// A transmit loop that reads after this finds the file gone and stops without logging.
		file.delete();
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Adds the specified property change listener.
     *
     * @param l the listener to add
     */

	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		cSupport.addPropertyChangeListener(l);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	public void addPropertyChangeListener(String prop, PropertyChangeListener l)
	{
		cSupport.addPropertyChangeListener(prop, l);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Removes the specified property change listener.
     *
     * @param l the listener to remove
     */

	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		cSupport.removePropertyChangeListener(l);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	public void removePropertyChangeListener(String prop,
			PropertyChangeListener l)
	{
		cSupport.removePropertyChangeListener(prop, l);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Encapsulates information about a stream cache subscriber.
     */

	class SubscriberData
	{
		/** The listener receiving the data, or null once all data was sent */
		private StreamListener listener = null;

//-------------------------------------------------------------------------

		/**
         * Constructs a SubscriberData instance with the specified StreamListener, for subscription
         * to the loadable data.
         *
         * @param lst the listener to the streaming loadable
         */

		public SubscriberData(StreamListener lst)
		{
			listener = lst;
		}

//-------------------------------------------------------------------------

		/**
         * Indicates the streaming loadable should be resumed at some later time.
         */

		private boolean suspended = true;

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

		/**
         * Indicates a transmission is in progress.
         */

		private boolean transmitting = false;

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

		/**
         * The byte offset for the next streaming operation.
         */

		private long position = 0;

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

		/**
         * The ending byte offset for streaming.
         */

		private long last = size;

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

		/**
         * Resumes the streaming.
         */

		public void resume()
		{
			boolean doTransmit;

			synchronized (this)
			{
				// Starts a loop only if none is running. A second concurrent loop would send the
				// same position twice.
				doTransmit = suspended && !transmitting;
				suspended = false;
			} // lock

			if (doTransmit)
			{
				if (XferDebug.CACHE.show()) Debug.message("Stream " + id
						+ " resumed.");

				transmit();
			}
		}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

		/**
         * Suspends streaming for the time being.
         */

		public void suspend()
		{
			if (XferDebug.CACHE.show()) Debug.message("Stream " + id
					+ " suspended.");

			synchronized (this)
			{
				suspended = true;
			} // lock
		}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

		/**
         * Indicates whether the streaming process is currently suspended.
         *
         * @return whether streaming is suspended
         */

		public boolean isSuspended()
		{
			boolean susp;

			synchronized (this)
			{
				susp = suspended;
			} // subscriber lock
			return (susp);
		}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

		/**
         * Indicates whether this subscriber has been sent all of its data.
         */

		public boolean isComplete()
		{
			boolean ret;

			synchronized (this)
			{
				ret = position == last;
			} // subscriber lock
			return (ret);
		}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

		/**
         * Sends the streaming loadable's data to the previously specified StreamListener. The data
         * is sent from the subscriber's current position.
         */

		public void transmit()
		{
			ProtocolBuffer buf;

			synchronized (this)
			{
				// The listener is cleared once the whole range has been sent, so a completed
				// subscriber does nothing.
				if (listener == null)
					return;

				if (transmitting)
					return;

				// Cleared again in getTransmitSize, when it finds nothing to send, or when a read fails.
				transmitting = true;
			} // subscriber lock

			for (;;)
			{
				int nBytes;
				nBytes = getTransmitSize();

				if (nBytes == 0)
					break;

				buf = ProtocolBuffer.getInstance();
				synchronized (lock)
				{
					try
					{
						// Seek and read happen under the cache lock because the writer moves the
						// same file pointer.
						store.seek(position);
						buf.readFrom(store, 0, nBytes);
					}
					catch (IOException ex)
					{
						buf.dispose();

						synchronized (this)
						{
							transmitting = false;
						} // subscriber lock

						// The file has been deleted by dispose(); stop quietly.
						if (!file.exists())
						{
							return;
						}

						Debug.message("reading " + nBytes + " bytes at " + position
								+ " (file contains " + cursor + "/" + size + ")");

						Debug.exception(this, "transmit", ex, true);
						return;
					}

					synchronized (this)
					{
						// Position advances only after a successful read.
						position += nBytes;
					} // subscriber lock
				}

				StreamEvent event = StreamEvent.getInstance(StreamCache.this, id, buf);

				// The listener is called outside both locks.
				listener.streamingData(event);
			} // for
		}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

		/**
         * Obtains the data chunk size for the current transmission cycle.
         *
         * @return the block size
         */

		private synchronized int getTransmitSize()
		{
			long remaining, avail;
			int nBytes;

			// Example: with last 1000 and position 800, cursor 900 gives 0 (100 available is below
			// 396 and short of the 200 remaining). Cursor 1000 sends 200. Cursor 1300 with last
			// 2000 sends 396.
			remaining = last - position;
			avail = cursor - position;
			nBytes = 0;

			if (remaining==0)
			{
				// Reaching the end of the range drops the listener. isComplete then reports true,
				// and dispose() sends this subscriber no abort.
				listener = null;
				return (0);
			}

			if (!isSuspended())
			{
				if (avail >= BLOCK_SIZE || avail >= remaining)
					nBytes = (int) Math.min(Math.min(avail, remaining), BLOCK_SIZE);
			}

			// Cleared in the same synchronized step that found nothing to send, so a later
			// transmit() can start a new loop.
			if (nBytes == 0)
				transmitting = false;

			return (nBytes);
		}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

		/**
         * Disposes of this subscriber data object's resources.
         */

		public void dispose()
		{
			// Only subscribers that have not received their whole range are told of the abort.
			if (listener != null)
			{
				ProtocolBuffer buf = ProtocolBuffer.getInstance();
				StreamEvent event = StreamEvent.getInstance(StreamCache.this, id, buf);
				listener.streamAbort(event);
			}
		}
	} // SubscriberData

//-------------------------------------------------------------------------

	private void transmit()
	{
		// Iterates the map as it stood without taking the lock; suspended subscribers are skipped.
		Iterator i = subscribers.values().iterator();
		while (i.hasNext())
		{
			SubscriberData sd = (SubscriberData) i.next();
			if (!sd.isSuspended())
				sd.transmit();
		}
	}

}
