package com.dormelio.platform.macos;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.platform.PlatformDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.WorkerThread;
import java.util.HashMap;
import java.util.Iterator;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This class provides an implementation for system-wide <i>hot keys</i> on the
 * Mac (system-wide key bindings that can trigger an action whenever they are
 * pressed, even if the application defining them is not active). This
 * implementation is specific to <b>Mac OS 9.</b> Hot keys are registered
 * through a separately launched helper application.
 */

public final class ClassicHotKey implements HotKey {
  /**
   * A reference to the CarbonLock utility used to synchronize all Carbon method
   * calls.
   */

  private static MacCommonBase.CarbonLock carbonLock = MacCommonBase.getCarbonLock();

  /**
   * The name of the application that will handle launching and maintaining the
   * startup environment support for hot keys.
   */

  private static final String HELPER_APP_NAME = "vClassHotKeyHelper";

  /**
   * The signature string to be applied to the type and creator codes of the
   * helper application.
   */

  private static final String vClassSignatureStr = "vCls";

  /**
   * The signature to be applied to the type and creator codes of the helper
   * application.
   */

  private static final long vClassSignature = MacCommonBase
      .convertFileType(vClassSignatureStr);

  /**
   * Thread upon which all user actions will be invoked.
   */

  private static final SerializerThread actionThread = new SerializerThread(
      "HotKey Action Thread");

  /**
   * MRJ keyboard class providing AWT to Mac key code mapping.
   */

  private static final String KBD_CLASS_NAME =
      "com.apple.mrj.internal.awt.MacKeyboard";

  /**
   * Method for mapping AWT key codes to the Mac OS X key codes used by Carbon.
   */

  private static Method keyCode2Carbon = null;

  /**
   * Method for mapping AWT ctrl/alt/shift/meta modifier flags to the Mac OS X
   * key modifier flags used by Carbon.
   */

  private static Method keyMod2Carbon = null;

  /**
   * The helper application through which hot keys are registered.
   */

  private static HKHelper helperApp = null;

  /* Carbon key modifier flags. */
  private static final int cmdKey = 0x100;
  private static final int shiftKey = 0x200;
  private static final int optionKey = 0x800;
  private static final int controlKey = 0x1000;

  /* Static Initialization. ************************************************* */

  static {
    // The native library must be loaded before HKHelper is created, because its constructor calls
    // setCallback.
    System.loadLibrary("vClassHotKey");

    // This runs outside the try below, so a helper launch failure propagates unchanged and fails
    // class initialization.
    helperApp = new HKHelper();
    try {
      Class keyboard = Class.forName(KBD_CLASS_NAME);
      Class[] argList = {Integer.TYPE};

      if (keyboard != null) {
        keyCode2Carbon = keyboard.getMethod("awt2macKeycode", argList);
        keyMod2Carbon = keyboard.getMethod("awt2macModifiers", argList);
      }
    } catch (Throwable t) {
      keyCode2Carbon = null;
      keyMod2Carbon = null;
      if (PlatformDebug.HOT_KEYS.show()) {
        Debug.exception(ClassicHotKey.class, "<cinit>", t, true);
      }
      // Rethrowing makes any failure in the reflective lookup fail class initialization, so no
      // instance can be created.
      throw new RuntimeException("Failed to initialize Key Code Translation: "
          + t.toString());
    }
  }

  /* Native Methods. ******************************************************** */

  /**
   * Native method used to register the object that receives hot key callbacks.
   *
   * @param callback object to notify whenever the event is received
   * @return 0 for success
   */
  static native int setCallback(Object callback);

  /**
   * Native method used to send a define hot key message to the helper app.
   *
   * @param psn       process serial number for destination
   * @param keyCode   Carbon key code
   * @param keyMod    Carbon key modifier flags
   * @param uid       unique ID for registry in helper app
   * @return 0 for success
   */
  static native int sendDefineEvent (long psn, int keyCode, int keyMod,
      int uid);

  /**
   * Native method used to send a remove hot key message to the helper app.
   *
   * @param psn       process serial number for destination
   * @param uid       unique ID for registry in helper app
   * @return 0 for success
   */
  static native int sendRemoveEvent (long psn, int uid);

  /**
   * Native method used to force a flush of any pending events.
   */
  static native void forcePendingEvents ();

