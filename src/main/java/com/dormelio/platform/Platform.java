package com.dormelio.platform;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;

/**
 * Static access to the platform layer. The implementation is chosen once,
 * by the <tt>os.name</tt> system property: names starting with "Windows" get
 * {@link WindowsPlatform}, "Mac OS X" gets {@link MacOSXPlatform}, classic
 * "Mac OS" gets {@link MacOSPlatform}, and every other system gets
 * {@link GenericPlatform}. All other calls are handed on to that instance,
 * except the Java version checks, which match the running version against
 * {@link VersionSupport} patterns.
 * <p>
 * Identifiers: platform 1 Windows, 2 Macintosh, 3 UNIX; operating system
 * 201 Mac OS, 202 Mac OS X, 203 Windows 95, 204 Windows 98, 205 Windows ME,
 * 206 Windows NT, 207 Windows 2000, 208 Windows XP and later, 209 Solaris,
 * 210 Linux; architecture 101 x86, 102 PowerPC, 103 SPARC. 0 is unknown.
 */
public final class Platform
{
    /** Platform identifier of Microsoft Windows. */
    public static final int WINDOWS = 1;

    /**
     * Operating system identifier that {@link WindowsPlatform} gives an NT
     * system of version 6 (Windows Vista). Windows XP shares it.
     */
    public static final int WIN_VISTA = 208;

    /** The implementation for the running system. */
    static final PlatformAPI impl;

    static
    {
        String name = System.getProperty("os.name", "");

        if (name.startsWith("Windows"))
            impl = new WindowsPlatform();
        else if (name.startsWith("Mac OS X"))
            impl = new MacOSXPlatform();
        else if (name.equals("Mac OS"))
            impl = new MacOSPlatform();
        else
            impl = new GenericPlatform();
    }

    /** All members are static. */
    private Platform()
    {
    }

    // Version checks ------------------------------------------------------

    /**
     * Checks the Java version (<tt>java.version</tt>) against space-separated
     * patterns such as "1.4+", "1.1*" or "1.3.1".
     *
     * @param pattern the version patterns.
     * @return <tt>true</tt> if the running version matches.
     * @see VersionSupport#matchVersion(String, String)
     */
    public static boolean checkJavaVersion(String pattern)
    {
        return VersionSupport.matchVersion(System.getProperty("java.version"), pattern);
    }

    /**
     * Checks the Java runtime version (<tt>java.runtime.version</tt>, such as
     * "1.4.1_01-69") against version patterns.
     *
     * @param pattern the version patterns.
     * @return <tt>true</tt> if the running version matches.
     */
    public static boolean checkJREVersion(String pattern)
    {
        return VersionSupport.matchVersion(System.getProperty("java.runtime.version"), pattern);
    }

    /**
     * Checks the Java VM version (<tt>java.vm.version</tt>) against version
     * patterns.
     *
     * @param pattern the version patterns.
     * @return <tt>true</tt> if the running version matches.
     */
    public static boolean checkJVMVersion(String pattern)
    {
        return VersionSupport.matchVersion(System.getProperty("java.vm.version"), pattern);
    }

    // Names ---------------------------------------------------------------

    /**
     * @param os an operating system identifier.
     * @return the display name of the operating system.
     */
    public static String getOSName(int os)
    {
        return GenericPlatform.i18n.getString("Platform.os" + os);
    }

    /** @return the display name of the running operating system. */
    public static String getOSName()
    {
        return getOSName(impl.getOS());
    }

    /**
     * @param arch an architecture identifier.
     * @return the display name of the architecture.
     */
    public static String getArchName(int arch)
    {
        return GenericPlatform.i18n.getString("Platform.arch" + arch);
    }

    /** @return the display name of the running architecture. */
    public static String getArchName()
    {
        return getArchName(impl.getArch());
    }

    /** Runs the garbage collector. */
    public static void gcMemory()
    {
        System.gc();
    }

    // Handed on to the implementation -------------------------------------

    public static int getPlatform()
    {
        return impl.getPlatform();
    }

    public static int getOS()
    {
        return impl.getOS();
    }

    public static int getVersion()
    {
        return impl.getVersion();
    }

    public static int getRelease()
    {
        return impl.getRelease();
    }

    public static String getVersionString()
    {
        return impl.getVersionString();
    }

    public static String getInfo()
    {
        return impl.getInfo();
    }

    public static String getDetailedInfo()
    {
        return impl.getDetailedInfo();
    }

    public static String getJavaInfo()
    {
        return impl.getJavaInfo();
    }

    public static void setApplication(PlatformApp app)
    {
        impl.setApplication(app);
    }

    public static void applicationInit()
    {
        impl.applicationInit();
    }

    public static boolean isPopupTrigger(MouseEvent event)
    {
        return impl.isPopupTrigger(event);
    }

    public static String getMimeType(File file)
    {
        return impl.getMimeType(file);
    }

    public static String getMimeType(String file)
    {
        return impl.getMimeType(file);
    }

    public static String getSuffix(String mime)
    {
        return impl.getSuffix(mime);
    }

    public static File getDefaultDir()
    {
        return impl.getDefaultDir();
    }

    public static File getTempDir()
    {
        return impl.getTempDir();
    }

    public static File getLogRelPathRoot()
    {
        return impl.getLogRelPathRoot();
    }

    public static String getNativePath(File path)
    {
        return impl.getNativePath(path);
    }

    public static String getNativePath(String path)
    {
        return impl.getNativePath(path);
    }

    public static String getMemoryStatus()
    {
        return impl.getMemoryStatus();
    }

    public static String getExtendedMemoryStatus()
    {
        return impl.getExtendedMemoryStatus();
    }

    public static String getKeystrokeText(int keyCode, int keyMod)
    {
        return impl.getKeystrokeText(keyCode, keyMod);
    }

    public static boolean hasHotKeys()
    {
        return impl.hasHotKeys();
    }

    public static HotKey createHotKey(int keyCode, int keyModifiers, Runnable action)
    {
        return impl.createHotKey(keyCode, keyModifiers, action);
    }

    public static void shutDownHotKeys()
    {
        impl.shutDownHotKeys();
    }

    public static File findAppByMIME(String mimeType)
    {
        return impl.findAppByMIME(mimeType);
    }

    public static File findAppByExtension(String extension)
    {
        return impl.findAppByExtension(extension);
    }

    public static boolean hasWindowHandles()
    {
        return impl.hasWindowHandles();
    }

    public static Object getWindowHandle(Component comp)
    {
        return impl.getWindowHandle(comp);
    }

    public static boolean isDockingSupported()
    {
        return impl.isDockingSupported();
    }

    public static void dockFrame(Frame frame, char mode)
    {
        impl.dockFrame(frame, mode);
    }

    public static void undockFrame(Frame frame)
    {
        impl.undockFrame(frame);
    }

    public static boolean isFloatingSupported()
    {
        return impl.isFloatingSupported();
    }

    public static void setFloating(Window window, boolean floating)
    {
        impl.setFloating(window, floating);
    }

    public static PlatformTheme getTheme()
    {
        return impl.getTheme();
    }

    public static Object createNativeMutex()
    {
        return impl.createNativeMutex();
    }

    public static int lockNativeMutex(Object mutex)
    {
        return impl.lockNativeMutex(mutex);
    }

    public static int unlockNativeMutex(Object mutex, int lockID)
    {
        return impl.unlockNativeMutex(mutex, lockID);
    }

    public static long currentTimeMillis()
    {
        return impl.currentTimeMillis();
    }
}
