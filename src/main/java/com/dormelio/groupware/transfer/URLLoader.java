package com.dormelio.groupware.transfer;

import com.dormelio.compatibility.TempFile;
import com.dormelio.compatibility.Utils;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.platform.Platform;
import com.dormelio.util.LightweightTimer;
import java.util.Map;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Obtain stream data from an arbitrary URL.
 * <p>
 * When the URL is opened, and the new content is detected, this object will
 * propose an initial filename for the resulting data.  The file name is
 * computed as:
 * <blockquote><code>
 *    <i>urlname</i>.<i>extension</i>
 * </code></blockquote>
 * The <i>urlname</i> is taken from the leaf name in the URL (the name after
 * the last trailing '/').  The <i>extension</i> is either supplied from the
 * MIME type as reported in the URL content detection, or from a default
 * extension corresponding to the computed MIME type of the URL leaf name.
 */
public class URLLoader extends AbstractLoader
{
	/**
	 * The millisecond timeout when opening an URL connection.
	 */
	private static final long TIMEOUT = 15L * 1000L;
	//----------------------------------------------------------------
	// PRIVATE CONSTANTS
	//----------------------------------------------------------------

	/** The loader has not yet attempted to open the URL connection. */
	private static final byte ST_IDLE = 0;

	/** The loader is attempting to open the URL. */
	private static final byte ST_OPENING = 1;

	/** The loader's sub-task has timed out. */
	private static final byte ST_TIMEOUT = 2;

	/** The loader has successfully opened the URL connection. */
	private static final byte ST_CONNECTED = 3;
	//----------------------------------------------------------------
	// SESSION VARIABLES
	//----------------------------------------------------------------
	/**
	 * The url from which loading will take place.
	 */
	private URL url;
	/**
	 * The open URL connection from which the loader will load data.
	 */
	private URLConnection connection = null;

	/**
	 * The input stream through which data will be obtained.
	 */
	private DataInputStream input = null;

	/**
	 * The timeout timer for the URL connection.
	 */
	private LightweightTimer timeout = null;

	/**
	 * The current phase of the URL open operation.
	 */
	private byte state = ST_IDLE;

	/**
	 * The spool file which holds loaded data for unbounded streams.
	 */
	private File spool = null;

	/**
	 * The output stream in which spool file data is written.
	 */
	private FileOutputStream spoolOut = null;

	//----------------------------------------------------------------
	// CONSTRUCTORS
	//----------------------------------------------------------------

	/**
	 * Initialize Constructor
	 *
	 * @param state_seq    the client's sequence for re-establishable transfers.
	 * @param transferID   the transfer ID of the media that was pushed.
	 * @param fileAttrs    The attributes of the file to be saved
	 * @param syncObject   the lock object for the transfer.
	 * @param url          the URL to open for the transfer
	 * @param listener     the listener where status and data will be
	 *                     delivered.
	 * @param library      the transfer library.
	 * @param requestDest   the destination to which this request was sent.
	 */
	public URLLoader(int state_seq, int transferID, Map fileAttrs,
		Object syncObject,
		URL url, LoaderListener listener,
		TransferLibrary library, short requestDest)
	{
		super(state_seq, url.toString(), transferID, fileAttrs,
			syncObject, listener, library, requestDest);
		this.url = url;
	}

	/**
	 * Initialize Constructor
	 *
	 * @param state_seq    the client's sequence for re-establishable transfers.
	 * @param transferID   the transfer ID of the media that was pushed.
	 * @param fileAttrs    The attributes of the file to be saved
	 * @param syncObject   the lock object for the transfer.
	 * @param u       the URL to open for the transfer
	 * @param listener     the listener where status and data will be
	 *                     delivered.
	 * @param library      the transfer library.
	 */
	public URLLoader(int state_seq, int transferID, Map fileAttrs,
		Object syncObject,
		URL u, LoaderListener listener,
		TransferLibrary library)
	{
		super(state_seq, u.toString(), transferID, fileAttrs,
			syncObject, listener, library);
		this.url = u;
	}

