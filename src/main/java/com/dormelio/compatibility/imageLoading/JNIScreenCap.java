package com.dormelio.compatibility.imageLoading;

import com.dormelio.gui.GUIDebug;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

/**
 * A public interface class for native screen image capture. To determine support for screen image capture, call
 * <code>isAvailable()</code>
 */
public abstract class JNIScreenCap
{
    /** Default protected empty constructor */
    protected JNIScreenCap() {}

    /**
     * Indicate whether screen image capture is available.
     *
     * @return true if screen image capture is available
     */
    public static boolean isAvailable()
    {
        // instance is null when no implementation could be loaded, which reports false.
        return instance != null && instance.isCaptureAvailable();
    }

    /**
     * Quick access to get the desktop size
     *
     * @return Dimension for the desktop's extent
     */
    public static Dimension getDesktopSize()
    {
        // The subclass fills the passed rectangle in place. Without an instance the size is 0x0.
        Rectangle area = new Rectangle();

        // If SnapShot is not valid return calculations as empty
        if(instance == null)
            return new Dimension();

        // Perform the calculations
        instance.getDesktopArea(area);
        return area.getSize();
    }

    /**
     * Quick access to get the desktop logical origin
     *
     * @return Point with the desktop's logical origin
     */
    public static Point getDesktopOrigin()
    {
        // Without an instance the origin is (0,0), the same as for a desktop that starts at zero.
        Rectangle area = new Rectangle();

        // If SnapShot is not valid return calculations as empty
        if(instance == null)
            return new Point();

        // Perform the calculations
        instance.getDesktopArea(area);
        return area.getLocation();
    }

    /**
     * Quick access to get the desktop bounds
     *
     * @return Rectangle which represents the bounds
     */
    public static Rectangle getDesktopArea()
    {
        // The same rectangle the subclass filled is returned, so each call gets its own object.
        Rectangle area = new Rectangle();

        // If SnapShot is not valid return calculations as empty
        if(instance == null)
            return new Rectangle();

        // Perform the calculations
        instance.getDesktopArea(area);
        return area;
    }

    /**
     * Quick access for getting desktop coordinates for logical devices
     */
    public static Rectangle[] getScreenRects()
    {
        // If SnapShot is not valid return calculations as empty
        if(instance == null)
            return new Rectangle[0];

        // Perform the calculations
        return instance.getDeviceRects();
    }

    /**
     * Get screen pixel data
     *
     * @param x      x-coordinate of the screen region
     * @param y      y-coordinate of the screen region
     * @param w      width of the screen region
     * @param h      height of the screen region
     * @param pixels pre-allocated array for storing pixel values
     * @return 0 for success, non-zero for failure
     */
    public static int getPixels(int x, int y, int w, int h, int[] pixels)
    {
        // Returns 1 (failure) without touching pixels when there is no instance. The caller must
        // size pixels to at least w * h.
        if(instance == null)
            return 1;

        // Get the pixel data
        return instance.getPixelData(x, y, w, h, pixels);
    }

    /**
     * Get screen pixel data
     *
     * @param rect   rectangle of the screen region
     * @param pixels pre-allocated array for storing pixel values
     * @return 0 for success, non-zero for failure
     */
    public static int getPixels(Rectangle rect, int[] pixels)
    {
        // rect must be non-null. Its fields are read before the native call.
        if(instance == null)
            return 1;

        // Get the pixel data
        return instance.getPixelData(rect.x, rect.y, rect.width, rect.height, pixels);
    }

    /**
     * Capture an image from the screen
     *
     * @param x x-coordinate of the screen region
     * @param y y-coordinate of the screen region
     * @param w width of the screen region
     * @param h height of the screen region
     * @return Image for the screen snapshot
     */
    public static Image getImage(int x, int y, int w, int h)
    {
        Image result = null;
        // Allocated before the capture is tried. For example, 800x600 needs 480,000 ints, about
        // 1.9 MB, even when capture then fails.
        int[] imgData = new int[w * h];

        // Any non-zero status leaves result null, so callers must check for null.
        if(getPixels(x, y, w, h, imgData) == 0)
        {
            Toolkit tk = Toolkit.getDefaultToolkit();
            MemoryImageSource mis =
                    new MemoryImageSource(w, h, imgData, 0, w);
            result = tk.createImage(mis);
        }

        return result;
    }

