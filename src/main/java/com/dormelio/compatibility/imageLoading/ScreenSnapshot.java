package com.dormelio.compatibility.imageLoading;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.util.Debug;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

/**
 * ScreenSnapshot provides an abstraction for handling snapshots from a display. A ScreenSnapshot covers a single
 * rectangle of the screen.
 */
public class ScreenSnapshot
{
    /** Check if a screen snapshot capability exists */
    public static boolean isAvailable()
    {
        // Fixed when the class is loaded. Capture available later is never reflected.
        return isOK;
    }

    /* ----------------------------------- INSTANCE INTERFACE ----------------------------------- */

    /** Quick test for existance of a snapshot. */
    public boolean hasSnapshot()
    {
        // Both parts are required because clear() empties the bounds and also drops the pixels.
        return !bounds.isEmpty() && (image != null);
    }

    /** Get the bounds of the screen coordinates for this snapshot */
    public Rectangle getBounds()
    {
        return bounds;
    }

    /** Get the time at which the snapshot was taken. */
    public long getSnapTime()
    {
        return timeStamp;
    }

    /** Clear out the screen snapshot. */
    public void clear()
    {
        // Zero bounds plus a null image is the empty state that every getter tests for.
        bounds.setBounds(0, 0, 0, 0);
        image = null;
        timeStamp = 0;
    }

    /** Take a fresh snapshot of the entire screen */
    public boolean takeSnapshot()
    {
        return takeSnapshot(JNIScreenCap.getDesktopArea());
    }

    /** Take a snapshot of the indicated rectangle. */
    public boolean takeSnapshot(Rectangle area)
    {
        // An empty area clears any earlier snapshot, so a failed call never leaves stale pixels
        // behind.
        if(area.isEmpty())
        {
            clear();
            return false;
        }

        // Pause and let pending GUI events settle before capturing
        Compatibility.delay(250);
        Compatibility.waitForIdle();

        // Get the pixel data from the screen device
        int[] pixdata = new int[area.width * area.height];
        // pixdata holds area.width * area.height ints, for example 1024x768 = 786,432. With no
        // capture instance the status is 1 and the snapshot is cleared.
        int status = JNIScreenCap.getPixels(area, pixdata);
        if(status != 0)
        {
            clear();
            return false;
        }

        boolean success = false;
        try
        {
            // The image is a packed array with row stride bounds.width. createImage and
            // getScaledImage index it that way.
            image = pixdata;
            bounds.setBounds(area);
            success = true;
            // Time is taken after the capture, not before the 250 ms delay.
            timeStamp = System.currentTimeMillis();
        }
        catch(Exception ex)
        {
            clear();
            success = false;
            Debug.exception(
                    this,
                    "takeSnapshot",
                    ex,
                    true,
                    "area = " + area
            );
        }
        return success;
    }

    /** Generate a complete snapshot. */
    public Image getImage()
    {
        if(bounds.isEmpty() || (image == null))
            return null;
        return createImage(0, 0, bounds.width, bounds.height);
    }

    /**
     * Generate a snapshot for a particular rectangle in the snapshot.
     *
     * @param area rectangle of coordinate positions for screen snapshot
     */
    public Image getImage(Rectangle area)
    {
        if(bounds.isEmpty() || (image == null))
            return null;
        // area is in screen coordinates. It is clipped to the snapshot and then shifted to array
        // coordinates. For example, bounds (100,50,800,600) and area (150,70,40,30) give clip
        // (50,20,40,30).
        Rectangle clip = bounds.intersection(area);
        // No overlap yields a 0x0 image rather than null, unlike getScaledImage, which returns
        // null.
        if(clip.isEmpty())
            return createImage(0, 0, 0, 0);
        Point loc = bounds.getLocation();
        clip.translate(-loc.x, -loc.y);
        return createImage(clip.x, clip.y, clip.width, clip.height);
    }

    /** Generate a snapshot for a particular rectangle in the snapshot. */
    public Image getScaledImage(Rectangle area, int width, int height)
    {
        return getScaledImage(area, width, height, false);
    }

