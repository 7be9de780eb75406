package com.dormelio.platform.macos;

import com.dormelio.platform.AppLookupAPI;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.MutexAPI;

import java.io.File;

/**
 * Concrete implementation of {@link AppLookupAPI} that provides access to the 'Launch Services' library via JNI.
 */
public class LaunchServicesJNI
		implements AppLookupAPI, MutexAPI
{
	/**
	 * Launch Services error returned when no application is found.
	 */
	public static final int kLSApplicationNotFoundErr = -10814;

	/**
	 * Fetched lazily on the first lookup, not when the class loads.
	 */
	private static MacCommonBase.CarbonLock carbonLock = null;

	private static final int NATIVE_MUTEX_LOCK_FAILED_ERR = -1;
	private static final int NATIVE_MUTEX_WAIT_FAILED_ERR = -2;
	private static final int NATIVE_MUTEX_HELD_BY_OTHER_ERR = -3;
	private static final int NATIVE_MUTEX_NOT_LOCKED_ERR = -4;
	private static final int NATIVE_MUTEX_BAD_TYPE_ERR = -5;

	static
	{
		System.loadLibrary("LaunchServices");
	} // static initializer

	// native calls require that carbonLock be held by caller before calling
	static native int appForExtensionNative(String name, StringBuffer path);

	// native calls require that carbonLock be held by caller before calling
	static native int appForCreatorNative(int creatorCode, StringBuffer path);

	// native calls require that carbonLock be held by caller before calling
	static native int getBundleIDNative(String name, StringBuffer bundleID);

	/**
	 * Create and initialize a new native mutex for use by the java code.
	 *
	 * @return handle of the allocated Mutex (which can be passed in to the related mutex calls)
	 */
	private static native int createMutexNative();

	/**
	 * Dispose the nativeMutex
	 *
	 * @param mutex handle of the allocated Mutex.
	 */
	private static native void disposeMutexNative(int mutex);

	/**
	 * Lock the specified mutex.
	 *
	 * @param mutex handle of the allocated Mutex.
	 *
	 * @return ID to use to unlock the mutex or a negative error token as implicitly defined by the accompanying C code.
	 */
	private static native int lockMutexNative(int mutex);

	/**
	 * Unlock the mutex using the specified unlock token.
	 *
	 * @param mutex   handle of the allocated Mutex.
	 * @param unlockID returned from {@link #lockMutexNative}
	 *
	 * @return 0 if unlocked OK or negative error token as implicitly defined by the accompanying C code.
	 */
	private static native int unlockMutexNative(int mutex, int unlockID);

	public Object createNativeMutex()
	{
		// The native handle is boxed so callers can treat it as an opaque Object. The other mutex
		// methods expect that same Integer back; any other type throws ClassCastException.
		return (new Integer(createMutexNative()));
	} // createNativeMutex()

	public void disposeNativeMutex(Object mutex)
	{
		disposeMutexNative(((Integer) mutex).intValue());
	} // disposeNativeMutex(Object)

	public int lockNativeMutex(Object mutex)
	{
		// Returns the token that unlockNativeMutex needs, or a negative code such as the
		// NATIVE_MUTEX_*_ERR values.
		return (lockMutexNative(((Integer) mutex).intValue()));
	} // lockNativeMutex(Object)

	public int unlockNativeMutex(Object mutex, int lockID)
	{
		return (unlockMutexNative(((Integer) mutex).intValue(), lockID));
	} // unlockNativeMutex(Object, int)

	// implementation of methods declared in AppLookupAPI

	public File findAppByMIME(String mimeType)
	{
		// This type of lookup is not implemented through Mac Launch Services, so return null.
		return (null);
	} // findAppByMIME(String)

	public File findAppByExtension(final String ext)
	{
		final StringBuffer path = new StringBuffer(4096);
		// A null or empty extension is rejected before any native call is made.
		if (ext == null || ext.length() < 1)
			throw new IllegalArgumentException("Invalid extension binding: " +
					ext);

		if (carbonLock == null) carbonLock = MacCommonBase.getCarbonLock();

		// The native lookup requires the Carbon lock, so it runs inside runCarbonInt.
		int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
		{
			// Starts at -1 so that a result that was never assigned reads as failure, not success.
			int result = -1;

			public void run()
			{
				result = appForExtensionNative(ext, path);
			}

			public int intResult() { return (result);}
		});

		// Not found is an expected outcome and returns null. Every other nonzero status throws.
		if (err == kLSApplicationNotFoundErr)
			return (null);
		else if (err != 0)
			throw new RuntimeException("Mac OS Error finding app for extension " +
					ext +
					": " +
					err);

		// Success with an empty path is also treated as not found.
		if (path.length() < 1)
			return (null);
		else
			return (new File(path.toString()));
	} // findAppByExtension(String)

	public File findAppByCreator(final int creatorCode)
	{
		final StringBuffer path = new StringBuffer(4096);

		if (carbonLock == null) carbonLock = MacCommonBase.getCarbonLock();

		int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
		{
			int result = -1;

			public void run()
			{
				result = appForCreatorNative(creatorCode, path);
			}

			public int intResult() { return (result);}
		});

		// Same result mapping as findAppByExtension: not found gives null, other errors throw, and
		// an empty path gives null.
		if (err == kLSApplicationNotFoundErr)
			return (null);
		else if (err != 0)
			throw new RuntimeException("Mac OS Error finding app for Creator code 0x" +
					Integer.toHexString(creatorCode) +
					": " +
					err);

		if (path.length() < 1)
			return (null);
		else
			return (new File(path.toString()));
	} // findAppByCreator()

	public String getBundleID(final File path)
	{
		final StringBuffer bundleID = new StringBuffer(256);

		if (carbonLock == null) carbonLock = MacCommonBase.getCarbonLock();

		int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
		{
			int result = -1;

			public void run()
			{
				result = getBundleIDNative(path.getAbsolutePath(), bundleID);
			}

			public int intResult() { return (result);}
		});

		// Unlike the app lookups, every nonzero status throws here. Only an empty result yields
		// null.
		if (err != 0)
			throw new RuntimeException("Mac OS Error getting Bundle ID for " +
					path +
					": " +
					err);

		if (bundleID.length() < 1)
			return (null);
		else
			return (bundleID.toString());
	} // getBundleID(File)

	public static void main(String[] args)
	{
		LaunchServicesJNI ls = new LaunchServicesJNI();
		for (int ix = 0; ix < args.length; ++ix)
		{
			// Each argument is handled on its own, so one failing lookup does not stop the rest.
			try
			{
				File app = ls.findAppByExtension(args[ix]);
				String bndlID = null;

				if (app != null) bndlID = ls.getBundleID(app);

				// The suffix marks F for a file, D for a directory, and X for something that
				// exists but is neither.
				System.err.println("'" +
						args[ix] +
						"' mapped to " +
						app +
						" " +
						(app == null ? "" : (app.isFile() ?
								"F" : app.isDirectory() ?
								"D" : app.exists() ?
								"X" : "")) +
						" ID=" +
						bndlID);
			}
			catch (Exception ex)
			{
				System.err.println("Error processing " + args[ix]);
				ex.printStackTrace();
			}
		}
		// Ends the JVM even if non-daemon threads are still running.
		System.exit(0);
	} // static main()

} // class com.dormelio.platform.macos.LaunchServicesJNI
