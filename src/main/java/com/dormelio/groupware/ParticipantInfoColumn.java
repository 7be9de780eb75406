package com.dormelio.groupware;

import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;

import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

/**
 * Interface definition for a set of available information about a group or participant, allowing custom modules to
 * provide custom columns and values about participants.
 */
public interface ParticipantInfoColumn
{
    //~ Methods --------------------------------------------------------------------------------------------------------

    /**
     * Get a description of this column that may be used as a tool tip for the column header.
     *
     * @return  The description of the column
     */
    public String getDescription();

    /**
     * Get an icon for the header of this column. Can be <code>null</code> to indicate no header image.
     *
     * @return  The header icon
     */
    public ImageIcon getHeaderIcon();

    /**
     * Get the class of the underlying value/data type. The string name of this is used when sorting data in the column.
     *
     * @return  The class type for this value
     */
    public Class getValueClass();

    /**
     * Get the visible value for a specific participant.
     *
     * @param   cli The client info object
     * @param   grp The group object containing this client
     *
     * @return  The value for the given client from the given group
     */
    public Object getValue(
        ClientInfo  cli,
        ClientGroup grp);

    /**
     * Get the best fit width for this column, or <-1 if the column size can be variable.
     */
    public int getColumnWidth();

    /**
     * Add property listeners to listen for data changes in this column. This is called on construction, and whenever a
     * new listener is installed.
     *
     * @param list  The client list for the room/session
     * @param lis   The listener to add
     */
    public void addListeners(
        ClientList             list,
        PropertyChangeListener lis);

    /**
     * Remove any property listeners for data changes in this column. This is called on destruction of the column, and
     * should be called by the owning column support when a listener is removed ONLY if a specific, single client or
     * group is provided.
     *
     * @param list  The client list for the room/session
     * @param lis   The listener to remove
     */
    public void removeListeners(
        ClientList             list,
        PropertyChangeListener lis);

    /**
     * Check whether a given attribute key will require a repaint on change.
     *
     * @param   attr    The attribute key that has changed
     */
    public boolean needsRepaint(String attr);

    /**
     * Handle clicking on the value of a participant to change or cause an action based on this column's definition. If
     * there should be no action on a click for this column, this method can simply do nothing.
     *
     * @param   cli The contact info for the participant in the target cell
     * @param   isChair True if the local user holds the chair
     */
    public void handleClick(
        ClientInfo  cli,
        boolean     isChair);

    /**
     * Handle clicking on a group header to set or cause an action based on this column's definition for the group. If
     * there should be no action on a click for this column, this method can simply do nothing.
     *
     * @param   grp The group for the column/row whose cells are to be changed
     * @param   isChair True if the local user holds the chair
     */
    public void handleGroupClick(
        ClientGroup grp,
        boolean     isChair);

    /**
     * Handle a click on this column's header. If there should be no action on a click for this column, this method can
     * simply do nothing.
     *
     * @param   isChair True if the local user holds the chair
     */
    public void handleHeaderClick(boolean isChair);
}
