package com.dormelio.platform;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.Utils;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.HashMap;
import java.util.Map;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

/**
 * The Generic Platform class is intended to work on all platforms,
 * shielding system-specific calls behind a single, consistent API.
 *
 */
public class GenericPlatform implements PlatformAPI
{
    /**
    * Uses a "two-way hash map" to map extensions to MIME types, and
    * vice-versa. This is an attempt to make adding extensions easier.
    */
    private static HashMap ExtToMime = new HashMap();

    /**
    * Maps MIME types to file name extensions. Although this generic platform
    * doesn't always provide a tagged type, it makes sense if a generic MIME
    * type is provided to return an appropriate extension.
    */
    private static HashMap MimeToExt = new HashMap();


    /**
     * Registers one pair in both tables. A later call with the same key replaces the earlier
     * value, so call order decides the reverse mapping. For example, "image/jpeg" maps back to
     * "jpg" and "audio/mpeg" to "mp3".
     */
    private static void extMap(String ext, String mime)
    {
        ExtToMime.put(ext, mime);
        MimeToExt.put(mime, ext);
    }

    static {
        // Keys must be lower case, because lookups lowercase both extensions and MIME types.
        // Repeated extensions keep their last MIME type: "asf" and "asx" both resolve to
        // "video/x-ms-asf-plugin", "m4v" to "video/x-m4v" and "rm" to "audio/x-pn-realaudio". In
        // reverse, "video/x-ms-asf" gives "asx" and "video/x-ms-asf-plugin" gives "asf".
        extMap("apf", "image/apf");
        extMap("asf", "video/x-ms-asf");
        extMap("asx", "video/x-ms-asf");
        extMap("asx", "video/x-ms-asf-plugin");
        extMap("asf", "video/x-ms-asf-plugin");
        extMap("avi", "video/x-msvideo");
        extMap("bmp", "image/bmp");
        extMap("cur", "image/cur");
        extMap("gif", "image/gif");
        extMap("ico", "image/ico");
        extMap("jpeg", "image/jpeg");
        extMap("jpg", "image/jpeg");
        extMap("mov", "video/quicktime");
        extMap("m4v", "video/m4v");
        extMap("m4v", "video/x-m4v");
        extMap("mpe", "video/mpeg");
        extMap("mpeg", "video/mpeg");
        extMap("mpega", "audio/mpeg");
        extMap("mpg", "video/mpeg");
        extMap("mpga", "audio/mpeg");
        extMap("mp2", "audio/mpeg");
        extMap("mp3", "audio/mpeg");
        extMap("odp", "application/vnd.sun.xml.impress");
        extMap("pcx", "image/pcx");
        extMap("pct", "image/pict");
        extMap("pict", "image/pict");
        extMap("png", "image/png");
        extMap("psd", "image/psd");
        extMap("qt", "video/quicktime");
        extMap("ra", "audio/x-realaudio");
        extMap("ram", "audio/x-pn-realaudio");
        extMap("rm", "application/vnd.rn-realmedia");
        extMap("rm", "audio/x-pn-realaudio");
        extMap("rpm", "audio/x-pn-realaudio-plugin");
        extMap("swf", "application/x-shockwave-flash");
        extMap("tga", "image/targa");
        extMap("tif", "image/tiff");
        extMap("tiff", "image/tiff");
        extMap("ppt", "application/x-ms-powerpoint");
        extMap("sxi", "application/vnd.sun.xml.impress");
        extMap("wav", "audio/x-wav");
        extMap("wma", "audio/x-ms-wma");
        extMap("wmv", "video/x-ms-wmv");
    }


    /** Runtime instance for memory info. */
    private Runtime runtime = Runtime.getRuntime();

    /** The localization resources. */
    protected static final I18n i18n;

    /** The identifier of the platform the code is running on. */
    protected int platform = 0;

    /** The identifier of the operating system the code is running on. */
    protected int opSystem = 0;

    /** The major version of the OS, corresponding to os.version. */
    protected int version = 0;

    /** The minor version of the OS, corresponding to os.version. */
    protected int release = 0;

    /** The bug fix release of the OS, corresponding to os.version. */
    protected int bugfix = 0;

    /** Whether the OS has a bug fix (vs. sub-release) value. */
    protected boolean hasBugFix = false;

