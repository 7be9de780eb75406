package com.dormelio.platform;

import com.dormelio.util.Debug;

import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOSType;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;

import javax.swing.text.DefaultEditorKit;

/**
 * What the classic Mac OS and the Mac OS X platforms share: the lock that
 * serializes calls into the Carbon toolbox, four-character type codes,
 * creator lookups, the Mac text key bindings, modifier key texts and the
 * About/Quit handlers of the application menu.
 */
public abstract class MacCommonBase
    extends GenericPlatform
{
    /**
     * An operation run under the Carbon lock that hands back a result.
     * Subclasses override <tt>run()</tt> and the result method they need.
     */
    public static abstract class RunnableResult
        implements Runnable
    {
        /** @return the integer result (a Mac OS error code); 0 by default. */
        public int intResult()
        {
            return 0;
        }

        /** @return the object result; <tt>null</tt> by default. */
        public Object objResult()
        {
            return null;
        }
    }

    /**
     * Serializes calls into the Carbon toolbox. Each platform provides its own
     * lock through {@link #getCarbonLockInstance()}.
     */
    public static abstract class CarbonLock
    {
        /**
         * Runs the operation while holding the lock.
         *
         * @param operation the operation to run
         */
        public abstract void runCarbon(Runnable operation);

        /**
         * Runs the operation while holding the lock.
         *
         * @param operation the operation to run
         * @return the operation's integer result after it has run
         */
        public int runCarbonInt(RunnableResult operation)
        {
            runCarbon(operation);
            return operation.intResult();
        }

        /**
         * Runs the operation while holding the lock.
         *
         * @param operation the operation to run
         * @return the operation's object result after it has run
         */
        public Object runCarbonObj(RunnableResult operation)
        {
            runCarbon(operation);
            return operation.objResult();
        }
    }

    /** Key bindings of text fields: pairs of keystroke and action name. */
    protected static final Object[] fieldKeymap = {
        "meta C", DefaultEditorKit.copyAction,
        "meta V", DefaultEditorKit.pasteAction,
        "meta X", DefaultEditorKit.cutAction,
        "COPY", DefaultEditorKit.copyAction,
        "PASTE", DefaultEditorKit.pasteAction,
        "CUT", DefaultEditorKit.cutAction,
        "meta A", DefaultEditorKit.selectAllAction,
        "LEFT", DefaultEditorKit.backwardAction,
        "RIGHT", DefaultEditorKit.forwardAction,
        "shift LEFT", DefaultEditorKit.selectionBackwardAction,
        "shift RIGHT", DefaultEditorKit.selectionForwardAction,
        "alt LEFT", DefaultEditorKit.previousWordAction,
        "alt RIGHT", DefaultEditorKit.nextWordAction,
        "shift alt LEFT", DefaultEditorKit.selectionPreviousWordAction,
        "shift alt RIGHT", DefaultEditorKit.selectionNextWordAction,
        "meta LEFT", DefaultEditorKit.beginLineAction,
        "meta RIGHT", DefaultEditorKit.endLineAction,
        "shift meta LEFT", DefaultEditorKit.selectionBeginLineAction,
        "shift meta RIGHT", DefaultEditorKit.selectionEndLineAction,
        "HOME", DefaultEditorKit.beginLineAction,
        "END", DefaultEditorKit.endLineAction,
        "BACK_SPACE", DefaultEditorKit.deletePrevCharAction,
        "DELETE", DefaultEditorKit.deleteNextCharAction,
        "ENTER", "notify-field-accept",
    };

    /** Key bindings of multi-line text components. */
    protected static final Object[] areaKeymap = {
        "meta C", DefaultEditorKit.copyAction,
        "meta V", DefaultEditorKit.pasteAction,
        "meta X", DefaultEditorKit.cutAction,
        "COPY", DefaultEditorKit.copyAction,
        "PASTE", DefaultEditorKit.pasteAction,
        "CUT", DefaultEditorKit.cutAction,
        "meta A", DefaultEditorKit.selectAllAction,
        "LEFT", DefaultEditorKit.backwardAction,
        "RIGHT", DefaultEditorKit.forwardAction,
        "UP", DefaultEditorKit.upAction,
        "DOWN", DefaultEditorKit.downAction,
        "shift LEFT", DefaultEditorKit.selectionBackwardAction,
        "shift RIGHT", DefaultEditorKit.selectionForwardAction,
        "shift UP", DefaultEditorKit.selectionUpAction,
        "shift DOWN", DefaultEditorKit.selectionDownAction,
        "alt LEFT", DefaultEditorKit.previousWordAction,
        "alt RIGHT", DefaultEditorKit.nextWordAction,
        "shift alt LEFT", DefaultEditorKit.selectionPreviousWordAction,
        "shift alt RIGHT", DefaultEditorKit.selectionNextWordAction,
        "meta LEFT", DefaultEditorKit.beginLineAction,
        "meta RIGHT", DefaultEditorKit.endLineAction,
        "shift meta LEFT", DefaultEditorKit.selectionBeginLineAction,
        "shift meta RIGHT", DefaultEditorKit.selectionEndLineAction,
        "meta UP", DefaultEditorKit.beginAction,
        "meta DOWN", DefaultEditorKit.endAction,
        "shift meta UP", DefaultEditorKit.selectionBeginAction,
        "shift meta DOWN", DefaultEditorKit.selectionEndAction,
        "HOME", DefaultEditorKit.beginAction,
        "END", DefaultEditorKit.endAction,
        "PAGE_UP", DefaultEditorKit.pageUpAction,
        "PAGE_DOWN", DefaultEditorKit.pageDownAction,
        "BACK_SPACE", DefaultEditorKit.deletePrevCharAction,
        "DELETE", DefaultEditorKit.deleteNextCharAction,
        "ENTER", DefaultEditorKit.insertBreakAction,
        "TAB", DefaultEditorKit.insertTabAction,
    };

    /**
     * Key bindings of password fields: as for text fields, but word moves go
     * to the line ends and nothing can be copied or cut out.
     */
    protected static final Object[] passwordKeymap = {
        "meta V", DefaultEditorKit.pasteAction,
        "PASTE", DefaultEditorKit.pasteAction,
        "meta A", DefaultEditorKit.selectAllAction,
        "LEFT", DefaultEditorKit.backwardAction,
        "RIGHT", DefaultEditorKit.forwardAction,
        "shift LEFT", DefaultEditorKit.selectionBackwardAction,
        "shift RIGHT", DefaultEditorKit.selectionForwardAction,
        "alt LEFT", DefaultEditorKit.beginLineAction,
        "alt RIGHT", DefaultEditorKit.endLineAction,
        "meta LEFT", DefaultEditorKit.beginLineAction,
        "meta RIGHT", DefaultEditorKit.endLineAction,
        "shift meta LEFT", DefaultEditorKit.selectionBeginLineAction,
        "shift meta RIGHT", DefaultEditorKit.selectionEndLineAction,
        "HOME", DefaultEditorKit.beginLineAction,
        "END", DefaultEditorKit.endLineAction,
        "BACK_SPACE", DefaultEditorKit.deletePrevCharAction,
        "DELETE", DefaultEditorKit.deleteNextCharAction,
        "ENTER", "notify-field-accept",
    };

    /**
     * Identifies the platform as Macintosh (2).
     */
    protected MacCommonBase()
    {
        platform = 2;
    }

    /**
     * @return the running Mac platform.
     */
    public static MacCommonBase getInstance()
    {
        return (MacCommonBase) Platform.impl;
    }

    /**
     * Checks the Mac Java runtime version (<tt>mrj.version</tt>) against
     * version patterns such as "3.2+".
     *
     * @param pattern the version patterns.
     * @return <tt>true</tt> if the running version matches.
     * @see VersionSupport#matchVersion(String, String)
     */
    public static boolean checkMRJVersion(String pattern)
    {
        return VersionSupport.matchVersion(System.getProperty("mrj.version"), pattern);
    }

    /**
     * Returns the Carbon lock of the running Mac platform.
     *
     * @return the shared lock
     */
    public static CarbonLock getCarbonLock()
    {
        return getInstance().getCarbonLockInstance();
    }

    /**
     * Installs the Mac text key bindings of the running Mac platform.
     */
    public static void setDefaultKeyBindings()
    {
        if (Platform.impl instanceof MacOSXPlatform)
            MacOSXPlatform.setDefaultKeyBindings();
        else if (Platform.impl instanceof MacOSPlatform)
            MacOSPlatform.setDefaultKeyBindings();
    }

    /**
     * Converts a four-character type or creator code, such as "PPT3", into
     * its numeric form: the characters' low bytes, first character highest.
     *
     * @param type the four-character code
     * @return the numeric code
     */
    public static int convertFileType(String type)
    {
        int result = 0;

        for (int ix = 0; ix < 4; ix++)
            result = (result << 8) | (type.charAt(ix) & 0xFF);

        return result;
    }

    /**
     * Finds an application by its four-character creator code.
     *
     * @param creator the creator code, such as "PPT3"
     * @return the application, or <tt>null</tt> if not found
     */
    public static File findAppByCreator(String creator)
    {
        return getInstance().findAppByCreator(convertFileType(creator));
    }

    /**
     * Finds an application by its numeric creator code.
     *
     * @param creator the creator code
     * @return the application, or <tt>null</tt> if not found
     */
    protected abstract File findAppByCreator(int creator);

    /**
     * @return the Carbon lock of this platform.
     */
    public abstract CarbonLock getCarbonLockInstance();

    /**
     * Returns the text for a set of key modifiers, in the Mac order
     * (Command, Control, Option, Shift).
     *
     * @param javaKeyMod the Java key modifiers
     * @return the modifier text
     */
    public abstract String getKeyModifierString(int javaKeyMod);

    /**
     * Returns the Mac text of a key combination: the modifier text followed
     * by the key name.
     */
    public String getKeystrokeText(int keyCode, int keyMod)
    {
        return getKeyModifierString(keyMod) + KeyEvent.getKeyText(keyCode);
    }

    /**
     * Finds a Mac OS special folder.
     *
     * @param folderType the folder type, an <tt>MRJOSType</tt>
     * @return the folder, or <tt>null</tt> if not found
     */
    protected File findMacFolder(Object folderType)
    {
        try {
            return MRJFileUtils.findFolder((MRJOSType) folderType);
        } catch (FileNotFoundException ex) {
            if (PlatformDebug.GENERAL.show())
                Debug.message(this, "findMacFolder", "No folder " + folderType + ": " + ex);
            return null;
        }
    }

    /**
     * Hands the application menu's About and Quit items on to the registered
     * application's <tt>doAbout()</tt> and <tt>doQuit()</tt>.
     */
    public void applicationInit()
    {
        if (application == null)
            return;

        try {
            Class cls = Class.forName("com.dormelio.platform.macos.MacAppUtils");
            Object utils = cls.newInstance();
            Method about = PlatformApp.class.getMethod("doAbout");
            Method quit = PlatformApp.class.getMethod("doQuit");

            cls.getMethod("setAboutHandler", Object.class, Method.class).invoke(utils, application, about);
            cls.getMethod("setQuitHandler", Object.class, Method.class).invoke(utils, application, quit);
        } catch (Throwable t) {
            Debug.exception(this, "applicationInit", t, true);
        }
    }
}
