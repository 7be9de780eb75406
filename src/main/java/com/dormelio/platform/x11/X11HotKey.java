package com.dormelio.platform.x11;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.platform.PlatformDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.WorkerThread;

import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * This class implements hot key support for java running on an X11
 * desktop. It is implemented using JNI to a native library.
 * </p><p>
 * Some X11-specific notes are in order about this class:
 *  <ul>
 *   <li>The debug meter <code>{@link PlatformDebug#HOT_KEYS}</code>
 *       is used for debugging.
 *   <li>The class will load a shared library named <tt>X11HotKeys</tt>.
 *       The full name of this file is system specific. On Linux/UNIX
 *       based systems the full name is <tt>libX11HotKeys.so</tt>.
 *  </ul>
 * </p>
 */
public class X11HotKey implements HotKey
{
   //***************************************************************************
   //*
   //*  Variables
   //*
   //***************************************************************************

   //
   // Constants
   //

   /** The thread that runs the actions of all hot keys one after another. */
   private static final SerializerThread actionThread =
         new SerializerThread("X11HotKey Action Thread");


   /** A reference to the thread that processes X11 events. */
   private static Thread xEventThread = null;

   /** The key code to match against. */
   private int keyCode = 0;

   /** The mask of keyboard modifiers to match against. */
   private int modifiers = 0;

   /** The code to run when this hot key is invoked. */
   private Runnable action = null;

   /** Is the hot key is enabled. */
   private boolean enabled = true;

   /** Is the OS hot key valid? */
   private boolean valid = false;

   /** Has the dispose() method not yet been called on this object? */
   private boolean needsDispose = true;


   //***************************************************************************
   //*
   //*  Methods
   //*
   //***************************************************************************

   static
   {
      // The library must be loaded before any native method is called, including
      // setDebugModeNative a few lines below.
      System.loadLibrary("X11HotKeys");
      // Keeps the native debug flag in step with the debug meter whenever the meter changes.
      PlatformDebug.HOT_KEYS.addPropertyChangeListener(new PropertyChangeListener()
         {
            public void propertyChange(PropertyChangeEvent ev)
            {
               setDebugMode(PlatformDebug.HOT_KEYS.show());
            }
         });
      // Pushes the current meter state once, because the listener only reacts to later changes.
      setDebugMode(PlatformDebug.HOT_KEYS.show());

      //
      // Start up the event processing thread and wait briefly until it runs.
      //
      xEventThread =
         new WorkerThread("X11 HotKey Event Thread")
            {
               public void run()
               {
                  if (PlatformDebug.HOT_KEYS.show())
                     Debug.message(this, "run", "X11 HotKey event thread starting");
                  // Signals the waiting static initializer that the thread is running. This uses
                  // the same monitor it waits on.
                  synchronized(this)
                  {
                     notify();
                  }
                  // Runs the native event loop on this thread. When it returns the thread ends,
                  // and register, unregister and shutdown see that through isAlive().
                  processEventsNative();
                  if (PlatformDebug.HOT_KEYS.show())
                     Debug.message(this, "run", "X11 HotKey event thread exiting");
               }
            };
      // The monitor is taken before start(), so the thread cannot notify before wait() has begun.
      // The thread blocks at its synchronized block until wait() releases the monitor.
      synchronized(xEventThread)
      {
         // Daemon, so the event thread never keeps the JVM alive on its own.
         xEventThread.setDaemon(true);
         xEventThread.start();
         try
         {
            // Waits at most one second. If no notify arrives in that time, class setup continues
            // anyway, and any exception from the wait is ignored.
            xEventThread.wait(1000);
         }
         catch(Throwable x) { }
      }
   }

   /**
    * Disconnects from the operating system's hot key facilities if the
    * event processing thread is still running.
    */
   public static void shutdown()
   {
      // The native shutdown is only attempted while the event thread is alive.
      if (xEventThread != null && xEventThread.isAlive())
         shutdownNative();
   }


   /**
    * Creates a new hot key instance.
    *
    * @param keyCode The key code of the key to match against.
    * @param modifiers The keyboard modifiers this key is bound to.
    * @param action The code to run when this hot key is invoked.
    *
    * @see com.dormelio.platform.Platform#getKeystrokeText(int, int)
    */
   public X11HotKey(int keyCode, int modifiers, Runnable action)
   {
      this.keyCode = keyCode;
      this.modifiers = modifiers;
      this.action = action;
      // Registration happens at construction. It throws RuntimeException if the event thread is
      // not alive, and leaves valid false if the native call refuses the key.
      register();
   }


   /**
    * Gets a string representation of the HotKey
    *
    * @return A String representation of the HotKey
    */
   public String toString()
   {
      return(getClass().getName() + ": " +
             "key=" + KeyEvent.getKeyText(keyCode) +
             " mod=" + KeyEvent.getKeyModifiersText(modifiers) +
             " valid=" + valid +
             " enabled=" + enabled +
             " action=" + action);
   }


   /**
    * Called by the garbage collector on an object when the garbage
    * collector detects that it is no longer referenced.
    */
   protected void finalize()
   {
      // Releases the OS registration if the object is collected without an explicit dispose().
      // dispose() does nothing the second time, so both paths may run.
      dispose();
   }

   /**
    * Gets the key code of this hot key.
    *
    * @return The key code of this hot key.
    */
   public int getKeyCode()
   {
      return(keyCode);
   }


   /**
    * Gets the modifiers of this hot key.
    *
    * @return The modifiers of this hot key.
    */
   public int getModifiers()
   {
      return(modifiers);
   }


   /**
    * Returns a user readable description of this key combination.
    *
    * @return the keystroke description..
    */
   public String getKeyDesc()
   {
      return(Platform.getKeystrokeText(keyCode, modifiers));
   }


   /**
    * Tells whether this key has a proper action assigned to it.
    *
    * @return <code>true</code> if the key has a bound action.
    */
   public boolean hasAction()
   {
      return(action != null);
   }


   /**
    * Sets the action to be performed when this combination of keys is
    * pressed.
    *
    * @param action the new action to perform.
    */
   public void setAction(Runnable action)
   {
      this.action = action;
   }


   /**
    * Causes this hot key to perform the action assigned to it.  The
    * action is run through the SerializerThread.  If the hot key is
    * disabled or has no action assigned this method does nothing.
    */
   public void runAction()
   {
      // Disabling only suppresses the action; the OS registration stays in place.
      if (enabled && action != null)
      {
         if (PlatformDebug.HOT_KEYS.show())
            Debug.message(this, "runAction", "firing hot key: " + toString());
         // All hot keys share one serializer thread, so actions never overlap, and a slow action
         // delays the ones queued after it.
         actionThread.invokeLater(action);
      }
   }


   /**
    * Tells whether this hot key is also currently enabled.
    *
    * @return <code>true</code> if the key is enabled.
    */
   public boolean isEnabled()
   {
      return(enabled);
   }


   /**
    * Sets whether this hot key should perform its action.
    *
    * @param enabled  <code>true</code> if the key should be enabled.
    */
   public void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }


   /**
    * Tells whether this hot key is actually registered with the OS.
    *
    * @return <code>true</code> if the key is valid.
    */
   public boolean isValid()
   {
      return(valid);
   }


   /**
    * Disposes this hot key and its action.  After a hot key has been
    * disposed no further actions or OS events will occur.
    */
   public void dispose()
   {
      //
      // Free the OS resources used by this hot key.
      //
      if (needsDispose)
      {
         // unregister() throws if the event thread has stopped. In that case needsDispose stays
         // true and the key still reports itself as not disposed.
         if (valid)
            unregister();

         needsDispose = false;
      }
   }


   /**
    * Tells whether this hot key has already been disposed of.  Once a
    * dispose has occured all the event handling and action performing
    * will not occur.
    *
    * @return <code>true</code> if the operations used by this hot key
    *    have already been disposed.
    */
   public boolean isDisposed()
   {
      return(!needsDispose);
   }


   /**
    * Establish the hot key in the OS.  The key becomes valid only if the
    * native registration succeeds.
    *
    * @throws RuntimeException if the X11 event thread is not running.
    */
   private void register()
   {
      // Registering an already valid key does nothing.
      if (valid)
         return;

      if (xEventThread != null && xEventThread.isAlive())
      {
         // The class monitor serializes native registration and unregistration across all
         // instances.
         synchronized(getClass())
         {
            if (registerNative(keyCode, modifiers))
               valid = true;
         }
      }
      else
         throw new RuntimeException("X11 Event Processor is not running.");
   }


   /**
    * Invalidates this hot key.  After this method is called the
    * hot key must be discarded.
    */
   private void unregister()
   {
      if (!valid)
         return;

      if (xEventThread != null && xEventThread.isAlive())
      {
         synchronized(getClass())
         {
            // valid is cleared before the native call, so the key counts as unregistered even if
            // unregisterNative fails.
            valid = false;
            unregisterNative();
         }
      }
      else
         throw new RuntimeException("X11 Event Processor is not running.");
   }


   /**
    * Any Throwable from the native call, such as a missing native symbol, is swallowed. It is only
    * logged while the debug meter is on.
    */
   static void setDebugMode(boolean flag)
   {
      try
      {
         setDebugModeNative(flag);
      }
      catch(Throwable t)
      {
         if (PlatformDebug.HOT_KEYS.show())
            Debug.message(X11HotKey.class, "setDebugMode", Debug.getStackTrace(t));
      }
   }
   private static native void setDebugModeNative(boolean flag);

   /**
    * Instantiate a new OS based hot key.
    *
    * @return <code>true</code> if the key was registered.
    */
   private native boolean registerNative(int keyCode, int modifiers);

   /**
    * Invalidates this hot key.  After it is called the hot key
    * must not be touched.
    */
   private native void unregisterNative();

   /**
    * Processes X11 events.
    */
   private static native void processEventsNative();

   /**
    * Shuts down the X11 XEvent processor.
    */
   private static native void shutdownNative();
}
