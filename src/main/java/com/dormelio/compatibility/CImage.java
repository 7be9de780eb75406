package com.dormelio.compatibility;

import java.awt.image.BufferedImage;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.ImageObserver;

/**
 * This class serves as an image wrapper class to hide the
 * differences in image handling between virtual machines.
 *
 * @see BufferedImage
 */
public class CImage
{
    private BufferedImage image = null;


    /**
     * Create a CImage of the specified dimensions.
     *
     * @param w the image width.
     * @param h the image height.
     */
    public CImage(final int w, final int h)
    {
        // The size is fixed here. createGraphics(boolean) fills exactly this w by h area.
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    }


    /**
     * Draw the image.
     *
     * @param g        the graphics context on which to draw the image.
     * @param x        the image x location.
     * @param y        the image y location.
     * @param color    the color with which to draw.
     * @param observer the <code>ImageObserver</code> to update.
     */
    public void drawImage(Graphics g, int x, int y, java.awt.Color color, ImageObserver observer)
    {
        // g must be a Graphics2D, or the cast throws ClassCastException.
        Graphics2D g2 = (Graphics2D)g;
        g2.drawImage(image, x, y, color, observer);
    }


    private Graphics2D createGraphics()
    {
        return(image.createGraphics());
    }


    /**
     * Draw the specified CImage onto this image, scaled, at the origin
     * with a white background.
     *
     * @param image     the image to copy.
     * @param x         the destination x location.
     * @param y         the destination y location.
     * @param c         the color with which to set the specified image.
     * @param o         the <code>ImageObserver</code> to update.
     * @param antiAlias whether to turn on antialiasing.
     * @param scale     the scaling factor
     */
    public void drawImage(final CImage image, final int x, final int y, final java.awt.Color c,
                          final ImageObserver o, final boolean antiAlias, final double scale)
    {
        // A fresh context is created and disposed on each call, so the scale and hint never carry
        // into later drawing on this image.
        final Graphics2D g2 = this.image.createGraphics();

        if(antiAlias)
        {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);
        }

        // The scale applies to the drawn image. For example, with scale 0.5 a 200×100 source
        // covers 100×50 pixels here.
        g2.scale(scale, scale);

        // Transparent source pixels are drawn over white.
        g2.drawImage(image.getImage(), 0, 0, Color.white, o);

        g2.dispose();
    }


    /**
     * @return the <code>BufferedImage</code> contained within.
     */
    protected BufferedImage getImage()
    {
        return(image);
    }


    /**
     * Create a Graphics context on this image's BufferedImage.
     *
     * @param antiAlias whether to turn on antialiasing.
     * @return the created Graphics object on the protected image.
     */
    public Graphics createGraphics(final boolean antiAlias)
    {
        // Fills with whatever color the new context starts with, wiping earlier content. The
        // caller owns the returned context and should dispose it.
        final Graphics g = image.createGraphics();

        // Fill the whole image with the current color.
        g.fillRect(0, 0, image.getWidth(), image.getHeight());

        final Graphics2D g2 = (Graphics2D)g;

        // Handle antialiasing.
        if(antiAlias)
        {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
        }

        return(g2);
    }
}
