package com.dormelio.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Helpers for child processes: their output streams must be read, or a
 * process that writes much output blocks once the pipe is full.
 */
public class ProcessUtils
{
	private ProcessUtils()
	{
	}

	/**
	 * Reads and drops everything a process writes to its standard output
	 * and error streams, each on a daemon thread of its own.
	 *
	 * @param proc the process.
	 */
	public static void ignoreProcessOutput(Process proc)
	{
		drain(proc.getInputStream(), null, "Process output");
		drain(proc.getErrorStream(), null, "Process errors");
	}

	/**
	 * Waits for a process to end.
	 *
	 * @param proc    the process.
	 * @param timeout the longest wait in milliseconds; 0 waits without
	 *     limit.
	 * @param kill    true to destroy the process if it has not ended when
	 *     the time is up.
	 *
	 * @return the exit status of the process, or -1 if it had not ended in
	 *     time.
	 *
	 * @exception InterruptedException the waiting thread was interrupted.
	 */
	public static int waitFor(Process proc, long timeout, boolean kill)
		throws InterruptedException
	{
		if (timeout <= 0)
			return proc.waitFor();

		if (proc.waitFor(timeout, java.util.concurrent.TimeUnit.MILLISECONDS))
			return proc.exitValue();

		if (kill)
			proc.destroy();
		return -1;
	}

	/**
	 * Collects the output of a process and waits for it to end.
	 *
	 * @param proc    the process.
	 * @param out     receives what the process writes to standard output.
	 * @param err     receives what it writes to standard error; null to
	 *     drop it.
	 * @param timeout the longest wait in milliseconds; 0 waits without
	 *     limit.  A process still running when the time is up is
	 *     destroyed.
	 *
	 * @return the exit status of the process, or -1 if it had not ended in
	 *     time or the wait was interrupted.
	 */
	public static int getProcessOutput(Process proc, StringBuffer out, StringBuffer err, int timeout)
	{
		Thread outReader = drain(proc.getInputStream(), out, "Process output");
		Thread errReader = drain(proc.getErrorStream(), err, "Process errors");
		int status = -1;

		try
		{
			status = waitFor(proc, timeout, true);
			outReader.join();
			errReader.join();
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
			proc.destroy();
		}
		return status;
	}

	/**
	 * Starts a daemon thread that reads a stream to its end.
	 *
	 * @param in   the stream.
	 * @param dest receives the text read; null to drop it.
	 * @param name the name of the thread.
	 *
	 * @return the thread, already started.
	 */
	private static Thread drain(final InputStream in, final StringBuffer dest, String name)
	{
		Thread t = new WorkerThread(new Runnable()
		{
			public void run()
			{
				try
				{
					copy(in, dest);
				}
				catch (IOException ex)
				{
					// The process went away; nothing more to read.
				}
			}
		}, name);

		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Reads a stream to its end and closes it.
	 *
	 * @param in   the stream.
	 * @param dest receives the text read; null to drop it.
	 */
	private static void copy(InputStream in, StringBuffer dest)
		throws IOException
	{
		Reader rd = new InputStreamReader(in);
		char[] buf = new char[1024];

		try
		{
			for (int n; (n = rd.read(buf)) >= 0; )
			{
				if (dest != null)
				{
					synchronized (dest)
					{
						dest.append(buf, 0, n);
					}
				}
			}
		}
		finally
		{
			rd.close();
		}
	}
}
