/*
 * Filters a file chooser to directories and files ending in a dot plus the suffix, and names
 * itself through an I18n key built from the concrete class's short name. Registering through
 * addChoosableFileFilter also makes it the chooser's property listener, so a subclass can follow
 * the selection.
 */
package com.dormelio.groupware.whiteboard;

import com.dormelio.util.I18n;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter of one kind of whiteboard file, named by its suffix; it may bring an
 * accessory (a preview) that follows the chooser's selection.
 */
public abstract class AbstractWBFileFilter
    extends FileFilter
    implements PropertyChangeListener
{
    protected static I18n i18n = new I18n(new Object() { });
    protected String suffix;
    protected JComponent accessory = null;
    protected boolean multiMode = false;

    protected AbstractWBFileFilter(String suffix)
    {
        this.suffix = suffix;
    }

    public String getSuffix() { return suffix; }
    public JComponent getAccessory() { return accessory; }

    public boolean accept(File f)
    {
        // The file name is lowercased before the test, so suffix "abc" matches "Board.ABC";
        // directories always pass so the user can browse into them.
        return f.isDirectory() || f.getName().toLowerCase().endsWith("." + suffix);
    }

    public String getDescription()
    {
        // For a subclass a.b.CFilter the key is "CFilter.description".
        return i18n.getString(getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + ".description");
    }

    public void addChoosableFileFilter(JFileChooser chooser)
    {
        chooser.addChoosableFileFilter(this);
        chooser.addPropertyChangeListener(this);
    }

    /**
     * Does nothing here; a subclass overrides it to react to the chooser's events.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
    }
}
