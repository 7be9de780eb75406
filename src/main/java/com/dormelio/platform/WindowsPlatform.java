package com.dormelio.platform;

import com.dormelio.util.Debug;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

/** Microsoft Windows specific platform implementation.  This includes
 * utility methods that are windows specific.
 */

public final class WindowsPlatform
	extends GenericPlatform
{
	// Constants -----------------------------------------------------------

	private static final int NANOS_PER_MILLI = 1000000;

	// Variables -----------------------------------------------------------

	/** Specific OS version. */
	private int winOS = 0;

	// Class support types -------------------------------------------------

	static Class windowsPlatformClass;
	/**
	 * These caches are filled on first use by the "x == null ? (x = classForName(...)) : x"
	 * pattern used throughout this class.
	 */
	static Class componentClass;
	static Class frameClass;
	static Class windowClass;
	static Class runnableClass;

	// Static support methods and class members ----------------------------

	/** Names of the classes providing the optional Windows support. */
	private static final String LOOKUP_API = "com.dormelio.platform.windows.WinAppLookup";
	private static final String DOCK_API = "com.dormelio.platform.windows.WinDock";
	private static final String SYSTEM_API = "java.lang.System";
	private static final String WINTIME_API = "com.dormelio.platform.windows.WinTime";
	private static final String FLOAT_API = "com.dormelio.platform.windows.WinFloating";

	/** Hot Key support holder.  If there is no hot key support, this will be
	 * null.
	 */
	private static Class hotKeyClass = null;
	/**
	 * Set after the first lookup whether or not it succeeded, so a missing hot key class is looked
	 * up only once.
	 */
	private static boolean hotKeyInit = false;

	/** Application lookup support holder.  If there is no lookup support,
	 * this will be null.
	 */

	private static AppLookupAPI appLookup = null;

	/** LowResTime access. */
	private static Object[] milliTimeArgs = {};

	/** LowResTime access. */
	private static Class milliTimeCls = null;

	/** LowResTime access. */
	private static Method milliTimeMth = null;

	/** LowResTime access. */
	private static long milliTimeOff = 0;

	/** LowResTime access. */
	private static Class[] milliTimeSig = {};

	/** NanoTime access. */
	private static Object[] nanoTimeArgs = {};

	/** NanoTime access. */
	private static Class nanoTimeCls = null;

	/** NanoTime access. */
	private static Method nanoTimeMth = null;

	/** NanoTime access. */
	private static long nanoTimeOff = 0;

	/** NanoTime access. */
	private static Class[] nanoTimeSig = {};

	// Docking support.
	private static Class winDockCls = null;

    /** Floating JFrame support. */
    private static Class winFloatCls = null;

	/** Load the support classes for the appropriate OS.
	 */
	static {
		// Each optional class is loaded in its own try, so one missing class leaves only its own
		// field null. Throwable is caught so that linkage and initializer errors also fall back.
		// Failures are logged only when debugging is on.
		Class  cls;
		Object inst;

		try {
			cls  = Class.forName(LOOKUP_API);
			inst = cls.newInstance();

			// A class that loads but doesn't implement AppLookupAPI fails this cast and also
			// leaves lookup disabled.
			appLookup = (AppLookupAPI)inst;
		} catch (Throwable t) {
			if (PlatformDebug.GENERAL.show())
				Debug.message((windowsPlatformClass == null) ? (windowsPlatformClass = classForName("com.dormelio.platform.WindowsPlatform")) : windowsPlatformClass, "<clinit>", Debug.getStackTrace(t));
			appLookup = null;
		}

		try {
			winDockCls = Class.forName(DOCK_API);
		} catch (Throwable t) {
			if (PlatformDebug.GENERAL.show())
				Debug.message((windowsPlatformClass == null) ? (windowsPlatformClass = classForName("com.dormelio.platform.WindowsPlatform")) : windowsPlatformClass, "<clinit>", Debug.getStackTrace(t));
			winDockCls = null;
		}

        try {
            winFloatCls = Class.forName(FLOAT_API);
        } catch (Throwable t) {
			if (PlatformDebug.GENERAL.show() || PlatformDebug.FLOATING.show())
				Debug.message((windowsPlatformClass == null) ? (windowsPlatformClass = classForName("com.dormelio.platform.WindowsPlatform")) : windowsPlatformClass, "<clinit>", Debug.getStackTrace(t));
            winFloatCls = null;
        }

		try {
			milliTimeCls = Class.forName(WINTIME_API);
			milliTimeMth = milliTimeCls.getMethod("milliTime", milliTimeSig);
			// The offset maps milliTime onto the wall clock as sampled at load. If the wall clock
			// reads 5,000 while milliTime reads 400, the offset is 4,600, and a later milliTime of
			// 500 reports 5,100.
			milliTimeOff = System.currentTimeMillis() - ((Long)milliTimeMth.invoke(null, milliTimeArgs)).longValue();
		} catch (Throwable t) {
			if (PlatformDebug.GENERAL.show())
				Debug.message((windowsPlatformClass == null) ? (windowsPlatformClass = classForName("com.dormelio.platform.WindowsPlatform")) : windowsPlatformClass, "<clinit>", Debug.getStackTrace(t));
			// milliTimeCls, not milliTimeMth, gates use in currentTimeMillis, so clearing it alone
			// disables this source.
			milliTimeCls = null;
		}

		try {
			// nanoTime is found by reflection, so on a runtime without it getMethod fails and this
			// source stays off.
			nanoTimeCls = Class.forName(SYSTEM_API);
			nanoTimeMth = nanoTimeCls.getMethod("nanoTime", nanoTimeSig);
			// This is long arithmetic because currentTimeMillis() is long. A wall clock of 5,000
			// ms and a nanoTime of 2,000,000 give an offset of 4,998,000,000. A later nanoTime of
			// 3,000,000 then yields (3,000,000 + 4,998,000,000) / 1,000,000 = 5,001 ms.
			nanoTimeOff = (NANOS_PER_MILLI * System.currentTimeMillis()) -
			              ((Long)nanoTimeMth.invoke(null, nanoTimeArgs)).longValue();
		} catch (Throwable t) {
			if (PlatformDebug.GENERAL.show())
				Debug.message((windowsPlatformClass == null) ? (windowsPlatformClass = classForName("com.dormelio.platform.WindowsPlatform")) : windowsPlatformClass, "<clinit>", Debug.getStackTrace(t));
			nanoTimeCls = null;
		}

		// Logged regardless of debug settings, since every later call then falls through to
		// System.currentTimeMillis().
		if (milliTimeCls == null && nanoTimeCls == null)
			Debug.message((windowsPlatformClass == null) ? (windowsPlatformClass = classForName("com.dormelio.platform.WindowsPlatform")) : windowsPlatformClass, "<clinit>", "currentTimeMillis() degraded by no milliTime() or nanoTime()");
	}

	// Constructors --------------------------------------------------------

	/** Constructs the supported OS value.
	 */
	public WindowsPlatform()
	{
		super();

		String name = System.getProperty("os.name");

		// The NT check uses startsWith and runs first. The others match anywhere in os.name and
		// are tried in this order, so an earlier key wins when a name holds several. Unmatched
		// names give 0.
		if (name.startsWith(i18n.getString("WinPlatform.winNTPrefix")))  {
			winOS = 206;
		} else if (name.indexOf(i18n.getString("WinPlatform.win95Key")) != -1) {
			winOS = 203;
		} else if (name.indexOf(i18n.getString("WinPlatform.win98Key")) != -1) {
			winOS = 204;
		} else if (name.indexOf(i18n.getString("WinPlatform.winMEKey")) != -1) {
			winOS = 205;
		} else if (name.indexOf(i18n.getString("WinPlatform.win2KKey")) != -1) {
			winOS = 207;
		} else if (name.indexOf(i18n.getString("WinPlatform.winXPKey")) != -1) {
			winOS = 208;
		} else {
			winOS = 0;
		}

		// An NT-prefixed name is refined by the inherited version: 5 gives 207 and 6 gives 208,
		// while other values keep 206.
		if (winOS == 206 && version == 5)
			winOS = 207;
		if (winOS == 206 && version == 6)
			winOS = Platform.WIN_VISTA;
	}

	// Public --------------------------------------------------------------

	/** Returns the supported platform version.
	 *
	 */
	public int getPlatform()
	{
		return Platform.WINDOWS;
	}

	/** Returns the supported OS version.
	 *
	 */
	public int getOS()
	{
		return winOS;
	}

	/** Returns the supported architecture.  This method always returns
	 * 101.
	 */
	public int getArch()
	{
		return 101;
	}

	/** Obtains a popup trigger check based on platform specific details. For
	 * Windows, a right mouse button press is the trigger.
	 * <p>
	 * @param   ev    the mouse event details.
	 * @return  true if the event is a popup menu initiator.
	 *
	 */
	public boolean isPopupTrigger(MouseEvent ev)
	{
		return ev.getID() == MouseEvent.MOUSE_PRESSED &&
			   SwingUtilities.isRightMouseButton(ev);
	}

	/** Returns the absolute pathname to the platform native code libraries.
	 * If the default directory is adequate (which is the directory returned by
	 * the System property user.dir) then null is returned to indicate that
	 * the default library search path (PATH) should be assumed.
	 * <p>
	 * @return  a natives library directory specification.
	 *
	 */
	public File nativeLibDir()
	{
		return null;
	}

	/** Determines the path root directory for non-absolute log file paths wher
	 * log file paths provided to utilities such as the LogTranscriber will be
	 * assumed to be relative to this path given the current platform context.
	 * <p>
	 * @return  a native platform specific path root directory.
	 *
	 */
	public File getLogRelPathRoot()
	{
		// new File("") resolves against user.dir. Wrapping its absolute path gives an absolute
		// File rather than an empty relative one.
		return new File(new File("").getAbsolutePath());
	}

	/** Indicates if the implementation provides support for hot keys.
	 * <p>
	 * @return  true if hot key support is available.
	 *
	 */
	public boolean hasHotKeys()
	{
		if (!hotKeyInit) {
			try {
				hotKeyClass = Class.forName("com.dormelio.platform.windows.WinHotKey");
			} catch (Throwable t) {
				if (PlatformDebug.GENERAL.show() || PlatformDebug.HOT_KEYS.show()) {
					Debug.message(this, "hasHotKeys", "No hot keys for you: " + t);
					// Unwrapping shows why the class's static setup threw, not just the wrapper.
					if (t instanceof ExceptionInInitializerError) {
						Throwable t2 = ((ExceptionInInitializerError)t).getException();
						Debug.message(this, "hasHotKeys", "Initializer exception: " + t2);
					} else if (t instanceof InvocationTargetException) {
						Throwable t2 = ((InvocationTargetException)t).getTargetException();
						Debug.message(this, "hasHotKeys", "Invocation exception: " + t2);
					}
				}
				hotKeyClass = null;
			}
			hotKeyInit = true;
		}

		return hotKeyClass != null;
	}

	/** Creates a hot key.
	 * <p>
	 * @param   keycode   the virtual keycode used to trigger.
	 * @param   keymods   the modifier mask used to trigger.
	 * @param   action    the runnable to be triggered.
	 * @return  a hot key instance or null if not supported.
	 *
	 */
	public HotKey createHotKey(int keycode, int keymods, Runnable action)
	{
		if (!hasHotKeys())
			return null;

		HotKey result = null;

		try {
			// This must match a public (int, int, Runnable) constructor of the hot key class, and
			// the instance must implement HotKey.
			Class[] sig = new Class[] {
				Integer.TYPE, Integer.TYPE,
				(runnableClass == null) ? (runnableClass = classForName("java.lang.Runnable")) : runnableClass
			};

			Constructor ctor = hotKeyClass.getConstructor(sig);

			result = (HotKey)ctor.newInstance(new Object[] {
				new Integer(keycode), new Integer(keymods), action });

		} catch (Throwable t) {
			// Any failure, including one thrown by the constructor, yields null, the same as
			// having no hot key support.
			result = null;
			if (PlatformDebug.GENERAL.show() || PlatformDebug.HOT_KEYS.show())
				Debug.exception(this, "createHotKey", t, true);
		}

		return result;
	}

	/** Attempts to determine what application is associated with certain data
	 * type identified by the MIME type parameter.
	 * <p>
	 * @param    mimeType    the MIME type of the non-executable data file.
	 * @return   the data handling program pathname or null.
	 *
	 */
	public File findAppByMIME(final String mimeType)
	{
		// With no lookup class loaded this returns null for any MIME type.
		return findAppByExtension(getExtensionFromMimeInternal(mimeType));
	}

	/** Attempts to determine what application is associated with certain data
	 * type identified by the file extension argument.
	 * <p>
	 * @param    extension    the file extension of the non-executable data file.
	 * @return   the data handling program pathname or null.
	 *
	 */
	public File findAppByExtension(final String extension)
	{
		return appLookup != null ? appLookup.findAppByExtension(extension) : null;
	}

	/** Indicates if native Window handles are available for this platform.
	 * <p>
	 * @return   true if window handles are available.
	 *
	 */
	public boolean hasWindowHandles()
	{
		try {
			// The class is looked up on every call and not cached. Any failure reads as
			// unavailable.
			Class cls = Class.forName("com.dormelio.platform.windows.WinHandle");
			return ((Boolean)cls.getMethod("isAvailable", new Class[0]).invoke(null, new Object[0])).booleanValue();
		} catch (Throwable t) {
		}

		return false;
	}

	/** Attempts to obtain the native Window window refernece for the
	 * specified AWT component.  If no window support is available, this
	 * method should simply return null.  When non-null values are
	 * returned, they are implementation dependent.
	 * <p>
	 * @param  w - the component return a handle to.
	 * @return a native window handle or null.
	 *
	 */

	public Object getWindowHandle(Component w)
	{
		try {
			Class cls = Class.forName("com.dormelio.platform.windows.WinHandle");
			Class[] sig = new Class[] {
				(componentClass == null) ? (componentClass = classForName("java.awt.Component")) : componentClass
			};
			// Any failure returns null rather than throwing.
			return cls.getMethod("get", sig).invoke(null, new Object[] { w });
		} catch (Throwable t) {
		}

		return null;
	}

	/**
	 * Indicates if the implementation provides support for window docking.
	 *
	 * @return true if docking support is available.
	 */

	public boolean isDockingSupported()
	{
		return winDockCls != null;
	}

	/**
	 * Docks the specified frame against the specified screen edge of the
	 * current monitor.  The available edges are the right and the left.  If
	 * the frame can be docked, it should attain the height of the current
	 * monitor and pin one of the left or right side.
	 *
	 * @param frame the frame to be dropped against a screen side.
	 * @param edge  the edge specification ('W' west/left, 'E' east/right,
	 * 'N' to undock the specified edge).
	 */
	public void dockFrame(Frame frame, char edge)
	{
		// Unlike setFloating, docking without support throws, so callers should check
		// isDockingSupported first.
		if (winDockCls == null)
			throw new RuntimeException("Docking support not found");

		// 'N' undocks. Any other character is passed unchecked to WinDock.dockFrame.
		if (edge == 'N') {
			undockFrame(frame);
		} else {
			try {
				Class[] sig = new Class[] {
					(frameClass == null) ? (frameClass = classForName("java.awt.Frame")) : frameClass, Character.TYPE
				};
				Method dock = winDockCls.getMethod("dockFrame", sig);

				dock.invoke(null, new Object[] { frame, new Character(edge) });
			} catch (InvocationTargetException ite) {
				// Runtime exceptions thrown by dockFrame propagate unchanged. Checked exceptions
				// and Errors are logged when debugging and wrapped. Exceptions thrown from these
				// handlers are not caught by the sibling Throwable handler below.
				try {
					throw ite.getTargetException();
				} catch (IllegalArgumentException iae) {
					throw iae;
				} catch (IllegalStateException ise) {
					throw ise;
				} catch (NullPointerException npe) {
					throw npe;
				} catch (RuntimeException re) {
					throw re;
				} catch (Throwable t) {
					if (PlatformDebug.GENERAL.show())
						Debug.message(this, "dockFrame", Debug.getStackTrace(t));
					throw new RuntimeException("Unexpected exception: " + t);
				}
			} catch (Throwable t) {
				// Reached for reflection failures such as a missing dockFrame method or an access
				// error, which are always wrapped in RuntimeException.
				if (PlatformDebug.GENERAL.show())
					Debug.message(this, "dockFrame", Debug.getStackTrace(t));
				throw new RuntimeException("Unexpected exception: " + t);
			}
		}
	}

	public void undockFrame(Frame frame)
	{
		if (winDockCls == null)
			throw new RuntimeException("Docking support not found");

		try {
			Class[] sig = new Class[] {
				(frameClass == null) ? (frameClass = classForName("java.awt.Frame")) : frameClass
			};
			Method dock = winDockCls.getMethod("undockFrame", sig);

			dock.invoke(null, new Object[] { frame });
		} catch (InvocationTargetException ite) {
			// Unwrapped as in dockFrame: runtime exceptions pass through and anything else is
			// wrapped.
			try {
				throw ite.getTargetException();
			} catch (NullPointerException npe) {
				throw npe;
			} catch (RuntimeException re) {
				throw re;
			} catch (Throwable t) {
				if (PlatformDebug.GENERAL.show())
					Debug.message(this, "undockFrame", Debug.getStackTrace(t));
				throw new RuntimeException("Unexpected exception: " + t);
			}
		} catch (Throwable t) {
			if (PlatformDebug.GENERAL.show())
				Debug.message(this, "undockFrame", Debug.getStackTrace(t));
			throw new RuntimeException("Unexpected exception: " + t);
		}
	}

    /**
     * Indicates if floating JFrames are supported by the platform.
     *
     * @return true if floating JFrames are supported, false otherwise.
     */

    public boolean isFloatingSupported()
    {
        return winFloatCls != null;
    }

    /**
     * Assigns the specified window's relationship with all other application
     * windows.  If the Java-based windowing system does not support this
     * property, then all windows remain at the same z-order.  If the window
     * is currently the child window of another window, then specifying the
     * floating state will have no effect.
     *
     * @param win the window to modify.
     * @param mode if true, the window will float above all other windows,
     * if false, the window will act like all other windows.
     *
     */

    public void setFloating(Window win, boolean mode)
    {
        // Without floating support this is a silent no-op.
        if (winFloatCls != null) {
            // Only the log is skipped for a null window. Null is still passed to
            // setFloatingWindow.
            if (PlatformDebug.FLOATING.show())
                if (win != null)
                    Debug.message(this, "setFloating", "mode=" + mode + ",win=" + win);
            try {
                Class[] args = new Class[] {
                    (windowClass == null) ? (windowClass = classForName("java.awt.Window")) : windowClass, Boolean.TYPE
                };
                Method setFloating = winFloatCls.getMethod("setFloatingWindow", args);
                setFloating.invoke(null, new Object[] { win, (mode ? Boolean.TRUE : Boolean.FALSE) });
            } catch (InvocationTargetException ite) {
                Throwable target = ite.getTargetException();

                // Runtime exceptions from setFloatingWindow pass through as thrown, and others are
                // wrapped.
                if (target instanceof RuntimeException)
                    throw (RuntimeException)target;

                if (PlatformDebug.FLOATING.show())
                    Debug.message(this, "setFloating", Debug.getStackTrace(ite));
                throw new RuntimeException("Caught exception: " + ite);
            } catch (RuntimeException rex) {
                // Rethrown as is, so that the Throwable handler below doesn't wrap argument or
                // null errors from invoke.
                throw rex;
            } catch (Throwable t) {
                if (PlatformDebug.FLOATING.show())
                    Debug.message(this, "setFloating", Debug.getStackTrace(t));
                throw new RuntimeException("Caught exception: " + t);
            }
        }
	}

	/** Provides millisecond time granularity from an optimized, low level timer.
	 * This method will use System.nanoTime() if available, then the native
	 * milliTime(), and finally System.currentTimeMillis().
	 * <p>
	 * @return the current time in milliseconds.
	 *
	 */
	public long currentTimeMillis()
	{
		// Sources are tried from most to least precise. The first failure of a source clears its
		// class field, which disables it for all later calls, and is logged regardless of debug
		// settings.
		if (nanoTimeCls != null) {
			try {
				// Integer division truncates, so partial milliseconds are dropped.
				return ((((Long)nanoTimeMth.invoke(null, nanoTimeArgs)).longValue() + nanoTimeOff) / NANOS_PER_MILLI);
			} catch (Throwable t) {
				Debug.message(this, "currentTimeMillis", "nanoTime failed: " + t);
				nanoTimeCls = null;
			}
		}

		if (milliTimeCls != null) {
			try {
				return ((Long)milliTimeMth.invoke(null, milliTimeArgs)).longValue() + milliTimeOff;
			} catch (Throwable t) {
				Debug.message(this, "currentTimeMillis", "milliTime failed: " + t);
				milliTimeCls = null;
			}
		}

		return System.currentTimeMillis();
	}

	// Other ---------------------------------------------------------------


	/** Provides safe class name to class resolution and terminating exception
	 * catching.
	 * <P>
	 */
	static Class classForName(String className)
	{
		Class clsRef;

		try {
			clsRef = Class.forName(className);
		} catch (ClassNotFoundException classException) {
			// The checked ClassNotFoundException becomes an unchecked NoClassDefFoundError, so the
			// cache expressions can call this inline, and the error propagates to their callers.
			throw new NoClassDefFoundError(classException.getMessage());
		}

		return clsRef;
	}

}
