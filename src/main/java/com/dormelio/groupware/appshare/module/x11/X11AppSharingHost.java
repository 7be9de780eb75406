/*
 * Runs screen or application-window sharing on an X11 display through a native library. The static
 * initializer loads the library, hands it the extension search path and checks the display, and
 * the constructor refuses to build an instance if any of that failed. showRegion or
 * showApplications initializes native capture with the current background colour, history length
 * and colour-reduction mode, then runs the native scan loop on a daemon worker thread kept in
 * tileScanner. setSharing lets key, button, pointer and scroll input reach the native injectors
 * once a scanner exists. stop clears the scanner, halts native work, waits up to about five
 * seconds and terminates the native side; these start and stop steps run under the instance
 * monitor.
 */
package com.dormelio.groupware.appshare.module.x11;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.module.AppSharingHost;
import com.dormelio.groupware.appshare.module.ButtonInputEvent;
import com.dormelio.groupware.appshare.module.KeyInputEvent;
import com.dormelio.groupware.appshare.module.MouseMoveEvent;
import com.dormelio.groupware.appshare.module.ScrollWheelEvent;
import com.dormelio.groupware.appshare.module.common.RobotEventInjector;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.WorkerThread;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.StringTokenizer;

/**
 * AppSharingHost implementation for X11 based systems.
 */
public class X11AppSharingHost extends AppSharingHost
{
   /**
    * A system property with this name replaces the built-in colon-separated lists below; it is
    * read in getSearchPath.
    */
   private static final String EXTENSION_SEARCH_PATH_PROP =
         "com.dormelio.appShare.x11ExtensionPath";
   /**
    * The leading colon adds no empty entry, because the tokenizer skips empty tokens, so this list
    * yields four directories.
    */
   private static final String SOLARIS_SEARCH_PATH = ":/usr/openwin/lib:/usr/X11/lib:/usr/openwin/sfw/lib:/usr/sfw/lib";
   private static final String LINUX_SEARCH_PATH = ":/usr/X11/lib:/usr/X11R6/lib";

   /**
    * Becomes true only when loading the library, nativeInitializeLibrary and nativeCheckDisplay
    * all succeed; the constructor throws while it is false.
    */
   private static boolean loadedLib = false;

   private I18n i18n = new I18n(this);
   /**
    * Packed 15-bit RGB colour, five bits per channel, built by setBackgroundColor; 0 is black.
    */
   private short bkgCol = (short)(0); // black
   private int colReduceMode = 2;
   /**
    * Default history length of 32767; setHistoryCount replaces it, and the value reaches native
    * code only at the next nativeInitialize.
    */
   private int cacheLen = Short.MAX_VALUE;
   /**
    * Non-null once a start has created and started a worker thread, until stop clears it; the
    * thread may already have ended.
    */
   private Thread tileScanner = null;
   /**
    * Gates every input-injection method; setSharing only lets it become true while tileScanner is
    * set.
    */
   private boolean sharing = false;

   /**
    * Cached Class used as the message source in the static initializer, filled lazily through
    * classForName.
    */
   static Class hostClassRef;

   static {
      loadedLib = false;
      try {
         // A failure here goes to the outer catch, which logs only when host debugging is on; a
         // failure in the native checks below is always logged.
         System.loadLibrary("X11AppSharing");
         try {
            nativeInitializeLibrary(getSearchPath());
            nativeCheckDisplay();
            loadedLib = true;
         } catch (Throwable ex) {
            loadedLib = false;
            Debug.message(
                  hostClassRef == null
                  ? (hostClassRef = classForName(
                        "com.dormelio.groupware.appshare.module.x11.X11AppSharingHost"))
                  : hostClassRef, "<clinit>", 
                  "X display cannot host AppSharing: " + 
                        Debug.getStackTrace(ex));
         }
      } catch (Throwable ex) {
         loadedLib = false;
         if (AppShareDebug.HOST.show()) {
            Debug.message(
                  hostClassRef == null
                  ? (hostClassRef = classForName(
                        "com.dormelio.groupware.appshare.module.x11.X11AppSharingHost"))
                  : hostClassRef, "<clinit>", 
                  "Failed to load library: " + Debug.getStackTrace(ex));
         }
      }
   }

