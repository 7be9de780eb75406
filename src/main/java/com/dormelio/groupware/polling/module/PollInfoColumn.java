package com.dormelio.groupware.polling.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.PropertyInfoColumn;
import com.dormelio.groupware.polling.PollingProtocol;
import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.PropertyChangeSet;
import com.dormelio.util.I18n;
import java.util.Iterator;

import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

public class PollInfoColumn extends PropertyInfoColumn
{
    // i18n -----------------------------------------------------------------

    private static I18n i18n = new I18n(new Object(){});

    // icons ----------------------------------------------------------------

    private static final ImageIcon hdrNone = i18n.getIcon("PollInfoColumn.noneHeaderIcon");
    private static final ImageIcon hdrYesNo = i18n.getIcon("PollInfoColumn.yesNoHeaderIcon");
    private static final ImageIcon hdrAtoC = i18n.getIcon("PollInfoColumn.aToCHeaderIcon");
    private static final ImageIcon hdrAtoD = i18n.getIcon("PollInfoColumn.aToDHeaderIcon");
    private static final ImageIcon hdrAtoE = i18n.getIcon("PollInfoColumn.aToEHeaderIcon");
    private static final ImageIcon hdrSpeed = i18n.getIcon("PollInfoColumn.speedHeaderIcon");

    private static final ImageIcon YES = i18n.getIcon("PollInfoColumn.yesIcon");
    private static final ImageIcon NO = i18n.getIcon("PollInfoColumn.noIcon");
    private static final ImageIcon A = i18n.getIcon("PollInfoColumn.aIcon");
    private static final ImageIcon B = i18n.getIcon("PollInfoColumn.bIcon");
    private static final ImageIcon C = i18n.getIcon("PollInfoColumn.cIcon");
    private static final ImageIcon D = i18n.getIcon("PollInfoColumn.dIcon");
    private static final ImageIcon E = i18n.getIcon("PollInfoColumn.eIcon");
    private static final ImageIcon FASTER = i18n.getIcon("PollInfoColumn.fasterIcon");
    private static final ImageIcon SLOWER = i18n.getIcon("PollInfoColumn.slowerIcon");

    // instance variables ---------------------------------------------------

    private ClientList clients = null;

    // constructors ---------------------------------------------------------

    /**
     * Creates the polling column for the given client list.
     */
    public PollInfoColumn(ClientList clients)
    {
        // The column tracks PollingProtocol.PROPERTY, the per-client response, and super.property
        // refers to it below.
        super(null, null, PollingProtocol.PROPERTY, ImageIcon.class, 20);
        setDescription(i18n.getString("PollInfoColumn.description"));
        this.clients = clients;
    }

    // public methods -------------------------------------------------------

    /**
     * Adds the column's listeners, plus a group listener for the polling mode.
     */
    public void addListeners(ClientList clients, PropertyChangeListener lst)
    {
        super.addListeners(clients, lst);
        // The mode lives on the group rather than the client, so the header needs this extra
        // listener to repaint when the mode changes.
        clients.addGroupPropertyChangeListener(PollingProtocol.MODE_PROPERTY, lst);
    }

    /**
     * Remove any added listeners.
     */
    public void removeListeners(ClientList clients, PropertyChangeListener lst)
    {
        // Removed in reverse order of addListeners.
        clients.removeGroupPropertyChangeListener(PollingProtocol.MODE_PROPERTY, lst);
        super.removeListeners(clients, lst);
    }

    /**
     * Tells us whether we need repainting for the given property: either the
     * polling mode or whatever the default implementation accepts.
     *
     *
     * @param property the property to test
     */
    public boolean needsRepaint(String property)
    {
        // Accepting MODE_PROPERTY here is what lets a group mode change refresh the column and its
        // header icon.
        return property.equals(PollingProtocol.MODE_PROPERTY) ||
            super.needsRepaint(property);
    }