    /** The patch level of the OS, if one has been installed. */
    protected String patchLevel = null;

    /** The identifier for the target architecture. */
    protected int arch = 0;

    /** A string containing additional, operating system-specific info. */
    protected String details = "";

    /** The active application, if registered. */
    protected PlatformApp application = null;

    /** Set of local system font names used to filter Java fonts. */
    protected Map fontSet = null;

    /**
     * Loads the localization resources used for this module's messages.
     */
    static
    {
        i18n = new I18n(com.dormelio.platform.GenericPlatform.class);
    }

    /**
     * Constructs an Generic Platform object, and initializes it to
     * identify the current system.
     */
    public GenericPlatform()
    {
        // Pull the version info. Source is the property "os.version" and
        // the format is Major Version.Minor Version.Bugfix, where bugfix
        // is optional.
        String         info = System.getProperty("os.version");

        // Each of the three leading fields is read independently. A missing field stays 0 and a
        // non-numeric one becomes 0. Any of . - _ , : or space separates fields. For example,
        // "2.6.32-5" gives version 2, release 6, bugfix 32, and "5.1" gives 5 and 1 with no bug
        // fix.
        if(info != null)
        {
            StringTokenizer parser = new StringTokenizer(info, ".-_,: ");

            if(parser.hasMoreTokens())
            {
                String val = parser.nextToken();

                // Defaults to 0
                try
                {
                    version = Integer.parseInt(val);
                }
                catch(NumberFormatException ex)
                {
                    version = 0;
                }
            }

            if(parser.hasMoreTokens())
            {
                String val = parser.nextToken();

                // Defaults to 0
                try
                {
                    release = Integer.parseInt(val);
                }
                catch(NumberFormatException ex)
                {
                    release = 0;
                }
            }

            if(parser.hasMoreTokens())
            {
                String val = parser.nextToken();

                // Defaults to 0. If it's defined though, we consider that
                // indicative of the fact that the OS has a bug-fix release.
                try
                {
                    bugfix = Integer.parseInt(val);
                    // Set only when the third field parses, so getVersionString() prints a bug fix
                    // only in that case.
                    hasBugFix = true;
                }
                catch(NumberFormatException ex)
                {
                    bugfix = 0;
                }
            }
        }

        // Set the patch info, if any exists.
        String level = System.getProperty("sun.os.patch.level");

        // Empty and "unknown" patch levels are treated as no patch.
        if((level != null) && !"".equals(level) && !"unknown".equalsIgnoreCase(level))
        {
            patchLevel = level;

            // If missing microbuild data, try to parse patch version
            // info as if it were microversion data
            if(!hasBugFix && (bugfix == 0))
            {
                // Splits on whitespace and takes the first numeric word as the bug fix; for
                // example, "Service Pack 2" gives 2. hasBugFix stays false, so getBugfix() reports
                // the value but getVersionString() does not print it.
                StringTokenizer parser = new StringTokenizer(level);

                while(parser.hasMoreTokens())
                {
                    String val = parser.nextToken();

                    // Defaults to 0
                    try
                    {
                        bugfix = Integer.parseInt(val);
                        break;
                    }
                    catch(Throwable ex)
                    {
                        // Ignore
                    }
                }
            }
        }

        // Determine the operating system.
        info = System.getProperty("os.name");

        // Unrecognized names leave platform and opSystem at 0, which getInfo() reports together
        // with the raw os.name. SunOS below version 5 sets the platform but not the OS.
        if(info.equalsIgnoreCase("SunOS"))
        {
            platform = 3;

            if(version >= 5)
                opSystem = 209;
        }
        else if(info.equalsIgnoreCase("Linux"))
        {
            platform = 3;
            opSystem = 210;
        }

        // Determine the architecture.
        info = System.getProperty("os.arch").toLowerCase();

        if(info != null)
        {
            // sparc is matched by prefix, so variants such as "sparcv9" share its id. Any other
            // name leaves arch at 0, and getInfo() appends the raw os.arch.
            if(info.equalsIgnoreCase("x86") || info.equalsIgnoreCase("i386"))
                arch = 101;
            else if(info.equalsIgnoreCase("ppc"))
                arch = 102;
            else if(info.startsWith("sparc"))
                arch = 103;
        }
    }

