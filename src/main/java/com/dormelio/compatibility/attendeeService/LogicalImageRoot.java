/*
 * Keeps the container passed at construction as the logical root, alongside a common root that
 * starts null, and the two getters return these fields. Disposal, dirty-region, painting and
 * tile-replay calls change no state, and the tile and size lookups return fixed values, so the
 * constructor's fields are the only data a caller gets back.
 */
package com.dormelio.compatibility.attendeeService;

import java.util.Set;

import java.awt.Container;
import java.awt.Dimension;

/**
 * A LogicalImageRoot holds the root containers associated with a feed's image.
 *
 */
public class LogicalImageRoot
{
    //---------------------------------------------------------------------------------------------
    //                                  CONSTRUCTOR
    //---------------------------------------------------------------------------------------------
    public LogicalImageRoot(Container logicalRoot, AttendeeService attendeeService)
    {
        // Stores the reference it is given; the attendeeService argument is not kept.
        this.logicalRoot = logicalRoot;
        // Nothing in this class assigns commonRoot afterward, so getCommonRoot returns null and
        // callers must handle that.
        commonRoot = null;
    }

    //---------------------------------------------------------------------------------------------
    //                                  PUBLIC METHODS
    //---------------------------------------------------------------------------------------------
    public void dispose()
    {
    }

    //---------------------------------------------------------------------------------------------

    public Container getCommonRoot()
    {
        return commonRoot;
    }

    //---------------------------------------------------------------------------------------------

    public Container getLogicalRoot()
    {
        return logicalRoot;
    }

    //---------------------------------------------------------------------------------------------

    public void setDirtyUnion(int x, int y, int width, int height, Container component, int providerID)
    {
    }

    //---------------------------------------------------------------------------------------------

    public void paintDirtyComponents()
    {
    }

    //---------------------------------------------------------------------------------------------

    public void replayTiles(FeedSubscription subscription)
    {
    }

    //---------------------------------------------------------------------------------------------

    public Tile getTile(Integer tileNumber)
    {
        // Null for any tile number, so callers must check before using the result.
        return null;
    }

    //---------------------------------------------------------------------------------------------

    public Set getTileSet(Integer crc)
    {
        // Null rather than an empty set for any crc.
        return null;
    }

    //---------------------------------------------------------------------------------------------

    public Dimension getSize()
    {
        // A fresh zero-by-zero Dimension on every call, so a caller may change it without
        // affecting later results.
        return new Dimension();
    }

    //---------------------------------------------------------------------------------------------
    // Class variables
    //---------------------------------------------------------------------------------------------
    /** Logical root container */
    private Container logicalRoot;

    /** Common root container */
    private Container commonRoot;

    //---------------------------------------------------------------------------------------------
}
