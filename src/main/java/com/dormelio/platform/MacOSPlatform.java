package com.dormelio.platform;

import com.dormelio.util.Debug;
import java.util.ArrayList;

import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Platform-dependent capabilities for classic Mac OS.
 */
public final class MacOSPlatform
        extends MacCommonBase
{
    /** Handle to the "getAvailHeapExpansion" memory function */
    private Method availHeap = null;

    /** Handle to the "getAppFree" memory function */
    private Method appFree = null;

    /** Handle to the "getPhysicalRAM" memory function */
    private Method realMem = null;

    /** Handle to the "getLogicalRAM" memory function */
    private Method virtualMem = null;

    /** Handle to the lookup of an application by creator */
    private Method findApp = null;

    /** Used to construct OS type identifiers */
    private Constructor osTypeConstructor = null;

    /** Did we try to initialize hot key support? */
    private static boolean hkInit = false;

    /** Interface to actual hot key functionality */
    private static Class hkMac = null;

    /** Needed to look up the log root path */
    private static Object desktopFolderType = null;

    /** The global singleton carbon lock instance */
    private static CarbonLock theLock = null;

    /** The boot volume for this session */
    private static File bootVol = null;

    /**
     * Sets the default keyboard shortcuts for text components.
     */
    public static void setDefaultKeyBindings ()
    {
       Object fldMap = createInputMap (fieldKeymap);
       Object areaMap = createInputMap (areaKeymap);

       Object pwdMap = createInputMap (passwordKeymap);
       // A null map leaves the existing UIManager default for that component untouched.
       if (fldMap != null)
          UIManager.put ("TextField.keyBindings", fldMap);
       if (pwdMap != null)
          UIManager.put ("PasswordField.keyBindings", pwdMap);
       if (areaMap != null) {
          // One map is shared by text areas, text panes and editor panes.
          UIManager.put ("TextArea.keyBindings", areaMap);
          UIManager.put ("TextPane.keyBindings", areaMap);
          UIManager.put ("EditorPane.keyBindings", areaMap);
       }
    }

    /**
     * Construct a keystroke given a string description.
     *
     * @param rep    keystroke descriptor
     *
     * @return key stroke, or null
     */
    private static KeyStroke getKeyStroke (String rep)
    {
       // These keystrokes are never bound on this platform
       if (rep.endsWith ("CUT"))
          return null;
       // Matching is by suffix, so each rule rejects the key with or without modifiers, e.g. both
       // "COPY" and "meta COPY".
       if (rep.endsWith ("COPY"))
          return null;
       if (rep.endsWith ("PASTE"))
          return null;
       if (rep.endsWith ("MINUS"))
          return null;
       if (rep.endsWith ("F13"))
          return null;
       if (rep.endsWith ("F14"))
          return null;
       if (rep.endsWith ("F15"))
          return null;

       if (rep.endsWith ("AMPERSAND"))
          return null;
       if (rep.endsWith ("ASTERISK"))
          return null;
       if (rep.endsWith ("QUOTEDBL"))
          return null;
       if (rep.endsWith ("LESS"))
          return null;
       if (rep.endsWith ("GREATER"))
          return null;
       if (rep.endsWith ("BRACELEFT"))
          return null;
       if (rep.endsWith ("BRACERIGHT"))
          return null;

       // Let other keystrokes through
       try {
          // An unparsable descriptor gives null, and any thrown error is also turned into null, so
          // callers see only a KeyStroke or null.
          return KeyStroke.getKeyStroke (rep);
       } catch (Throwable t) {
          // Report if general debugging set
          if (PlatformDebug.GENERAL.show ())
             Debug.message (macOSPlatformClass == null ? (macOSPlatformClass = loadClass ("com.dormelio.platform.MacOSPlatform")) : macOSPlatformClass, "getKeyStroke", "Could not decode '" + rep + "': " + t);

          return null;
       }
    }

    /**
     * Creates a keystroke map for a set of components. The KeyBindings
     * array contains pairs of values, with the first holding the symbolic
     * keystroke id and the second holding the action name. For example,
     * the pairs "ctrl DELETE" and "delete-next-word" cause ctrl-Delete
     * to be bound to the "delete-next-word" editor action.
     *
     * @param keyBindings   pairs of keystroke/action values
     */
    private static Object createInputMap (Object[] keyBindings)
    {
       // If nothing passed, return nothing
       if (keyBindings == null)
          return null;

       // If nothing to do, return nothing
       if (keyBindings.length < 1)
          return null;

       // Build up a list of valid keystrokes
       ArrayList keymap = new ArrayList (keyBindings.length / 2);
       // Stops at length-1 so that an odd trailing key with no action is ignored. With a length of
       // 5, only the pairs at 0 and 2 are read. A null key or action skips only its own pair.
       for (int ix = 0; ix < keyBindings.length-1; ix += 2) {
          if (keyBindings[ix] == null)
             continue;
          if (keyBindings[ix+1] == null)
             continue;

          try {
             KeyStroke key = getKeyStroke (keyBindings[ix].toString ());
             if (key != null) {
                // Keystroke mapped properly
                String action = keyBindings[ix+1].toString ();
                keymap.add (new JTextComponent.KeyBinding (key, action));
             } else if (PlatformDebug.GENERAL.show ())
                Debug.message (macOSPlatformClass == null ? (macOSPlatformClass = loadClass ("com.dormelio.platform.MacOSPlatform")) : macOSPlatformClass, "createInputMap", "Could not bind '" + keyBindings[ix] + "' to " + keyBindings[ix+1]);
          } catch (Throwable t) {
             // Report the failure
             Debug.exception (macOSPlatformClass == null ? (macOSPlatformClass = loadClass ("com.dormelio.platform.MacOSPlatform")) : macOSPlatformClass, "createInputMap", t, true, "Key='" + keyBindings[ix] + "',Action='" + keyBindings[ix+1] + "'");
          }
       }

       // If no mappings found, return null
       if (keymap.size () < 1)
          return null;

       // Convert into final usable form
       JTextComponent.KeyBinding[] result = new JTextComponent.KeyBinding[keymap.size ()];
       // The array is sized exactly, so toArray fills and returns it.
       return keymap.toArray (result);
    }

    /**
     * A concrete representation of classic Mac OS client capabilities.
     */
    public MacOSPlatform ()
    {
       //
       // First, try to lookup Mac utility functions
       //
       try {
          Class memFuncs = Class.forName ("com.dormelio.platform.macos.MacMemoryFunctions");
          Class[] noArgs = new Class[0];

          // The four lookups share one try block, so a failure on any one leaves it and every
          // later handle null. Each getter then reports -1 for its value.
          availHeap = memFuncs.getDeclaredMethod ("getAvailHeapExpansion", noArgs);
          appFree = memFuncs.getDeclaredMethod ("getAppFree", noArgs);
          realMem = memFuncs.getDeclaredMethod ("getPhysicalRAM", noArgs);
          virtualMem = memFuncs.getDeclaredMethod ("getLogicalRAM", noArgs);
       } catch (Exception ex) {
          Debug.exception (this, "<init>", ex, true, "Lookup Mac memory functions");
       }

       try {
          Class futil = Class.forName ("com.apple.mrj.MRJFileUtils");
          Class osType = Class.forName ("com.apple.mrj.MRJOSType");

          findApp = futil.getMethod ("findApplication", osType);
          osTypeConstructor = osType.getConstructor (new Class[] { Integer.TYPE });
       } catch (Exception ex) {
          // Both handles are cleared together, so a partial lookup that found findApp but not the
          // constructor still makes findAppByCreator return null instead of using half the pair.
          findApp = null;
          osTypeConstructor = null;

          Debug.exception (this, "<init>", ex, true, "Lookup MRJFileUtils.findApplication");
       }
    }

    // Public inherited from Platform
    public int getOS ()
    {
       return 201;
    }

    // Public inherited from Platform
    public String[] getAllFontNames ()
    {
       String[] result = null;

       // Get the fonts already known to Java
       String[] javaFonts = getJavaFontNames ();

       // Any extra fonts specified?
       String fontString = System.getProperty ("macos.FontList");

       // If none, skip this part
       if (fontString != null) {
          StringTokenizer parser = new StringTokenizer (fontString, ",");
          ArrayList list = new ArrayList (parser.countTokens ());
          // Names are compared case-insensitively against the Java font names, and only names not
          // already known are kept. If none remain, the inherited font list is used instead.
          fonts: while (parser.hasMoreTokens ()) {
             String name = parser.nextToken ();

             // Compare to all existing fonts
             for (int jx = 0; jx < javaFonts.length; jx++)
                if (name.equalsIgnoreCase (javaFonts[jx]))
                   continue fonts;

             // Font wasn't in the list, add to extras
             list.add (name);
          }

          // If there's any to add, add them
          if (list.size () > 0) {
             for (int jx = javaFonts.length - 1; jx >= 0; jx--)
                list.add (0, javaFonts[jx]);
             result = new String[list.size ()];
             // When any extras remain, they are returned after the Java fonts.
             return (String[]) list.toArray (result);
          }
       }

       // Use the default, after all.
       return super.getAllFontNames ();
    }

    // Public inherited from Platform
    public File getDefaultDir ()
    {
       return new File (File.separator);
    }

    // Public inherited from Platform
    public File getTempDir ()
    {
       File result = null;
       try {
          result = super.getTempDir ();
       } catch (Throwable t) {
          // Announce if necessary
          Debug.message (this, "getTempDir", Debug.getStackTrace (t));

          // OK, do this one ourselves
          result = new File (getBootVolume (), "Temporary Items");
          // The fallback is a Temporary Items folder on the boot volume, created if absent.
          // getBootVolume throws RuntimeException when no volume can be found, and that escapes
          // this method.
          if (!result.isDirectory ())
             result.mkdirs ();

          // Make the alarming nature of this fact known
          if (PlatformDebug.GENERAL.show ())
             Debug.message (this, "getTempDir", "Fallback on " + result);
       }

       return result;
    }

    // Public inherited from CommonBase
    public File getLogRelPathRoot ()
    {
       // The field value is cached in a static once read. After a failure it stays null, so the
       // next call tries the lookup again.
       if (desktopFolderType == null) {
          try {
             Class fileUtils = Class.forName ("com.apple.mrj.MRJFileUtils");
             desktopFolderType = fileUtils.getField ("kDesktopFolderType").get (null);
          } catch (Throwable t) {
             Debug.exception (this, "getLogRelPathRoot", t, true);
             desktopFolderType = null;
             return null;
          }
       }

       return findMacFolder (desktopFolderType);
    }

    // Public inherited from Platform
    public String getMemoryStatus ()
    {
       // Include the usual data first
       return super.getMemoryStatus () + " " + GenericPlatform.i18n.getString ("Platform.macMemoryDisplay", getAppFree ());
    }

    // Public inherited from Platform
    public String getExtendedMemoryStatus ()
    {
       // Include the usual data first
       return super.getExtendedMemoryStatus () + GenericPlatform.i18n.getString ("Platform.macExtendedMemoryDisplay", getRealMemory (), getVirtualMemory (), getAvailHeapExpansion ());
    }

    /**
     * Returns this system's boot volume.
     *
     * @return boot volume
     */
    private static File getBootVolume ()
    {
       // Reuse the saved results of this calculation, if available
       if (bootVol != null)
          return bootVol;

       String jHome = System.getProperty ("java.home");

       // Trace from java.home back to root
       File result = null;
       // Walks up from java.home and keeps the last directory seen before the root. For java.home
       // "/a/b/c" the parents are "/a/b", "/a", "/" and then null, so the result is "/a", the
       // directory just below the root. If java.home is unset or is itself the root, the loop ends
       // with no result and the exception below is thrown.
       while (jHome != null) {
          File f = new File (jHome);
          jHome = f.getParent ();

          // If this is the root, we've got it
          if (jHome == null && result != null) {
             // Save this result for reuse
             bootVol = result;
             return result;
          }

          // Otherwise, my parent is a likely candidate
          result = f;
       }

       // If we get here, something bad happened
       throw new RuntimeException ("Error locating boot volume");
    }

    /**
     * Calls MacMemoryFunctions.getAvailHeapExpansion.
     *
     * @return expansion, or -1
     */
    private Long getAvailHeapExpansion ()
    {
       if (availHeap != null)
          try {
             // A null target works because the method is static and takes no arguments. A non-Long
             // result fails the cast inside the try and also yields -1.
             return (Long) availHeap.invoke (null);
          } catch (Exception ex) {
             if (PlatformDebug.GENERAL.show ())
                Debug.exception (this, "getAvailHeapExpansion", ex, true);
          }

       return new Long (-1L);
    }

    /**
     * Calls MacMemoryFunctions.getAppFree.
     *
     * @return space left, or -1
     */
    private Long getAppFree ()
    {
       if (appFree != null)
          try {
             return (Long) appFree.invoke (null);
          } catch (Exception ex) {
             if (PlatformDebug.GENERAL.show ())
                Debug.exception (this, "getAppFree", ex, true);
          }

       return new Long (-1L);
    }

    /**
     * Calls MacMemoryFunctions.getPhysicalRAM.
     *
     * @return RAM installed, or -1
     */
    private Long getRealMemory ()
    {
       if (realMem != null)
          try {
             return (Long) realMem.invoke (null);
          } catch (Exception ex) {
             if (PlatformDebug.GENERAL.show ())
                Debug.exception (this, "getRealMemory", ex, true);
          }

       return new Long (-1L);
    }

    /**
     * Calls MacMemoryFunctions.getLogicalRAM.
     *
     * @return Logical RAM installed, or -1
     */
    private Long getVirtualMemory ()
    {
       if (virtualMem != null)
          try {
             return (Long) virtualMem.invoke (null);
          } catch (Exception ex) {
             if (PlatformDebug.GENERAL.show ())
                Debug.exception (this, "getVirtualMemory", ex, true);
          }

       return new Long (-1L);
    }

    // Public inherited from Core
    public String getKeyModifierString (int javaKeyMod)
    {
       StringBuffer result = new StringBuffer (32);
       String separator = GenericPlatform.i18n.getString ("Platform.modKeySeparator");

       // Modifiers appear in the fixed order Meta, Ctrl, Alt, Shift, each followed by the
       // separator, including the last. A mask with none of these bits gives an empty string.
       if ((javaKeyMod & InputEvent.META_MASK) != 0) {
          result.append (GenericPlatform.i18n.getString ("Platform.mac11MetaModKey"));
          result.append (separator);
       }

       if ((javaKeyMod & InputEvent.CTRL_MASK) != 0) {
          result.append (GenericPlatform.i18n.getString ("Platform.mac11CtrlModKey"));
          result.append (separator);
       }

       if ((javaKeyMod & InputEvent.ALT_MASK) != 0) {
          result.append (GenericPlatform.i18n.getString ("Platform.mac11AltModKey"));
          result.append (separator);
       }

       if ((javaKeyMod & InputEvent.SHIFT_MASK) != 0) {
          result.append (GenericPlatform.i18n.getString ("Platform.mac11ShiftModKey"));
          result.append (separator);
       }

       return result.toString ();
    }

    // Public inherited from Platform
    public boolean hasHotKeys ()
    {
       // Only do this calculation once
       if (!hkInit) {
          try {
             hkMac = Class.forName ("com.dormelio.platform.macos.ClassicHotKey");
          } catch (Throwable t) {
             // Report iff general or hotkeys set
             if (PlatformDebug.GENERAL.show() || PlatformDebug.HOT_KEYS.show()) {
                Debug.message (this, "hasHotKeys", "No hot keys for you: " + t);
                // Failures in the hot key class's static setup arrive wrapped, so the inner cause
                // is logged as well.
                if (t instanceof ExceptionInInitializerError) {
                   Throwable t2 = ((ExceptionInInitializerError) t).getException();
                   Debug.message (this, "hasHotKeys", "Initializer exception: " + t2);
                } else if (t instanceof InvocationTargetException) {
                   Throwable t2 = ((InvocationTargetException) t).getTargetException();
                   Debug.message (this, "hasHotKeys", "Invocation exception: " + t2);
                }
             }

             hkMac = null;
          }

          // Set whether or not the class loaded, so a failed load is never retried and later calls
          // just report the cached result.
          hkInit = true;
       }

       return hkMac != null;
    }

    // Public inherited from Platform
    public HotKey createHotKey (int keyCode, int keyModifiers, Runnable action)
    {
       if (!hasHotKeys ())
          return null;

       // Try to create a wrapper for the real hotkey class
       HotKey result = null;
       try {
          Constructor ctor = hkMac.getConstructor (new Class[]
                                                       {
                                                          Integer.TYPE, Integer.TYPE,  runnableClass == null ? (runnableClass = loadClass ("java.lang.Runnable")) : runnableClass
                                                       });
          // The loaded class must have a public (int, int, Runnable) constructor and must be a
          // HotKey. Any mismatch, including a failed cast, is caught and yields null.
          result = (HotKey) ctor.newInstance (new Object[]
                                                 {
                                                    new Integer (keyCode), new Integer (keyModifiers), action
                                                 });
       } catch (Throwable t) {
          result = null;

          // Report if general or hotkeys
          if (PlatformDebug.GENERAL.show() || PlatformDebug.HOT_KEYS.show()) {
             Debug.message (this, "createHotKey", "Could not create hot key: " + t + "\n" + Debug.getStackTrace (t));
          }
       }

       return result;
    }

    // Public inherited from Platform
    public void shutDownHotKeys ()
    {
       // Nothing to shut down if the hot key class never loaded. Otherwise shutdown is invoked as
       // a static method.
       if (hkMac == null)
          return;

       try {
          Method shutdown = hkMac.getMethod ("shutdown");
          shutdown.invoke (null);
       } catch (Throwable t) {
          Debug.exception (this, "shutDownHotKeys", t, true);
       }
    }

    /**
     * Given a creator type, return the application that can do this, if
     * any.
     *
     * @param creator   native creator type
     *
     * @return application file, or null
     */
    protected File findAppByCreator (int creator)
    {
       if (osTypeConstructor == null || findApp == null)
          return null;

       // Build the creator type object
       Object result = null;
       try {
          // The creator value is the int argument of the OS type constructor, and only a File
          // result is passed back to the caller.
          Object type = osTypeConstructor.newInstance (new Object[] { new Integer (creator) });
          result = findApp.invoke (null, new Object[] { type });
       } catch (Exception ex) {
          result = null;

          // A missing application is reported as FileNotFoundException
          if (ex instanceof InvocationTargetException) {
             // An absent application comes back as a FileNotFoundException wrapped by the
             // reflective call. That case returns null without logging.
             Throwable t = ((InvocationTargetException) ex).getTargetException ();
             if (t instanceof FileNotFoundException)
                return null;
          }

          // This is unexpected
          Debug.exception (this, "findAppByCreator", ex, true);
       }

       // Only a file is a usable result
       if (result instanceof File)
          return (File) result;
       else
          return null;
    }

    // Public inherited from MacCommonBase
    public CarbonLock getCarbonLockInstance ()
    {
       // Fast exit in the common case
       if (theLock != null)
          return theLock;

       // Not quite ready, try to create one
       Debug.lockEnter (this, "getCarbonLockInstance", null, this);
       try {
          // Checked again under the monitor, so callers racing past the fast exit on this instance
          // create only one lock. The field is static, so that lock is then shared by all
          // instances.
          synchronized (this) {
             if (theLock == null)
                theLock = new ClassicCarbonLock ();
          }
       } finally {
          Debug.lockLeave (this, "getCarbonLockInstance", null, this);
       }

       return theLock;
    }

    /**
     * Load a class by name, turning a missing class into NoClassDefFoundError.
     */
    static
          Class loadClass (String className)
    {
       // A missing class surfaces as NoClassDefFoundError, an unchecked Error, so the inline
       // lookups need no catch clause.
       try {
          return Class.forName (className);
       } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError (e.getMessage ());
       }
    }
    /**
     * Filled lazily by loadClass the first time a debug message or the hot key constructor lookup
     * needs them.
     */
    private static Class macOSPlatformClass;
    private static Class runnableClass;

    /**
     * Our extension of CarbonLock for the Classic environment.
     */
    public static final class ClassicCarbonLock
            extends CarbonLock
    {
       /** Monitor that serializes toolbox calls */
       private static Object classicMonitor = null;

       /** Name of the toolbox wrapper */
       private static final String CLASSIC_TOOLBOX = "com.apple.mrj.macos.toolbox.Toolbox";

       /** Name of the classic lock variable */
       private static final String CLASSIC_LOCK = "LOCK";

       /**
        * Create and maybe initialize the shared monitor.
        */
       public ClassicCarbonLock ()
       {
          // The toolbox's own LOCK object is used so that runCarbon serializes with any other code
          // locking on it. If it cannot be read, a private object only serializes callers of this
          // class. The monitor is static and set once by the first instance.
          if (classicMonitor == null)
             try {
                Class cls = Class.forName (CLASSIC_TOOLBOX);
                classicMonitor = cls.getField (CLASSIC_LOCK).get (null);
             } catch (Exception ex) {
                // Fall back on a private monitor
                Debug.exception (this, "initializeClassic", ex, true);
                classicMonitor = new Object ();
             }
       }

       // Public override from CarbonLock
       public void runCarbon (Runnable operation)
       {
          // The debug bracket is closed in finally, so an exception from the operation still
          // records leaving the lock.
          Debug.lockEnter (this, "runCarbon", "Classic CarbonLock", classicMonitor);
          try {
             // The monitor is held for the whole operation. Java monitors are reentrant, so an
             // operation may call runCarbon again on the same thread.
             synchronized (classicMonitor) {
                operation.run ();
             }
          } finally {
             Debug.lockLeave (this, "runCarbon", "Classic CarbonLock", classicMonitor);
          }
       }

       // Public inherited from Object
       public String toString ()
       {
          return "ClassicCarbonLock " + hashCode () + " monitor=" + classicMonitor.toString ();
       }
    }
}