    /**
     * Returns an object identifying the platform currently being used.
     * This may be used to allow or disallow operations in a given
     * object context, or to determine the code's operating environment
     * for automatic layout generation, or other such purposes.
     *
     * @return An object identifying the current platform.
     * @see Platform
     */
    public int getPlatform()
    {
        return platform;
    }

    /**
    * Returns an object identifying the operating system currently being
    * used. This facility can be used to ensure that code can access OS-
    * specific operations when running on a particular platform.
    *
    * @return An object identifying the current operating system.
    * @see Platform
    */
    public int getOS()
    {
        return opSystem;
    }

    /**
     * Returns an object identifying the architecture currently being used.
     *
     * @return An object identifying the current architecture.
     * @see Platform
     */
    public int getArch()
    {
        return arch;
    }

    /**
     * Returns an object identifying the version of the operating system
     * currently being used. This facility can be used to ensure that code
     * can access OS version-specific operations when running on a particular
     * version.
     *
     * @return An object identifying the current OS version.
     * @see Platform
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * Returns an object identifying the major release of the operating
     * system currently being used. This facility can be used to ensure
     * that code can access OS release-specific operations when running
     * on a particular release.
     *
     * @return An object identifying the current OS release.
     * @see Platform
     */
    public int getRelease()
    {
        return release;
    }

    /**
     * Returns an object identifying the bug fix release of the operating
     * system currently being used. This facility can be used to ensure
     * that code can access OS bug fix-specific operations when running
     * on a particular bug fix.
     *
     * @return An object identifying the current OS bug fix.
     * @see Platform
     */
    public int getBugfix()
    {
        return bugfix;
    }

    /**
     * Returns a <tt>String</tt> describing the patch level of the OS
     * currently being used.
     *
     * @return a string identifying the OS patch level, or <tt>null</tt>
     *      if no patch is known.
     */
    public String getPatch()
    {
        return patchLevel;
    }

    /**
     * Returns the full version number, including patch data if available.
     * This method is used to return the version string for getInfo(), but
     * may be used separately as well.
     *
     * @return A formatted version string.
     */
    public String getVersionString()
    {
        // Version 2, release 6, bugfix 32 with no patch gives "2.6.32". Version 5, release 1 with
        // patch "Service Pack 2" and no bug fix gives "5.1 Service Pack 2".
        String result = "" + version + "." + release;

        if(hasBugFix)
            result += ("." + bugfix);

        if(patchLevel != null)
            result += (" " + patchLevel);

        return result;
    }

    /**
     * Returns a description of the operating system identifier,
     * architecture identifier, and version. This can be used in
     * displaying or communicating platform, operating system,
     * and architecture information.
     *
     * @return A description of the operating system and
     *      architecture.
     */
    public String getInfo()
    {
        StringBuffer result = new StringBuffer(64);

        // A zero OS or architecture id means unrecognized; the raw system property is then added
        // in parentheses after the name.
        int os = getOS();
        int arch = getArch();

        result.append(Platform.getOSName(os));

        // If an unknown OS, add the name.
        if(os == 0)
            result.append(" (" + System.getProperty("os.name", "N/A") + ")");

        result.append(" " + getVersionString());

        result.append(" " + Platform.getArchName(arch));

        // Insert OS architecture if unknown
        if(arch == 0)
            result.append(" (" + System.getProperty("os.arch", "N/A") + ")");

        return result.toString();
    }

    /**
     * Returns additional, operating system-specific info appropriate for
     * additional user presentation
     *
     * @return additional user info, if appropriate
     */
    public String getDetailedInfo()
    {
        return details;
    }

    /**
     * Returns an informational string containing Java runtime information.
     *
     * @return Java runtime and VM versions and information.
     */
    public String getJavaInfo()
    {
        StringBuffer result = new StringBuffer(64);

        // java.version falls back to "???". The other entries are left out entirely when their
        // property is missing.
        result.append("Java " + System.getProperty("java.version", "???"));

        String     key = System.getProperty("java.vendor");

        if(key != null)
            result.append(" " + key);

        key = System.getProperty("java.runtime.version");

        if(key != null)
            result.append(" JRE=" + key);

        key = System.getProperty("java.vm.version");

        if(key != null)
            result.append(" JVM=" + key);

        key = System.getProperty("java.compiler");

        if(key != null)
            result.append(" JITC=" + key);

        // Get the Web Start version if it exists
        key = System.getProperty("javawebstart.version");

        // Also allow check for obsolete version key
        if(key == null)
            key = System.getProperty("weblauncher.version");

        if(key != null)
            result.append(" JWS=" + key);

        return result.toString();
    }

