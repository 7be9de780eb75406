/*
 * All behaviour comes from the whiteboard file filter base; this subclass only hands it the suffix
 * "png".
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;

/**
 * Files of kind .png.
 */
public class WhiteboardPNGFileFilter
    extends AbstractWBFileFilter
{
    public WhiteboardPNGFileFilter()
    {
        super("png");
    }
}