  /**
   * Native method used to send a keep-alive message to the helper app.
   *
   * @param psn       process serial number for destination
   */
  static native void keepAlive (long psn);

  /**
   * Native method used to send a connect message to the helper app.
   *
   * @param psn       process serial number for destination
   * @return 0 for success
   */
  static native int sendConnectEvent (long psn);

  /**
   * Native method used to send a disconnect message to the helper app.
   *
   * @param psn       process serial number for destination
   */
  static native void sendDisconnectEvent (long psn);

  /**
   * Called at application shutdown.
   */

  public static void shutdown ()
  {
    if (helperApp != null) helperApp.shutdown();
  }

  /**
   * Constructs a new hot key for the specified keyboard combination, executing
   * the specified runnable action whenever the combination is pressed.
   *
   * @param keyCode   AWT key code for action key
   * @param modifiers AWT modifier flag(s) for action key
   * @param anAction  an action to be run whenever the hot key is executed
   */
  public ClassicHotKey (int keyCode, int modifiers, Runnable anAction)
  {
    super();

    // Zero is rejected for both the key and the modifiers. Modifiers that contain none of the ALT,
    // CTRL, META or SHIFT bits are rejected later, when translation returns -1.
    if (keyCode == 0)
      throw new IllegalArgumentException("Invalid key code: " + keyCode);
    if (modifiers == 0)
      throw new IllegalArgumentException("Invalid key modifiers: " + modifiers);

    javaKeyCode = keyCode;
    javaKeyMod = modifiers;
    action = anAction;

    // The identity hash code serves as the helper's ID. Two live instances with the same hash code
    // cannot both register, because define rejects the second one with a RuntimeException.
    id = hashCode();

    // Both values are translated before registering, so the helper never receives an unmapped
    // code.
    carbonKeyCode = translateKeyCode(javaKeyCode);
    if (carbonKeyCode < 0)
      throw new RuntimeException("Could not translate key code: "
          + javaKeyCode);
    carbonKeyMod = translateModifier(javaKeyMod);
    if (carbonKeyMod < 0)
      throw new RuntimeException("Could not translate modifier code: "
          + javaKeyMod);

    // On failure registered stays false, so the exception leaves nothing for dispose or finalize
    // to remove.
    int err = registerHotKey(); /* Install with the helper app. */
    if (err != 0) {
      throw new RuntimeException("Mac error " + err
          + " registering hot key: " + getUniqueID()
          + " (key=" + keyCode + ", mod=" + modifiers + ")");
    }

    // The key is enabled only after registration succeeds. An event arriving during registration
    // finds the key but does not run its action.
    enabledFlag = true; /* Enabled by default. */

    if (PlatformDebug.HOT_KEYS.show())
      Debug.message (this, "<init>", "Registered hot key: ID=" + id
          + " key=" + (modifiers != 0
          ? KeyEvent.getKeyModifiersText(modifiers) + "+"
          : "")
          + KeyEvent.getKeyText(keyCode)
          + " (CarbonKey=" + carbonKeyCode
          + " CarbonMod=" + carbonKeyMod + ")");
  }

  /**
   * Removes the hot key from the operating system's registry.
   */
  protected void finalize ()
  {
    dispose();
  }

  /**
   * Returns the unique id used internally to represent this hot key.
   * <p>
   *
   * @return the internal ID for this hot key
   */
  public int getUniqueID ()
  {
    return id;
  }

  /**
   * Returns the string representation for this hot key.
   * <p>
   *
   *
   * @return a string representation of the hot key value
   */
  public String toString ()
  {
    StringBuffer buf = new StringBuffer(getClass().getName());
    buf.append(": ").append("key=").append(KeyEvent.getKeyText(javaKeyCode));
    buf.append(" mod=").append(KeyEvent.getKeyModifiersText(javaKeyMod));
    buf.append(" id=").append(getUniqueID());
    buf.append(" enabled=").append(enabledFlag);
    buf.append(" action=").append(action == null ? "NONE" : action.toString());
    return buf.toString();
  }

  /* Interface HotKey. ****************************************************** */

  /**
   * Returns the current key code for the hot key.
   *
   * @return the AWT keyboard key code
   */
  public int getKeyCode ()
  {
    return javaKeyCode;
  }