    /**
     * Returns an image icon that shows what the client/user group had done for the
     * the polling icon, that is show the clients/groups poll results, match
     * polling pacing, or nothing.<p>
     */
    public Object getValue(ClientInfo ci, ClientGroup cg)
    {
        // header?
        if (ci == null)
            return cg != null ? modeToIcon(((AbstractPropertyStore)cg).getProperty(PollingProtocol.MODE_PROPERTY, PollingProtocol.MODE_NONE)) : null;

        // A null ci means a group row and is handled above, with no icon when cg is also null. The
        // chair sees every response, and others see only clients in their own group.
        Chair chair = ChairProtocol.getChair(clients);

        // only show the polling reponse if the user is the moderator
        // or the clients group
        if (!(chair.isMe() || cg == clients.getMyGroup()))
            return null;

        // The cast assumes the property holds a Character. A missing response returns null below.
        Character c = (Character)((AbstractPropertyStore)ci).getProperty(super.property);

        // may be no response
        if (c == null)
            return null;

        // Any code not listed, including NONE, shows no icon.
        switch (c.charValue())
        {
            case PollingProtocol.A:
                return A;

            case PollingProtocol.B:
                return B;

            case PollingProtocol.C:
                return C;

            case PollingProtocol.D:
                return D;

            case PollingProtocol.E:
                return E;

            case PollingProtocol.NO:
                return NO;

            case PollingProtocol.YES:
                return YES;

            case PollingProtocol.SLOWER:
                return SLOWER;

            case PollingProtocol.FASTER:
                return FASTER;

            default:
                return null;
        }
    }

    /**
     * The chair clicking the column header clears every client's response to NONE. Clicks by
     * anyone else are ignored.
     */
    public void handleHeaderClick(boolean isChair)
    {
        // if not the moderator just return
        if (!isChair)
            return;

        // All resets go into one change set and are applied together on commit, instead of one
        // update per client.
        PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();
        // reset the value client property for all the clients
        for (Iterator i=clients.iterator(); i.hasNext();)
        {
            ClientInfo ci = (ClientInfo)i.next();
            ((AbstractPropertyStore)ci).setProperty(changeSet, super.property, PollingProtocol.NONE);
        }
        changeSet.commit();
    }

    /**
     * Like handleHeaderClick, but only clears clients that are members of cg.
     */
    public void handleGroupClick(ClientGroup cg, boolean isChair)
    {
        // if not the moderator just return
        if (!isChair)
            return;

        PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();
        // reset the value client property for all the clients in the group
        for (Iterator i=cg.iterator(); i.hasNext();)
        {
            ClientInfo ci = (ClientInfo)i.next();
            ((AbstractPropertyStore)ci).setProperty(changeSet, super.property, PollingProtocol.NONE);
        }
        changeSet.commit();
    }

    /**
     * Handles a click on a client's cell: the chair clears that client's response.
     *
     *
     * @param ci the client info at the clicked location
     *
     * @param isChair this is a chair click
     */
    public void handleClick(ClientInfo ci, boolean isChair)
    {
        // if not the moderator just return
        if (!isChair)
            return;
        // reset the value client property
        ((AbstractPropertyStore)ci).setProperty(super.property, PollingProtocol.NONE);
    }

    /**
     * Returns the icon for this polling column's header. The icon changes
     * depending on the polling mode.
     */
    public ImageIcon getHeaderIcon()
    {
        // With no client list, the header shows the MODE_NONE icon.
        short mode = PollingProtocol.MODE_NONE;
        if (clients != null)
        {
            try
            {
                // The header follows the mode of the group with id 0. If the lookup throws
                // IllegalArgumentException, there is no header icon rather than an exception.
                ClientGroup cg = clients.getClientGroup(JinxAddress.MAIN_GROUP);
                // A missing group or an unset mode counts as MODE_NONE.
                mode = cg == null ? PollingProtocol.MODE_NONE :
                    ((AbstractPropertyStore)cg).getProperty(PollingProtocol.MODE_PROPERTY, PollingProtocol.MODE_NONE);
            }
            catch (IllegalArgumentException ex)
            {
                return null;
            }
        }
        return modeToIcon(mode);
    }


    // private methods ------------------------------------------------------

    private ImageIcon modeToIcon(short mode)
    {
        // Shared by header rows and getHeaderIcon so both show the same icon for a mode.
        switch (mode)
        {
            case PollingProtocol.MODE_NONE:
                return hdrNone;
            case PollingProtocol.MODE_YES_NO:
                return hdrYesNo;
            case PollingProtocol.MODE_A_TO_C:
                return hdrAtoC;
            case PollingProtocol.MODE_A_TO_D:
                return hdrAtoD;
            case PollingProtocol.MODE_A_TO_E:
                return hdrAtoE;
            case PollingProtocol.MODE_PACING:
                return hdrSpeed;
        }
        // Mode values outside the known range get no header icon.
        return null;
    }
}
