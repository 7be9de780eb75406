package com.dormelio.groupware.directmsg.module;

import com.dormelio.compatibility.Utils;
import com.dormelio.util.I18n;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for saved conversations, plain text files with the "txt" extension.
 */
public class DirectMsgFileFilter extends FileFilter
{
    private static I18n i18n = new I18n(DirectMsgFileFilter.class);

    private String ext = "txt";
    private String description = i18n.getString("DirectMsgFileFilter.description");

    /**
     * Directories pass so the chooser can browse into them. The extension match ignores case.
     */
    public boolean accept(File f)
    {
        return f == null ? false : f.isDirectory() || ext.equalsIgnoreCase(Utils.getExtension(f));
    }

    public String getDescription()
    {
        return description;
    }
}