  /**
   * Returns the current key modifiers for the hot key.
   *
   * @return the AWT keyboard modifier flag(s)
   */
  public int getModifiers ()
  {
    return javaKeyMod;
  }

  /**
   * Returns a human-readable description of the hot key's keystroke.
   *
   * @return the keystroke as a string
   */
  public String getKeyDesc ()
  {
    return Platform.getKeystrokeText(javaKeyCode, javaKeyMod);
  }

  /**
   * Returns <b>true</b> iff there is an action associated with the hot key.
   *
   * @return <b>true</b> iff the hot key has an action
   */
  public boolean hasAction ()
  {
    return action != null;
  }

  /**
   * Sets the action to be executed by the hot key.
   *
   * @param anAction an action to be run whenever the hot key is executed
   */
  public void setAction (Runnable anAction)
  {
    action = anAction;
  }

  /**
   * Runs the action associated with the hot key if it exists and the action is
   * enabled.
   */
  public void runAction ()
  {
    if (enabledFlag && action != null) {
      // The action is handed to the shared action thread instead of running on the thread that
      // delivered the hot key event.
      actionThread.invokeLater(action);
    }
  }

  /**
   * Returns <b>true</b> iff the hot key is enabled. "Enabled" in this case is a
   * purely logical concept. If the hot key is disabled, the action is not
   * run. If it is enabled, then the action bound to the hot key will be
   * executed whenever the hot key is pressed.
   *
   * @return <b>true</b> iff the hot key is enabled.
   */
  public boolean isEnabled () {
    return enabledFlag;
  }

  /**
   * Enables or disables the hot key. "Enabled" in this case is a purely logical
   * concept. If the hot key is disabled, the action is not run. If it is
   * enabled, then the action bound to the hot key will be executed whenever
   * the hot key is pressed.
   *
   * @param enabled iff <b>true</b> the hot key bound action will be executed
   */
  public void setEnabled (boolean enabled)
  {
    // Disabling only gates runAction, and the key stays registered with the helper.
    this.enabledFlag = enabled;
  }

  /**
   * Returns <b>true</b> iff the hot key is valid. This can return <b>false</b>
   * should the hot key be disposed.
   *
   * @return <b>true</b> iff the hot key is valid.
   */
  public boolean isValid ()
  {
    return !isDisposed();
  }

  /**
   * Disposes of the hot key. After calling this method, <tt>isDisposed</tt>
   * will return true, and this instance can no longer be used.
   */
  public void dispose ()
  {
    unregisterHotKey();
  }

  /**
   * Returns true iff this instance has been disposed.
   */
  public boolean isDisposed ()
  {
    return !registered;
  }

  /* Internal Implementation. *********************************************** */

  /** If <b>true</b>, the hot key will be enabled otherwise disabled. */
  private boolean enabledFlag = false;

  /** The key code from AWT KeyEvent of the action key. */
  private int javaKeyCode = 0;

  /** The modifier flags from AWT InputEvent of the action key. */
  private int javaKeyMod = 0;

  /** The key code (from Carbon Events) of the action key. */
  private int carbonKeyCode = 0;

  /** The modifier flags (from Carbon Events) of the action key. */
  private int carbonKeyMod = 0;

  /** A event ID value used to make reference to the hot key. */
  private int id = 0;

  /** The action to be run whenever the hot key is executed. */
  private Runnable action = null;

  /** True after the hot key has been registered (flag). */
  private boolean registered = false;

  /**
   * Registers the hot key with the Macintosh hot key registry. This is only
   * called by the constructor.
   */

  private int registerHotKey ()
  {
    int err = helperApp.define(this, carbonKeyCode, carbonKeyMod, id);
    // This is set only on a zero result. It marks the helper registration and is independent of
    // enabledFlag.
    registered = (err == 0); /* True regardless if it is enabled. */

    return err;
  }

  /**
   * Unregisters the hot key with the Macintosh hot key registry.
   */

  private int unregisterHotKey ()
  {
    // A repeated dispose, or a finalize after dispose, returns 0 without contacting the helper.
    if (!registered) return 0;

    int err = 0;

    try {
      // remove throws if the uid is no longer in the registry, for example after clearRegistry.
      // That case is logged and reported as -1.
      err = helperApp.remove(id);
    } catch (Throwable t) {
      err = -1;
      Debug.exception(this, "unregisterHotKey", t, true);
    }

    // This is cleared even on error so that no later call tries to remove the key again.
    registered = false;

    return err;
  }