    /**
    * Registers an application with the platform class.
    */
    public void setApplication(PlatformApp app)
    {
        this.application = app;
    }

    /**
    * Can be used by subclasses to perform application initialization.
    */
    public void applicationInit()
    {
    }

    /**
     * Gets the names of the basic Java fonts that are accessible via
     * standard names.
     *
     * @return the standard names
     */
    public String[] getJavaFontNames()
    {
        // A new array is built on each call, so callers may modify the result.
        String[]       names =
        {
            "Dialog", "SansSerif" ,"Serif", "Monospaced", "DialogInput",
        };

        return names;
    }

    /**
     * Gets the names of all fonts available on the system. Compatibility
     * is used if available.
     *
     * @return a list of font family names
     */
    public String[] getAllFontNames()
    {
        String[]       fonts = getJavaFontNames();
        String[]       result = null;

        // Try to get Compatibility data
        try
        {
            // Any Throwable, including Compatibility being unavailable at run time, falls back to
            // the Java logical font names.
            result = Compatibility.getFontFamilyNames(fonts);
        }
        catch(Throwable t)
        {
            result = fonts;
        }

        return result;
    }

    /**
     * Returns <tt>true</tt> if the given font is supported; <tt>false</tt>
     * if it is not.
     *
     * @param font the font name to check
     * @return <tt>true</tt> if the font is supported
     */
    public boolean hasFont(String font)
    {
        // The set is filled once, on first use, and later font changes are not seen. Names must
        // match exactly, including case.
        if(fontSet == null)
            loadFontSet(Compatibility.getAllFontNames());

        return fontSet.containsKey(font);
    }

    /**
     * Determines if the specified mouse event represents a platform-
     * specific popup trigger.
     *
     * @param event the MouseEvent that occurred
     * @return boolean true if the event is a popup trigger, else false
     */
    public boolean isPopupTrigger(MouseEvent event)
    {
        return event.isPopupTrigger();
    }

    /**
    * Loads a font set from a given list of names.
    *
    * @param names the default set of fonts to include in the set.
    */
    protected void loadFontSet(String[] names)
    {
        // Each name maps to itself so the map works as a set; duplicate names collapse into one
        // entry.
        fontSet = new HashMap(names.length);

        for(int n = 0; n < names.length; n++)
            fontSet.put(names[n], names[n]);
    }

    /**
     * Gets the MIME type for a given file.
     *
     * @param file the file to return the MIME type for
     * @return the MIME type associated with the file
     */
    public String getMimeType(File file)
    {
        // Only the name is used, so the file need not exist, but a directory is rejected.
        if(file.isDirectory())
            throw new RuntimeException("Attempted to use directory " + file +
                " as a file.");

        // Rest of the code this calls only needs the file name
        return getMimeTypeInternal(file.getName());
    }

    /**
     * Gets the MIME type for a given file name
     *
     * @param file the file to return the MIME type for
     * @return the MIME type associated with the file
     */
    public String getMimeType(String file)
    {
        return getMimeTypeInternal(file);
    }

    /**
     * Gets the suffix associated with a given MIME type.
     *
     * @param mime the MIME type to suffix
     * @return the associated suffix, or an empty string if none found
     */
    public String getSuffix(String mime)
    {
        // All the work is done internally
        return getExtensionFromMimeInternal(mime);
    }

    /**
     * Gets a directory for file chooser initialization.
     *
     * @return the default directory
     */
    public File getDefaultDir()
    {
        File f = null;

        // With the nested defaults, home is never null: user.home, else user.dir, else "/".
        String home = System.getProperty("user.home",
                System.getProperty("user.dir", "/"));

        if(home != null)
            f = new File(home);

        return f;
    }

