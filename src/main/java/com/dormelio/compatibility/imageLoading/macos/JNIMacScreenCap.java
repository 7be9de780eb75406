/*
 * Captures desktop bounds, display rectangles and pixel data on Mac through the native library
 * vClassScreenCap. The static block runs once, when the class is loaded: it fetches the shared
 * Carbon lock, then loads the library. The methods report capture as available only if both steps
 * succeeded. Each capture method wraps its native call in an anonymous Runnable and passes it to
 * one of the lock's runCarbon methods.
 */
package com.dormelio.compatibility.imageLoading.macos;

import com.dormelio.compatibility.imageLoading.JNIScreenCap;
import com.dormelio.gui.GUIDebug;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.util.Debug;

import java.awt.Rectangle;

/**
 * Mac OS screen capture backed by a native library.
 *
 * @see com.dormelio.compatibility.imageLoading.JNIScreenCap
 */
public class JNIMacScreenCap extends JNIScreenCap
{
    private static boolean libLoaded = false;
    private static MacCommonBase.CarbonLock carbLock = null;

    static
    {
        try
        {
            // The lock is fetched before the library is loaded, so if this call throws, carbLock
            // stays null and libLoaded stays false.
            carbLock = MacCommonBase.getCarbonLock();
            System.loadLibrary("vClassScreenCap");
            libLoaded = true;
        }
        catch (Throwable ex)
        {
            // Catching Throwable also covers the UnsatisfiedLinkError that loadLibrary can throw,
            // since that is an Error, not an Exception.
            libLoaded = false;
            if (GUIDebug.APP_SNAP.show())
                Debug.exception("JNIMacScreenCap","<<static>>",ex,true);
        }
    }


    protected boolean isCaptureAvailable()
    {
        return libLoaded;
    }

    protected void getDesktopArea(final Rectangle area)
    {
        carbLock.runCarbon(new Runnable()
            {
                public void run()
                {
                    getDesktopAreaNative(area);
                }
            });
    }

    protected Rectangle[] getDeviceRects()
    {
        // The anonymous class keeps the native array in its result field so that runCarbonObj can
        // return it through objResult, after which it is cast back.
        return (Rectangle[])carbLock.runCarbonObj(new MacCommonBase.RunnableResult()
            {
                Object result = null;
                public void run()
                { result = getDeviceRectsNative(); }
                public Object objResult()
                { return result; }
            });
    }

    /**
     * Bad input is rejected before the native call: a negative w or h, or w*h greater than
     * pixels.length, throws IllegalArgumentException. For example, w=0 and h=5 passes both checks
     * and returns -1 without a native call.
     */
    protected int getPixelData(final int x, final int y, final int w, final int h, final int[] pixels)
    {
        // Guard against bad dimensions
        if (w < 0 || h < 0)
            throw new IllegalArgumentException("Invalid dimension " +
                                               w + "x" + h);

        // Make sure we have sufficient pixel array space
        if ((w * h) > pixels.length)
            throw new IllegalArgumentException("Insufficient array space: " +
                                               pixels.length);

        // Return immediately if nothing to do
        if (w == 0 || h == 0) return -1;

        return carbLock.runCarbonInt(new MacCommonBase.RunnableResult()
            {
                int result = 0;
                public void run()
                { result = getPixelDataNative(x,y,w,h,pixels); }
                public int intResult()
                { return result; }
            });
    }


    // NATIVE METHODS
    //
    native static void getDesktopAreaNative(Rectangle area);
    /**
     * In this class the native methods are called only from the runnables given to carbLock.
     */
    native static Rectangle[] getDeviceRectsNative();
    native static int getPixelDataNative(int x, int y, int w, int h, int[] pixels);
}