	//----------------------------------------------------------------
	// IMPLEMENTATION
	//----------------------------------------------------------------

	/**
	 * Open the URL connection.
	 * <p>
	 * If the content length is not reported, the content is spooled to a
	 * temporary file to determine the length, and the data is then read
	 * from that file.
	 *
	 * @return true if the loader was successful in opening the stream, or
	 *         false if the loader should be aborted.
	 */
	protected boolean open()
		throws IOException
	{
		boolean doLoad = true;   // Assume success for now.

		timeout =
			new LightweightTimer(
				new Runnable()
				{
					public void run()
					{
						timeout();
					}
				}
			);
		long length;
		String type;
		String name;

		try
		{
			synchronized (this)
			{
				// Scheduling the timer and entering ST_OPENING under the same lock as timeout()
				// means a timer that fires early still finds ST_OPENING, never ST_IDLE. Without
				// the lock, ST_OPENING could overwrite ST_TIMEOUT.
				timeout.scheduleIn(TIMEOUT);
				state = ST_OPENING;
			}
			// Opening the connection and reading the response code can block. TIMEOUT is 15 * 1000
			// = 15000 ms, and if that passes first the timer reports the error.
			connection = url.openConnection();
			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection hc =
					(HttpURLConnection)connection;

				int code = hc.getResponseCode();
				// Any HTTP status of 400 or above becomes an IOException whose text is the code
				// and message, e.g. "404: Not Found".
				if (code >= 400)
					throw new IOException(code + ": " +
						hc.getResponseMessage());
			}
			// A value of -1 means the length is unknown, which makes the body get spooled below.
			length = connection.getContentLength();

			type = connection.getContentType();
			if (type != null)
			{
				// Parameters are dropped, so "text/html; charset=UTF-8" becomes "text/html". A ';'
				// at index 0 is left alone.
				int semi = type.indexOf(';');
				if (semi > 0)
					type = type.substring(0, semi);
			}

			// For a URL file part of "/docs/report.pdf?x=1", the query is cut and then the leaf is
			// taken, giving "report.pdf". An empty leaf such as "/dir/" gives "index.html".
			name = url.getFile();
			int q = name.lastIndexOf('?');
			if (q > 0)
				name = name.substring(0, q);
			int sep = name.lastIndexOf('/');
			if (sep >= 0)
				name = name.substring(sep + 1);
			if (name.length() == 0)
				name = "index.html";

			// The extension is only adjusted when the server names a specific type and the name's
			// own type is neither that type nor octet-stream.
			if (type != null
				&& !type.equals("text/plain")
				&& !type.equals("application/octet-stream"))
			{
				String mime = Platform.getMimeType(name);
				if (!mime.equalsIgnoreCase(type)
					&& !mime.equals("application/octet-stream"))
				{
					String mimeSuffix = Platform.getSuffix(type);
					if (mimeSuffix.length() > 0)
						name = Utils.setExtensionDefault(name, mimeSuffix);
				}
			}
			else
			{
				String guess = Platform.getMimeType(name);
				if (guess != "application/octet-stream")
					type = guess;
			}

			setName(name);
		}
		catch (IOException io)
		{
			/* We will die one way or the other for this transfer, but
			 * only report the error if the loader's timeout is still in
			 * effect.  If it is timed-out then we will permit that
			 * handler to do the error reporting.
			 */
			boolean rethrow;
			synchronized (this)
			{
				// Only rethrow while still opening. If the timer already set ST_TIMEOUT, timeout()
				// has reported the error, and rethrowing would report it twice.
				rethrow = (state == ST_OPENING);
			}
			if (rethrow)
				throw io;

			return false;
		}
		finally
		{
			// The timer is cancelled on success and on failure alike. A timer that fires anyway
			// after this is ignored by timeout() once the state is ST_CONNECTED.
			timeout.cancel();
		}

