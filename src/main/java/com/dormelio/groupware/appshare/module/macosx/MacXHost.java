package com.dormelio.groupware.appshare.module.macosx;

import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.module.AppShareModule;
import com.dormelio.groupware.appshare.module.AppSharingHost;
import com.dormelio.groupware.appshare.module.ButtonInputEvent;
import com.dormelio.groupware.appshare.module.KeyInputEvent;
import com.dormelio.groupware.appshare.module.MouseMoveEvent;
import com.dormelio.groupware.appshare.module.ScrollWheelEvent;
import com.dormelio.groupware.appshare.module.common.RobotEventInjector;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.WorkerThread;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Hosting portion of screen/application sharing for Mac OS X.
 */
public class MacXHost extends AppSharingHost {
   /** The name of the native hooks library for this host */
   private static final String JNI_LIB_NAME = "appsharemac";

   /** True if the mouse wheel rotation returned negated sign on this platform */
   private static final boolean MOUSE_WHEEL_SIGN_REVERSED = true;

   /** Set true to indicate native library is properly loaded */
   private static boolean libLoaded = false;

   /** Set true when initializer native function has completed */
   private static volatile boolean libInited = false;

   /**
    * The major version of the library that this module will expect to be
    * loaded if the library itself doesn't report a version.
    */
   private static final int LIB_DEFAULT_VERSION = 2;

   /** If true we're running under Cocoa (Java 1.4 or later) */
   private static final boolean usingCocoa =
      Platform.checkJavaVersion("1.4+");

   /** If true the OS can use OpenGL (Mac OS X 10.2 or later) */
   private static final boolean canUseOpenGL =
      (Platform.getVersion() > 10) ||
      ((Platform.getVersion() == 10) && (Platform.getRelease() >= 2));

   /** Frame debugging flag */
   public static final DebugFlag FRAME =
      Debug.getDebugFlag("appShare.mac.frame");

   /** Debug support to disable OpenGL usage for Macs that support it */
   public static final DebugFlag NO_OPEN_GL =
      Debug.getDebugFlag("appShare.mac.noOpenGL");

   /** Debug flag for waiting on the main thread */
   public static final DebugFlag MAIN_THREAD_WAIT =
      Debug.getDebugFlag("appShare.mac.mainThreadWait");

   /**
    * Reference to the {@code invokeCarbonEventClient()} method to activate it
    */
   private static Method carbonInvoke = null;

   /**
    * Constructor of the {@code CarbonEventClient} helper that runs our
    * initialization work on the Carbon thread
    */
   private static Constructor accessHelperCtor = null;

   static Class macXHostClass;

   static Class runnableClass;