    /**
     * Gets a temporary directory for file chooser initialization.
     *
     * @return the temporary directory
     */
    public File getTempDir()
    {
        // A set java.io.tmpdir wins and is returned without being created. Otherwise a .tmpdir
        // folder under user.home, or else /tmp, is created if missing. mkdirs() does nothing when
        // the directory already exists.
        String prop = System.getProperty("java.io.tmpdir");

        if(prop != null)
        {
            // This was possibly set by the user or VM so don't attempt to
            // create the directory
            return new File(prop);
        }

        prop = System.getProperty("user.home");

        if(prop != null)
        {
            // java.io.tmpdir isn't set, so if the 'home' property is we
            // derive a tempdir name from it and ensure that it exists
            File f = new File(prop, ".tmpdir");
            f.mkdirs();
            return f;
        }

        // There wasn't even a home dir, lame. Just get '/tmp' and ensure
        // it exists
        File f = new File("/tmp");
        f.mkdirs();
        return f;
    }

    /**
     * Gets the root of the relative path, for producing relative
     * source paths in log entries.
     *
     * @return the appropriate file object, or <tt>null</tt> if
     *      source paths should not be relative at all.
     */
    public File getLogRelPathRoot()
    {
        File f = null;

        // Same fallback chain as getDefaultDir(), so this never returns null.
        String home = System.getProperty("user.home",
                System.getProperty("user.dir", "/"));

        if(home != null)
            f = new File(home);

        return f;
    }

    /**
     * Gets a native file path from a <tt>File</tt> (or subclass)
     * object.
     *
     * @param path the path to convert; may not be <tt>null</tt>.
     * @return the path as a string
     */
    public String getNativePath(File path)
    {
        // Null is rejected explicitly with a message instead of failing inside toString().
        if(path == null)
            throw new IllegalArgumentException("Cannot make native path "
                + "from null File object.");

        // Just translate the file to a string (this is generic)
        return path.toString();
    }

    /**
     * Gets a canonical path from a string path. If the string path already
     * looks like a canonical path, it is returned unchanged.
     *
     * @param path the path to convert; may not be <tt>null</tt>.
     * @return the path as a string
     */
    public String getNativePath(String path)
    {
        if(path == null)
            throw new IllegalArgumentException("Cannot make native path "
                + "from null String object.");

        // By default always say the path is already canonical
        return path;
    }

    /**
     * Returns the system memory status in a formatted string. This
     * information may include percentage utilization.
     *
     * @return a string representing the system memory status.
     */
    public String getMemoryStatus()
    {
        long totalMem = runtime.totalMemory();
        long freeMem = runtime.freeMemory();
        long usedMem = totalMem - freeMem;
        // A fraction from 0 to 1, not a percentage. For example, 64 MB total and 16 MB free give
        // 48 MB used and 0.75.
        double percent = (double)usedMem/(double)totalMem;

        return i18n.getString("Platform.memoryDisplay",
            new Double(percent), new Long(usedMem), new Long(totalMem));
    }

    /**
     * Returns the Java heap size setting, if available.
     *
     * @return a string representing the system memory status.
     */
    public String getExtendedMemoryStatus()
    {
        String heapsize = System.getProperty("jnlpx.heapsize");
        Number max = null;

        // Don't let any errors in here kill things, the info is too valuable.
        try
        {
            // Looked up by reflection so this still runs on runtimes without Runtime.maxMemory().
            // Any failure reports -1. heapsize is null when the jnlpx.heapsize property is unset.
            Method getMax
                = runtime.getClass().getMethod("maxMemory");
            max = (Number)getMax.invoke(runtime);
        }
        catch(Throwable t)
        {
            // Mark it as unknown
            max = new Integer(-1);
        }

        return i18n.getString("Platform.extendedMemoryDisplay",
            getMemoryStatus(), max, heapsize);
    }

    /**
     * Returns the text of a key combination suitable for displaying
     * to the user.
     *
     * @param keyCode the key code of the key
     * @param keyMod key modifiers
     *
     * @return a string representing the key combination
     */
    public String getKeystrokeText(int keyCode, int keyMod)
    {
        // The conditional covers only the modifier prefix; the key text is always appended. With
        // no modifiers the result is just the key name. With a Ctrl modifier it is the modifier
        // text, the localized separator, then the key name.
        return (keyMod == 0 ? "" :
            KeyEvent.getKeyModifiersText(keyMod)
            + i18n.getString("Platform.modKeySeparator")) +
            KeyEvent.getKeyText(keyCode);
    }

