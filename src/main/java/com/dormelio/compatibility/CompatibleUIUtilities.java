package com.dormelio.compatibility;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Scales drawing through the Java 2D transform of a Graphics.
 */
public class CompatibleUIUtilities
{
    /** All members are static. */
    private CompatibleUIUtilities()
    {
    }

    /**
     * @return whether drawing can be scaled by a transform
     */
    public static boolean supportScaleTransform()
    {
        return true;
    }

    /**
     * Scales what is drawn next on the graphics.
     *
     * @return the transform before, for {@link #applyTransform}; null if the graphics can't
     *         be scaled
     */
    public static Object scaleTransform(double sx, double sy, Graphics g)
    {
        if (!(g instanceof Graphics2D)) {
            return null;
        }
        AffineTransform old = ((Graphics2D) g).getTransform();

        ((Graphics2D) g).scale(sx, sy);
        return old;
    }

    /**
     * Asks for smooth (bilinear, quality) drawing of scaled images.
     */
    public static void setInterpolationHints(Graphics2D g)
    {
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
    }

    /**
     * Puts back a transform that {@link #scaleTransform} returned.
     */
    public static void applyTransform(Object transform, Graphics g)
    {
        ((Graphics2D) g).setTransform((AffineTransform) transform);
    }
}
