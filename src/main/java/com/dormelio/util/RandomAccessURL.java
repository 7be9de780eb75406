package com.dormelio.util;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

/**
 * Random access to the content of a URL while it is still arriving.  A
 * background thread reads the content into a temporary file and reports
 * each piece to a {@link BufferFillListener}, in order from the start; the
 * last report carries a null buffer and tells that no more will come (the
 * content has ended, failed or was closed).  A read of bytes that have not
 * arrived yet waits for them.
 */
public class RandomAccessURL implements RandomDataInput
{
	/** The size of the pieces read from the URL. */
	private static final int CHUNK_SIZE = 8192;

	private URL url;
	private BufferFillListener listener;
	private InputStream in;

	/** Holds the content received so far; guarded by lock. */
	private RandomAccessFile cache;
	private File cacheFile;

	/** Guards the state below; readers wait on it for more content. */
	private final Object lock = new Object();
	/** The length the URL announced, or -1 if unknown. */
	private long total;
	/** The number of bytes received so far. */
	private long filled = 0;
	/** True once no more content will come. */
	private boolean done = false;
	/** Why the content ended early, or null. */
	private IOException failure = null;
	private boolean closed = false;
	/** The read position. */
	private long pos = 0;

	private byte[] scratch = new byte[8];

	/**
	 * Opens a URL and starts receiving its content.
	 *
	 * @param url      the URL.
	 * @param listener told of each piece of content received.
	 *
	 * @exception IOException the URL can not be opened.
	 */
	public RandomAccessURL(URL url, BufferFillListener listener)
		throws IOException
	{
		this.url = url;
		this.listener = listener;

		URLConnection conn = url.openConnection();

		in = conn.getInputStream();
		total = conn.getContentLengthLong();
		try
		{
			cacheFile = File.createTempFile("RandomAccessURL", ".cache");
			cacheFile.deleteOnExit();
			cache = new RandomAccessFile(cacheFile, "rw");
		}
		catch (IOException ex)
		{
			in.close();
			throw ex;
		}

		Thread filler = new WorkerThread(new Runnable()
		{
			public void run()
			{
				fill();
			}
		}, "RandomAccessURL " + url);

		filler.setDaemon(true);
		filler.start();
	}

	/**
	 * Receives the content, on the background thread.
	 */
	private void fill()
	{
		try
		{
			for (;;)
			{
				byte[] buf = new byte[CHUNK_SIZE];
				int n = in.read(buf);
				long now;

				if (n < 0)
					break;

				synchronized (lock)
				{
					if (closed)
						break;
					cache.seek(filled);
					cache.write(buf, 0, n);
					filled += n;
					now = filled;
					lock.notifyAll();
				}
				fire(new BufferFillEvent(this, now, total, buf, n));
			}
		}
		catch (IOException ex)
		{
			synchronized (lock)
			{
				if (!closed)
					failure = ex;
			}
		}
		finally
		{
			long now;

			synchronized (lock)
			{
				done = true;
				now = filled;
				lock.notifyAll();
			}
			try
			{
				in.close();
			}
			catch (IOException ex)
			{
				// Nothing more will be read from it anyway.
			}
			fire(new BufferFillEvent(this, now, now, null, 0));
		}
	}

	private void fire(BufferFillEvent e)
	{
		try
		{
			listener.onBufferWrite(e);
		}
		catch (Throwable t)
		{
			Debug.exception(this, "fire", t, true);
		}
	}

	/**
	 * Reads up to len bytes at the read position, waiting until at least
	 * one has arrived.
	 *
	 * @return the number of bytes read, or -1 at the end of the content.
	 */
	private int read(byte[] b, int off, int len)
		throws IOException
	{
		synchronized (lock)
		{
			while (pos >= filled)
			{
				if (closed)
					throw new IOException(url + " is closed.");
				if (done)
				{
					if (failure != null)
						throw failure;
					return -1;
				}
				try
				{
					lock.wait();
				}
				catch (InterruptedException ex)
				{
					throw new InterruptedIOException("Interrupted while waiting for " + url);
				}
			}
			if (closed)
				throw new IOException(url + " is closed.");

			int n = (int) Math.min(len, filled - pos);

			cache.seek(pos);
			cache.readFully(b, off, n);
			pos += n;
			return n;
		}
	}

	private void readFully(byte[] b, int off, int len)
		throws IOException
	{
		while (len > 0)
		{
			int n = read(b, off, len);

			if (n < 0)
				throw new EOFException();
			off += n;
			len -= n;
		}
	}

	public void readFully(byte[] b)
		throws IOException
	{
		readFully(b, 0, b.length);
	}

	public byte readByte()
		throws IOException
	{
		readFully(scratch, 0, 1);
		return scratch[0];
	}

	public short readShort()
		throws IOException
	{
		return (short) readBigEndian(2);
	}

	public int readInt()
		throws IOException
	{
		return (int) readBigEndian(4);
	}

	public long readLong()
		throws IOException
	{
		return readBigEndian(8);
	}

	private long readBigEndian(int nBytes)
		throws IOException
	{
		long v = 0;

		readFully(scratch, 0, nBytes);
		for (int i = 0; i < nBytes; i++)
			v = (v << 8) | (scratch[i] & 0xFF);
		return v;
	}

	public long getFilePointer()
	{
		synchronized (lock)
		{
			return pos;
		}
	}

	/**
	 * Moves the read position.  A position beyond what has arrived is
	 * allowed; the next read waits for it.
	 */
	public void seek(long newPos)
	{
		synchronized (lock)
		{
			pos = newPos;
		}
	}

	/**
	 * Gets the length of the content: the length the URL announced, or
	 * what has arrived if that is unknown or the content ended early.
	 */
	public long length()
	{
		synchronized (lock)
		{
			return (done || total < 0) ? filled : total;
		}
	}

	/**
	 * Stops receiving and drops the content.
	 */
	public void close()
		throws IOException
	{
		synchronized (lock)
		{
			if (closed)
				return;
			closed = true;
			lock.notifyAll();
			cache.close();
			cacheFile.delete();
		}
		in.close();
	}

	public String toString()
	{
		return "RandomAccessURL[" + url + "]";
	}
}