   public static final DebugFlag FRAME =
         Debug.getDebugFlag("appShare.x11.frame");
   public static final DebugFlag COLOURMAP =
         Debug.getDebugFlag("appShare.x11.colourmap");
   public static final DebugFlag CURSOR =
         Debug.getDebugFlag("appShare.x11.cursor");
   public static final DebugFlag X11AOI =
         Debug.getDebugFlag("appShare.x11.aoi");

   /**
    * Returns the list of paths in which to search for the X extensions
    * library.
    *
    * @return The search paths for the X extensions library.
    */
   protected static String[] getSearchPath()
   {
      String searchPath =
            System.getProperty(EXTENSION_SEARCH_PATH_PROP);
      if (searchPath == null) {
         // Any OS code other than the Solaris one falls back to the Linux directory list.
         switch (Platform.getOS()) {
            case 209: // Solaris
               searchPath = SOLARIS_SEARCH_PATH;
               break;

            default:
               searchPath = LINUX_SEARCH_PATH;
               break;
         }
      }

      // With delimiters not returned, ":/usr/X11/lib:/usr/X11R6/lib" yields exactly two tokens.
      StringTokenizer parser = new StringTokenizer(searchPath, ":", false);
      int count = parser.countTokens();
      if (count < 0) {
         count = 0;
      }

      // The array is sized from countTokens, so the loop fills every slot in order.
      String[] result = new String[count];
      int ix = 0;
      while (parser.hasMoreTokens()) {
         result[ix] = parser.nextToken();
         ++ix;
      }
      return result;
   }

   /**
    * Called once from the static initializer, before any instance exists.
    */
   protected static native void nativeInitializeLibrary(String[] searchPath);
   protected static native void nativeSetClientMask(int mask);
   protected static native void nativeCheckDisplay();
   protected native java.awt.Rectangle[] nativeGetWindowRects();
   protected native Object[] nativeGetAppList(Object[] prevList,
         String me);
   protected native void nativeGetAppBounds(Object[] appList,
         java.awt.Rectangle bounds);
   protected native void nativeInitialize(short bg, int cacheLen,
         int colReduceMode);
   protected native void nativeTerminate();
   protected native void nativeStartRegion(int x, int y,
         int w, int h);
   protected native void nativeStartApp(Object[] winRef,
         boolean raise);
   protected native void nativeStop();
   protected native void nativePause();
   protected native void nativeResume();
   protected native void nativeResend(int x, int y, int w, int h);
   protected native void nativeFlushCache();
   protected native void nativeMovePointer(int x, int y);
   protected native void nativeSetButton(int btn, boolean down);
   protected native void nativeKeyInput(int keyCode, char unicodeValue,
         boolean down);
   protected native void nativeScrollWheel(int amount);

   /**
    * Creates and initializes a new X 11 app sharing host.
    *
    * @throws RuntimeException if the library failed to initialize for the
    *    current platform
    */
   public X11AppSharingHost()
   {
      // Stops construction when the static initializer could not set up the native library.
      if (!loadedLib) {
         throw new RuntimeException("AppSharing not available, failed to "+
               "load native library.");
      }
      // Integer.getInteger gives null when the property is absent or not a number, and
      // nativeSetClientMask is then not called.
      Integer val = Integer.getInteger("com.dormelio.appShare.x11ClientMask");
      if (val != null) {
         nativeSetClientMask(val.intValue());
      }
   }

   public int getCapabilities()
   {
      return 3;
   }

   public java.awt.Rectangle[] getWindowRects()
   {
      return nativeGetWindowRects();
   }