  /**
   * Converts an AWT key code (from a KeyEvent) to the Carbon key code used
   * by MacOS 9.
   *
   * @param   javaKeyCode AWT key code
   * @return  Carbon equivalent, or -1 if there is none
   */
  private static int translateKeyCode (int javaKeyCode)
  {
    // -1 means the key has no mapping, and the constructor rejects any negative result.
    int macKeyCode = -1;

    switch (javaKeyCode) {
      // AWT's VK_A through VK_Z and the punctuation VK_ constants equal these character values, so
      // char literals match them. Lowercase letters have no case and return -1.
      case 'A':                  macKeyCode = 0x00;  break;
      case 'S':                  macKeyCode = 0x01;  break;
      case 'D':                  macKeyCode = 0x02;  break;
      case 'F':                  macKeyCode = 0x03;  break;
      case 'H':                  macKeyCode = 0x04;  break;
      case 'G':                  macKeyCode = 0x05;  break;
      case 'Z':                  macKeyCode = 0x06;  break;
      case 'X':                  macKeyCode = 0x07;  break;
      case 'C':                  macKeyCode = 0x08;  break;
      case 'V':                  macKeyCode = 0x09;  break;
      case 'B':                  macKeyCode = 0x0B;  break;
      case 'Q':                  macKeyCode = 0x0C;  break;
      case 'W':                  macKeyCode = 0x0D;  break;
      case 'E':                  macKeyCode = 0x0E;  break;
      case 'R':                  macKeyCode = 0x0F;  break;
      case 'Y':                  macKeyCode = 0x10;  break;
      case 'T':                  macKeyCode = 0x11;  break;
      case 'U':                  macKeyCode = 0x20;  break;
      case 'I':                  macKeyCode = 0x22;  break;
      case 'P':                  macKeyCode = 0x23;  break;
      case 'L':                  macKeyCode = 0x25;  break;
      case 'J':                  macKeyCode = 0x26;  break;
      case 'K':                  macKeyCode = 0x28;  break;
      case 'N':                  macKeyCode = 0x2D;  break;
      case 'M':                  macKeyCode = 0x2E;  break;


      case KeyEvent.VK_1:       macKeyCode = 0x12;  break;
      case KeyEvent.VK_2:       macKeyCode = 0x13;  break;
      case KeyEvent.VK_3:       macKeyCode = 0x14;  break;
      case KeyEvent.VK_4:       macKeyCode = 0x15;  break;
      case '=':                  macKeyCode = 0x18;  break;
      case KeyEvent.VK_5:       macKeyCode = 0x17;  break;
      case KeyEvent.VK_6:       macKeyCode = 0x16;  break;
      case '-':                  macKeyCode = 0x1B;  break;
      case KeyEvent.VK_7:       macKeyCode = 0x1A;  break;
      case ']':                  macKeyCode = 0x1E;  break;
      case 'O':                  macKeyCode = 0x1F;  break;
      case ',':                  macKeyCode = 0x2B;  break;
      case KeyEvent.VK_8:       macKeyCode = 0x1C;  break;
      case '/':                  macKeyCode = 0x2C;  break;
      case KeyEvent.VK_9:       macKeyCode = 0x19;  break;
      case KeyEvent.VK_0:       macKeyCode = 0x1D;  break;
      case '[':                  macKeyCode = 0x21;  break;
      case ';':                  macKeyCode = 0x29;  break;
      case '\\':                  macKeyCode = 0x2A;  break;
      case '.':                  macKeyCode = 0x2F;  break;
      case KeyEvent.VK_QUOTE:   macKeyCode = 0x27;  break;
      case KeyEvent.VK_ENTER:   macKeyCode = 0x24;  break;
      case KeyEvent.VK_RIGHT:   macKeyCode = 0x7C;  break;
      case KeyEvent.VK_DOWN:    macKeyCode = 0x7D;  break;
      case KeyEvent.VK_LEFT:    macKeyCode = 0x7B;  break;
      case KeyEvent.VK_UP:      macKeyCode = 0x7E;  break;
      case KeyEvent.VK_TAB:     macKeyCode = 0x30;  break;
      case KeyEvent.VK_SPACE:   macKeyCode = 0x31;  break;
      case KeyEvent.VK_BACK_QUOTE: macKeyCode = 0x32;  break;  // Actually "~".
      case KeyEvent.VK_BACK_SPACE: macKeyCode = 0x33;  break;
      case KeyEvent.VK_ESCAPE:  macKeyCode = 0x35;  break;
      case KeyEvent.VK_DELETE:  macKeyCode = 0x75;  break;

      case KeyEvent.VK_META:    macKeyCode = 0x37;  break;
      case KeyEvent.VK_SHIFT:   macKeyCode = 0x38;  break;
      case KeyEvent.VK_CAPS_LOCK: macKeyCode = 0x39;  break;
      case KeyEvent.VK_ALT:     macKeyCode = 0x3A;  break;  // Also option key.
      case KeyEvent.VK_CONTROL: macKeyCode = 0x3B;  break;
      case KeyEvent.VK_F5:      macKeyCode = 0x60;  break;
      case KeyEvent.VK_F6:      macKeyCode = 0x61;  break;
      case KeyEvent.VK_F7:      macKeyCode = 0x62;  break;
      case KeyEvent.VK_F3:      macKeyCode = 0x63;  break;
      case KeyEvent.VK_F8:      macKeyCode = 0x64;  break;
      case KeyEvent.VK_F9:      macKeyCode = 0x65;  break;
      case KeyEvent.VK_F11:     macKeyCode = 0x67;  break;
      // Each of the pairs F13/PRINTSCREEN, F14/SCROLL_LOCK, F15/PAUSE and INSERT/HELP maps to one
      // Carbon code, so both keys in a pair register the same combination.
      case KeyEvent.VK_F13:     macKeyCode = 0x69;  break;
      case KeyEvent.VK_PRINTSCREEN: macKeyCode = 0x69;  break;
      case KeyEvent.VK_F14:     macKeyCode = 0x6B;  break;
      case KeyEvent.VK_SCROLL_LOCK: macKeyCode = 0x6B;  break;
      case KeyEvent.VK_F10:     macKeyCode = 0x6D;  break;
      case KeyEvent.VK_F12:     macKeyCode = 0x6F;  break;
      case KeyEvent.VK_F15:     macKeyCode = 0x71;  break;
      case KeyEvent.VK_PAUSE:   macKeyCode = 0x71;  break;
      case KeyEvent.VK_INSERT:  macKeyCode = 0x72;  break;
      case KeyEvent.VK_HELP:    macKeyCode = 0x72;  break;
      case KeyEvent.VK_HOME:    macKeyCode = 0x73;  break;
      case KeyEvent.VK_PAGE_UP: macKeyCode = 0x74;  break;
      case KeyEvent.VK_F4:      macKeyCode = 0x76;  break;
      case KeyEvent.VK_END:     macKeyCode = 0x77;  break;
      case KeyEvent.VK_F2:      macKeyCode = 0x78;  break;
      case KeyEvent.VK_PAGE_DOWN: macKeyCode = 0x79;  break;
      case KeyEvent.VK_F1:      macKeyCode = 0x7A;  break;

      case KeyEvent.VK_CLEAR:   macKeyCode = 0x47; break;
      case KeyEvent.VK_NUMPAD0: macKeyCode = 0x52; break;
      case KeyEvent.VK_NUMPAD1: macKeyCode = 0x53; break;
      case KeyEvent.VK_NUMPAD2: macKeyCode = 0x54; break;
      case KeyEvent.VK_NUMPAD3: macKeyCode = 0x55; break;
      case KeyEvent.VK_NUMPAD4: macKeyCode = 0x56; break;
      case KeyEvent.VK_NUMPAD5: macKeyCode = 0x57; break;
      case KeyEvent.VK_NUMPAD6: macKeyCode = 0x58; break;
      case KeyEvent.VK_NUMPAD7: macKeyCode = 0x59; break;
      case KeyEvent.VK_NUMPAD8: macKeyCode = 0x5B; break;
      case KeyEvent.VK_NUMPAD9: macKeyCode = 0x5C; break;
      case KeyEvent.VK_ADD:     macKeyCode = 0x45; break;
      case KeyEvent.VK_SUBTRACT: macKeyCode = 0x4E; break;
      case KeyEvent.VK_MULTIPLY: macKeyCode = 0x43; break;
      case KeyEvent.VK_DIVIDE:  macKeyCode = 0x4B; break;
      case KeyEvent.VK_DECIMAL: macKeyCode = 0x41; break;
    }

    return macKeyCode;
  }

