package com.dormelio.compatibility;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import java.util.Iterator;
import java.util.LinkedList;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Provides file creation helper functions that are thread safe.
 * 
 * 
 * @see java.io.File#deleteOnExit()
 */
public class TempFile
{
	/**
	 * Tracks the list of file to delete when the GC releases this instance. There are two purposes here, make sure that the file are
	 * deleted upon JVM exit (if they are run down by the GC) and allow a client to delete all the temp files faster than the JVM would
	 * automatically run a finalizer.
	 * <p>
	 * Instantiating this class registers a shutdown hook that runs the finalizer on exit.
	 */
	static class AutoDelete
	{
		/** List of files to delete upon finalize. */
		LinkedList files = new LinkedList();

		/**
		 * Registers a shutdown hook that runs the finalizer upon JVM exit. Do not remove it, as the finalizer is the mechanism
		 * to auto delete the files if the temp file is not already deleted.
		 */
		public AutoDelete()
		{
			// the JVM no longer runs finalizers on exit, so a shutdown hook runs this one to garantee the files are deleted
			Runtime.getRuntime().addShutdownHook(new Thread()
				{
					public void run()
					{
						AutoDelete.this.finalize();
					}
				});
		}

		/**
		 * Add a file to the list of files to remove upon the GC finalizing this instance.
		 * 
		 * @param f the file to delete
		 */
		public synchronized void add(final File f)
		{
			files.add(f);
		}

		/**
		 * Deletes all the files that are marked for deletion upon this instance being GCed.
		 */
		public synchronized void finalize()
		{
			for (final Iterator it = files.iterator(); it.hasNext();)
			{
				final File f = (File) it.next();
				// The exists() check skips files the client already removed and repeated entries
				// for one file.
				if (f.exists())
				{
					f.delete();
				}
			}
		}

	}

	/** Temp directory reference (not used by this class) */
	static File tmpDir = null;
	/** counter used for the unique file name */
	static int counter = -1;
	/** lock on the creation of the unique file name */
	static Object lock = new Object();
	/** Reference to a single instance that tracks all the deletes */
	static AutoDelete guard = null;

	/**
	 * Returns a new temporary file based on the default temp directory.
	 * 
	 * @param prefix is the prefix to use on the new file name (must be atleast 3 character)
	 * @param suffix is the suffix, or extension, of the new file
	 * @throws IOException declared for callers; not thrown here
	 * @return the new file (not yet created on disk)
	 */
	public static File get(final String prefix, final String suffix) throws IOException
	{
		return get(prefix, suffix, null);
	}

	/**
	 * Returns a new temporary file within the provided directory.
	 * 
	 * @param prefix is the prefix to use on the new file name (must be atleast 3 character)
	 * @param suffix is the suffix, or extension, of the new file
	 * @param dir the name of the directory to create the tempfile in. If null, it defaults to the system temp directory.
	 * @throws IOException declared for callers; not thrown here
	 * @return the new file (not yet created on disk)
	 */
	public static File get(final String prefix, final String suffix, File dir) throws IOException
	{
		// change to the default temp dir from platform if necessary
		if (dir == null)
		{
			dir = Platform.getTempDir();
		}

		// Null suffix means nothing in particular, it use a ".tmp"
		final String suff = suffix == null ? ".tmp" : suffix;

		// Check prefix
		if (prefix == null)
			throw new NullPointerException();
		// A null prefix fails first with NullPointerException, before the length check.
		if (prefix.length() < 3)
			throw new IllegalArgumentException("Prefix string too short");

		File tmp = null;
		// lock this segment so concurrent callers get distinct counter values
		Debug.lockEnter(null, "get", "lock", lock);
		// Holding the lock across the increment and the exists() check gives concurrent callers
		// distinct counter values.
		synchronized (lock)
		{
			// This only checks that the name is unused at this moment; no file is created, so the
			// caller must create it.
			do
			{
				if (counter < 0)
				{
					// A negative counter means no seed yet, so the first call seeds it from a
					// random value and names from separate runs are unlikely to collide.
					counter = new Random().nextInt();
				}
					counter++;
				// For example, prefix "log", a counter of 42 and a null suffix give "log42.tmp"; a
				// negative counter gives a name such as "log-42.tmp".
				tmp = new File(dir, prefix + Integer.toString(counter) + suff);
			}
			while (tmp.exists());
		}
		Debug.lockLeave(null, "get", "lock", lock);

		return tmp;
	}

	/**
	 * Marks a file to be removed when it is GC'ed. Note that this is managed slightly differently than the standard JDK implementation.
	 * Here, each call to this method adds the file to the list again, so the client must keep track of the files it has deleted
	 * itself.
	 * 
	 * @see java.io.File#deleteOnExit()
	 * @param f the file to delete
	 */
	public static synchronized void deleteOnExit(final File f)
	{
		if (f == null)
		{
			return;
		}
		// The single AutoDelete is made on first use, and making it also registers the shutdown hook
		// that deletes the files at exit.
		if (guard == null)
		{
			guard = new AutoDelete();
		}
		// Each call appends, so the same file can be listed more than once.
		guard.add(f);
	}
}