   public Object[] getApplicationList(Object[] prevList, String me)
   {
      // The native call gets this fixed class-name string rather than the me argument; prevList is
      // passed through unchanged.
      return nativeGetAppList(prevList, "com.dormelio.vclass.client.Main");
   }

   public java.awt.Rectangle getAppDisplayBounds(Object[] appList)
   {
      java.awt.Rectangle bounds = new java.awt.Rectangle();
      // The native method fills the supplied Rectangle in place; it starts as (0, 0, 0, 0).
      nativeGetAppBounds(appList, bounds);
      return bounds;
   }

   public void keyInput(KeyInputEvent e)
   {
      // Input is dropped while sharing is off.
      if (!sharing) {
         return;
      }
      int code = e.getKeyCode();
      // A key code of 0 means there is no virtual key, so one is derived from the Unicode
      // character; the character itself is still passed along.
      if (code == 0) {
         code = RobotEventInjector.remapGlyph(e.getUnicode());
      }
      nativeKeyInput(code, e.getUnicode(), e.getPressed());
   }

   public void buttonInput(ButtonInputEvent e)
   {
      if (sharing) {
         nativeSetButton(e.getButton(), e.getPressed());
      }
   }

   public void mouseMoved(MouseMoveEvent e)
   {
      if (sharing) {
         nativeMovePointer(e.getX(), e.getY());
      }
   }

   public void scrollWheelMoved(final ScrollWheelEvent ev)
   {
      if (sharing) {
         nativeScrollWheel(ev.getAmount());
      }
   }

   /**
    * Stops sending image data.
    */
   public void pauseSending()
   {
      // Goes straight to native code without checking sharing or tileScanner.
      nativePause();
   }

   /**
    * Resumes sending image data.
    */
   public void resumeSending()
   {
      nativeResume();
   }

   /**
    * Specifies the colour to be displayed for trailing
    * areas (when the desktop image moves and leaves parts
    * "behind").
    *
    * @param colour the colour to use as the default
    *   background colour
    */
   public void setBackgroundColor(Color colour)
   {
      // Keeps the top five bits of each 8-bit channel, e.g. Color(255, 128, 0) gives r=31, g=16,
      // b=0 and packs to (31<<10)|(16<<5)|0 = 32256, which fits a positive short.
      int b = colour.getBlue()>>3, g = colour.getGreen()>>3,
            r = colour.getRed()>>3;
      bkgCol = (short)((r<<10) | (g<<5 | b));
   }

   public void setHistoryCount(int historyCnt)
   {
      cacheLen = historyCnt;
   }

   /**
    * Specify the degree of colour reduction to be applied
    * during server-side image processing.
    *
    * @param reduceMode the type of colour reduction to use
    */
   public void setColorReduction(int reduceMode)
   {
      // Like the history count and background colour, this takes effect only at the next
      // showRegion or showApplications.
      colReduceMode = reduceMode;
   }

