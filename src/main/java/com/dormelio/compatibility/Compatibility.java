package com.dormelio.compatibility;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

/**
 * Static access to runtime services whose form differs between Java
 * versions: resource bundles, frame states, screen geometry, cursors, fonts
 * and event queue timing.
 */
public class Compatibility
{
    /** Frame state of a frame maximized both ways. */
    public static final int FRAME_MAXIMIZED_BOTH_STATE = Frame.MAXIMIZED_BOTH;

    /** All members are static. */
    private Compatibility()
    {
    }

    // Resources -----------------------------------------------------------

    /**
     * Loads the resource bundle <tt>name</tt> of a package, that is the file
     * <tt>&lt;package path&gt;/&lt;name&gt;.properties</tt> (or its locale
     * variants), through the class loader of the given class.
     *
     * @param pkg the package name, such as "com.dormelio.util"; "" for the
     *      unnamed package.
     * @param name the bundle name, such as "Strings".
     * @param cls the class whose loader finds the bundle.
     * @return the bundle, or <tt>null</tt> if the package has none.
     */
    public static ResourceBundle getResourceFor(String pkg, String name, Class cls)
    {
        String baseName = (pkg.length() == 0) ? name : (pkg + "." + name);
        ClassLoader loader = cls.getClassLoader();

        if (loader == null)
            loader = ClassLoader.getSystemClassLoader();

        try {
            return ResourceBundle.getBundle(baseName, Locale.getDefault(), loader,
                ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        } catch (MissingResourceException ex) {
            return null;
        }
    }

    /**
     * Writes properties to a stream with a header comment.
     *
     * @param props the properties
     * @param out the stream; it is left open
     * @param header the header comment
     * @throws IOException if writing fails
     */
    public static void storeProperties(Properties props, OutputStream out, String header)
        throws IOException
    {
        props.store(out, header);
    }

    /**
     * Decodes the %XX escapes of a URL path. Unlike form decoding, '+'
     * stays a plus sign.
     *
     * @param path the escaped path
     * @param enc the character encoding of the escaped bytes
     * @return the decoded path
     * @throws UnsupportedEncodingException if the encoding is unknown
     */
    public static String decodeURLPath(String path, String enc)
        throws UnsupportedEncodingException
    {
        return URLDecoder.decode(path.replace("+", "%2B"), enc);
    }

    // Frames --------------------------------------------------------------

    /**
     * @param frame the frame
     * @return the frame's state: <tt>Frame.NORMAL</tt>, or the bits
     *      <tt>Frame.ICONIFIED</tt> and <tt>Frame.MAXIMIZED_BOTH</tt>.
     */
    public static int getFrameState(Frame frame)
    {
        return frame.getExtendedState();
    }

    /**
     * @param frame the frame
     * @param state the new state, as returned by {@link #getFrameState(Frame)}
     */
    public static void setFrameState(Frame frame, int state)
    {
        frame.setExtendedState(state);
    }

    // Screens -------------------------------------------------------------

    /**
     * Returns the bounds of every screen, the main screen first.
     *
     * @param desktop if not <tt>null</tt>, set to the union of all screens.
     * @return the screen bounds, in desktop coordinates.
     */
    public static Rectangle[] getScreenBounds(Rectangle desktop)
    {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice main = env.getDefaultScreenDevice();
        GraphicsDevice[] devices = env.getScreenDevices();
        Rectangle[] result = new Rectangle[devices.length];
        int next = 1;

        for (int ix = 0; ix < devices.length; ix++) {
            Rectangle bounds = devices[ix].getDefaultConfiguration().getBounds();

            if (devices[ix] == main)
                result[0] = bounds;
            else
                result[next++] = bounds;
        }

        if (desktop != null) {
            desktop.setBounds(result[0]);
            for (int ix = 1; ix < result.length; ix++)
                desktop.add(result[ix]);
        }

        return result;
    }

    /**
     * Returns the bounds of every screen, the main screen first.
     *
     * @param desktop if not <tt>null</tt>, set to the union of all screens.
     * @param insets if not <tt>null</tt>, set to the insets of the main
     *      screen (menu bar, task bar).
     * @return the screen bounds, in desktop coordinates.
     */
    public static Rectangle[] getScreenBounds(Rectangle desktop, Insets insets)
    {
        Rectangle[] result = getScreenBounds(desktop);

        if (insets != null) {
            Insets main = getMainScreenInsets();
            insets.set(main.top, main.left, main.bottom, main.right);
        }

        return result;
    }

    /**
     * @return the union of all screens.
     */
    public static Rectangle getDesktopBounds()
    {
        Rectangle result = new Rectangle();
        getScreenBounds(result);
        return result;
    }

    /**
     * @return the insets of the main screen (menu bar, task bar).
     */
    public static Insets getMainScreenInsets()
    {
        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getDefaultScreenDevice().getDefaultConfiguration();
        return Toolkit.getDefaultToolkit().getScreenInsets(gc);
    }

    /**
     * Returns the bounds of the screen holding a point of a component.
     *
     * @param loc the point, relative to the component
     * @param c the component
     * @return the screen bounds, in desktop coordinates.
     */
    public static Rectangle getDeviceBounds(Point loc, Component c)
    {
        Point p = new Point(loc);
        SwingUtilities.convertPointToScreen(p, c);
        return getDeviceBounds(p.x, p.y, c);
    }

    /**
     * Returns the bounds of the screen holding a point. If no screen holds
     * it, the screen of the component is used (or the main screen if there is
     * no component).
     *
     * @param x the horizontal position, in desktop coordinates
     * @param y the vertical position, in desktop coordinates
     * @param c the component, or <tt>null</tt>
     * @return the screen bounds, in desktop coordinates.
     */
    public static Rectangle getDeviceBounds(int x, int y, Component c)
    {
        Rectangle[] screens = getScreenBounds(null);

        for (int ix = 0; ix < screens.length; ix++) {
            if (screens[ix].contains(x, y))
                return screens[ix];
        }

        GraphicsConfiguration gc = (c == null) ? null : c.getGraphicsConfiguration();
        return (gc == null) ? screens[0] : gc.getBounds();
    }

    // Cursors -------------------------------------------------------------

    /**
     * @return the supported cursor size closest to the preferred size;
     *      0 by 0 if custom cursors are not supported.
     */
    public static Dimension getBestCursorSize(int width, int height)
    {
        return Toolkit.getDefaultToolkit().getBestCursorSize(width, height);
    }

    /**
     * @return a new cursor made of the image, with the given hot spot.
     */
    public static Cursor createCustomCursor(Image image, Point hotSpot, String name)
    {
        return Toolkit.getDefaultToolkit().createCustomCursor(image, hotSpot, name);
    }

    // Fonts ---------------------------------------------------------------

    /**
     * @param defaults the names to return if the system lists no fonts.
     * @return the font family names of the system.
     */
    public static String[] getFontFamilyNames(String[] defaults)
    {
        String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getAvailableFontFamilyNames();
        return (names.length > 0) ? names : defaults;
    }

    /**
     * @return the face names of all fonts of the system.
     */
    public static String[] getAllFontNames()
    {
        java.awt.Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        String[] names = new String[fonts.length];

        for (int ix = 0; ix < fonts.length; ix++)
            names[ix] = fonts[ix].getFontName();

        return names;
    }

    // Timing --------------------------------------------------------------

    /**
     * Sleeps for the given time. An interrupt ends the sleep early and is
     * kept set on the thread.
     *
     * @param ms the time in milliseconds
     */
    public static void delay(int ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits until the events queued so far have been dispatched. Does nothing
     * when called on the event dispatch thread.
     */
    public static void waitForIdle()
    {
        Toolkit.getDefaultToolkit().sync();

        if (EventQueue.isDispatchThread())
            return;

        try {
            EventQueue.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                    }
                });
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (java.lang.reflect.InvocationTargetException ex) {
            // The empty task throws nothing.
        }
    }
}
