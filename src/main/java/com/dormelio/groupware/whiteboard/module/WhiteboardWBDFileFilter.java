/*
 * All behaviour comes from the whiteboard file filter base; this subclass only hands it the suffix
 * "wbd".
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;

/**
 * Files of kind .wbd.
 */
public class WhiteboardWBDFileFilter
    extends AbstractWBFileFilter
{
    public WhiteboardWBDFileFilter()
    {
        super("wbd");
    }
}