   /** Static initialization of native library */
   static {
      // Older JVM and MRJ versions need Robot enabled explicitly.
      if (!Platform.checkJVMVersion("1.3.1_03-69+")) {
         if (!MacCommonBase.checkMRJVersion("3.2+")) {
            System.getProperties().put("com.apple.macos.useRobot", "true");
         }
      }

      // The Carbon helpers are needed only for the non-Cocoa init path.
      if (!usingCocoa) {
         // -----------------------------------------------------------------
         // Look up the QT4J Carbon event client helpers by reflection. On
         // failure they stay null and the constructor refuses hosting.
         // -----------------------------------------------------------------
         try {
            Class clientEvent =
               Class.forName("com.apple.mrj.macos.carbon.CarbonEventClient");
            Class carbonAccess =
               Class.forName("com.apple.mrj.macos.carbon.CarbonAccess");

            carbonInvoke =
               carbonAccess.getMethod(
                  "invokeCarbonEventClient",
                  new Class[] { clientEvent });

            Class accessHelper =
               Class.forName(
                  "com.dormelio.groupware.appshare.module.macosx" +
                  ".CarbonAccessHelper");

            // The conditional expression caches Class objects in static fields the first time they
            // are needed. The same pattern is used for macXHostClass below.
            accessHelperCtor =
               accessHelper.getConstructor(
                  new Class[] { (runnableClass != null) ? runnableClass
                                                        : (runnableClass =
                                                           classForName(
                                                              "java.lang.Runnable")) });
         } catch (Throwable throwable) {
            // Both are reset, so the constructor's null check sees failure even if the lookup got
            // partway through before throwing.
            carbonInvoke = null;
            accessHelperCtor = null;

            Debug.message(
               (macXHostClass != null) ? macXHostClass
                                       : (macXHostClass =
                                          classForName(
                                             "com.dormelio.groupware.appshare.module.macosx" +
                                             ".MacXHost")),
               "<clinit>",
               "Failed to load QT4J Carbon helpers: " + Debug.getStackTrace(throwable));
         }
      }

      try {
         System.loadLibrary(JNI_LIB_NAME);

         try {
            // libLoaded becomes true only after the first native call succeeds. A library that
            // loads but rejects the framework type counts as not loaded.
            setCocoaFrameworkNative(usingCocoa);
            libLoaded = true;
         } catch (Throwable throwable) {
            libLoaded = false;
            Debug.exception(
               (macXHostClass != null) ? macXHostClass
                                       : (macXHostClass =
                                          classForName(
                                             "com.dormelio.groupware.appshare.module.macosx" +
                                             ".MacXHost")),
               "<clinit>", throwable, true,
               "Could not set native framework type: cocoa=" + usingCocoa);
         }
      } catch (Throwable throwable) {
         libLoaded = false;

         // A load failure is logged only when the host debug flag is on. Otherwise, only isLoaded
         // reveals it.
         if (AppShareDebug.HOST.show()) {
            Debug.message(
               (macXHostClass != null) ? macXHostClass
                                       : (macXHostClass =
                                          classForName(
                                             "com.dormelio.groupware.appshare.module.macosx" +
                                             ".MacXHost")),
               "<clinit>",
               "Failed to load native library: " + JNI_LIB_NAME + '\n' +
               Debug.getStackTrace(throwable));
         }
      }
   }

   /** Returns true if the native library is loaded */
   public static boolean isLoaded() {
      return (libLoaded);
   }

   /**
    * Thread for calling native functions for scanning and shipping of updated
    * screen tiles.
    */
   private Thread tileScanner = null;

   /**
    * Object for input injection into native host code.
    */
   private RobotEventInjector injector = null;

   /**
    * Sharing mode; 3 means application sharing
    */
   private int mode = 0;

   /** Remote sharing state */
   private boolean sharing = false;

   /** Background colour as 15-bit RGB */
   private short bkgCol = 0;

   /** Colour reduction mode */
   private int colReduceMode = 2;

   /** Tile history cache size */
   private int cacheLen = 0x7fff;

   /** Excluding menu bar */
   private boolean excludeMenuBar = true;

   /** Using OpenGL textures acceleration */
   private boolean useOpenGL = canUseOpenGL;

   /** JCheckBoxMenuItem for toggling OpenGL usage */
   private JCheckBoxMenuItem openGLCheckBox =
      new CCheckBoxMenuItem(
         i18n.getString("MacXHost.useOpenGLCheckBox"));

   //------------------------------------------------------------------------

