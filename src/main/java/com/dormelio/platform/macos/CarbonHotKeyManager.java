/*
 * Keeps a static list of registered hot keys and one manager, built in the static initializer,
 * that installs a Carbon keyboard handler for hot-key-pressed events. When an event arrives,
 * carbonEventHandler reads the hot key ID from it and looks up the key whose unique ID matches. A
 * match is queued, and the queue's processor calls its runAction, so actions run through the queue
 * rather than inside the event callback. Events with no match pass on to the next handler. dispose
 * disposes and clears every key before removing the handler.
 */
package com.dormelio.platform.macos;

import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.PlatformDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.PriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Installs a Carbon event handler for hot key presses and dispatches them to the registered {@link CarbonHotKey}
 * instances.
 */
public final class CarbonHotKeyManager
		implements CarbonHotKey.CarbonEventHandlerInterface
{
	public static final String DEBUG_FLAG = "HotKey";

	/**
	 * Returned when the handler itself throws, so the exception never leaves the callback and the
	 * event counts as unhandled.
	 */
	private static final int eventNotHandledErr = -9874;
	private static final int noErr = 0;
	static final int kEventClassKeyboard = MacCommonBase.convertFileType("keyb");

	private static final int kEventHotKeyPressed = 5;

	private static final int kEventParamDirectObject = MacCommonBase.convertFileType("----");
	private static final int kTypeEventHotKeyID = MacCommonBase.convertFileType("hkid");

	private static MacCommonBase.CarbonLock carbonLock = MacCommonBase.getCarbonLock();

	/**
	 * Set by createHandler only on a successful install; 0 means no handler is installed, which
	 * disposeHandler tests.
	 */
	static int handlerRef = 0;

	/**
	 * Raw list guarded by its own monitor in every static accessor; registerHotKey keeps each key
	 * in it at most once.
	 */
	private static ArrayList keyList = new ArrayList();
	private static CarbonHotKeyManager instance = null;

	static
	{
		try
		{
			// If the constructor throws, for example on a nonzero install error, instance is left
			// null and loadedOK reports false; the failure is logged only when hot key debugging
			// is on.
			instance = new CarbonHotKeyManager();
		}
		catch (Throwable t)
		{
			if (PlatformDebug.HOT_KEYS.show())
				Debug.exception(CarbonHotKeyManager.carbonHotKeyManagerClass
						== null ?
						carbonHotKeyManagerClass = classForName(
								"com.dormelio.platform.macos.CarbonHotKeyManager") :
						CarbonHotKeyManager.carbonHotKeyManagerClass, "<static>", t, true);

			instance = null;
		}
	} // static initializer

	/**
	 * Did  CarbonHotKeyManager load OK?
	 */
	public static boolean loadedOK()
	{
		return instance != null;
	} // loadedOK()

	/**
	 * Register the specified CarbonHotKey.
	 *
	 * @param key CarbonHotKey (or subclass) instance to register
	 *
	 * @return true if registered, false if already registered or null parameter.
	 */
	public static boolean registerHotKey(CarbonHotKey key)
	{
		boolean result = false;
		if (key == null) return (result);

		Debug.lockEnter(null, "registerHotKey", "hotKeyList", keyList);
		try
		{
			synchronized (keyList)
			{
				// contains uses equals, so a repeat registration adds nothing and returns false.
				if (!(keyList.contains(key))) result = keyList.add(key);
			}
		}
		finally
		{
			Debug.lockLeave(null, "registerHotKey", "hotKeyList", keyList);
		}

		return (result);
	} // registerHotKey()

	/**
	 * Remove the hot key from the list registered and therefore handled by the manager.
	 *
	 * @param key hot key to unregister
	 */
	public static void unregisterHotKey(final CarbonHotKey key)
	{
		if (key == null) return;

		Debug.lockEnter(null, "unregisterHotKey", "hotKeyList", keyList);
		try
		{
			synchronized (keyList)
			{
				int which = keyList.indexOf(key);
				// Removes the first match only, which is enough because registration rules out
				// duplicates.
				if (which >= 0) keyList.remove(which);
			}
		}
		finally
		{
			Debug.lockLeave(null, "unregisterHotKey", "hotKeyList", keyList);
		}
	} // unregisterHotKey()

	/**
	 * Remove all CarbonHotKey instances.
	 * This method is called by {@link CarbonHotKeyManager#dispose()}
	 */
	public static void removeHotKeys()
	{
		Debug.lockEnter(null, "removeHotKeys", "hotKeyList", keyList);
		try
		{
			synchronized (keyList)
			{
				Iterator it = keyList.iterator();
				while (it.hasNext())
				{
					Object aKeyList = it.next();
					// Each dispose is guarded, so one failing key does not stop the others or the
					// clear below.
					try
					{
						((CarbonHotKey) aKeyList).dispose();
					}
					catch (Throwable ignore)
					{
					} // just in case - shouldn't happen
				}
				keyList.clear();
			}
		}
		finally
		{
			Debug.lockLeave(null, "removeHotKeys", "hotKeyList", keyList);
		}
	} // removeHotKeys()

	/**
	 * Find a hot key instance matching the specified {@link CarbonHotKey#getUniqueID()}.
	 *
	 * @param uid to match
	 *
	 * @return matching {@link CarbonHotKey} instance or null if no match.
	 */
	public static CarbonHotKey findHotKey(long uid)
	{
		CarbonHotKey result = null;

		Debug.lockEnter(null, "findHotKey", "hotKeyList", keyList);
		try
		{
			synchronized (keyList)
			{
				Iterator it = keyList.iterator();
				while (it.hasNext())
				{
					Object aKeyList = it.next();
					try
					{
						CarbonHotKey hk = (CarbonHotKey) aKeyList;
						// Linear scan in registration order; the first key with this unique ID
						// wins.
						if (hk.getUniqueID() != uid) continue;
						result = hk;
						break;
					}
					catch (Throwable ignore)
					{
					} // just in case
				}
			}
		}
		finally
		{
			Debug.lockLeave(null, "findHotKey", "hotKeyList", keyList);
		}

		return (result);
	} // findHotKey()

	private PriorityQueue queue = null;

	private CarbonHotKeyManager()
	{
		int err = createHandler();
		if (err != noErr)
			throw new RuntimeException("Mac OS error installing hot key Carbon event handler: " + err);

		// Every queued object goes to doProcess, which runs the key's action.
		queue = new PriorityQueue("Carbon Hot Key Queue", new QueuedProcessorAdapter()
		{
			public void process(Object o, Object context)
			{
				doProcess(o);
			} // process(Object o)
		});
		// doProcess ignores anything that is not a CarbonHotKey, so this string triggers no
		// action.
		queue.process("Start");
	} // constructor

	protected void finalize()
	{
		dispose();
	} // finalize()

	public void dispose()
	{
		removeHotKeys();
		disposeHandler();
	} // dispose()

	/**
	 * Returns noErr only when a registered key matched. If reading the ID fails or nothing
	 * matches, the event goes on to the next handler.
	 */
	public int carbonEventHandler(int handlerCallRef, int eventRec, int userData)
	{
		try
		{
			// One-element array used as an out-parameter for the native call.
			long[] hotKeyID = new long[1];
			int err = CarbonHotKey.carbonGetEventParameterHotKeyID(eventRec,
					kEventParamDirectObject, hotKeyID);
			if (err == noErr)
			{
				if (processHotKeyEvent(hotKeyID[0]))
					return (noErr);
			}

			return CarbonHotKey.carbonCallNextEventHandler(handlerCallRef, eventRec);
		}
		catch (Throwable t)
		{
			return (eventNotHandledErr);
		}
	} // carbonEventHandler(int, int, int)

	private boolean processHotKeyEvent(long uid)
	{
		CarbonHotKey target = findHotKey(uid);
		if (target == null)
			return false;

		queue.process(target);
		return true;
	} // processHotKeyEvent()

	final void doProcess(Object obj)
	{
		if (!(obj instanceof CarbonHotKey))
			return;

		CarbonHotKey target = (CarbonHotKey) obj;

		if (PlatformDebug.HOT_KEYS.show())
			Debug.message(this, "doProcess", "Triggered hot key: " +
					Long.toHexString(target.getUniqueID()));

		target.runAction();
	} // doProcess()

	private int createHandler()
	{
		// Captured so the anonymous runnable can pass the manager as the event handler.
		final CarbonHotKey.CarbonEventHandlerInterface eventHandler = this;

		// The install runs while holding the Carbon lock, and its status comes back through
		// intResult.
		int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
		{
			int result = noErr;

			public void run()
			{
				try
				{
					int[] tmpRef = new int[1];
					tmpRef[0] = 0;

					// The manager's hashCode is passed as the user data value.
					result = CarbonHotKey.carbonInstallEventHandler(eventHandler,
							kEventClassKeyboard, kEventHotKeyPressed,
							eventHandler.hashCode(),
							tmpRef);

					if (result == noErr) handlerRef = tmpRef[0];
				}
				catch (Throwable t)
				{
					Debug.exception(this, "run (for CarbonHotKeyManager." +
							"createHandler)", t, true);
					// Turns an exception into -1 unless the native call had already set a nonzero
					// status.
					if (result == noErr) result = -1;
				}
			} // run()

			public int intResult()
			{
				return (result);
			}
		});

		if (err != noErr)
		{
			if (PlatformDebug.HOT_KEYS.show())
				Debug.message(this, "createHandler",
						"MacOS error in InstallEventHandler: " + err);
		}
		else if (PlatformDebug.HOT_KEYS.show())
			Debug.message(this, "createHandler",
					"Installed HotKey Carbon Event handler: " + handlerRef);
		return (err);
	} // createHandler()

	private void disposeHandler()
	{
		final CarbonHotKey.CarbonEventHandlerInterface eventHandler = this;

		// Skips taking the Carbon lock when nothing is installed; the value is checked again
		// inside the lock.
		if (handlerRef == 0) return;
		int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
		{
			int result = noErr;

			public void run()
			{
				try
				{
					if (handlerRef != 0)
					{
						// clear handlerRef before removing the handler
						int tmp = handlerRef;
						// A later dispose, such as the one finalize makes after an explicit
						// dispose, then finds 0 and does nothing.
						handlerRef = 0;
						result = CarbonHotKey.carbonRemoveEventHandler(tmp);
					}
				}
				catch (Throwable t)
				{
					Debug.exception(this, "run (for CarbonHotKeyManager." +
							"disposeHandler)", t, true);
					if (result == noErr) result = -1;
				}
			} // run()

			public int intResult()
			{
				return (result);
			}
		});
		if (err != noErr && PlatformDebug.HOT_KEYS.show())
			Debug.message(this, "disposeHandler",
					"MacOS error in RemoveEventHandler: " + err);
	} // disposeHandler()

	// cached Class object, looked up by name on first use:
	static Class carbonHotKeyManagerClass;

	/**
	 * Wraps the checked ClassNotFoundException in an unchecked error so the lookup can sit inside
	 * an expression in the static initializer.
	 */
	static Class classForName(String className)
	{
		try
		{
			return (Class.forName(className));
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	} // classForName()

} // com.dormelio.platform.macos.CarbonHotKeyManager
