/*
 * All behaviour comes from the whiteboard file filter base; this subclass only hands it the suffix
 * "wbp".
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;

/**
 * Files of kind .wbp.
 */
public class WhiteboardWBPFileFilter
    extends AbstractWBFileFilter
{
    public WhiteboardWBPFileFilter()
    {
        super("wbp");
    }
}