  /**
   * Converts an AWT modifier constant (from an InputEvent) to the Carbon key
   * modifier flag used by MacOS 9.
   *
   * @param   javaKeyMod Java modifier constant
   * @return  Carbon equivalent
   */
  private static int translateModifier (int javaKeyMod)
  {
    // Worked example: CTRL_MASK|SHIFT_MASK gives 0x1000|0x200 = 0x1200. Bits other than the four
    // tested, such as mouse buttons, are ignored.
    int result = 0;

    if ((javaKeyMod & InputEvent.ALT_MASK) != 0) result |= optionKey;
    if ((javaKeyMod & InputEvent.CTRL_MASK) != 0) result |= controlKey;
    if ((javaKeyMod & InputEvent.META_MASK) != 0) result |= cmdKey;
    if ((javaKeyMod & InputEvent.SHIFT_MASK) != 0) result |= shiftKey;

    // -1 signals that there is no usable modifier, and the constructor rejects it.
    if (result == 0) return -1;
    return result;
  }

  /* HKHelper Support. ****************************************************** */

  /**
   * Utility class used to launch, serialize requests, and parse callbacks
   * to/from the helper app for global hot key support.
   */
  static class HKHelper implements Runnable {
    private Process helper = null;
    private Thread watcher = null;
    /**
     * This holds the process serial number of the launched helper. Every native send is addressed
     * to it.
     */
    long psn = 0; /* Process serial number of the helper app. */
    private volatile boolean running = false;
    /**
     * Because this is initialized at construction, the first keep-alive follows about 30 seconds
     * after launch.
     */
    private long lastKeepAlive = System.currentTimeMillis();
    private static final long KEEP_ALIVE_INTERVAL = 30000; // 30 seconds.

