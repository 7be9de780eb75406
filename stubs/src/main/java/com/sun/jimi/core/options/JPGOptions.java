/*
 * Stand-in for com.sun.jimi.core.options.JPGOptions of Sun's Jimi image
 * library, which no Maven repository serves: the JPEG quality handed to the
 * stand-in JimiWriter.
 */
package com.sun.jimi.core.options;

public class JPGOptions
{
    private int quality = 75;

    /**
     * Set the JPEG quality.
     *
     * @param quality from 0 (smallest) to 100 (best).
     */
    public void setQuality(int quality)
    {
        this.quality = quality;
    }

    /**
     * @return the JPEG quality, from 0 to 100.
     */
    public int getQuality()
    {
        return quality;
    }
}
