package com.dormelio.groupware.video.module;

import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A video display panel.
 */
public class VideoDisplayPanel extends JComponent implements ImageProducer
{
    //~ Instance/static variables ----------------------------------

    /** alpha mask. */
    private static final int ALPHA_MASK             = 0xFF000000;

    /** mask byte. */
    private static final int BYTE_MASK              = 0x000000FF;

    /** green shift. */
    private static final int GREEN_SHIFT            = 8;

    //~ Static variables/initializers ------------------------------

    /** red shift. */
    private static final int RED_SHIFT              = 16;

    /** color model. */
    private ColorModel colorModel                   = ColorModel.getRGBdefault();

    /** vector of image consumers. */
    private Vector consumerVec                      = new Vector();

    /** original frame height. */
    private int frameHeight;

    /** current frame data. */
    private int framePix[];

    /** current frame description string. */
    private String frameText                        = null;

    /** original frame width. */
    private int frameWidth;

    /** preferred display size. */
    private Dimension preferredSize                 = new Dimension();

    /** current video image. */
    private Image videoImage;

    /** zoomed/unzoomed flag. */
    private boolean zoom;

    /** zoomed frame height. */
    private int zoomHeight;

    /** current zoomed frame data. */
    private int zoomPix[];

    /** zoomed frame width. */
    private int zoomWidth;

    //~ Constructors -----------------------------------------------

    /**
     * Create a VideoDisplayPanel with the specified frame dimensions.
     *
     * @param  frameWidth   original/default frame pixel width
     * @param  frameHeight  original/default frame pixel height
     */
    public VideoDisplayPanel(int frameWidth, int frameHeight)
    {
        // preferredSize is the same Dimension object that is passed to setPreferredSize. zoomImage
        // later changes it and passes it again.
        this.preferredSize.width   = frameWidth;
        this.frameWidth             = frameWidth;
        this.preferredSize.height  = frameHeight;
        this.frameHeight            = frameHeight;

        setPreferredSize(preferredSize);
        // This holds one int per pixel, row by row. Its length is frameWidth * frameHeight.
        framePix        = new int[frameWidth * frameHeight];
        zoom            = false;
        // New pixels are inserted only between neighbours, so each side becomes 2n - 1. For
        // example, a 160x120 frame zooms to 319x239.
        zoomHeight      = 2 * frameHeight - 1;
        zoomPix         = null;
        zoomWidth       = 2 * frameWidth - 1;

        // The panel is its own ImageProducer. The image gets its pixels through addConsumer and
        // startProduction.
        videoImage      = createImage(this);

        clear();
    }

    //~ Methods ----------------------------------------------------

    /**
     * Start production for this video frames to the given consumer.
     *
     * @param  ic  the consumer for the frames
     */
    public void addConsumer(ImageConsumer ic)
    {
        startProduction(ic);
    }

