package com.dormelio.groupware.caption.module;

import com.dormelio.groupware.AccessInfoColumn;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyChangeSet;
import com.dormelio.util.I18n;

import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.ImageIcon;

/**
 * Provides a column that allows the chair to designate which
 * clients shall have the ability to send captions to the 
 * other room participants.
 */
public class CaptionColumn extends AccessInfoColumn
{
    /**
     * Keys below are resolved against this class's own resource bundle.
     */
    private static I18n i18n = new I18n(CaptionColumn.class);

    private ImageIcon   viewIcon = i18n.getIcon("CaptionColumn.viewingIcon");
    private ImageIcon   viewAccessIcon = i18n.getIcon("CaptionColumn.viewAccessIcon");

    
    /**
     * Constructs a CaptionColumn for display in ClientLists.
     */
    public CaptionColumn()
    {
        super(i18n.getString("CaptionColumn.desc"), //$NON-NLS-1$
              i18n.getIcon("CaptionColumn.headerIcon"),
              "caption.access",
              "caption.sending"
              );
        
        super.setIcons(null,i18n.getIcon("CaptionColumn.accessIcon"),
                i18n.getIcon("CaptionColumn.sendingIcon"),
                null,
                i18n.getIcon("CaptionColumn.headerIcon"));
    }

    /**
     * Returns the value shown in this Column for a client; clients viewing
     * captions get the viewing icon.
     *
     * @return  value to display
     */
    public Object getValue(ClientInfo ci, ClientGroup cg)
    {
        // A null client, or one not viewing captions, falls back to the base column's access and
        // sending display.
        if (ci == null || !ci.getProperty("caption.viewing", false))
            return super.getValue(ci, cg);

        // A viewer who also holds caption access gets its own icon, so the chair can still see who
        // may send while viewing.
        if (ci.getProperty("caption.access", false))
            return viewAccessIcon;
        else
            return viewIcon;
    }    
    
    /**
     * Constructs a CaptionColumn for display in ClientLists.
     *
     * @param   desc   message describing column's content
     * @param   hdr    icon to display in column header
     * @param   access client property that indicates client has permission
     *                 to post captions
     * @param   active the client property that indicates the client is
     *                 currently sending captions.                 
     * 
     */
    public CaptionColumn(String desc, ImageIcon hdr, String access, String active)
    {
        super(desc,hdr,access,active);
    }

    /**
     * Tells whether a change of the given client property requires a repaint.
     *
     * @param   prop   name of the changed property
     */
    public boolean needsRepaint(String prop)
    {
        // getValue also reads caption.viewing, so a change to it must repaint the cell as well.
        return super.needsRepaint(prop) || prop.equals("caption.viewing");
    }

    /**
     * Add listener for ClientInfo properties required by this Column.
     *
     * @param   cl     client list to monitor
     * @param   lst    listener to invoke upon property change
     */
    public void addListeners(ClientList cl, PropertyChangeListener lst)
    {
        super.addListeners(cl, lst);
        // Matches the extra property read by getValue; removeListeners must drop this same
        // registration.
        cl.addClientPropertyChangeListener("caption.viewing", lst);
    }

    /**
     * Remove listeners established by addListeners().
     *
     * @param   cl     client list being monitored
     * @param   lst    listener to remove
     */
    public void removeListeners(ClientList cl, PropertyChangeListener lst)
    {
        super.removeListeners(cl, lst);
        cl.removeClientPropertyChangeListener("caption.viewing", lst);
    }

    /**
     * Act on click in column header: the chair revokes access from all clients.
     */
    public void handleHeaderClick(boolean isChair)
    {
        // Only the chair may revoke access; clicks from anyone else are ignored.
        if (!isChair) return;

        boolean value;

        ClientList hostCL = getClientList();
        String pn = getAccessProp();
        value = false;

        // All revocations go into one change set and are sent by a single commit after the loop,
        // covering every client in the list.
        PropertyChangeSet changes = hostCL.getConnection().getPropertyChangeSet();

        for (Iterator i = hostCL.iterator(); i.hasNext();)
        {
            ClientInfo ci = (ClientInfo)i.next();

            ci.setProperty(changes, pn, value);
        }

        changes.commit();
    }
}