    /**
     * Determines if this platform supports hot keys, specifically if the
     * underlying Java implementation allows the definition of "hot key"
     * combinations that are accessable to the user even if the host
     * application does not presently have the focus.
     *
     * @return <tt>true</tt> if hot keys can be registered.
     */
    public boolean hasHotKeys()
    {
        return false;
    }

    /**
     * Creates a hot key, if hot keys are supported by this platform. If
     * not an acceptable hot key combination, the request fails. Any
     * modifiers for operating system-specific keys are automatically
     * converted in the hot key definition.
     *
     * @param keyCode the identity of the hot key. - if <tt>0</tt>, the
     *      key has no code, and only modifiers need to match to trigger
     *      the hot key.
     * @param keyModifiers modifiers defining the key combination, and
     *      must be greater than 0. this system uses the native modifier
     *      support of {@link java.awt.event.KeyEvent KeyEvent}
     * @param action this action is performed when the user presses this key.
     * @return a hot key representing the combination, or <tt>null</tt> if
     *      the key can't be created.
     */
    public HotKey createHotKey(int keyCode, int keyModifiers, Runnable action)
    {
        // Always null here, matching hasHotKeys() returning false.
        return null;
    }

    /**
     * Called by the application framework to shut down the HotKey system.
     */
    public void shutDownHotKeys()
    {
        // Ignore
    }

    // GENERIC PLATFORM: PROGRAM LOCATION QUERIES

    /**
     * Finds an installed application by its MIME type.
     *
     * @param mimeType the MIME type to search for.
     * @return an appropriate application, if found; otherwise
     *      <tt>null</tt>.
     */
    public File findAppByMIME(String mimeType)
    {
        // None found
        return null;
    }

    /**
     * Finds an installed application by file extension.
     *
     * @param extension the extension to search for.
     * @return an appropriate application, if found; otherwise
     *      <tt>null</tt>.
     */
    public File findAppByExtension(String extension)
    {
        // None found
        return null;
    }

    // GENERIC PLATFORM: WINDOW SUPPORT

    /**
     * Determines whether JavaVM can give out handles for top level windows.
     *
     * @return true if JavaVM can give out handles.
     */
    public boolean hasWindowHandles()
    {
        return false;
    }

    /**
     * Returns <tt>null</tt> always on generic platform, as this value is
     * never used.
     *
     * @param comp target component.
     *
     * @return platform-dependent window handle, or <tt>null</tt> if there is
     *      no window handle.
     */
    public Object getWindowHandle(Component comp)
    {
        return null;
    }

    /**
     * Determines if frame docking is supported by the platform.
     *
     * @return <tt>true</tt> if frame docking is supported.
     */
    public boolean isDockingSupported()
    {
        return false;
    }

    /**
     * Docks a frame in the specified way.
     *
     * @param frame the frame to dock.
     * @param mode the primary mode to dock with.
     * @throws RuntimeException if the OS does not support
     *      docking, or the specified mode is invalid.
     * @see PlatformAPI#DOCK_MODE_NONE
     * @see PlatformAPI#DOCK_MODE_LEFT
     * @see PlatformAPI#DOCK_MODE_RIGHT
     * @see PlatformAPI#DOCK_MODE_BOTTOM
     * @see PlatformAPI#DOCK_MODE_TOP
     * @see PlatformAPI#DOCK_MODE_LEFT_TOP
     * @see PlatformAPI#DOCK_MODE_RIGHT_TOP
     * @see PlatformAPI#DOCK_MODE_LEFT_BOTTOM
     * @see PlatformAPI#DOCK_MODE_RIGHT_BOTTOM
     */
    public void dockFrame(Frame frame, char mode)
    {
        // Keep this no-dock mode
        if(mode == 'N')
            return;

        // There is no docking so throw for other modes
        throw new RuntimeException("Frame docking not supported for "
            + "mode: " + mode);
    }

    /** Undocks a frame from any previous mode.
     *
     * @param frame the frame to undock.
     */
    public void undockFrame(Frame frame)
    {
        // Ignore
    }

