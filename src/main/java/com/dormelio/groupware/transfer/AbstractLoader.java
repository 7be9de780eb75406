package com.dormelio.groupware.transfer;

import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.WorkerThread;
import java.util.HashMap;
import java.util.Map;

import java.io.IOException;

/**
 * Provides the basics needed for describing a loadable resource and reading it into a stream
 * cache.  Subclasses such as {@link FileLoader} implement specific source types.
 */

public abstract class AbstractLoader
{
	/** Internationalization context */
	private I18n i18n = new I18n(this);

	/** A lock object for synchronization */
	private Object lock;

	/** The length of the loadable resource */
	private long length = -1;

	/** The MIME type of the loadable resource */
	private String mime = "application/octet-stream";

	/** The name of the loadable resource */
	private String name;

	/** The stream ID assigned to the loadable resource */
	private int id;

	/** A cache for memorizing and storing the streaming loadable */
	private StreamCache cache = null;

	/** The loader thread */
	private Thread thread;

	/** Listener for notifications */
	protected LoaderListener listener = null;

	/** Library used to report the outcome of the load */
	protected TransferLibrary lib = null;

	/** Notification address for the loader */
	private short notify = JinxAddress.NULL_ADDRESS;

	/** The sequence number for the load operation */
	private int seq = TransferLibrary.NULL_REQUEST;

	/** A means of authenticating the loader. */
	private java.math.BigInteger auth;

	/** Attributes for the loadable */
	private Map attrs;

//-------------------------------------------------------------------------

	/**
     * Creates a new abstract loader instance.
     *
     * @param seq     the request's sequence identifier
     * @param nm      the descriptive name of the loadable
     * @param id      the FID assigned to the loadable stream
     * @param attrs   a map of attributes provided for the load operation
     * @param lock    a Lock object used for synchronization
     * @param lst     the listener for load operation events and notifications
     * @param lib     the library used to report the outcome of the load
     * @param notify  notification address of the load initiator
     */