    /* Manages the current session registry of all active hot keys. */
    private HashMap registry = new HashMap();

    public HKHelper ()
    {
      super();

      // The path is resolved before the try so the error message can include it.
      String path = extractHelper();
      try {
        // Register this helper to receive hot key callbacks.
        carbonLock.runCarbon(new Runnable() {
          public void run () {
            setCallback(HKHelper.this);
          }
        });

        if (PlatformDebug.HOT_KEYS.show())
          Debug.message(this, "<init>", "Launching '" + path + "'");

        // The array form of exec keeps a path containing spaces as a single argument instead of
        // splitting it on whitespace.
        helper = Runtime.getRuntime().exec(new String[] {path});
        // The process serial number is read reflectively from a public psn field on the runtime's
        // Process class. If the field is absent, the catch destroys the child and the constructor
        // fails.
        Field psnFld = helper.getClass().getField("psn");
        psn = psnFld.getLong(helper);
        if (PlatformDebug.HOT_KEYS.show())
          Debug.message(this, "<init>", "Launched with psn="
          + Long.toHexString(psn));

        // A daemon watcher does not keep the JVM alive, and its priority is one above normal.
        watcher = new WorkerThread(this, "Classic Hot Key Monitor",
            Thread.NORM_PRIORITY + 1);
        watcher.setDaemon(true);
        watcher.start();

      } catch (Throwable t) {
        if (PlatformDebug.HOT_KEYS.show())
          Debug.exception(this, "HKHelper", t, true);
        // Destroying the child keeps a failed launch from leaving the helper running.
        if (helper != null) helper.destroy();

        helper = null;

        throw new RuntimeException("Unable to launch helper app '"
            + path + "': " + t.toString());
      }
    }

    /**
     * Returns the process serial number for the helper app.
     */
    public long getProcessSerial ()
    {
      return psn;
    }

    /**
     * Returns <b>true</b> iff the helper is running.
     */
    public boolean isRunning ()
    {
      return running;
    }

    public String toString ()
    {
      StringBuffer buf = new StringBuffer(getClass().getName());

      buf.append(" psn=").append(Long.toHexString(psn));
      buf.append(" running=").append(running);
      buf.append(" watcher=").append(watcher).append("(");
      buf.append(watcher.isAlive() ? "alive" : "dead");
      buf.append(" #registered=").append(registry == null ? 0 : registry.size());
      buf.append(" registry=").append(registry);

      return buf.toString();
    }