    /**
     * Determines if frame floating is supported by the platform.
     *
     * @return <tt>true</tt> if frame floating is supported.
     */
    public boolean isFloatingSupported()
    {
        return false;
    }

    /**
     * Sets whether the specified top-level window should float on top.
     *
     * @param window the window to float
     * @param floating <tt>true</tt> if the window should be floated on top,
     *      <tt>false</tt> otherwise.
     */
    public void setFloating(Window window, boolean floating)
    {
        // Ignore
    }

    /**
     * Returns a PlatformTheme instance that can be used to get theme-
     * specific values.
     *
     * @return a PlatformTheme instance for this platform.
     */
    public PlatformTheme getTheme()
    {
        // Any Throwable from building the native theme, including linkage errors, falls back to
        // the plain PlatformTheme.
        try
        {
            // Try to get the native theme info
            return new NativeTheme();
        }
        catch(Throwable t)
        {
            // Just use the default theme info
            return new PlatformTheme();
        }
    }

    /**
    * The generic implementation, performs MIME type matching based
    * on the default supported types.
    *
    * @param file a file name with an extension
    */
    String getMimeTypeInternal(String file)
    {
        // Never returns null: a missing or unregistered extension yields
        // "application/octet-stream". An extension such as "JPG" is lowercased before lookup and
        // finds "image/jpeg".
        String ext = Utils.getExtensionString(file);
        String mime = null;

        if(PlatformDebug.GENERAL.show())
            Debug.message(this, "getMimeType",
                "(GenericPlatform) looking up " + ext);

        if(ext != null)
        {
            ext = ext.toLowerCase();
            mime = (String)ExtToMime.get(ext);

            if(mime != null)
                return mime;
        }

        return "application/octet-stream";
    }

    /**
    * The generic implementation performs a simple case-insensitive
    * lookup in the MimeToExt table.
    *
    * @param mime a MIME type
    */
    String getExtensionFromMimeInternal(String mime)
    {
        String ext;

        if(PlatformDebug.GENERAL.show())
            Debug.message(this, "getExtension",
                "(GenericPlatform) looking up " + mime);

        // Lowercased to match the table keys; for example, "IMAGE/JPEG" gives "jpg". An unknown
        // type gives "" rather than null.
        mime = mime.toLowerCase();
        ext = (String)MimeToExt.get(mime);

        // Extension was defined? Return it directly.
        if(ext != null)
            return ext;

        // MIME type not found? Return an empty string
        return "";
    }

    /**
     * Creates a native mutex object, for exclusive locking.
     * The returned object is suitable for passing to the platform
     * mutual exclusion methods.
     *
     * @return the native mutex object, or <tt>null</tt> if mutexes
     *      are not supported on this platform.
     * @see #disposeNativeMutex(Object)
     * @see #lockNativeMutex(Object)
     * @see #unlockNativeMutex(Object,int)
     */
    public Object createNativeMutex()
    {
        return null;
    }

    /**
     * Disposes of a mutex object once it is no longer needed.
     *
     * @param mutex the mutex to dispose
     * @see #createNativeMutex()
     */
    public void disposeNativeMutex(Object mutex)
    {
    }

    /**
     * Locks the given mutex non-recursively.
     *
     * @param mutex the mutex to lock
     * @return a positive lock id to pass in to <tt>unlockMutex()</tt>
     *      if successful, or negative id to pass to <tt>unlockMutex()</tt>
     *      if unsuccessful (<tt>unlockMutex()</tt> must still be called to
     *      ensure internal file handles are closed).
     * @see #unlockNativeMutex(Object,int)
     */
    public int lockNativeMutex(Object mutex)
    {
        return 0;
    }

    /**
     * Unlocks the given mutex non-recursively.
     *
     * @param mutex the mutex to unlock
     * @param lockID the ID returned from <tt>lockMutex()</tt>
     * @return the ID passed in, or a negative # on error
     * @see #lockNativeMutex(Object)
     */
    public int unlockNativeMutex(Object mutex, int lockID)
    {
        return 0;
    }

    /**
     * Gets the current system time, in the form read by
     * {@link java.lang.System#currentTimeMillis()}.
     *
     * @return the system time, in milliseconds since the UNIX 'epoch'.
     */
    public long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }
}