	protected AbstractLoader(int seq, String nm, int id, Map attrs,
			Object lock, LoaderListener lst, TransferLibrary lib, short notify)
	{
		// Both constructors store the same fields; a change to one must be made in the other.
		this.seq = seq;
		name = nm;
		this.id = id;
		// A private copy, so later changes to the caller's map are not seen here. getAttributes
		// returns this copy, not the caller's map.
		this.attrs = new HashMap(attrs);
		this.lock = lock;
		listener = lst;
		this.lib = lib;
		this.notify = notify;
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

    /**
     * Creates a new abstract loader instance.
     *
     * @param seq     the request's sequence identifier
     * @param nm      the descriptive name of the loadable
     * @param id      the FID assigned to the loadable stream
     * @param attrs   a map of attributes provided for the load operation
     * @param lock    a Lock object used for synchronization
     * @param lst     the listener for load operation events and notifications
     * @param lib     the library used to report the outcome of the load
     */

	protected AbstractLoader(int seq, String nm, int id, Map attrs,
			Object lock, LoaderListener lst, TransferLibrary lib)
	{
		// This form leaves notify at its field default, so outcomes go to that address rather than
		// one chosen by the caller.
		this.seq = seq;
		name = nm;
		this.id = id;
		this.attrs = new HashMap(attrs);
		this.lock = lock;
		listener = lst;
		this.lib = lib;
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Sets the name of the loadable resource.
     *
     * @param nm    the new name
     */

	protected void setName(String nm)
	{
		name = nm;
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Requests that the loadable be opened.
     *
     * @return whether the open was a success or not
     * @throws IOException if a problem occurs opening the loadable
     */

	protected abstract boolean open()
		throws IOException;

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Requests that the loadable resource be closed.
     */

	protected abstract void close();

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Requests that a series of bytes be read from the loadable resource into a protocol buffer.
     */

	protected abstract boolean read(ProtocolBuffer pb, int nBytes);

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Reports an error encountered along with the name of the file or resource affected.
     *
     * @param msg   the I18n key for the error message
     * @param name  details of the error
     */

	public void reportError(String msg, String name)
	{
		// The parameter named name shadows the field. The message gets the loadable's own name
		// first, then the detail passed in.
		reportError(
			new I18nMessage(TransferLibrary.class, msg, this.name, name));
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Reports an error encountered loading the loadable.
     *
     * @param err   a localized error message
     */

	public void reportError(I18nMessage err)
	{
		// The error is sent under the current request ID before seq is cleared. After this,
		// getRequestID returns -1.
		lib.sendError(notify, seq, err);
		seq = TransferLibrary.NULL_REQUEST;
		// The cache exists only once the source has opened, so an error raised while opening has
		// nothing to abort.
		if (cache!=null) cache.streamAbort(StreamEvent.getInstance(this, id, null));
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Reports the loadable opening successfully.
     */

	public void reportOK()
	{
		lib.sendOK(notify, seq, id);
		// After a successful report the request ID reads 0; after an error it reads -1.
		seq = 0;
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Obtains the name of the loadable.
     *
     * @return the name of the loadable
     */

	public String getName()
	{
		return (name);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Sets the length of the loadable.
     *
     * @param len the length of the loadable in bytes, or -1 if unknown
     */

	protected void setLength(long len)
	{
		this.length = len;
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Obtains the length of the loadable in bytes.
     *
     * @return the length of the loadable or -1 if not yet known
     */

	public long getLength()
	{
		return (length);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Sets the MIME type String for the loadable.
     *
     * @param type  a MIME type String for the loadable
     */

	protected void setMimeType(String type)
	{
		mime = type;
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Obtains a MIME type String for the loadable.
     *
     * @return a MIME type String for the loadable
     */

	public String getMimeType()
	{
		return (mime);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Sets the authentication means of the loader.
     *
     * @param auth  a BigInteger providing authentication of the loader
     */

	public void setAuth(java.math.BigInteger auth)
	{
		this.auth = auth;
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Obtains the authentication means for the loader, if any.
     *
     * @return a BigInteger providing authentication of the loader or null if not set.
     */

	public java.math.BigInteger getAuth()
	{
		return (auth);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Obtains the notification address for the loader.
     *
     * @return the notification address of the loader
     */

	public short getNotifyAddress()
	{
		return (notify);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Obtains the file ID for the loader.
     *
     * @return the unique FID used to identify the loadable
     */

	public int getFID()
	{
		return (id);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Obtains the sequence ID for the original load operation request that initiated the load.
     *
     * @return the sequence ID of the load request, or -1 once an error has been reported
     */

	public int getRequestID()
	{
		return (seq);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Starts loading in its own worker thread.
     */

	public void start()
	{
		// Runs on a daemon worker thread. close() is always called in the finally block, whichever
		// way the loop ends.
		class Loader implements Runnable
		{
            /**
             * Loops through and reads all of the loadable until finished or cancelled.
             */

			public void run()
			{
				long length;
				boolean failed;

				try
				{
					try
					{
						// A false return ends the load without any report. Only a thrown
						// IOException produces the cantConnect error.
						if (!open())
							return;

                        // Read once, after open() has had the chance to set it. A loadable whose
                        // length stays -1 or 0 gets a cache but no data, because the loop below
                        // needs length > 0.
                        length = getLength();
						cache = new StreamCache(id, length);
					}
					catch (IOException ex)
					{
						String msg = ex.getMessage();
						// Some exceptions carry no message; toString() still gives the report a
						// detail.
						if (msg==null) msg = ex.toString();
						reportError("Transfer.cantConnect", msg);
						// close() runs here and again in the finally block, so every close()
						// implementation must tolerate a second call.
						close();
						return;
					}

					// startingLoad is called while holding the shared lock; mayTransmit below is
					// called outside it.
					synchronized (lock)
						{
						failed = !listener.startingLoad(AbstractLoader.this);
					} // synchronize on lock

					if (failed)
					{
						close();
						return;
					}

					failed = !listener.mayTransmit(AbstractLoader.this);
					if (failed)
					{
						close();
						return;
					}

					// Data is read in chunks of at most 500 bytes. For example, a length of 1200
					// gives reads of 500, 500 and 200.
					while (length>0)
					{
						ProtocolBuffer buf = ProtocolBuffer.getInstance();
						int nBytes = 500;
						if (length < 500)
							nBytes = (int) length;

						if (read(buf, nBytes))
						{
							length -= nBytes;

							synchronized (lock)
							{
								// Here `this` is the Loader runnable, so the event's source is the
								// Loader rather than the AbstractLoader. The cache is fed while
								// the shared lock is held.
								cache.streamingData(
									StreamEvent.getInstance(this, id, buf));
							} // synchronize on lock
						} // if read returned true
						else
						{
							// A failed read ends the load and keeps the bytes already cached.
							// Reporting the error is left to read().
							length = 0;
						}
					} // while length remaining
				} // try
				finally
				{
					close();
				}
			} // run
		} // Loader

		thread = new WorkerThread(new Loader(),
			"Transfer Loader " + id);
		// Daemon, so an unfinished load does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	} // start

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Obtains the loadable cache object.
     *
     * @return the streamed loadable cache
     */

	public StreamCache getCache()
	{
		// Null until the worker thread has opened the source and created the cache.
		return (cache);
	}

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------

	/**
     * Obtains the map of attributes provided for the loader.
     *
     * @return the map of attributes provided for the loadable resource.
     */

	public Map getAttributes()
	{
		return (attrs);
	}

//-------------------------------------------------------------------------
}
