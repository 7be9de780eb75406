package com.dormelio.platform.macos;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.platform.PlatformDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.SerializerThread;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

/**
 * Description: A hot key (global key combination which performs an action
 * regardless of which window is focused).  Note that this contains native
 * dependencies.
 */

public final class CarbonHotKey
        implements HotKey {
    // Native library name
    private static final String JNI_LIB_NAME = "carbonhotkeys";
    // The Carbon API locking mechanism
    private static MacCommonBase.CarbonLock carbonLock = MacCommonBase.getCarbonLock();
    /**  String which defines the Creator type for Carbon */
    private static final String vClassSignatureStr = "vCls";
    /**  The numeric signature code for vClass signatures */
    private static final long vClassSignature =
            MacCommonBase.convertFileType(vClassSignatureStr);
    // A thread used to run action
    private static final SerializerThread actionThread =
            new SerializerThread("HotKey Action Thread");
    // Keyboard class details for obtaining Carbon key codes
    private static final String KBD_CLASS_NAME = "MacKeyboard";
    private static final String[] KBD_PKG_LIST = {
            "com.apple.mrj.internal.awt.events",
            "com.apple.mrj.internal.awt"
    };
    // Reflection objects for KBD object methods
    private static Method keyCode2Carbon = null;
    private static Method keyMod2Carbon = null;
    /*
     * The following data are for getKeyDesc()
     */
    private static final int JK_F13;
    private static final int JK_F14;
    private static final int JK_F15;
    private static final boolean ALIAS_PRINT_SCREEN;
    private static final boolean ALIAS_SCROLL_LOCK;
    private static final boolean ALIAS_PAUSE;
    private static final boolean ALIAS_INSERT;

    /* ************************************************************************
     * STATIC INITIALIZER
     * ************************************************************************
     */
    static {
        // Load native library
        System.loadLibrary(JNI_LIB_NAME);

// Try to get Apple's MacKeyboard object
        Class c = null;
        // Both reflected methods take one int argument and are invoked with a null target, so they
        // must be static.
        Class[] argList = {Integer.TYPE};

        // The packages are tried in list order, and the first class that has both methods wins.
        for (int ix = 0; ix < KBD_PKG_LIST.length; ix++) {
            try {
                c = Class.forName(String.valueOf(new StringBuffer(String.
                            valueOf(KBD_PKG_LIST
                                    [ix])).append(".").
                        append(KBD_CLASS_NAME)));

                if (c != null) {
                    keyCode2Carbon = c.getMethod("awt2macKeycode", argList);
                    keyMod2Carbon = c.getMethod("awt2macModifiers", argList);
                    break;
                }
            }
            catch (Throwable t) {
                // Both methods are reset together, so translation never mixes a reflected method
                // with the table fallback. If either lookup fails, both keys and modifiers use the
                // built-in mapping.
                keyCode2Carbon = null;
                keyMod2Carbon = null;
            }
        }

        /*
         * Get the KeyEvent values of the F13-F15 keys
         */
        JK_F13 = findKeyCode("VK_F13");
        JK_F14 = findKeyCode("VK_F14");
        JK_F15 = findKeyCode("VK_F15");

        /*
         * Check for aliases
         */
        ALIAS_PRINT_SCREEN = checkAlias(KeyEvent.VK_PRINTSCREEN, JK_F13);
        ALIAS_SCROLL_LOCK = checkAlias(KeyEvent.VK_SCROLL_LOCK, JK_F14);
        ALIAS_PAUSE = checkAlias(KeyEvent.VK_PAUSE, JK_F15);
        ALIAS_INSERT = checkAlias(KeyEvent.VK_INSERT, KeyEvent.VK_HELP);
    } /* END Static Initializer */

    /* ************************** INSTANCE FIELDS **************************** */

    /**
     * Action to execute when this hot key is used
     */
    private Runnable action = null;

    /**
     * Whether this hotkey is enabled (if not, can still exist)
     */
    private boolean enabledFlag = false;

    /**
     * Carbon event hot key reference
     */
    int hotKeyRef = 0;

    /**
     * Java key code
     */
    int javaKeyCode = 0;

    /**
     * Java key modifiers
     */
    int javaKeyMod = 0;

    /**
     * Carbon key code
     */
    int carbonKeyCode = 0;

    /**
     * Carbon key modifiers
     */
    int carbonKeyMod = 0;

    /**
     * ID of this hot key
     */
    private long id = 0;

    /** Cached KeyEvent class, looked up on first use */
    static Class keyEventClass = null;

    /* ************************************************************************
     * METHOD SECTION
     * ************************************************************************
     */

    /**
     * Checks whether this classes native components loaded correctly
     *
     * @return True if the carbon hot key library initialized correctly
     */
    public static boolean loadedOK() {
        // System.loadLibrary() in the static initializer throws if the native library is missing,
        // so class initialization fails before this can ever be reached. Reaching here means the
        // library loaded.
        return true;
    }

    /* ************************************************************************
     * CONSTRUCTORS
     * ************************************************************************
     */

    /**
     * Creates a new hot key
     *
     * @param keyCode java.awt.KeyEvent keyCode to bind to this key hot key
     * @param modifiers  java.awt.event.InputEvent modifiers mask for 'keyCode'
     * @param action  the action to run when this HotKey is hit.  May be null
     *        if you wish to (re)set it later.
     * @exception java.lang.RuntimeException  Thrown if registration of the new
     *            hot key fails for any reason
     */
    public CarbonHotKey(int keyCode, int modifiers, Runnable action) {
        if (!loadedOK()) {
            throw new RuntimeException(
                    "CarbonHotKey failed to load correctly, hot keys unavailable.");
        }

        if (!CarbonHotKeyManager.loadedOK()) {
            throw new RuntimeException(
                    "CarbonHotKeyManager failed to load correctly, hot keys unavailable.");
        }

        // Get some values
        javaKeyCode = keyCode;
        javaKeyMod = modifiers;
        this.action = action;
        // The ID must be set before registerHotKey(), which passes getUniqueID() to the native
        // call as this key's identifier. The signature goes in the upper 32 bits and hashCode() is
        // ORed into the lower bits. The same value appears in the error and debug messages.
        id = (vClassSignature << 32) | (hashCode() & 0xFFFFFFFFL);

        // Create this hot key
        int err = registerHotKey();

        // On failure the constructor throws. hotKeyRef stays 0 and the key was never added to
        // CarbonHotKeyManager, so finalize() later does nothing.
        if (err != 0) {
            throw new RuntimeException(
                    String.valueOf(new StringBuffer(
                            "Mac error ").append(err)
                            .append(" registering hot key: ").append(Long.toHexString(getUniqueID())
                            ).append(" (key=").append(keyCode)
                            .append(", mod=")
                            .append(modifiers).append(")")));
        }
        else {
            enabledFlag = true;
        }

        if (PlatformDebug.HOT_KEYS.show()) {
            Debug.message(this, "<init>",
                    String.valueOf(new StringBuffer(
                            "Registered hot key: ID=").append(Long.toHexString(getUniqueID())
                            ).append(" key=").append((modifiers != 0)
                            ? (String.valueOf(KeyEvent.
                            getKeyModifiersText(modifiers)) +
                            "+")
                            : ""
                    ).append(KeyEvent.getKeyText(keyCode))
                    .append(
                            " (CarbonKey=").append(carbonKeyCode)
                            .append(" CarbonMod=").append(carbonKeyMod).
                            append(")")));
        }
    }

    /* ************************************************************************
     * INSTANCE METHODS
     * ************************************************************************
     */
    /**
     * Unregisters the hot key when it is garbage collected.
     */
    protected void finalize() {
        // unregisterHotKey() returns at once when hotKeyRef is 0, so this is harmless after
        // dispose() or a failed registration.
        unregisterHotKey();
    }

    /**
     * Gets the AWT KeyEvent keyCode associated with this hot key.
     *
     * @return The AWT KeyEvent keyCode associated with this hot key.
     */
    public int getKeyCode() {
        return javaKeyCode;
    } /* END getKeyCode() METHOD */

    /**
     * Gets the AWT InputEvent modifiers associated with this hot key.
     *
     * @return The AWT InputEvent modifiers associated with this hot key.
     */
    public int getModifiers() {
        return javaKeyMod;
    } /* END getModifiers() METHOD */

    /**
     * Gets a descriptive String of this hot key for the native platform,
     * such as "Command+X".
     *
     * @return A descriptive String of this hot key.
     */
    public String getKeyDesc() {
        int keycode = javaKeyCode;

        // A key is only renamed when the static initializer found that it shares a Carbon code
        // with the substitute key. The text then names the key that is actually registered.
        // Otherwise the Java key code is described unchanged.
        if ((keycode == KeyEvent.VK_PRINTSCREEN) && ALIAS_PRINT_SCREEN) {
            keycode = JK_F13;
        }
        else if (((keycode == KeyEvent.VK_SCROLL_LOCK) && ALIAS_SCROLL_LOCK)) {
            keycode = JK_F14;
        }
        else if (((keycode == KeyEvent.VK_PAUSE) && ALIAS_PAUSE)) {
            keycode = JK_F15;
        }
        else if (((keycode == KeyEvent.VK_INSERT) && ALIAS_INSERT)) {
            keycode = KeyEvent.VK_HELP;
        }

        return Platform.getKeystrokeText(keycode, javaKeyMod);
    } /* END getKeyDesc() METHOD */

    /**
     * Returns whether this hot key has an action.
     *
     * @return True if this hot key has an action.
     */
    public boolean hasAction() {
        return (action != null);
    } /* END hasAction() METHOD */

    /**
     * Sets the action to run when this hot key is used.
     *
     * @param action The action to run when this hot key is used.  If an action
     *        is already set, it is replaced.  May be null to disassociate
     *        any existing action.
     *
     * @see #hasAction
     */
    public void setAction(Runnable action) {
        this.action = action;
    } /* END setAction() METHOD */

    /**
     * Runs the action associated with the hot key, if the hot key is
     * enabled and has an action.
     *
     * @see com.dormelio.platform.HotKey#runAction()
     */
    public void runAction() {
        execute();
    } /* END runAction() METHOD */

    /**
     * Returns whether this hot key is enabled.  Enabled hot keys are executed
     * when their combination of key codes is pressed on the hardware
     * keyboard.  Disabled hot keys will be ignored.
     *
     * @return True if this hot key is enabled
     */
    public boolean isEnabled() {
        return enabledFlag;
    }

    /**
     * Sets the enabled state of this hot key.  Enabled hot keys are executed
     * when their combination of key codes is pressed on the hardware
     * keyboard.  Disabled hot keys will be ignored.
     *
     * @param enabled Pass true to enable the hot key, false to disable it.
     */
    public void setEnabled(boolean enabled) {
        // This only changes the flag. The native registration stays in place, and execute()
        // ignores presses while the flag is false.
        enabledFlag = enabled;
    } /* END setEnabled() METHOD */

    /**
     * Alias for !isDisposed(), needed for HotKey compatibility.
     *
     * @see com.dormelio.platform.HotKey#isValid()
     */
    public boolean isValid() {
        return !isDisposed();
    } /* END isValid() METHOD */

    /**
     * Alias for unregisterHotKey().
     *
     * @see #unregisterHotKey()
     * @see #isDisposed()
     * @see com.dormelio.platform.HotKey#dispose()
     */
    public void dispose() {
        unregisterHotKey();
    } /* END dispose() METHOD */

    /**
     * Returns whether this hot key is disposed (no longer holds a native
     * hot key reference).
     *
     * @see com.dormelio.platform.HotKey#isDisposed()
     */
    public boolean isDisposed() {
        // hotKeyRef is 0 before registration succeeds and after unregistering. A key whose
        // registration failed therefore reports itself as disposed.
        return (hotKeyRef == 0);
    } /* END isDisposed() METHOD */

    /**
     * Returns a long value unique to this hot key that will never
     * change.
     *
     * @return The id of the hot key
     */
    public long getUniqueID() {
        return id;
    }

    /**
     * Diagnostic string
     */
    public String toString() {
        return String.valueOf(new StringBuffer(
                String.valueOf(getClass().getName())).append(": ").append(
                "key=").append(KeyEvent.getKeyText(javaKeyCode)).
                append(" mod=").
                append(KeyEvent.getKeyModifiersText(javaKeyMod)).append(" id=").
                append(Long.toHexString(getUniqueID())).append(" enabled=").
                append(
                        enabledFlag)
                .append(" action=").
                append((action == null) ? "NONE" : action.toString()));
    }

    /* ************************** PRIVATE METHODS **************************** */

    /**
     * Runs the action associated with the hot key if any and only if it is
     * enabled.  A hot key's action is run on a shared action thread, and is
     * responsible for any necessary synchronization.
     */
    private void execute() {
        if (enabledFlag && (action != null)) {
            // The action is handed to the one thread that all hot keys share, and this call does
            // not wait for it. A slow action delays the actions of every other hot key.
            actionThread.invokeLater(action);
        }
    }

    /**
     * Registers this hot key with the Carbon Event Handler from native code, if
     * possible.
     *
     * @return The result code returned by the native RegisterHotKey command,
     *         -2 if the key cannot be mapped, or -1 on an internal error
     */
    protected int registerHotKey() {
        // The body runs under the Carbon lock, and runCarbonInt returns its intResult(). Codes are
        // 0 for success, -2 when the key or modifiers cannot be mapped, -1 for an exception, and
        // any other value is the native error.
        int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult() {
                    int result = 0;

                    public void run() {
                        try {
                            final int[] tmpRef = new int[1];

                            // Translate the java values
                            carbonKeyCode = translateKeyCode(javaKeyCode);
                            carbonKeyMod = translateModifier(javaKeyMod);

                            // The native call is skipped entirely, so hotKeyRef stays 0.
                            if ((carbonKeyCode == -1) || (carbonKeyMod == -1)) {
                                // We can't map one of our values, so cancel
                                result = -2;
                                return;
                            }

                            tmpRef[0] = 0;
                            result = carbonRegisterEventHotKey(carbonKeyCode,
                                    carbonKeyMod,
                                    getUniqueID(),
                                    tmpRef);

                            if (result != 0) {
                                return;
                            }

                            // The reference is stored only on success, so isDisposed() stays true
                            // after any failure.
                            hotKeyRef = tmpRef[0];
                        }
                        catch (Throwable t) {
                            Debug.exception(this, "run", t, true);

                            // A native error code already set is kept. Otherwise an exception is
                            // reported as -1.
                            if (result == 0) {
                                result = -1;
                            }
                        }
                    }

                    public int intResult() {
                        return result;
                    }
                });

        // Add to the HotKeyManager
        if (err == 0) {
            // Only a registered key is added to the manager, which is then responsible for
            // dispatching its events.
            CarbonHotKeyManager.registerHotKey(this);

            if (PlatformDebug.HOT_KEYS.show()) {
                Debug.message(this, "registerHotKey",
                        "Created hot key: " + toString());
            }
        }
        else {
            // -1 is not logged here because Debug.exception() has already reported it.
            if (PlatformDebug.HOT_KEYS.show() &&
                    (err != -1)) {
                if (err == -2) {
                    Debug.message(this, "registerHotKey",
                            "Undefined keycode mapping.");
                }
                else {
                    Debug.message(this, "registerHotKey",
                            "MacOS error in RegisterEventHotKey: " + err);
                }
            }
        }

        return err;
    } /* END registerHotKey() METHOD */

    /**
     * Unregisters this hot key from the Carbon Event Handler.
     */
    protected void unregisterHotKey() {
        // This makes repeated calls, such as dispose() followed by finalize(), do nothing after
        // the first. The key leaves the manager before its native registration is removed.
        if (hotKeyRef == 0) {
            return;
        }

        // Remove from HotKeyManager
        CarbonHotKeyManager.unregisterHotKey(this);

        int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult() {
                    int result = 0;

                    public void run() {
                        try {
                            // hotKeyRef is checked again under the Carbon lock before it is used.
                            if (hotKeyRef != 0) {
                                final int tmp = hotKeyRef;
                                // The reference is cleared before the native call. A key whose
                                // unregister returns an error, or throws, still reads as disposed,
                                // and a second call does nothing.
                                hotKeyRef = 0;

                                result = carbonUnregisterEventHotKey(tmp);
                            }
                        }
                        catch (Throwable t) {
                            Debug.exception(this, "run", t, true);

                            // A nonzero native code is kept. Otherwise an exception is reported as
                            // -1.
                            if (result == 0) {
                                result = -1;
                            }
                        }
                    }

                    public int intResult() {
                        return result;
                    }
                });

        if (err != 0) {
            if (PlatformDebug.HOT_KEYS.show()) {
                Debug.message(this, "unregisterHotKey",
                        "MacOS error in UnregisterEventHotKey: " + err);
            }
        }
        else {
            if (PlatformDebug.HOT_KEYS.show()) {
                Debug.message(this, "unregisterHotKey",
                        "De-registered hot key: " + toString());
            }
        }
    } /* END unregisterHotKey() METHOD */

    /*
     * ************************************************************************
     * STATIC METHODS
     * ************************************************************************
     */
    /**
     * Translates a java keyCode value into a Carbon key code.
     *
     * @param javaKeyCode A key code as defined by java.awt.KeyEvent
     *
     * @return The Carbon key code for the given key, or -1 if the given key
     *         cannot be mapped to a Carbon key
     */
    static int translateKeyCode(int javaKeyCode) {
        int result = -1;

        // With no reflected method, the built-in table is used.
        if (keyCode2Carbon == null) {
            return getCarbonKeyCode(javaKeyCode);
        }

        try {
            final Object[] args = new Object[] {
                    new Integer(javaKeyCode)
                };

            // Any failure, including a result that is not a Number, is reported as -1, meaning
            // unmappable. There is no fallback to the table in this case.
            result = ((Number)(keyCode2Carbon.invoke(null, args))).intValue();
        }
        catch (Throwable t) {
            result = -1;
        }

        return result;
    } /* END translateKeyCode() METHOD */

    /**
     * Translates a java key modifier value into a Carbon key modifier.
     *
     * @param javaKeyMod A key modifier as defined by java.awt.event
     *
     * @return The Carbon key modifier for the given modifier, or -1 if
     *         the given value cannot be mapped to a Carbon presentation
     */
    static int translateModifier(int javaKeyMod) {
        int result = -1;

        // With no reflected method, the built-in bit mapping is used.
        if (keyMod2Carbon == null) {
            return getCarbonKeyMod(javaKeyMod);
        }

        try {
            final Object[] args = new Object[] {
                    new Integer(javaKeyMod)
                };

            result = ((Number)(keyMod2Carbon.invoke(null, args))).intValue();
        }
        catch (Throwable t) {
            result = -1;
        }

        return result;
    } /* END translateModifier() METHOD */

    /**
     * Gets the Carbon key code for a Java key code
     *
     * @param javaKeyCode The java key code
     *
     * @return  int  the official Carbon key code for the Java key code
     *          specified
     */
    private static int getCarbonKeyCode(int javaKeyCode) {
        // Several Java keys share a Carbon code here: Print Screen and F13 are both 105, Scroll
        // Lock and F14 107, Pause and F15 113, Insert and Help 114. Those shared values are what
        // checkAlias() detects. Keys not listed return -1, and registration then fails with -2.
        switch (javaKeyCode) {
        case KeyEvent.VK_BACK_SPACE:
            return 51;
        case KeyEvent.VK_TAB:
            return 48;
        case KeyEvent.VK_ENTER:
            return 36;
        case KeyEvent.VK_SHIFT:
            return 56;
        case KeyEvent.VK_CONTROL:
            return 59;
        case KeyEvent.VK_ALT:
            return 58;
        case KeyEvent.VK_PAUSE:
            return 113;    // Try function key
        case KeyEvent.VK_CAPS_LOCK:
            return 57;
        case KeyEvent.VK_ESCAPE:
            return 53;
        case KeyEvent.VK_SPACE:
            return 49;
        case KeyEvent.VK_PAGE_UP:
            return 116;
        case KeyEvent.VK_PAGE_DOWN:
            return 121;
        case KeyEvent.VK_END:
            return 119;
        case KeyEvent.VK_HOME:
            return 115;
        case KeyEvent.VK_LEFT:
            return 123;
        case KeyEvent.VK_UP:
            return 126;
        case KeyEvent.VK_RIGHT:
            return 124;
        case KeyEvent.VK_DOWN:
            return 125;
        case KeyEvent.VK_SCROLL_LOCK:
            return 107;
        case KeyEvent.VK_PRINTSCREEN:
            return 105;
        case KeyEvent.VK_INSERT:
            return 114;
        case KeyEvent.VK_DELETE:
            return 117;
        case KeyEvent.VK_0:
            return 29;
        case KeyEvent.VK_1:
            return 18;
        case KeyEvent.VK_2:
            return 19;
        case KeyEvent.VK_3:
            return 20;
        case KeyEvent.VK_4:
            return 21;
        case KeyEvent.VK_5:
            return 23;
        case KeyEvent.VK_6:
            return 22;
        case KeyEvent.VK_7:
            return 26;
        case KeyEvent.VK_8:
            return 28;
        case KeyEvent.VK_9:
            return 25;
        case KeyEvent.VK_A:
            return 0;
        case KeyEvent.VK_B:
            return 11;
        case KeyEvent.VK_C:
            return 8;
        case KeyEvent.VK_D:
            return 2;
        case KeyEvent.VK_E:
            return 14;
        case KeyEvent.VK_F:
            return 3;
        case KeyEvent.VK_G:
            return 5;
        case KeyEvent.VK_H:
            return 4;
        case KeyEvent.VK_I:
            return 34;
        case KeyEvent.VK_J:
            return 38;
        case KeyEvent.VK_K:
            return 40;
        case KeyEvent.VK_L:
            return 37;
        case KeyEvent.VK_M:
            return 46;
        case KeyEvent.VK_N:
            return 45;
        case KeyEvent.VK_O:
            return 31;
        case KeyEvent.VK_P:
            return 35;
        case KeyEvent.VK_Q:
            return 12;
        case KeyEvent.VK_R:
            return 15;
        case KeyEvent.VK_S:
            return 1;
        case KeyEvent.VK_T:
            return 17;
        case KeyEvent.VK_U:
            return 32;
        case KeyEvent.VK_V:
            return 9;
        case KeyEvent.VK_W:
            return 13;
        case KeyEvent.VK_X:
            return 7;
        case KeyEvent.VK_Y:
            return 16;
        case KeyEvent.VK_Z:
            return 6;
        case KeyEvent.VK_META:
            return 55;
        case KeyEvent.VK_NUMPAD0:
            return 82;
        case KeyEvent.VK_NUMPAD1:
            return 83;
        case KeyEvent.VK_NUMPAD2:
            return 84;
        case KeyEvent.VK_NUMPAD3:
            return 85;
        case KeyEvent.VK_NUMPAD4:
            return 86;
        case KeyEvent.VK_NUMPAD5:
            return 87;
        case KeyEvent.VK_NUMPAD6:
            return 88;
        case KeyEvent.VK_NUMPAD7:
            return 89;
        case KeyEvent.VK_NUMPAD8:
            return 91;
        case KeyEvent.VK_NUMPAD9:
            return 92;
        case KeyEvent.VK_MULTIPLY:
            return 67;
        case KeyEvent.VK_ADD:
            return 69;
        case KeyEvent.VK_SUBTRACT:
            return 78;
        case KeyEvent.VK_DECIMAL:
            return 65;
        case KeyEvent.VK_DIVIDE:
            return 75;
        case KeyEvent.VK_F1:
            return 122;
        case KeyEvent.VK_F2:
            return 120;
        case KeyEvent.VK_F3:
            return 99;
        case KeyEvent.VK_F4:
            return 118;
        case KeyEvent.VK_F5:
            return 96;
        case KeyEvent.VK_F6:
            return 97;
        case KeyEvent.VK_F7:
            return 98;
        case KeyEvent.VK_F8:
            return 100;
        case KeyEvent.VK_F9:
            return 101;
        case KeyEvent.VK_F10:
            return 109;
        case KeyEvent.VK_F11:
            return 103;
        case KeyEvent.VK_F12:
            return 111;
        case KeyEvent.VK_CLEAR:
            return 71;
        case KeyEvent.VK_SEMICOLON:
            return 41;
        case KeyEvent.VK_EQUALS:
            return 24;
        case KeyEvent.VK_COMMA:
            return 43;
        case KeyEvent.VK_MINUS:
            return 27;
        case KeyEvent.VK_PERIOD:
            return 47;
        case KeyEvent.VK_SLASH:
            return 44;
        case KeyEvent.VK_BACK_QUOTE:
            return 50;
        case KeyEvent.VK_OPEN_BRACKET:
            return 33;
        case KeyEvent.VK_BACK_SLASH:
            return 42;
        case KeyEvent.VK_CLOSE_BRACKET:
            return 30;
        case KeyEvent.VK_QUOTE:
            return 39;
        case KeyEvent.VK_HELP:
            return 114;
        case KeyEvent.VK_F13:
            return 105;
        case KeyEvent.VK_F14:
            return 107;
        case KeyEvent.VK_F15:
            return 113;
        default:
            return -1;
        } /* END SWITCH */
    } /* END getCarbonKeyCode() METHOD */

    /**
     * Gets the Carbon modifier key for a Java modifier key
     *
     * @param javaKeyMod The java modifier
     * @return int  the Carbon key modifier for the java modifier specified
     */
    private static int getCarbonKeyMod(int javaKeyMod) {
        // Each Java modifier bit adds its Carbon flag. For example ALT_MASK|META_MASK gives
        // 0x800|0x100 = 0x900. Other InputEvent bits are ignored.
        int result = 0;

        if ((javaKeyMod & InputEvent.ALT_MASK) != 0) {
            result |= 0x800;    // optionKey
        }

        if ((javaKeyMod & InputEvent.SHIFT_MASK) != 0) {
            result |= 0x200;    // shiftKey
        }

        if ((javaKeyMod & InputEvent.CTRL_MASK) != 0) {
            result |= 0x1000;   // controlKey
        }

        if ((javaKeyMod & InputEvent.META_MASK) != 0) {
            result |= 0x100;    // cmdKey
        }

        // A combination without Alt, Shift, Ctrl or Meta is reported as unmappable. When this
        // fallback is in use, such a hot key fails to register with -2.
        if (result == 0) {
            result = -1;
        }

        return result;
    } /* END getCarbonKeyMod() METHOD */

    /*
     * Looks up the value of a KeyEvent virtual key constant by name.
     *
     * @param name  name of the virtual key (e.g. VK_F13)
     *
     * @return the key code, or 0 if the key is not defined in KeyEvent
     */
    private static int findKeyCode(String name) {
        try {
            // The KeyEvent class is looked up once and cached. keyEventClass is declared after the
            // static block, so its own null initializer runs later and clears the value cached
            // while that block ran.
            return(((keyEventClass == null)
                     ? (keyEventClass = classForName("java.awt.event.KeyEvent"))
                     : keyEventClass).getField(name).getInt(null));
        }
        catch (Throwable t) {
        }

        // 0 means the named constant is missing or unreadable. checkAlias() treats 0 as "no such
        // key".
        return 0;
    }

    /*
     * Determines if two Java keystrokes map to the same Carbon key code.
     *
     * @param javaKeyCode1	First keycode.
     * @param javaKeyCode2 	Second keycode.
     *
     * @return  true			If the keycodes map to the same Carbon code
     */
    private static boolean checkAlias(int javaKeyCode1, int javaKeyCode2) {
        // 0 is the "not defined" marker from findKeyCode(), and such keys are never aliases.
        if (javaKeyCode1 == 0) {
            return false; // Key not defined in KeyEvent
        }

        if (javaKeyCode2 == 0) {
            return false; // Key not defined in KeyEvent
        }

        return(translateKeyCode(javaKeyCode1) == translateKeyCode(javaKeyCode2));
    }

    /* ***********************************************************************
     * NATIVE METHOD DECLARATIONS
     * ***********************************************************************
     */

    /**
     * Registers an event handling routine
     */
    public static native int carbonInstallEventHandler(
        CarbonEventHandlerInterface eventHandler, int inNumTypes,
        final int inList, final int inUserData, final int[] outHandlerRef);

    /**
     * Removes an event handling routine
     */
    public static native int carbonRemoveEventHandler(final int inHandlerRef);

    /**
     * Gets the event hot key identifier from the event
     */
    public static native int carbonGetEventParameterHotKeyID(final int inEvent,
        final int inName, final long[] outData);

    /**
     * Gets an event parameter
     */
    public static native int carbonGetEventParameter(final int inEvent,
        final int inName, final int inDesiredType, final int outActualType,
        final byte[] outData);

    /**
     * Registers an event hot key (Global key combination)
     */
    public static native int carbonRegisterEventHotKey(final int inKeyCode,
        final int inModifiers, final long inHotKeyID, final int[] outHotKeyRef);

    /**
     * Unregisters an event hot key (Global key combination)
     */
    public static native int carbonUnregisterEventHotKey(
        final int inHotKeyRef);

    /**
     * Calls the next event handler after this handler is finished
     */
    public static native int carbonCallNextEventHandler(final int inHandlerCallRef,
        final int inEvent);

    /**
     * Looks up a class by name, reporting a missing class as a
     * NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // The checked exception becomes an Error. findKeyCode() catches it and returns 0.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /* ************************************************************************
     * INNER INTERFACE DEFINITIONS
     * ************************************************************************
     */

    /**
     * Implement this in order to provide a global method for handling
     * framework events, such as global hot keys.
     */
    public interface CarbonEventHandlerInterface {
        public int carbonEventHandler(final int inNextHandler,
            final int inEvent, final int inUserData);
    }
}
