package com.dormelio.compatibility;

import java.awt.Color;

/**
 * Makes translucent colours.
 */
public class CompatibleColor
{
    /** All members are static. */
    private CompatibleColor()
    {
    }

    /**
     * @param color the opaque colour
     * @param alpha the alpha, 0 (transparent) to 255 (opaque)
     * @return the colour with the given alpha
     */
    public static Color makeColor(Color color, int alpha)
    {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    /**
     * @return the colour of the given red, green, blue and alpha, each 0 to 255
     */
    public static Color makeColor(int red, int green, int blue, int alpha)
    {
        return new Color(red, green, blue, alpha);
    }
}