		synchronized (this)
		{
			/* The state may be timeout if the loader timed out opening the
			 * connection.  In that case it has already reported an error
			 * and we will not re-open the connection.
			 */
			if (state == ST_TIMEOUT)
				return false;

			state = ST_CONNECTED;
		}
		// The input stream is obtained only after ST_CONNECTED, so the 15 s limit covers opening
		// the connection, not reading the body.
		input = new DataInputStream(connection.getInputStream());
		// With an unknown length, the whole body is copied into a temp file first so the total can
		// be counted before the transfer starts.
		if (length == -1L)
		{
			byte[] buffer = new byte[8 * 1024];
			spool = TempFile.get("transfer", "spool");
			// Marked for deletion on exit in case close() never runs. close() deletes it sooner.
			TempFile.deleteOnExit(spool);
			spoolOut = new FileOutputStream(spool);
			/* We must spool the data to a spool file.  Then compute the
			 * length as we go.
			 */
			length = 0;
			// Reads until end of stream. length grows by each chunk, e.g. 8192 + 8192 + 100 =
			// 16484.
			try
			{
			for (int nRead; (nRead = input.read(buffer)) >= 0;)
			{
				spoolOut.write(buffer, 0, nRead);
				length += nRead;

				/* If the quota is exceeded, some data is already loaded
				 * to the spoolfile, so that we can still report the
				 * load size.
				 */
				if (!listener.quotaCheck(this))
				{
					// Quota refused. length keeps the bytes spooled so far, and input stays on the
					// URL stream, which is closed just below.
					doLoad = false;
					break;
				}
			}
			}
			catch (IOException io)
			{
				try
				{
					spoolOut.close();
				}
				catch (IOException iox)
				{
				}
				throw io;
			}
			/* We are storing the spool contents in a temp-file, so we
			 * close the URL stream.
			 */
			try
			{
				// Close failures here and on the spool file are ignored; the spooled data is
				// already written.
				input.close();
			}
			catch (IOException iox)
			{
			}
			try
			{
				spoolOut.close();
			}
			catch (IOException iox)
			{
			}

			// The load continues from the spool file only if the quota allowed it.
			if (doLoad)
				input = new DataInputStream(new FileInputStream(spool));
		}
		// length is either the server's reported length or the count of spooled bytes.
		setLength(length);
		setMimeType(type);

		return doLoad;
	}

	/**
	 * Timer routine called when the loader times out opening the URL.
	 */
	private void timeout()
	{
		synchronized (this)
		{
			/* If we are already open, then ignore the timer since this is
			 * an innocuous race condition.  The timer was cancelled too
			 * late.
			 */
			if (state == ST_CONNECTED)
				return;

			state = ST_TIMEOUT;
		}
		// Reported outside the lock, after the state is already ST_TIMEOUT.
		reportError("Transfer.timedOut", "");
	}

	/**
	 * Close the loader's stream resources.
	 */
	protected void close()
	{
		// Cleanup only happens when input is set. This also covers a quota abort, where input is
		// still the closed URL stream, so the spool file is still deleted.
		if (input != null)
		{
			try
			{
				input.close();
			}
			catch (Throwable t)
			{
			}
			input = null;

			connection = null;
			if (spool != null)
			{
				spool.delete();
				spool = null;
			}
		}
	}

	/**
	 * Set the URL from which this loader will obtain data.
	 *
	 * @param url the URL from which the loader will obtain data.
	 */
	private void setup(URL url)
		throws IOException
	{
		this.url = url;
	}

	/**
	 * Read data from the input stream.
	 *
	 * @param buf    the protocol buffer that will receive the block.
	 * @param nBytes the maximum number of bytes to read.
	 *
	 * @return true if bytes were obtained, or false if the read failed.
	 */
	protected boolean read(ProtocolBuffer buf, int nBytes)
	{
		// Read failures are reported and turned into false rather than being thrown.
		try
		{
			buf.readFrom(input, 0, nBytes);
			return true;
		}
		catch (IOException ex)
		{
			reportError("AbstractLoader.readError", ex.toString());
			return false;
		}
	}
}
