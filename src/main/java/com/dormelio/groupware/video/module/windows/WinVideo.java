package com.dormelio.groupware.video.module.windows;

import com.dormelio.groupware.video.module.VideoBean;
import com.dormelio.groupware.video.module.VideoSupport;
import com.dormelio.util.Debug;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.Properties;

/**
 * Interface to the native Windows 32 video capture library.
 *
 * @see	com.dormelio.groupware.video.module.VideoSupport
 */

public class WinVideo implements VideoSupport
{
  /**
   * System.loadLibrary maps this base name to the platform's file name (WinVideo.dll on Windows)
   * and searches java.library.path for it.
   */
  private static final String	LIB_NAME	= "WinVideo";

  /**
   * If the library cannot be found, loadLibrary throws UnsatisfiedLinkError, class initialization
   * fails, and any later use of this class throws NoClassDefFoundError.
   */
  static
  {
    System.loadLibrary(LIB_NAME);
    // This must follow loadLibrary, because a native method cannot be called until its library is
    // loaded.
    Debug.message("Loaded native library " + LIB_NAME +
		  ", version " + nativeGetVersion());
  }

  /**
   * These take no handle, so any capture state lives in the native library and is shared by every
   * WinVideo instance.
   */
  private static native String   nativeGetVersion();
  private static native String[] nativeEnumerate();
  private static native void     nativeSetDebug(boolean debugFlag);
  private static native void     nativeSetVideoWindow(String wndName);
  private static native boolean  nativeHavePropsDialog();
  private static native void     nativeShowPropsDialog(int x,int y,int w,int h);
  private static native void     nativeConnect(String desc);
  private static native void     nativeOpen(int width,int height,int maxRate);
  private static native void     nativeRead(int[] buffer);
  private static native void     nativeClose();
  private static native void     nativeDisconnect();

  /**
   * Closes the current video source and disconnects from the currently connected
   * video hardware.
   */

  public void close()
  { nativeClose(); }

  /**
   * Connects to a named video source.  Some O/S interfaces perform real hardware
   * level operations during this phase (such as selecting a physical video
   * connector), while others merely initialize control structures and/or perform
   * no operation at all.  Applications must still use the <code>open()</code>
   * and <code>disconnect()</code> methods to complete the cycle regardless of
   * the behavior in the connect phase.
   * @param sourceDesc the code/name of the desired video source
   */

  public void connect(String sourceDesc)
  { nativeConnect(sourceDesc); }

  /**
   * Disconnects from the currently connected video hardware.
   */

  public void disconnect()
  { nativeDisconnect(); }

  /**
   * Enumerates all connected video sources.  This method returns an array of
   * String objects that identify connected video sources.  These names are then
   * used in subsequent method calls (such as the <code>connect()</code> method)
   * to specify individual video sources.
   * @return an array of strings containing the video source names
   */

  public String[] enumerate()
  { return nativeEnumerate(); }

  /**
   * Indicates whether or not this version of interface supports a configuration
   * (properties) dialog.
   * @return <code>true</code> if this implementation supports a configuration
   * dialog box; <code>false</code> if not
   * @see #showPropsDialog(Component)
   */

  public boolean havePropsDialog()
  { return nativeHavePropsDialog(); }

  /**
   * Opens a video source with a specific set of capture parameters.  Some O/S
   * architectures may require a source disconnect/reconnect cycle in order to
   * force new image capture parameters to be loaded, while others use the open
   * operation only to create and allocate resources and/or some other minor
   * operation.  Applications must still use the <code>close()</code> and
   * <code>connect()</code> methods to complete the cycle regardless of
   * the behavior in the open phase.
   * @param frameWidth the desired capture width (in pixels)
   * @param frameHeight the desired capture height (in pixels)
   * @param maxFrameRate the maximum desired capture rate (in frames/sec)
   */

  public void open(int frameWidth,int frameHeight,int maxFrameRate)
  { nativeOpen(frameWidth,frameHeight,maxFrameRate); }

  /**
   * Reads the next image from the currently connected video source into the
   * given buffer.
   * @param pixels the buffer into which the image data will be copied
   */

  public void read(int[] pixels)
  { nativeRead(pixels); }

  /**
   * Restores any properties that should be maintained between application
   * invocations.  This implementation keeps no such properties and does nothing.
   * @param props the <code>Properties</code> object containing the saved data
   * @param prefix a prefix for all property names
   * @see #savePersistentProperties
   */

  public void restorePersistentProperties(Properties props,String prefix)
  {}

  /**
   * Saves any properties that should be maintained between application
   * invocations.  This implementation keeps no such properties and does nothing.
   * @param props the <code>Properties</code> object used to save the data
   * @param prefix a prefix for all property names
   * @see #restorePersistentProperties
   */

  public void savePersistentProperties(Properties props,String prefix)
  {}

  /**
   * Sets the video window into which video capture data will be placed, using
   * the title of the bean's video frame.  Failures are logged and ignored.
   * @param bean the video display bean
   */

  public void setBean(VideoBean bean)
  {
    // Any failure, including a null bean or frame and errors raised by the native call, is caught
    // here and only logged, so setBean never throws. The native side receives only the frame's
    // title string, read at the time of this call.
    try
    { nativeSetVideoWindow(bean.getVWFrame().getTitle()); }
    catch (Throwable t)
    { Debug.message(this,"setVideoWindow",t.toString()); }
  }

  /**
   * Enables or disables message-level debugging information.
   * @param enable <code>true</code> to enable debugging; <code>false</code>
   * to disable it
   */

  public void setDebug(boolean enable)
  { nativeSetDebug(enable); }

  /**
   * Displays a properties dialog for the video source, positioned over the
   * given video pane.  This method is called to allow the operator to configure
   * any hardware- and/or software-specific properties for controlling aspects
   * of the video source.
   * @param videoPane the component whose screen bounds place the dialog
   * @see #havePropsDialog()
   */

  public void showPropsDialog(Component videoPane)
  {
    // This throws IllegalComponentStateException if the pane is not showing on screen, so the
    // dialog can only be placed over a visible pane.
    Point p = videoPane.getLocationOnScreen();
    Dimension d = videoPane.getSize();
    // These are screen pixels. For example, a 320x240 pane whose top-left corner is at screen
    // point (100,50) passes 100, 50, 320, 240.
    nativeShowPropsDialog(p.x,p.y,d.width,d.height);
  }
}
