/*
 * Abstract base for presentation filters: it adds nothing to the whiteboard filter base, and each
 * subclass must pass its own suffix.
 */
package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;

/**
 * Files of a presentation kind.
 */
public abstract class PresentationFileFilter
    extends AbstractWBFileFilter
{
    protected PresentationFileFilter(String suffix)
    {
        super(suffix);
    }
}
