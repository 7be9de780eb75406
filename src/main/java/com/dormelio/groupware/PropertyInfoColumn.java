package com.dormelio.groupware;

import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;

import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

/**
 * A simple information column that refers to a single client information property.
 */
public class PropertyInfoColumn
    implements ParticipantInfoColumn
{
    //~ Instance Variables ---------------------------------------------------------------------------------------------

    // The column description, header, property, and value class
    protected String     description = null;
    protected ImageIcon  header = null;
    protected String     property = null;
    protected Class      valueClass = null;

    // The best fit column width
    protected int        columnWidth = -1;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a new PropertyInfoColumn object.
     *
     * @param desc  The column description
     * @param hdr   The header icon
     * @param prop  The client property shown in the column
     * @param cls   The value class
     * @param width The best fit column width
     */
    public PropertyInfoColumn(
        String     desc,
        ImageIcon  hdr,
        String     prop,
        Class      cls,
        int        width)
    {
        // prop is the single key used for values, listeners and repaint checks alike. A negative
        // width, such as the -1 default, marks a variable-size column.
        description = desc;
        header = hdr;
        property = prop;
        valueClass = cls;
        columnWidth = width;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    /**
     * Set the descriptive string returned for this info column.
     *
     * @param   desc    The new description
     */
    public void setDescription(String desc)
    {
        // Only the stored text changes; no listener is notified.
        description = desc;
    }

    /**
     * Get the description of this column.
     *
     * @return  The column description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Set the header icon for the column. Column header icons will be ignored sometimes.
     *
     * @param   icon    The header icon
     */
    public void setHeaderIcon(ImageIcon icon)
    {
        header = icon;
    }

    /**
     * Get an icon for the header of this column. Can be <code>null</code> to indicate no header image.
     *
     * @return  The header icon
     */
    public ImageIcon getHeaderIcon()
    {
        return header;
    }

    /**
     * Get the class of the underlying value/data type. The string name of this is used when sorting data in the column.
     *
     * @return  The value class
     */
    public Class getValueClass()
    {
        return valueClass;
    }

    /**
     * Get the visible value for a specific client.
     *
     * @param   ci  The client info object
     * @param   gi  The group object containing this client
     *
     * @return  The value for the client
     */
    public Object getValue(
        ClientInfo  ci,
        ClientGroup gi)
    {
        // The group is never consulted. A null client yields null instead of a property lookup.
        return (ci == null) ? null : ci.getProperty(property);
    }

    /**
     * Get the best fit width for this column, or < 0 if the column size can be variable.
     *
     * @return  The column width
     */
    public int getColumnWidth()
    {
        return columnWidth;
    }

    /**
     * Check whether a given attribute key will require a repaint on change.
     *
     * @param   attr    The attribute key that has changed
     *
     * @return  True if a repaint is required
     */
    public boolean needsRepaint(String attr)
    {
        // attr must be non-null. A column built with a null property never asks for a repaint,
        // since equals(null) is false.
        return attr.equals(property);
    }

    /**
     * Add property listeners to listen for data changes in this column. This is called on construction, and whenever a
     * new listener is installed.
     *
     * @param   clients The client list for the room/session
     * @param   lst     The listener to add
     */
    public void addListeners(
        ClientList              clients,
        PropertyChangeListener  lst)
    {
        // Registers for this one property only, so changes to other client properties never reach
        // lst through this column.
        clients.addClientPropertyChangeListener(property, lst);
    }

    /**
     * Remove any property listeners for data changes in this column. This is called on destruction of the column.
     *
     * @param   clients The client list for the room/session
     * @param   lst     The listener to remove
     */
    public void removeListeners(
        ClientList              clients,
        PropertyChangeListener  lst)
    {
        // Removal is keyed on the same property as addListeners. The property must stay unchanged
        // while listeners are registered, or the earlier registration is left behind.
        clients.removeClientPropertyChangeListener(property, lst);
    }

    /**
     * Handle clicking on the value of a participant to change or cause an action based on this column's definition. If
     * there should be no action on a click for this column, this method can simply do nothing.
     *
     * @param   ci  The contact info for the participant in the target cell
     * @param   isChair True if the local user holds the chair
     */
    public void handleClick(
        ClientInfo  ci,
        boolean     isChair)
    {
    }

    /**
     * Handle clicking on a group header to set or cause an action based on this column's definition for the group. If
     * there should be no action on a click for this column, this method can simply do nothing.
     *
     * @param   grp The group for the column/row whose cells are to be changed
     * @param   isChair True if the local user holds the chair
     */
    public void handleGroupClick(
        ClientGroup grp,
        boolean     isChair)
    {
    }

    /**
     * Handle a click on this column's header. If there should be no action on a click for this column, this method can
     * simply do nothing.
     *
     * @param   isChair True if the local user holds the chair
     */
    public void handleHeaderClick(boolean isChair)
    {
    }
}