   /**
    * Shows the given screen region with the transmit capability.
    */
   public void showRegion(final java.awt.Rectangle rgn)
   {
      // Rectangle.isEmpty is true when width or height is zero or less, so such regions are
      // rejected before any lock is taken.
      if (rgn.isEmpty()) {
         Debug.message(this, "showRegion", "Empty AppSharing region.");
         throw new RuntimeException("Empty AppSharing region.");
      }
      // lockEnter and lockLeave bracket the monitor for lock tracing; the finally block makes sure
      // the leave is recorded even when a start throws.
      Debug.lockEnter(this, "showRegion", "Start/Stop Lock", this);
      try {
         synchronized (this) {
            // A live scanner makes a second start fail, while a finished one is dropped so a
            // restart can go ahead.
            Thread tmp = tileScanner;
            if (tmp != null) {
               if (tmp.isAlive()) {
                  Debug.message(this, "showRegion", 
                        "AppSharing already running.");
                  throw new RuntimeException("AppSharing already running.");
               } else {
                  tileScanner = null;
               }
            }

            try {
               // Native state is set up before the thread starts; if this throws, no thread is
               // created and tileScanner stays null.
               nativeInitialize(bkgCol, cacheLen, colReduceMode);
               tmp = new WorkerThread(new Runnable() {
                  public void run() {
                     try {
                        nativeStartRegion(rgn.x, rgn.y, rgn.width,
                              rgn.height);
                     } catch (Throwable t) {
                        // A failure inside the native scan loop is logged and reported to
                        // listeners through fireShutDown(4).
                        Debug.exception(this, "run", t, true);
                        fireShutDown(4);
                     }
                  }
               }, "X11TileScanner-Region");
               // Daemon, so a scanner left running does not keep the JVM alive.
               tmp.setDaemon(true);
               tmp.start();

               tileScanner = tmp; // set AFTER sucessful start
            } catch (RuntimeException rex) {
               Debug.exception(this, "showRegion", rex, true);
               throw rex;
            } catch (Throwable t) {
               Debug.exception(this, "showRegion", t, true);
               throw new RuntimeException("Failed to start AppSharing: "+t);
            }
         }
      } finally {
         Debug.lockLeave(this, "showRegion", "Start/Stop Lock", this);
      }
   }

   /**
    * Shows the given application windows with the transmit capability.
    *
    * @param appList the windows to be shared
    * @param raise <code>true</code> to raise the windows of the
    *    application
    */
   public void showApplications(final Object[] appList, final boolean raise)
   {
      // A null or empty list is rejected before locking, the same way showRegion rejects an empty
      // region.
      if (appList == null || appList.length == 0) {
         Debug.message(this, "showApplications", 
               "Empty AppSharing application list.");
         throw new RuntimeException("Empty AppSharing application list.");
      }
      Debug.lockEnter(this, "showApplications", "Start/Stop Lock", this);
      try {
         synchronized (this) {
            // Same start sequence as showRegion, with nativeStartApp running on the worker thread.
            Thread tmp = tileScanner;
            if (tmp != null) {
               if (tmp.isAlive()) {
                  Debug.message(this, "showApplications", 
                        "AppSharing already running.");
                  throw new RuntimeException("AppSharing already running.");
               } else {
                  tileScanner = null;
               }
            }

            try {
               nativeInitialize(bkgCol, cacheLen, colReduceMode);
               tmp = new WorkerThread(new Runnable() {
                  public void run() {
                     try {
                        nativeStartApp(appList, raise);
                     } catch (Throwable t) {
                        Debug.exception(this, "run", t, true);
                        fireShutDown(4);
                     }
                  }
               }, "X11TileScanner-Apps");
               tmp.setDaemon(true);
               tmp.start();

               tileScanner = tmp; // set AFTER sucessful start
            } catch (RuntimeException rex) {
               Debug.exception(this, "showApplications", rex, true);
               throw rex;
            } catch (Throwable t) {
               Debug.exception(this, "showApplications", t, true);
               throw new RuntimeException("Failed to start AppSharing: "+t);
            }
         }
      } finally {
         Debug.lockLeave(this, "showApplications", "Start/Stop Lock", this);
      }
   }

   /**
    * Starts or stops the send/inject process.
    *
    * @param on turns on inward/outward capability flow
    *
    * @throws IllegalStateException if attempting to start without
    *    selecting an application window.
    * @see #showApplications
    */
   public void setSharing(boolean on)
   {
      Debug.lockEnter(this, "setSharing", "Start/Stop Lock", this);
      try {
         synchronized (this) {
            // A request for the state already set is a no-op, so repeated calls never throw.
            if (sharing != on) {
               // Turning sharing off is always allowed; turning it on needs a started scanner.
               if (on && tileScanner == null) {
                  throw new IllegalStateException("App show not enabled "+
                        "before sharing turned on.");
               }
               sharing = on;
            }
         }
      } finally {
         Debug.lockLeave(this, "setSharing", "Start/Stop Lock", this);
      }
   }

