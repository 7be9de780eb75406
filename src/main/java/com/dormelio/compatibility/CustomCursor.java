package com.dormelio.compatibility;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;

/**
 * Makes mouse cursors from images, as the platform's toolkit allows.
 */
public class CustomCursor
{
    /** All members are static. */
    private CustomCursor()
    {
    }

    /**
     * @return the supported cursor size nearest the one wished for; 0x0 where custom cursors
     *         are not supported
     */
    public static Dimension getBestCursorSize(int width, int height)
    {
        return Toolkit.getDefaultToolkit().getBestCursorSize(width, height);
    }

    /**
     * @return a cursor showing the image, pointing at the hot spot
     */
    public static Cursor createCustomCursor(Image image, Point hotSpot, String name)
    {
        return Toolkit.getDefaultToolkit().createCustomCursor(image, hotSpot, name);
    }
}
