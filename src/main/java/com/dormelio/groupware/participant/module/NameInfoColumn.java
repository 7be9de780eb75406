package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.participant.ParticipantProtocol;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;

import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

/**
 * This class defines the additional information column that shows participant
 * names.
 */
public class NameInfoColumn
    implements ParticipantInfoColumn
{
    /**
     * Field initializers run in textual order, so i18n must stay above desc. If the two were
     * swapped, desc would be read from a null i18n during construction.
     */
    private I18n i18n = new I18n(this);

    private String desc = i18n.getString("NameInfoColumn.description"); //$NON-NLS-1$

    /**
     * Gets the description string for this column.
     *
     * @return a column description string
     */
    public String getDescription()
    {
        return desc;
    }

    /**
     * Gets an icon for the column header.
     *
     * @return an icon for the column header
     */
    public ImageIcon getHeaderIcon()
    {
        return null;
    }

    /**
     * Gets the Java <code>Class</code> of the values that will be returned by
     * {@link #getValue}.
     *
     * @return the class of the value objects returned by {@link #getValue}
     *
     * @see Class
     */
    public Class getValueClass()
    {
        // The String class is loaded once and cached in a shared static field. Racing first calls
        // may each load it, but they get the same Class object.
        return stringClass == null ? (stringClass = loadClass("java.lang.String")) //$NON-NLS-1$
                                   : stringClass;
    }   static Class stringClass;

    /**
     * Gets the value that this column should display for the specified entry
     * from the client list.
     *
     * @param ci the client information entry
     * @param cg the client group information entry
     *
     * @return the value corresponding to the specified client or group
     */
    public Object getValue(ClientInfo ci, ClientGroup cg)
    {
        // A null ci marks a group row, and then cg must be non-null or getName throws.
        if (ci != null)
            return ci.getDisplayName();
        return cg.getName();
    }

    /**
     * Gets the base column width as a percentage of the 'default' column.
     *
     * @return the base column width as a percentage of the default column
     */
    public int getColumnWidth()
    {
        return -1;
    }

    /**
     * Checks whether this column requests a repaint based on the specified
     * changed property name of some client.
     *
     * @param name the name of the client property that changed
     *
     * @return true if the column is interested in this property change
     */
    public boolean needsRepaint(String name)
    {
        // name must be non-null. Keep these two property names in step with addListeners and
        // removeListeners.
        return name.equals(ParticipantProtocol.AWAY_PROPERTY) ||
            name.equals(ParticipantProtocol.SETTING_UP_AUDIO_PROPERTY);
    }

    /**
     * Adds the a client property change listener for any properties for which
     * 'needsRepaint' is interested in.
     *
     * @param infoList the client list
     * @param pcl the property change listener
     */
    public void addListeners(ClientList infoList, PropertyChangeListener pcl)
    {
        // The listener is registered once per property, under the same two names that needsRepaint
        // accepts.
        infoList.addClientPropertyChangeListener(
            ParticipantProtocol.AWAY_PROPERTY, pcl);
        infoList.addClientPropertyChangeListener(
            ParticipantProtocol.SETTING_UP_AUDIO_PROPERTY, pcl);
    }

    /**
     * Remove the a client property change listener for any properties for which
     * 'needsRepaint' is interested in.
     * 
     * @param infoList the client list
     * @param pcl the property change listener
     */
    public void removeListeners(ClientList infoList, PropertyChangeListener pcl)
    {
        // Removal must name the same two properties used in addListeners, or pcl stays attached to
        // one of them.
        infoList.removeClientPropertyChangeListener(
            ParticipantProtocol.AWAY_PROPERTY, pcl);
        infoList.removeClientPropertyChangeListener(
            ParticipantProtocol.SETTING_UP_AUDIO_PROPERTY, pcl);
    }

    /**
     * Called when a client entry in the participant list is clicked. The
     * indication is one single click.
     *
     * @param ci the client information that was clicked
     * @param chair true if clicked by a chair
     */
    public void handleClick(ClientInfo ci, boolean chair)
    {
    }

    /**
     * Called when a group entry in the participant list is clicked. The
     * indication is one single click.
     *
     * @param group the group entry that was clicked
     * @param chair true if clicked by a chair
     */
    public void handleGroupClick(ClientGroup group, boolean chair)
    {
    }

    /**
     * Called when this column header in the participant list is clicked. The
     * indication is one single click.
     *
     * @param chair true if clicked by a chair
     */
    public void handleHeaderClick(boolean chair)
    {
    }

    /* Loads a class by name for the cached class literal. */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }

        catch (ClassNotFoundException e)
        {
            // The checked exception is rethrown as an Error, so getValueClass callers need no try
            // block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