    public void shutdown ()
    {
      // The registry is cleared while running is still true, because clearRegistry sends remove
      // events to the helper only in that state.
      clearRegistry();
      running = false;
      if (watcher != null && watcher.isAlive()) watcher.interrupt();
    }

    public int define (final ClassicHotKey hotKey, final int keyCode,
        final int keyMod, final int uid) {
      int err = 0;
      final Integer hashKey = new Integer(uid);

      // running becomes true only after the watcher thread has sent its connect event. Until then,
      // defining a hot key throws even though the helper process has already been launched.
      if (!running)
        throw new RuntimeException ("Hot key helper app is not running.");

      Debug.lockEnter(this, "define", "hotKeyRegistry", registry);
      try {
        // The entry is stored before the define event is sent, so a callback for this uid can find
        // the hot key as soon as the helper knows it.
        synchronized (registry) {
          if (registry.containsKey(hashKey))
            throw new RuntimeException ("Hot Key duplicate UID: " + hotKey);
          registry.put(hashKey, hotKey);
        }
      } finally {
        Debug.lockLeave(this, "define", "hotKeyRegistry", registry);
      }

      try {
        // Preset to -1 so that if runCarbonInt throws, the finally block still sees a nonzero
        // error and rolls back the registry entry while the exception propagates.
        err = -1;
        err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult() {
          int result = 0;
          public void run () {
            result = sendDefineEvent(psn, keyCode, keyMod, uid);
          }
          public int intResult () {
            return result;
          }
        });
      } finally {
        if (err != 0) {
          Debug.lockEnter(this, "define", "hotKeyRegistry", registry);
          try {
            synchronized (registry) {
              registry.remove(hashKey);
            }
          } finally {
            Debug.lockLeave(this, "define", "hotKeyRegistry", registry);
          }
        }
      }

      return err;
    }

    public int remove (final int uid)
    {
      int err = 0;
      final Integer hashKey = new Integer(uid);

      Debug.lockEnter(this, "remove", "hotKeyRegistry", registry);
      try {
        synchronized (registry) {
          // The caller catches this exception. The entry is removed locally before the helper is
          // told.
          if (!registry.containsKey(hashKey))
            throw new RuntimeException ("Hot Key not registered: " + uid);
          registry.remove(hashKey);
        }
      } finally {
        Debug.lockLeave(this, "remove", "hotKeyRegistry", registry);
      }

      // Once the helper has stopped, only the local entry is dropped and success is reported.
      if (!running) {
        if (PlatformDebug.HOT_KEYS.show())
          Debug.message(this, "remove", "Hot key helper app is not running.");
        return 0;
      }

      err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult() {
        int result = 0;
        public void run () {
          result = sendRemoveEvent(psn, uid);
        }
        public int intResult () {
          return result;
        }
      });

