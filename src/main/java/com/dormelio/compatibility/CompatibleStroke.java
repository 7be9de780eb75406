package com.dormelio.compatibility;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * Makes line strokes.
 */
public class CompatibleStroke
{
    /** All members are static. */
    private CompatibleStroke()
    {
    }

    /**
     * @param width the line width
     * @return a solid stroke of the given width
     */
    public static Stroke makeStroke(float width)
    {
        return new BasicStroke(width);
    }
}
