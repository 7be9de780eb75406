package com.dormelio.compatibility;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import java.awt.Graphics;

/**
 * A compatibility aids class for Graphics operations that can
 * be platform dependent.
 */
public class CGraphics
{
    /*
     * Cache the default canvas outline.  It never changes.
     */
    private static Stroke outline = CompatibleStroke.makeStroke(1.0f);

    /**
     * @return a <code>Graphics2D</code> instance for the specified graphics,
     *         with fractional metrics turned off and antialiasing turned on.
     */
    public static Graphics2D setRenderingHints(final Graphics g)
    {
        // The hints are set on g itself.
        final Graphics2D g2 = (Graphics2D) g;

        // Fractional metrics off keeps text advances at whole pixels.
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                            RenderingHints.VALUE_FRACTIONALMETRICS_OFF);

        // Enable superior text and line rendering.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);

        return(g2);
    }

    /**
     * Set the default canvas colors and stroke.
     *
     * @param graphics - the Graphics instance in which to set the default values.
     */
    public static void resetCanvasStroke(final Graphics2D graphics)
    {
        graphics.setColor(Color.black);
        // The same 1.0 stroke object is built once and reused by every call.
        graphics.setStroke(outline);
    }


    /**
     * Wraps the graphics and sets an alpha composite on it, so that
     * later drawing through the returned instance uses the given alpha.
     *
     * @param graphics - the Graphics instance.
     * @param alpha    - the alpha value to be set for future operations.
     */
    public static Graphics paintAlpha(final Graphics graphics, final float alpha)
    {
        // Set alpha into the graphics object.
        final Graphics2D g2 = (Graphics2D) graphics;

        // Rule 3 is source-over.
        final Composite alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);

        // The composite is set on the graphics itself.
        g2.setComposite(alphaComposite);

        return(g2);
    }
}