    /**
     * Clears the frame display buffers.
     */
    public void clear()
    {

        int             Black = Color.black.getRGB();

        Debug.lockEnter(this, "clear", "framePix", framePix);
        // framePix is never reassigned, so it serves as the one lock for the pixel data, the zoom
        // state and zoomPix.
        synchronized (framePix)
        {
            int             pixelIdx = 0;

            for (int y = 0; y < frameHeight; y++)
            {
                for (int x = 0; x < frameWidth; x++)
                    framePix[pixelIdx++] = Black;
            }
        }

        Debug.lockLeave(this, "clear", "framePix", framePix);
        frameText   = null;

        // Consumers are fed on the event dispatch thread. From any other thread the push is queued
        // there.
        if (SwingUtilities.isEventDispatchThread())
            newPixels();
        else
        {
            Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        newPixels();
                    }
                });
        }
    }

    /**
     * Is an image consumer?
     *
     * @param  ic  the image consumer to check for
     *
     * @return  boolean
     */
    public boolean isConsumer(ImageConsumer ic)
    {
        return consumerVec.contains(ic);
    }

    /**
     * Adapter method that indicates that this component is not
     * traversable as a focus target.
     *
     * @return  false - not a focus target
     *
     * @see  Component#isFocusTraversable()
     */
    public boolean isFocusTraversable()
    {
        return false;
    }

    /**
     * Display a new frame.
     *
     * @param  rgb32Pix  an array of 32 bit pixel values (RGB)
     */
    public void newFrame(int[] rgb32Pix)
    {
        // rgb32Pix must hold at least frameWidth * frameHeight entries. Shorter arrays throw
        // ArrayIndexOutOfBoundsException, and extra entries are ignored.
        Debug.lockEnter(this, "newFrame", "framePix", framePix);

        synchronized (framePix)
        {
            int             pixelIdx = 0;

            // ORing ALPHA_MASK forces the top byte to 0xFF whatever the input holds, so the
            // default RGB colour model treats every pixel as opaque.
            for (int y = 0; y < frameHeight; y++)
            {
                for (int x = 0; x < frameWidth; x++)
                    framePix[pixelIdx] =
                            ALPHA_MASK | rgb32Pix[pixelIdx++];
            }
        }

        Debug.lockLeave(this, "newFrame", "framePix", framePix);

        if (SwingUtilities.isEventDispatchThread())
            newPixels();
        else
        {
            Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        newPixels();
                    }
                });
        }
    }

    /**
     * Dispatched to inform all registered consumers of new frame data.
     */
    private void newPixels()
    {
        Debug.lockEnter(this, "newPixels", "framePix", framePix);

        synchronized (framePix)
        {
            // The zoom buffer is rebuilt from framePix on every push, under the same lock, so it
            // never mixes two frames.
            if (zoom)
                setZoomPix();

            for (Enumeration enumeration = consumerVec.elements();
                    enumeration.hasMoreElements();)
            {
                ImageConsumer             ic;

                ic   = (ImageConsumer) enumeration.nextElement();
                sendPixels(ic);
            }
        }

        Debug.lockLeave(this, "newPixels", "framePix", framePix);
    }

    /**
     * Paint the component in the graphics context.
     *
     * @param  gc  the graphics context
     */
    public void paintComponent(Graphics gc)
    {
        // The image is drawn at preferredSize, which matches the zoomed or unzoomed dimensions.
        gc.drawImage(videoImage, 0, 0, preferredSize.width,
                     preferredSize.height, this);

        if (frameText != null)
            gc.drawString(frameText, 8, 16);
    }

    /**
     * Remove an image consumer. Does nothing if the consumer is not
     * recognized.
     *
     * @param  ic  the consumer to be removed
     */
    public void removeConsumer(ImageConsumer ic)
    {
        consumerVec.removeElement(ic);
    }

    /**
     * Not implemented.
     *
     * @param  ic  the requesting consumer
     */
    public void requestTopDownLeftRightResend(ImageConsumer ic)
    {
    }

    /**
     * Send the current frame data to the requested consumer.
     *
     * @param  ic  the consumer for the frame data
     */
    private void sendPixels(ImageConsumer ic)
    {
        // A consumer may remove itself during a callback, so membership is checked again before
        // each call.
        if (zoom)
        {
            if (isConsumer(ic))
            {
                ic.setPixels(0, 0, zoomWidth, zoomHeight, colorModel,
                             zoomPix, 0, zoomWidth);
            }
        }
        else if (isConsumer(ic))
        {
            ic.setPixels(0, 0, frameWidth, frameHeight, colorModel,
                         framePix, 0, frameWidth);
        }

        // SINGLEFRAMEDONE ends one frame but not the image, so the consumer stays registered for
        // later frames.
        if (isConsumer(ic))
            ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    }

    /**
     * Set the displayed frame description text.
     *
     * @param  text  the text to display, null for no text (the default)
     */
    public void setText(String text)
    {
        // This compares by reference. Equal text held in a different String object still triggers
        // a repaint.
        if (text != frameText)
        {
            frameText   = text;

            if (SwingUtilities.isEventDispatchThread())
                repaint(0, 0, frameWidth, 16);
            else
            {
                Debug.swingInvokeLater(new Runnable()
                    {
                        public void run()
                        {
                            repaint(0, 0, frameWidth, 16);
                        }
                    });
            }
        }
    }

    /**
     * Fills the zoom pixel array from the frame pixel array. The even zoom
     * rows hold the frame pixels with the average of each horizontal pair
     * between them; each odd zoom row is the average of the even rows
     * above and below it.
     */
    private void setZoomPix()
    {
        int                 red,
                            green,
                            blue;
        int                 prevRed,
                            prevGreen,
                            prevBlue;
        int                 pixel,
                            prevPixel;
        int                 aboveRed,
                            belowRed;
        int                 aboveGreen,
                            belowGreen;
        int                 aboveBlue,
                            belowBlue;
        int                 abovePixel,
                            belowPixel;

        // First, complete the even lines of the zoom pixel matrix.
        for (int frameRow = 0, frameCur = 0, zoomEvenRowCur = 0;
                frameRow < frameHeight; frameRow++)
        {

            // Start the even line with a pixel.
            pixel            = framePix[frameCur++];
            // Each colour channel is taken out as a 0 to 255 value.
            blue             = pixel & BYTE_MASK;
            green            = (pixel >> GREEN_SHIFT) & BYTE_MASK;
            red              = (pixel >> RED_SHIFT) & BYTE_MASK;
            zoomPix[zoomEvenRowCur++]   = pixel;

            // Continue the even line with interpolated values and frame
            // pixels.
            for (int frameCol = 1; frameCol < frameWidth; frameCol++)
            {
                prevPixel    = pixel;
                prevBlue     = blue;
                prevGreen    = green;
                prevRed      = red;
                pixel        = framePix[frameCur++];
                blue         = pixel & BYTE_MASK;
                green        = (pixel >> GREEN_SHIFT) & BYTE_MASK;
                red          = (pixel >> RED_SHIFT) & BYTE_MASK;
                // The average rounds halves up. For example, red 10 and 13 gives (10 + 13 + 1) >>
                // 1 = 12.
                zoomPix[zoomEvenRowCur++]   =
                    (ALPHA_MASK) | (((prevRed + red + 1) >> 1) << RED_SHIFT) |
                    (((prevGreen + green + 1) >> 1) << GREEN_SHIFT) |
                    ((prevBlue + blue + 1) >> 1);
                zoomPix[zoomEvenRowCur++]   = pixel;
            }

            // Skip the odd zoom line.
            zoomEvenRowCur   += zoomWidth;
        }

        // Next, complete the odd zoom lines.
        // Only these lines are needed to complete the zoom pixel matrix.
        for (int zoomRow = 1, zoomOddRowCur = zoomWidth;
                zoomRow < zoomHeight; zoomRow += 2)
        {
            // Each odd row averages the even rows directly above and below it, so the even-row
            // pass must run first. zoomHeight is odd, so the last row is even and the read below
            // stays in bounds.
            for (int zoomCol = 0; zoomCol < zoomWidth; zoomCol++)
            {

                // Extract the pixel above.
                abovePixel       = zoomPix[zoomOddRowCur - zoomWidth];
                aboveBlue        = abovePixel & BYTE_MASK;
                aboveGreen       = (abovePixel >> GREEN_SHIFT) & BYTE_MASK;
                aboveRed         = (abovePixel >> RED_SHIFT) & BYTE_MASK;

                // Extract the pixel below.
                belowPixel       = zoomPix[zoomOddRowCur + zoomWidth];
                belowBlue        = belowPixel & BYTE_MASK;
                belowGreen       = (belowPixel >> GREEN_SHIFT) & BYTE_MASK;
                belowRed         = (belowPixel >> RED_SHIFT) & BYTE_MASK;

                // Build and save interpolated pixel.
                zoomPix[zoomOddRowCur++]   =
                    (ALPHA_MASK) |
                    (((aboveRed + belowRed + 1) >> 1) << RED_SHIFT) |
                    (((aboveGreen + belowGreen + 1) >> 1) << GREEN_SHIFT) |
                    ((aboveBlue + belowBlue + 1) >> 1);
            }

            // Skip the even zoom line.
            zoomOddRowCur   += zoomWidth;
        }
    }

    /**
     * Start production for this video frames to the given consumer.
     *
     * @param  ic  the consumer for the frames
     */
    public void startProduction(ImageConsumer ic)
    {
        // Duplicates are ignored, so a consumer is registered at most once.
        if (consumerVec.contains(ic))
            return;

        consumerVec.addElement(ic);

        try
        {
            // The header is sent in ImageConsumer order: dimensions, colour model and hints, then
            // the first frame.
            if (isConsumer(ic))
                ic.setDimensions(preferredSize.width,
                                 preferredSize.height);

            if (isConsumer(ic))
                ic.setColorModel(colorModel);

            if (isConsumer(ic))
            {
                // These hints promise whole scan lines, top-down, in one pass. sendPixels keeps
                // that promise by always sending the full frame.
                ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT |
                            ImageConsumer.COMPLETESCANLINES |
                            ImageConsumer.SINGLEPASS);
            }

            synchronized (framePix)
            {
                if (isConsumer(ic))
                    sendPixels(ic);
            }
        }
        catch (Exception ex)
        {
            // Any exception during setup is reported to the consumer as IMAGEERROR.
            if (isConsumer(ic))
                ic.imageComplete(ImageConsumer.IMAGEERROR);
        }
    }

    /**
     * Set the zoom state.
     *
     * @param  zoom  the zoom state.
     */
    public void zoomImage(boolean zoom)
    {
        Debug.lockEnter(this, "zoomImage", "framePix", framePix);
        synchronized (framePix)
        {
            if (this.zoom == zoom)
            {
                Debug.lockLeave(this, "zoomImage", "framePix", framePix);
                return;
            }

            this.zoom   = zoom;

            if (zoom)
            {
                preferredSize.width   = zoomWidth;
                preferredSize.height  = zoomHeight;
                // The buffer is sized for the zoomed frame. setZoomPix fills all of it on the next
                // push.
                zoomPix         = new int[zoomWidth * zoomHeight];
            }
            else
            {
                preferredSize.width   = frameWidth;
                preferredSize.height  = frameHeight;
                zoomPix         = null;
            }

            setPreferredSize(preferredSize);
            // Dimensions are sent to a consumer only in startProduction, so a size change needs a
            // fresh image.
            videoImage.flush();
            videoImage      = createImage(this);
            // clear locks framePix again. Java locks are reentrant, so that call does not block
            // while this lock is held.
            clear();
        }
        Debug.lockLeave(this, "zoomImage", "framePix", framePix);
    }
}
