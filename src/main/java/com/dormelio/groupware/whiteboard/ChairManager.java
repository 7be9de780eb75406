package com.dormelio.groupware.whiteboard;

import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.jinx.ClientList;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Follows the session's chair for the whiteboard: when the chair property changes (or a client
 * joins), the client ids take the chair roles, the ACL terms are evaluated again and, when the
 * local client becomes or stops being chair, the controller and the chair listeners are told.
 */
public class ChairManager
    implements PropertyChangeListener
{
    private WhiteboardContext context;
    private ArrayList listeners = new ArrayList(2);
    private ClientList clients = null;
    private Boolean wasChair = null;

    public ChairManager(WhiteboardContext context)
    {
        this.context = context;
    }

    public void addChairListener(WhiteboardChairListener l)
    {
        listeners.add(l);
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        updateChair();
    }

    /** The chair may have changed: roles and terms are evaluated again, the listeners told of a local change. */
    public void updateChair()
    {
        ClientList list = context.getClientList();
        if (list != null && list != clients)
        {
            clients = list;
            list.addPropertyChangeListener(ChairProtocol.PROPERTY, this);
        }
        if (list != null && list.getConnection() != null)
            context.getIDProcessor().setChair(ChairProtocol.getChair(list));
        context.getACLManager().reEvaluate();
        boolean chair = context.isChair();
        if (wasChair != null && wasChair.booleanValue() == chair)
            return;
        wasChair = Boolean.valueOf(chair);
        if (context.getController() != null)
            context.getController().setChair();
        for (Iterator i = new ArrayList(listeners).iterator(); i.hasNext(); )
            ((WhiteboardChairListener)i.next()).onWhiteboardChairChange(ClientIdentification.CLIENT_LOCAL, null, chair, false);
    }
}
