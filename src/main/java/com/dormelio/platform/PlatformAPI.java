package com.dormelio.platform;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;

/**
 * The operations that every platform implementation offers. {@link Platform}
 * hands each of its static calls on to the implementation chosen for the
 * running system.
 *
 * @see GenericPlatform
 */
public interface PlatformAPI
{
    /** @return the platform identifier (1 Windows, 2 Macintosh, 3 UNIX, 0 unknown). */
    int getPlatform();

    /** @return the operating system identifier. */
    int getOS();

    /** @return the architecture identifier. */
    int getArch();

    /** @return the major version of the operating system. */
    int getVersion();

    /** @return the release (minor version) of the operating system. */
    int getRelease();

    /** @return the operating system version, with patch level if known. */
    String getVersionString();

    /** @return a description of the operating system, version and architecture. */
    String getInfo();

    /** @return additional, operating system-specific information. */
    String getDetailedInfo();

    /** @return the Java runtime and VM versions. */
    String getJavaInfo();

    /** Registers the running application. */
    void setApplication(PlatformApp app);

    /** Performs platform-specific application initialization. */
    void applicationInit();

    /** @return <tt>true</tt> if the event triggers a popup menu. */
    boolean isPopupTrigger(MouseEvent event);

    /** @return the MIME type of the given file. */
    String getMimeType(File file);

    /** @return the MIME type of the given file name. */
    String getMimeType(String file);

    /** @return the file name suffix for a MIME type, or an empty string. */
    String getSuffix(String mime);

    /** @return the directory for file chooser initialization. */
    File getDefaultDir();

    /** @return the directory for temporary files. */
    File getTempDir();

    /** @return the root of relative log file paths, or <tt>null</tt>. */
    File getLogRelPathRoot();

    /** @return the native form of a path. */
    String getNativePath(File path);

    /** @return the native form of a path. */
    String getNativePath(String path);

    /** @return the memory status, formatted for display. */
    String getMemoryStatus();

    /** @return the memory status with heap limits, formatted for display. */
    String getExtendedMemoryStatus();

    /** @return the displayable text of a key combination. */
    String getKeystrokeText(int keyCode, int keyMod);

    /** @return <tt>true</tt> if hot keys can be registered. */
    boolean hasHotKeys();

    /** @return a new hot key, or <tt>null</tt> if it can't be created. */
    HotKey createHotKey(int keyCode, int keyModifiers, Runnable action);

    /** Shuts down the hot key system. */
    void shutDownHotKeys();

    /** @return the application for a MIME type, or <tt>null</tt>. */
    File findAppByMIME(String mimeType);

    /** @return the application for a file extension, or <tt>null</tt>. */
    File findAppByExtension(String extension);

    /** @return <tt>true</tt> if native window handles are available. */
    boolean hasWindowHandles();

    /** @return the native handle of the component's window, or <tt>null</tt>. */
    Object getWindowHandle(Component comp);

    /** @return <tt>true</tt> if frames can be docked to a screen edge. */
    boolean isDockingSupported();

    /** Docks a frame to a screen edge ('N' undocks). */
    void dockFrame(Frame frame, char mode);

    /** Undocks a frame. */
    void undockFrame(Frame frame);

    /** @return <tt>true</tt> if windows can float on top. */
    boolean isFloatingSupported();

    /** Sets whether a window floats on top of the others. */
    void setFloating(Window window, boolean floating);

    /** @return the platform's theme colours. */
    PlatformTheme getTheme();

    /** @return a new native mutex, or <tt>null</tt> if not supported. */
    Object createNativeMutex();

    /** @return a lock id to pass to <tt>unlockNativeMutex()</tt>. */
    int lockNativeMutex(Object mutex);

    /** @return the lock id passed in, or a negative number on error. */
    int unlockNativeMutex(Object mutex, int lockID);

    /** @return the current time in milliseconds. */
    long currentTimeMillis();
}
