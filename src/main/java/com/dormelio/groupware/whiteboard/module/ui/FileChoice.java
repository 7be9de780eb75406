package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import java.io.File;

/**
 * A file chosen and the filter (kind) it was chosen with.
 */
public class FileChoice
{
    private File file;
    private AbstractWBFileFilter filter;

    public FileChoice(File file, AbstractWBFileFilter filter)
    {
        this.file = file;
        this.filter = filter;
    }

    public File getFile() { return file; }
    public AbstractWBFileFilter getFilter() { return filter; }
}
