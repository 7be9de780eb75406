/*
 * All behaviour comes from the whiteboard file filter base; this subclass only hands it the suffix
 * "pdf".
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;

/**
 * Files of kind .pdf.
 */
public class WhiteboardPDFFileFilter
    extends AbstractWBFileFilter
{
    public WhiteboardPDFFileFilter()
    {
        super("pdf");
    }
}