   /**
    * Creates a {@code MacXHost} for application sharing.
    *
    * @exception Exception if the native hosting library is not available or
    *            cannot be initialized.
    */
   public MacXHost()
      throws Exception {
      // The checkbox mirrors useOpenGL. A change takes effect at the next initializeNative, not on
      // a running show.
      openGLCheckBox.setSelected(useOpenGL);
      openGLCheckBox.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               useOpenGL = openGLCheckBox.isSelected();
            } // end actionPerformed()
         }); // end ActionListener()

      // The order of checks is library, then Carbon helpers, then one-time init. Init must not run
      // unless both of the first two are available.
      if (!isLoaded()) {
         // ----------------------------------------------------------------
         // The native library could not be loaded; we won't do anything.
         // ----------------------------------------------------------------
         throw new RuntimeException(
            "AppShare hosting is not available: native library is not loaded.");
      }

      if (!usingCocoa && ((carbonInvoke == null) || (accessHelperCtor == null))) {
         // ----------------------------------------------------------------
         // Couldn't load the QT4J Carbon helpers; we won't do anything.
         // ----------------------------------------------------------------
         throw new RuntimeException(
            "AppShare hosting is not available: QT4J Carbon helpers failed to load.");
      }

      // Fast path on the volatile flag. initializeLibrary rechecks under the class lock.
      if (!libInited) {
         initializeLibrary();
      }
   } // end MacXHost() constructor

   /** Returns the capabilities of this module */
   public int getCapabilities() {
      return (3);
   } // end getCapabilities()

   /** Indicate that exclusion of the menu bar is supported on Mac OS X */
   public boolean isExcludeMenuBarSupported() {
      return (true);
   } // end isExcludeMenuBarSupported()

   /** Adds the settings UI for Mac OS X hosting */
   public void updateUI(AppShareModule.UIElementList list) {
      if (AppShareDebug.UI.show()) {
         Debug.message(this, "updateUI", "canUseOpenGL=" + canUseOpenGL);
      }

      list.addItem(canUseOpenGL, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, openGLCheckBox);
      // Disabled while showing, since the OpenGL choice is passed to native code only when a show
      // starts.
      openGLCheckBox.setEnabled(!isShowing());
   } // end updateUI()

   /** Removes the UI if the module has been replaced or deleted. */
   public void removeUI(Module module, ModularApp app) {
      app.removeInterfaceItem(module, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, openGLCheckBox);
   } // end removeUI()

   public Rectangle[] getWindowRects() {
      // Native window queries are refused on the Swing thread, like the other native calls that
      // check for it.
      if (SwingUtilities.isEventDispatchThread()) {
         throw new RuntimeException("Cannot call from Swing thread");
      }

      return getWindowListNative();
   } // end getWindowRects()

   public Object[] getApplicationList(Object[] prevList, String me) {
      // The native list uses the localized name for the Blue Box entry.
      Object[] list = getApplicationListNative(i18n.getString("MacXHost.blueBoxName"));

      if (prevList == null) {
         return list;
      }

      // If the contents are unchanged, the caller's own array is returned. Callers can then detect
      // "no change" by reference. Any difference in length or elements returns the new list.
      if (prevList.length != list.length) {
         return list;
      }

      for (int ix = 0; ix < list.length; ix++) {
         if (!list[ix].equals(prevList[ix])) {
            return list;
         }
      }

      return prevList;
   } // end getApplicationList()

   public Rectangle getAppDisplayBounds(Object[] appList) {
      long[] procs      = getProcessIDs(appList);
      // Bounds are computed from the apps' process serial numbers and honor the current menu bar
      // exclusion setting.
      Rectangle r       = getApplicationBoundsNative(procs, excludeMenuBar);
      return r;
   }

   public void setBackgroundColor(Color colour) {
      // Mac only supports 15 bits so strip off 3 bits
      int blue5         = colour.getBlue() >> 3;
      int green5        = colour.getGreen() >> 3;
      int red5          = colour.getRed() >> 3;
      // Packs 5 bits per channel as 0RRRRRGGGGGBBBBB. For example, Color(255, 128, 0) gives
      // red5=31, green5=16, blue5=0, which is (31<<10)|(16<<5)|0 = 32256 (0x7E00). The value takes
      // effect at the next initializeNative call.
      bkgCol            = (short) ((red5 << 10) | (green5 << 5) | blue5);
   }

   public void setHistoryCount(int historyCnt) {
      // Stored only. It is used at the next start.
      cacheLen = historyCnt;
   }

   public void setColorReduction(int reduceMode) {
      colReduceMode = reduceMode;
      // Applied to native code immediately, and also kept for the next initializeNative.
      setColourReductionModeNative(reduceMode);
   }

   public void setExcludeMenuBar(boolean exclude) {
      excludeMenuBar = exclude;
   } // end setExcludeMenuBar()

   /**
    * Get the current state of the exclude menubar option.
    */
   public boolean getExcludeMenuBar() {
      return (excludeMenuBar);
   } // end getExcludeMenuBar()

   public void showRegion(final Rectangle rgn) {
      if (SwingUtilities.isEventDispatchThread()) {
         throw new RuntimeException("Cannot start AppShare hosting from Swing thread.");
      }

      // An empty region is rejected before the start/stop lock is taken.
      if (rgn.isEmpty()) {
         Debug.message(this, "showRegion", "Empty AppSharing region.");
         throw new RuntimeException("Empty AppSharing region.");
      }

      // The debug lock markers bracket the monitor. showRegion, showApplications, setSharing and
      // stop all serialize on this instance.
      Debug.lockEnter(this, "showRegion", "Start/Stop Lock", this);

      try {
         synchronized (this) {
            if (isShowing()) {
               Debug.message(this, "showRegion", "AppSharing already running.");
               throw new RuntimeException("AppSharing already running.");
            }

            // Cleared before starting, so a failed start leaves isShowing false.
            tileScanner = null;
            mode = 0;

            try {
               initializeNative(bkgCol, cacheLen, colReduceMode, excludeMenuBar,
                                useOpenGL);

               Thread tmp =
                  new WorkerThread(
                     new Runnable() {
                        public void run() {
                           try {
                              if (AppShareDebug.HOST.show()) {
                                 Debug.message(
                                    this, "run",
                                    "entering startRegionNative: " + rgn
                                    + (useOpenGL ? " using OpenGL" : ""));
                              }

                              startRegionNative(rgn.x, rgn.y, rgn.width, rgn.height);
                           } catch (Throwable t) {
                              Debug.exception(this, "run", t, true);
                              // If the native start throws, the failure is logged and a shutdown
                              // is reported to listeners. It does not propagate back to the caller
                              // of showRegion.
                              fireShutDown(4);
                           } finally {
                              if (AppShareDebug.HOST.show()) {
                                 Debug.message(this, "run", "exited startRegionNative.");
                              }
                           }
                        }
                     }, "AppSharingTileScanner-Region");
               // A daemon thread, so a running scanner doesn't keep the JVM alive.
               tmp.setDaemon(true);
               tmp.start();
               // Published only after start(), so isShowing never sees a thread that hasn't been
               // started.
               tileScanner = tmp;
            } catch (RuntimeException rex) {
               Debug.exception(this, "showRegion", rex, true);
               throw rex;
            } catch (Throwable t) {
               Debug.exception(this, "showRegion", t, true);
               throw new RuntimeException("Failed to start AppSharing: " + t);
            }
         }
      } finally {
         Debug.lockLeave(this, "showRegion", "Start/Stop Lock", this);
      }
   }

   public void showApplications(final Object[] appList, final boolean raise) {
      if (SwingUtilities.isEventDispatchThread()) {
         throw new RuntimeException("Cannot start AppShare hosting from Swing thread.");
      }

      Debug.lockEnter(this, "showApplications", "Start/Stop Lock", this);

      try {
         synchronized (this) {
            if (isShowing()) {
               Debug.message(
                  this, "showApplications", "AppSharing already running.");
               throw new RuntimeException("AppSharing already running.");
            }

            tileScanner = null;

            // Checked inside the lock, after tileScanner is cleared, so a rejected list leaves
            // isShowing false.
            if ((appList == null) || (appList.length == 0)) {
               Debug.message(
                  this, "showApplications", "Empty AppSharing application list.");
               throw new RuntimeException("Empty AppSharing application list.");
            }

            // Each entry must be a MacXAppInfo, or the cast throws ClassCastException.
            final long[] procs = getProcessIDs(appList);
            mode = 3;

            if ((appList == null) || (appList.length == 0)) {
               Debug.message(
                  this, "showApplications",
                  "Invalid AppSharing process ID list.");
               throw new RuntimeException("Invalid AppSharing process ID list.");
            }

            // Sharing Classic apps with the menu bar included asks the user. Answering No turns
            // menu bar exclusion on for this start and for every later one, because the field
            // itself is changed.
            if (appsIncludesClassic(appList) && !excludeMenuBar) {
               int which =
                  ModalDialog.showConfirmDialog(
                     appFrame, i18n.getString("MacXHost.classicMenuMessage"),
                     i18n.getString("MacXHost.classicMenuTitle"),
                     JOptionPane.YES_NO_OPTION);

               if (which == JOptionPane.NO_OPTION) {
                  excludeMenuBar = true;
               }
            }

            try {
               initializeNative(bkgCol, cacheLen, colReduceMode, excludeMenuBar,
                                useOpenGL);

               Thread tmp =
                  new WorkerThread(
                     new Runnable() {
                        public void run() {
                           try {
                              if (AppShareDebug.HOST.show()) {
                                 StringBuffer appNames = new StringBuffer(256);

                                 for (int ix = 0; ix < appList.length; ix++) {
                                    if (appNames.length() > 0) {
                                       appNames.append(", ");
                                    }

                                    appNames.append(appList[ix]);
                                 }

                                 Debug.message(
                                    this, "run",
                                    "entering startAppNative: " +
                                    appNames.toString()
                                    + (excludeMenuBar ? ", Excluding menu bar" : "") +
                                    (useOpenGL ? ", using OpenGL" : "") +
                                    (raise ? ", raising windows" : ""));
                              }

                              startAppNative(procs, raise);
                           } catch (Throwable t) {
                              Debug.exception(this, "run", t, true);
                              fireShutDown(4);
                           } finally {
                              if (AppShareDebug.HOST.show()) {
                                 Debug.message(this, "run", "exited startAppNative.");
                              }
                           }
                        }
                     }, "AppSharingTileScanner-Apps");
               tmp.setDaemon(true);
               tmp.start();
               tileScanner = tmp;
            } catch (RuntimeException rex) {
               Debug.exception(this, "showApplications", rex, true);
               throw rex;
            } catch (Throwable t) {
               Debug.exception(this, "showApplications", t, true);
               throw new RuntimeException("Failed to start AppSharing: " + t);
            }
         }
      } finally {
         Debug.lockLeave(this, "showApplications", "Start/Stop Lock", this);
      }
   } // end showApplications()

   public boolean isShowing() {
      Thread tmp = tileScanner;

      // isShowing is true only while the scanner thread is alive. A scanner that has ended on its
      // own counts as not showing, even with the field still set.
      if (tmp == null) {
         return false;
      }

      return (tmp.isAlive());
   }

   public boolean isSharing() {
      // Sharing state is defined by the presence of an injector.
      return (injector != null);
   }

   public void setSharing(boolean on) {
      if (AppShareDebug.HOST.show()) {
         Debug.message(this, "setSharing", "sharing=" + on);
      }

      Debug.lockEnter(this, "setSharing", "Start/Stop Lock", this);

      try {
         synchronized (this) {
            if (on) {
               // Sharing requires an active show. Turning it on twice keeps the existing injector.
               if (!isShowing()) {
                  throw new IllegalStateException(
                     "App show not enabled before sharing turned on.");
               }

               // ----
               // Create an input injector, we're starting/restarting sharing.
               // ----
               if (injector == null) {
                  injector = new RobotEventInjector();
               }
            } else {
               // ----
               // Release input injector, sharing is being turned off.
               // ----
               releaseRobot();
            }
         }
      } finally {
         Debug.lockLeave(this, "setSharing", "Start/Stop Lock", this);
      }
   }

   public void stop() {
      if (SwingUtilities.isEventDispatchThread()) {
         throw new RuntimeException("Cannot stop AppShare hosting from Swing thread.");
      }

      Debug.lockEnter(this, "stop", "Start/Stop Lock", this);

      try {
         synchronized (this) {
            Thread tmp = tileScanner;
            // The field is cleared first, so isShowing reports false as soon as stop begins, even
            // while the old thread is still being joined.
            tileScanner = null;

            long waitStart = System.currentTimeMillis();
            // There is a 5 second total budget for the scanner to die. Each join waits at most
            // 1000 ms, so this comes to about five rounds. The do-while always runs at least one
            // round, and dt is recomputed at the end of each round.
            long waitUntil = waitStart + 5000L;
            long dt        = waitUntil + 1;

            do {
               // -------------------------------------------------------------
               // Signal the TileScanner to stop and join it with a 1,000 ms
               // timeout. If that throws, pause briefly so the loop doesn't
               // spin. Repeat until the TileScanner has died or 5 seconds
               // have passed.
               // -------------------------------------------------------------
               try {
                  // This runs inside the same monitor. setSharing re-enters it, which Java
                  // permits, and drops the injector before stopNative signals the scanner.
                  setSharing(false);
                  stopNative();

                  // ----------------------------------------------------------
                  // Joining the TileScanner from its own thread can't succeed,
                  // so give up waiting.
                  // ----------------------------------------------------------
                  if (tmp == Thread.currentThread()) {
                     Debug.message(
                        this, "stop",
                        "WARNING: called from TileScanner thread!\n" +
                        Debug.getStackTrace(new RuntimeException()));
                     break;
                  }

                  if (tmp != null) {
                     tmp.join(1000);
                  }
               } catch (Throwable ex) {
                  if (AppShareDebug.HOST.show()) {
                     Debug.message(
                        this, "stop",
                        "Thread.join failed: " + Debug.getStackTrace(ex));
                  }

                  // Elapsed is measured from the start of this round. A failure within 200 ms
                  // sleeps for 250 - elapsed, which is between 51 and 250 ms, so a join that keeps
                  // throwing can't spin the loop.
                  long elapsed = System.currentTimeMillis() - waitStart;

                  if (elapsed < 200)
                  {
                     try {
                        Thread.sleep(250 - elapsed); // don't spin the loop 
                     } catch (Throwable ignored) {
                     }
                  }
               } // end try/catch for Thread join

               waitStart = System.currentTimeMillis();
               dt        = (waitUntil - waitStart);
            } while ((dt > 1) && (tmp != null) && tmp.isAlive());

            // Whether or not the scanner died, stop continues, and terminateNative still runs
            // below.
            if ((tmp != null) && tmp.isAlive()) {
               Debug.exception(
                  this, "stop", new RuntimeException("TileScanner ignored STOP"),
                  true, tmp.toString());
            }

            terminateNative();

            // ----
            // Clean up the input injector.
            // ----
            releaseRobot();
         }
      } finally {
         Debug.lockLeave(this, "stop", "Start/Stop Lock", this);
      }
   }

   /** Release the input injector */
   protected void releaseRobot() {
      // Safe to call repeatedly. It disposes at most once and always leaves injector null.
      if (injector != null) {
         injector.dispose();
      }

      injector = null;
   } // end releaseRobot()

   public void pauseSending() {
      pauseNative();
   }

   public void resumeSending() {
      resumeNative();
   }

   public void flush() {
      flushNative();
   }

   public void resend(Rectangle rgn) {
      resendNative(rgn.x, rgn.y, rgn.width, rgn.height);
   }

   public void resend() {
      // x and y are Integer.MIN_VALUE / 2 (-1073741824) and width and height are
      // Integer.MAX_VALUE, so x + width is 1073741823 and the native side gets an area covering
      // every screen coordinate without int overflow.
      resendNative(Integer.MIN_VALUE / 2, Integer.MIN_VALUE / 2, Integer.MAX_VALUE,
                   Integer.MAX_VALUE);
   }

   //------------------------------------------------------------------------
   // Input injection commands.
   //------------------------------------------------------------------------

   public void buttonInput(ButtonInputEvent e) {
      if (!isSharing()) {
         return;
      }

      // Filled in by native code. -1,-1 remains only if native code leaves the point untouched.
      Point mousePos = new Point(-1, -1);

      getGlobalMousePos(mousePos);

      // Clicks are injected only when the pointer is currently over a shared pixel. Because this
      // path queries native state, it throws on the Swing thread.
      if (!isPointShared(mousePos.x, mousePos.y)) {
         return;
      }

      // Read the field once into a local. setSharing(false) or stop may null it from another
      // thread between the check and the call.
      final RobotEventInjector localInjector = injector;
      if (localInjector != null) {
         localInjector.buttonInput(e.getButton(), e.getPressed());
      }
   } // end buttonInput()

   public void keyInput(KeyInputEvent e) {
      if (!isSharing()) {
         return;
      }

      int kcode     = e.getKeyCode();
      char glyph    = e.getUnicode();
      boolean down  = e.getPressed();

      // Mode 3 is application sharing.
      if (mode == 3) {
         if (!isFrontAppSharedNative()) {
            return;
         }
      } else if (!frontIntersectsRegionNative()) {
         return;
      }

      final RobotEventInjector localInjector = injector;
      if (localInjector != null) {
         localInjector.keyInput(kcode, glyph, down);
      }
   } // end keyInput()

   public void mouseMoved(MouseMoveEvent e) {
      if (!isSharing()) {
         return;
      }

      if (!isPointShared(e.getX(), e.getY())) {
         return;
      }

      final RobotEventInjector localInjector = injector;
      if (localInjector != null) {
         localInjector.mouseMoved(e.getX(), e.getY());
      }
   } // end mouseMoved()

   public void scrollWheelMoved(ScrollWheelEvent ev) {
      if (!isSharing()) {
         return;
      }

      // Mode 3 is application sharing.
      if (mode == 3) {
         if (!isFrontAppSharedNative()) {
            return;
         }
      } else if (!frontIntersectsRegionNative()) {
         return;
      }

      final RobotEventInjector localInjector = injector;
      if (localInjector != null) {
         // The native wheel sign is reversed on this platform, so an amount of 3 is injected as
         // -3.
         localInjector.scrollWheel(MOUSE_WHEEL_SIGN_REVERSED
                                   ? -ev.getAmount() : ev.getAmount());
      }
   } // end scrollWheelMoved()

   //------------------------------------------------------------------------

   /**
    * Runs the one-time initialization of the native library on the Carbon
    * thread.
    */
   private static void initializeLibrary()
      throws Exception {
      Class hostClass =
         (macXHostClass != null) ? macXHostClass
                                 : (macXHostClass =
                                    classForName(
                                       "com.dormelio.groupware.appshare.module.macosx" +
                                       ".MacXHost"));

      int libVersion = 0;

      // The check and the whole initialization run under the class lock. The flag is set only
      // after the native work completes, so later callers wait for it and a failed init is
      // retried.
      synchronized (hostClass) {
         if (libInited) {
            return;
         }

      try {
         libVersion = getVersionNative();
      } catch (Throwable t) {
         // The packed version keeps major in bits 16 and up, minor in bits 8-15 and patch in bits
         // 0-7. If the library can't report a version, this gives 2 << 16 = 131072, which is
         // logged as "2.0.0".
         libVersion = LIB_DEFAULT_VERSION << 16;
      }

      // The shifts unpack the same layout. For example, 0x020105 logs as 2.1.5.
      Debug.message(
         "MacXHost: " + "loaded native AppShare hosting lib, version: " +
         (libVersion >> 16) + "." + ((libVersion >> 8) & 0xff) + "." +
         (libVersion & 0xff));

      final Integer revealLock    = (Integer) ModalDialog.getRevealLock();
      final MacCommonBase.CarbonLock cLock = MacCommonBase.getCarbonLock();

      Runnable initializer =
         new Runnable() {
            public void run() {
               int modalRevealLockAddr = 0;

               // A null reveal lock is passed to native code as address 0.
               if (revealLock != null) {
                  modalRevealLockAddr = revealLock.intValue();
               }

               initializeLibraryNative(modalRevealLockAddr);
            }
         };

      // Under Cocoa the initializer runs directly under the Carbon lock. Otherwise it is wrapped
      // in a CarbonEventClient and handed to the static invokeCarbonEventClient, which is why this
      // needs the reflective helpers checked in the constructor.
      if (usingCocoa) {
         cLock.runCarbon(initializer);
      } else {
         Runnable action =
            new Runnable() {
               public void run() {
                  cLock.runCarbon(initializer);
               } // end run()
            }; // end Runnable

         // ----------------------------------------------------------------
         // Create a Carbon event client from QT4J to run the init.
         // ----------------------------------------------------------------
         Object eventClient = accessHelperCtor.newInstance(new Object[] { action });

         // ----------------------------------------------------------------
         // Install the client, which runs our action.
         // ----------------------------------------------------------------
         carbonInvoke.invoke(null, new Object[] { eventClient });
      }

      libInited = true;
      }
   } // end initializeLibrary()

   /**
    * Get the current position of the pointer in global coordinates. This
    * position is valid only at the time of the call and may change by the
    * time the native host code can act on it.
    *
    * @param pos recieves the location within the global coordinate space of the
    *        pointer.
    */
   private void getGlobalMousePos(Point pos) {
      if (SwingUtilities.isEventDispatchThread()) {
         throw new RuntimeException("Cannot call from Swing thread");
      }

      getGlobalMousePosNative(pos);
   }

   /**
    * Returns {@code true} if the specified location in global display
    * coordinates contains a surface pixel location to be shared; otherwise
    * {@code false}.
    *
    * @param x the x offset from the left edge of the virtual screen, in pixels.
    * @param y the y offset from the top edge of the virtual screen, in pixels.
    *
    * @return {@code true} if the location is a shared pixel on the surface;
    *         {@code false} otherwise.
    */
   private boolean isPointShared(int x, int y) {
      if (SwingUtilities.isEventDispatchThread()) {
         throw new RuntimeException("Cannot call from Swing thread");
      }

      return isPointSharedNative(x, y);
   } // end isPointShared()

   /**
    * Returns an array of process ID values that correspond to the list of
    * {@link MacXAppInfo} instances given as input.
    *
    * @param list the list of AppShare application instances for which process
    *        ID values are desired.
    */
   private long[] getProcessIDs(Object[] list) {
      // The result has the same length as the input and keeps its order.
      long[] result = new long[list.length];

      for (int ix = 0; ix < list.length; ix++) {
         result[ix] = ((MacXAppInfo) list[ix]).getProcessSerial();
      }

      return result;
   }

   /**
    * Returns true if the list of application instances provided incorporates at
    * least one Blue Box "Classic Mac OS" application window.
    *
    * @param list the list of AppShare application instances to be checked for
    *        BlueBox-Classic instances.
    */
   private boolean appsIncludesClassic(Object[] list) {
      // An empty list returns false.
      for (int ix = 0; ix < list.length; ix++) {
         if (((MacXAppInfo) list[ix]).isClassic()) {
            return (true);
         }
      }

      return (false);
   } // end appsIncludesClassic()

   //========================================================================
   // JNI Interface
   //========================================================================

   private static native int getVersionNative();
   private static native void setCocoaFrameworkNative(boolean cocoa);
   private static native void initializeLibraryNative(int revealLockAddr);
   private static native void finalizeLibraryNative();
   private native Rectangle[] getWindowListNative();
   private native Object[] getApplicationListNative(String blueBoxName);
   private native Rectangle getApplicationBoundsNative(long[] procs, boolean excludeMenuBar);
   private native void initializeNative(short bkgCol, int cacheLen,
                                        int colReduceMode, boolean excludeMenuBar,
                                        boolean useOpenGL);
   private native void terminateNative();
   private native void setColourReductionModeNative(int reduceMode);
   private native void startRegionNative(int x, int y, int width, int height);
   private native void startAppNative(long[] procs, boolean raise);
   private native void stopNative();
   private native void pauseNative();
   private native void resumeNative();
   private native void resendNative(int x, int y, int width, int height);
   private native void flushNative();
   private native void getGlobalMousePosNative(Point pos);
   private native boolean isPointSharedNative(int x, int y);
   private native boolean isFrontAppSharedNative();
   private native boolean frontIntersectsRegionNative();

   /* Looks up a class by name, rethrowing a missing class as an error. */
   static Class classForName(String className) {
      // Turns the checked exception into an error, so the lookup can be used inside the
      // field-caching conditional expressions.
      try {
         return (Class.forName(className));
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   } // end classForName
} // end class MacXHost
