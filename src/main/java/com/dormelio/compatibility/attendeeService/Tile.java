/*
 * Describes an image tile created from a location or from another tile plus a number; the
 * constructors store nothing, so the getters return fixed values: an origin point, zero for number
 * and CRC, an empty byte array and a null image.
 */
package com.dormelio.compatibility.attendeeService;

import java.awt.image.BufferedImage;

import java.awt.Image;
import java.awt.Point;
import java.io.IOException;

/**
 * A Tile provides a one or more representation of an image object: Image, BufferedImage, and
 * compressed image.
 */
class Tile
{
    public Tile(int xLoc, int yLoc)
    {
    }

    public Tile(Tile tile, Integer tileNumber)
    {
    }

    //---------------------------------------------------------------------------------------------
    //                                      PUBLIC METHODS
    //---------------------------------------------------------------------------------------------

    public Point getLoc()
    {
        return new Point();
    }

    public Integer getTileNumber()
    {
        return new Integer(0);
    }

    public void setTileData(int[] imageData)
    {
    }

    public void setTileData(int[] imageData, int imageWidth, int imageHeight) throws IOException
    {
    }

    public void setTileData(BufferedImage image)
    {
    }

    public byte[] getCompressedTile()
    {
        // An empty array, never null, so callers can read its length without a null check.
        return new byte[0];
    }

    public Integer getTileCRC()
    {
        return new Integer(0);
    }

    public Image getTileImage()
    {
        return null;
    }

    public String toString()
    {
        return "Tile";
    }
}