   /**
    * Shuts down the capturing and transmission of image data,
    * frees any unused internal cache space, etc.
    */
   public void stop()
   {
      Debug.lockEnter(this, "stop", "Start/Stop Lock", this);
      try {
         synchronized (this) {
            Thread tmp = tileScanner;
            // Cleared before waiting, so after stop setSharing(true) throws until a new start
            // succeeds.
            tileScanner = null;

            long waitStart = System.currentTimeMillis();
            // Overall deadline of five seconds; dt is recomputed at the end of every pass before
            // the loop test.
            long waitUntil = waitStart + 5000L;
            long dt = 5001L;
            do {
               try {
                  // always stop sending and stop native threads to
                  // ensure that everything will be cleaned up
                  setSharing(false);
                  nativeStop();

                  if (tmp == Thread.currentThread()) {
                     // the scanner thread cannot wait for itself to end
                     Debug.message(this, "stop", "WARNING: called from "+
                           "TileScanner thread!\n"+
                           Debug.getStackTrace(new RuntimeException()));
                     break;
                  } else if (tmp != null) {
                     // Waits at most one second per pass, so the five-second deadline allows about
                     // five join attempts.
                     tmp.join(1000L); // try to join just a bit
                  }
               } catch (Throwable ex) {
                  if (AppShareDebug.HOST.show()) {
                     Debug.message(this, "stop", 
                           "Thread.join failed: "+Debug.getStackTrace(ex));
                  }
                  // waitStart is reset each pass, so this measures only the current pass; e.g. a
                  // failure after 30 ms sleeps 220 ms, bringing that pass to 250 ms.
                  long elapsed = System.currentTimeMillis() - waitStart;
                  if (elapsed < 200) {
                     // brief wait to avoid a busy loop
                     try {
                        Thread.sleep(250L - elapsed); // with 50ms safety window
                     } catch (Throwable allowed) {
                        // ignored exception for interrupts and such
                     }
                  }
               }
               waitStart = System.currentTimeMillis();
               dt = waitUntil - waitStart;
            } while (dt > 1L && tmp != null && tmp.isAlive());
            // A scanner that outlives the deadline is only logged, not forced to end.
            if (tmp != null && tmp.isAlive()) {
               Debug.exception(this, "stop",
                     new RuntimeException("TileScanner ignored STOP"), true,
                     tmp.toString());
            }
            
            // Reached after every path through the loop, including the early break on the scanner
            // thread and a thread still running.
            nativeTerminate();
         }
      } finally {
         Debug.lockLeave(this, "stop", "Start/Stop Lock", this);
      }
   }

   /**
    * Flushes the cached image data. This does not stop any currently
    * running sharing activity.
    */
   public void flush()
   {
      // Does not take the start/stop lock.
      nativeFlushCache();
   }

   /**
    * Forces the re-transmission of a specific region.
    *
    * @param rgn the region to resend (use (0, 0, 65535, 65535) to
    *     send everything)
    */
   public void resend(java.awt.Rectangle rgn)
   {
      // Region values are forwarded as given, without checks.
      nativeResend(rgn.x, rgn.y, rgn.width, rgn.height);
   }

   /**
    * Forces the re-transmission of all data.
    */
   public void resend()
   {
      // 0xffff is 65535 for both width and height, the whole-screen request described for
      // resend(Rectangle).
      nativeResend(0, 0, 0xffff, 0xffff);
   }

   //----------------------------------
   // class ref methods
   //----------------------------------
   static Class classForName(String className)
   {
      try {
         // A ClassNotFoundException is turned into NoClassDefFoundError, so the static initializer
         // never has to handle a checked exception.
         return Class.forName(className);
      } catch (ClassNotFoundException ex) {
         throw(new NoClassDefFoundError(ex.getMessage()));
      }
   }

}
