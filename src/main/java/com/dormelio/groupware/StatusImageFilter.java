package com.dormelio.groupware;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;

/**
 * <P>Filter to apply to an image to indicate an alternative status. The specified
 * pixels in the given status rectangle will be forced to the given status value</P>
 */
public class StatusImageFilter
    extends ImageFilter
{
    //~ Instance Variables ---------------------------------------------------------------------------------------------

    // The status rectangle to force to the given value
    Rectangle  status;

    // The status tag value to force
    int        tag;

    //~ Static Variables / Initializers --------------------------------------------------------------------------------

    // The default model, cached here for ease of access
    static ColorModel  dftModel = ColorModel.getRGBdefault();

    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a new StatusImageFilter object.
     *
     * @param tagColor The status value to force
     * @param x The left edge of the status rectangle
     * @param y The top edge of the status rectangle
     * @param w The width of the status rectangle
     * @param h The height of the status rectangle
     */
    public StatusImageFilter(
        int   tagColor,
        int   x,
        int   y,
        int   w,
        int   h)
    {
        // tagColor is written unchanged into output declared as default RGB, so it must already be
        // an ARGB value.
        status = new Rectangle(x, y, w, h);
        tag = tagColor;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    /**
     * Override the color model to always use the default
     */
    public void setColorModel(ColorModel cm)
    {
        // The incoming model is ignored. setPixels converts everything to default RGB before
        // passing it on, so the consumer must be told that model.
        consumer.setColorModel(dftModel);
    }

    /**
     * Set some pixels from an integer pixel array into the image, changing pixels in the status rectangle to the tag
     * value.
     *
     * @param   x   The left edge of the pixel data
     * @param   y   The top edge of the pixel data
     * @param   w   The width of the pixel data
     * @param   h   The height of the pixel data
     * @param   model   The model to use to convert to the default model
     * @param   pixels  The array of pixel values to set
     * @param   off The array index for the first pixel to use
     * @param   scansize    The width of the pixel rectangle in the array
     */
    public void setPixels(
        int         x,
        int         y,
        int         w,
        int         h,
        ColorModel  model,
        int[]       pixels,
        int         off,
        int         scansize)
    {
        // The conversion below works on a copy of the caller's array, covering w entries in each
        // row of scansize starting at off.
        Rectangle  rect = new Rectangle(x, y, w, h);

        pixels = (int[]) pixels.clone();

        // Translate the model to the default if needed
        if (!model.equals(dftModel))
            for (int row = 0; row < h; row++)
                for (int i = off + (row * scansize), lim = i + w; i < lim; i++)
                    pixels[i] = model.getRGB(pixels[i]);

        // Make sure we intersect the status area
        if (rect.intersects(status))
        {
            // Get the intersection of the status area and this data block
            Rectangle  region = rect.intersection(status);
            // The region is in image coordinates, and the write below shifts it by the block
            // origin. Example: block x=0, y=0, scansize=16, off=0 with status (12,12,4,4) first
            // sets index 12*16+12=204.
            int        xlim = region.x + region.width;
            int        ylim = region.y + region.height;

            // Scan the pixel data and set the status
            for (int col = region.x; col < xlim; col++)
                for (int row = region.y; row < ylim; row++)
                    pixels[off + ((row - y) * scansize) + (col - x)] = tag;
        }

        // Send the data to the consumer with the default color model
        consumer.setPixels(x, y, w, h, dftModel, pixels, off, scansize);
    }

    /**
     * Filter byte pixel data to change the status value
     *
     * @param   x   The left edge of the pixel data
     * @param   y   The top edge of the pixel data
     * @param   w   The width of the pixel data
     * @param   h   The height of the pixel data
     * @param   model   The model to use to convert to the default model
     * @param   pixels  The array of pixel values to set
     * @param   off The array index for the first pixel to use
     * @param   scansize    The width of the pixel rectangle in the array
     */
    public void setPixels(
        int         x,
        int         y,
        int         w,
        int         h,
        ColorModel  model,
        byte[]      pixels,
        int         off,
        int         scansize)
    {
        // Every byte is converted through model, so the int version receives default-RGB data and
        // skips its own conversion. off and scansize keep their meaning because rgb has the same
        // length and layout.
        int[]  rgb = new int[pixels.length];

        for (int i = 0; i < rgb.length; i++)
            rgb[i] = model.getRGB(pixels[i]);
        setPixels(x, y, w, h, dftModel, rgb, off, scansize);
    }
}
