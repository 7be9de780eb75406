package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.groupware.whiteboard.compatibility.module.presentations.StarOfficeImport;
import javax.swing.JFileChooser;

/**
 * The presentation kinds ("powerpoint", "staroffice") and their importers: whether one can be
 * imported here, and its importer put into a load dialog as the file filter of its files.
 */
public class PresentationImport
{
    public static boolean isSupported(String kind)
    {
        if ("powerpoint".equals(kind))
            return PowerPointImport.isAvailable();
        if ("staroffice".equals(kind))
            return StarOfficeImport.isSupported() && StarOfficeImport.isAvailable();
        return false;
    }

    public static void addChoosableFileFilter(JFileChooser chooser, String kind)
    {
        if ("powerpoint".equals(kind))
            new PowerPointImport().addChoosableFileFilter(chooser);
        else if ("staroffice".equals(kind))
            new StarOfficeImport().addChoosableFileFilter(chooser);
    }
}