    /** Generate a snapshot for a particular rectangle in the snapshot. */
    public Image getScaledImage(
            Rectangle area, int width, int height, boolean fast
    )
    {
        if(bounds.isEmpty() || (image == null))
            return null;
        Rectangle clip = bounds.intersection(area);
        if(clip.isEmpty())
            return null;

        // Scale by sampling the nearest pixel (fast) or averaging the covered block of pixels
        Point loc = bounds.getLocation();
        clip.translate(-loc.x, -loc.y);
        // Non-positive output sizes return null before the pixel array is sized.
        if((width <= 0) || (height <= 0))
            return null;
        // Scale is source pixels per output pixel. For example, a clip 800 wide drawn 200 wide
        // gives 4.0.
        double xScale = ((double)clip.width) / width;
        double yScale = ((double)clip.height) / height;
        int pix = 0;
        int[] pixels = new int[width * height];
        for(int y = 0; y < height; y++)
        {
            double yImg = y * yScale;
            // Adding 0.5 before truncating rounds to the nearest source row.
            int yInt = Math.min((int)(yImg + 0.5), clip.height - 1);
            // The stride is bounds.width because the array spans the whole snapshot, not just the
            // clip.
            int rowOffset = (clip.y + yInt) * bounds.width;
            for(int x = 0; x < width; x++)
            {
                double xImg = x * xScale;
                int xInt = Math.min((int)(xImg + 0.5), clip.width - 1);
                int val = 0;
                if(fast)
                {
                    // The fast path copies the source pixel as is, alpha included.
                    val = image[rowOffset + clip.x + xInt];
                }
                else
                {
                    int xNext, yNext;
                    // The block runs to the start of the next output pixel, clamped to the last
                    // column. For example, with xScale 4.0 and x=2, xInt=8 and xNext=12 give 4
                    // columns.
                    xNext = (int)((x + 1) * xScale + 0.5);
                    if(xNext >= clip.width)
                        xNext = clip.width - 1;
                    yNext = (int)((y + 1) * yScale + 0.5);
                    if(yNext >= clip.height)
                        yNext = clip.height - 1;
                    int xCount = (xNext - xInt);
                    int yCount = (yNext - yInt);
                    // At least one pixel per axis, so upscaling samples a single source pixel
                    // instead of dividing by zero.
                    if(xCount < 1)
                        xCount = 1;
                    if(yCount < 1)
                        yCount = 1;
                    int total = xCount * yCount;
                    int red = 0, grn = 0, blu = 0;
                    for(int iy = 0; iy < yCount; iy++)
                    {
                        for(int ix = 0; ix < xCount; ix++)
                        {
                            int cur = image[rowOffset + iy * bounds.width + clip.x + xInt + ix];
                            red += (cur >> 16) & 0xFF;
                            grn += (cur >> 8) & 0xFF;
                            blu += (cur) & 0xFF;
                        }
                    }
                    // Adding half the total rounds the average to nearest. For example, a sum of
                    // 10 over 4 pixels gives (10+2)/4 = 3.
                    red = ((red + (total / 2)) / total) & 0xFF;
                    grn = ((grn + (total / 2)) / total) & 0xFF;
                    blu = ((blu + (total / 2)) / total) & 0xFF;
                    // The averaged pixel is always fully opaque, whatever the source alpha.
                    val = 0xFF000000 | (red << 16) | (grn << 8) | blu;
                }
                pixels[pix++] = val;
            }
        }
        Toolkit tk = Toolkit.getDefaultToolkit();
        return tk.createImage(new MemoryImageSource(width, height, pixels, 0, width));
    }

    /* -------------------------------- INTERNAL HELPER METHODS --------------------------------- */

    /**
     * Create an image for a region of the snapshot's RGB data.<p> <p/> Note: <code>x, y, w, h</code> <b>must</b> be
     * within the snapshot area.
     *
     * @param x x-coordinate of subimage within screen snapshot
     * @param y y-coordinate of subimage within screen snapshot
     * @param w width of subimage within screen snapshot
     * @param h height of subimage within screen snapshot
     */
    private Image createImage(int x, int y, int w, int h)
    {
        // Create image from the memory source
        MemoryImageSource src = new MemoryImageSource(w, h, image,
                                                      (y * bounds.width) + x,
                                                      bounds.width
        );
        // The offset skips y rows and x columns of the whole snapshot. For example, bounds width
        // 800 with x=50, y=20 gives offset 16050, and the scan width stays 800.
        return Toolkit.getDefaultToolkit().createImage(src);
    }

    /** Free as much memory as possible during the finalization. */
    protected void finalize() throws Throwable
    {
        // Errors from clear() are swallowed so super.finalize() still runs.
        try
        {
            // Clear the image
            clear();
        }
        catch(Throwable e)
        {
            // Nothing to do.
        }

        // Free the rest of the object's resources
        super.finalize();
    }

    /** Indicate if screen snapshot capability exists on this platform */
    static boolean isOK = JNIScreenCap.isAvailable();

    /** The screen snapshot image pixel array */
    int[] image = null;

    /** The bounds for the image */
    Rectangle bounds = new Rectangle();

    /** The time that the snapshot was taken */
    long timeStamp = 0;
}