    /**
     * Capture an image from the screen
     *
     * @param rect Rectangle to capture
     * @return Image for the screen snapshot
     */
    public static Image getImage(Rectangle rect)
    {
        return getImage(rect.x, rect.y, rect.width, rect.height);
    }

    /** Indicate whether screen image capture is available */
    protected abstract boolean isCaptureAvailable();

    /** Get a Rectangle describing the desktop bounds */
    protected abstract void getDesktopArea(Rectangle rect);

    /** Get a Rectangle describing the bounds of the logical devices */
    protected abstract Rectangle[] getDeviceRects();

    /** Get screen pixel data */
    protected abstract int getPixelData(
            int x, int y, int w, int h, int[] pixels
    );

    /** Create an instance of the class. */
    private static JNIScreenCap manufacture()
    {
        JNIScreenCap result = null;
        if(GUIDebug.APP_SNAP.show())
        {
            // jniScreenCapClass has no initializer, so the value cached here during static
            // initialization is not reset afterward.
            Debug.message(
                    (jniScreenCapClass != null) ? jniScreenCapClass
                            : (jniScreenCapClass =
                                       classForName(
                                               "com.dormelio.compatibility.imageLoading.JNIScreenCap")
                            ),
                    "manufacture",
                    "Loading on platform " + Platform.getInfo()
            );
        }
        // Only the case labelled Mac OS loads a native implementation.
        switch(Platform.getOS())
        {
            // Mac OS
            case 201:
                try
                {
                    // Loading by name avoids a compile-time link to the Mac class, so other
                    // platforms load this class without it.
                    Class cap =
                            Class
                                    .forName(
                                            "com.dormelio.compatibility.imageLoading.macos.JNIMacScreenCap"
                                    );
                    result = (JNIScreenCap)cap.newInstance();
                }
                catch(Throwable t)
                {
                    // Catching Throwable keeps errors such as linkage failures from escaping
                    // manufacture(). That would otherwise fail static initialization of
                    // JNIScreenCap.
                    result = null;
                    if(GUIDebug.APP_SNAP.show())
                    {
                        Debug.exception(
                                (jniScreenCapClass != null) ? jniScreenCapClass
                                        : (jniScreenCapClass =
                                                   classForName(
                                                           "com.dormelio.compatibility.imageLoading.JNIScreenCap")
                                        ),
                                "manufacture",
                                t,
                                true,
                                "Error instantiating com.dormelio.compatibility.imageLoading.macos.JNIMacScreenCap"
                        );
                    }
                }
                break;
        }
        // Elsewhere, the stand-in on java.awt.Robot (stubs/) where it is built
        if(result == null)
        {
            try
            {
                result = (JNIScreenCap)Class.forName("com.dormelio.stubs.appshare.RobotScreenCap").newInstance();
            }
            catch(Throwable t)
            {
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns the <code>class</code> object associated with the class or interface with the given string name. Unlike
     * Class.forName(), any <code>ClassNotFoundException</code> is translated into a <code>NoClassDefFoundError</code>.
     *
     * @param className the fully qualified name of the desired class.
     * @return the <code>class</code> object for the class with the specified name.
     * @throws NoClassDefFoundError if the class can not be found.
     */
    static Class classForName(String className)
    {
        try
        {
            // A missing class becomes NoClassDefFoundError, so callers need no checked-exception
            // handling.
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /** The corresponding JNI loaded implementation class name */
    private static final String MAC_IMPLEMENTATION =
            "com.dormelio.compatibility.imageLoading.macos.JNIMacScreenCap";

    /** The instance to use */
    private static final JNIScreenCap instance = manufacture();

    /** Class reference for use in debugging */
    static Class jniScreenCapClass;
}