      return err;
    }

    /**
     * Executes the hot key action associated with the hot key ID. This method
     * is called from the native callback.
     *
     * @param uid integer ID of hot key to execute
     */
    public void fireHotKey (int uid)
    {
      // This method is called from native code, so every Throwable is caught and logged rather
      // than propagated back into the callback.
      try {
        ClassicHotKey hotKey = null;
        Integer hashKey = new Integer(uid);

        Debug.lockEnter(this, "fireHotKey", "hotKeyRegistry", registry);
        try {
          synchronized (registry) {
            hotKey = (ClassicHotKey) registry.get(hashKey);
          }
        } finally {
          Debug.lockLeave(this, "fireHotKey", "hotKeyRegistry", registry);
        }

        // An unknown uid, such as one removed just before its event arrived, is ignored.
        if (hotKey == null) {
          if (PlatformDebug.HOT_KEYS.show())
            Debug.message(this, "fireHotKey",
                "No Hot Key defined for ID: " + uid);
          return;
        }

        if (PlatformDebug.HOT_KEYS.show())
          Debug.message(this, "fireHotKey",
              "Executing action of: " + hotKey);
        // The action runs outside the registry lock, so a slow action cannot block define or
        // remove.
        hotKey.runAction();
      } catch (Throwable t) {
        Debug.exception(this, "fireHotKey", t, true,
            "Executing hot key: " + uid);
      }
    }

    /**
     * This monitors the child HotKey helper application, checking for any
     * requests for events to be processed.
     */
    public void run ()
    {
      if (helper == null) return;

      // Only the watcher thread may run the monitor loop, so a call to run from any other thread
      // does nothing.
      if (Thread.currentThread() != watcher) return;

      int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult() {
        int result = 0;
        public void run () {
          result = sendConnectEvent(psn);
        }
        public int intResult () {
          return result;
        }
      });
      // A connect error is only logged, and the helper is still treated as running.
      if (err != 0)
        Debug.message(this, "run", "Error " + err
            + " connecting to helper, psn=0x" + Long.toHexString(psn));
      running = true;

      try {
        final Runnable forcePending = new Runnable() {
          public void run () {
            forcePendingEvents();
          }
        };
        final Runnable keepAlive = new Runnable() {
          public void run () {
            ClassicHotKey.keepAlive(psn);
          }
        };

        while (running) {
          try {
            // The helper is polled every 440 ms. exitValue throws IllegalThreadStateException
            // while the child is alive, so reaching the next line means the helper has exited.
            Thread.sleep(440);
            helper.exitValue();
            running = false;
          } catch (IllegalThreadStateException | InterruptedException e) { }

          // Check status and keep alive periodically.
          carbonLock.runCarbon(forcePending);
          long t = System.currentTimeMillis();
          // A keep-alive goes out once more than 30000 ms have passed since the last one. Because
          // this is checked only after each poll, it can be up to about one poll interval late.
          if (t > lastKeepAlive + KEEP_ALIVE_INTERVAL) {
            lastKeepAlive = t;
            carbonLock.runCarbon(keepAlive);
          }
        }

      } catch (Throwable t) {
        if (!(t instanceof InterruptedException))
          Debug.exception(this, "run", t, true);
      } finally {
        // Still running here only if the loop ended by an exception. The registry is then cleared
        // while running is true so each key is removed from the helper. After a normal helper exit
        // the entries are left in place.
        if (running) {
          clearRegistry(); // Just silently ignore any leftovers.
          running = false;
        }
        if (PlatformDebug.HOT_KEYS.show())
          Debug.message(this, "run", "Disconnecting from: "
              + Long.toHexString(psn));
        try {
          // Disconnect is sent on every exit path, including after the helper process has already
          // ended.
          carbonLock.runCarbon(new Runnable() {
            public void run () {
              sendDisconnectEvent(psn);
            }
          });
        } catch (Throwable t) {
          if (!(t instanceof InterruptedException))
            Debug.exception(this, "run", t, true);
        }
      }
    }

    private void clearRegistry ()
    {
      ClassicHotKey hotKey = null;
      int[] uids = null;
      int count = 0;

      Debug.lockEnter(this, "fireHotKey", "hotKeyRegistry", registry);
      try {
        synchronized (registry) {
          // Entries are removed through the iterator while the map is locked. Remove events are
          // sent after the lock is released, only while running, and their errors are ignored.
          uids = new int[registry.size()];
          Iterator it = registry.keySet().iterator();

          while (it.hasNext()) {
            Object hashKey = it.next();
            hotKey = (ClassicHotKey) registry.get(hashKey);
            it.remove();
            uids[count++] = hotKey.getUniqueID();
          }
        }
      } finally {
        Debug.lockLeave(this, "fireHotKey", "hotKeyRegistry", registry);
      }

      for (int i = 0; i < count; i++) {
        final int uid = uids[i];
        if (running) {
          try {
            carbonLock.runCarbon(new MacCommonBase.RunnableResult() {
              public void run () {
                sendRemoveEvent(psn, uid);
              }
            });
          } catch (Throwable t) { }
        }
      }
    }

    /**
     * Returns the full path for launching the helper application.
     *
     * @return    path of the helper app
     */
    private static String extractHelper ()
    {
      // If weblauncher.appdir is unset, the helper is looked up relative to the current working
      // directory.
      String dir = System.getProperty("weblauncher.appdir");
      File appPath = null;

      if (dir == null) {
        appPath = new File(HELPER_APP_NAME);
      } else {
        appPath = new File(dir, HELPER_APP_NAME);
      }

      try {
        return appPath.getCanonicalPath();
      } catch (Throwable t) {
        // getCanonicalPath can fail with an IOException, so the absolute path is the fallback.
        return appPath.getAbsolutePath();
      }
    }
  } // End class HKHelper
}
