package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.ArrayList;
import java.util.Iterator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The <code>SendToModel</code> class manages the "Send To" combo box model for the direct text
 * messaging window.
 */
public class SendToModel
        implements ComboBoxModel,
            ClientListener,
            ClientGroupListener,
            PropertyChangeListener
{
    public final static I18n i18n = new I18n(
            com.dormelio.groupware.directmsg.module.SendToModel.class);

    public String TO_ALL = null;
    public String TO_CHAIRS = null;
    public String TO_SELECTED = null;

    private Client client = null;
    private ClientList clients = null;
    private String selected = null;
    private ArrayList items = null;
    private volatile boolean isChair = false;
    private boolean enabled = false;
    private boolean moderated = false;
    private boolean external = false;

    private Object listenerLock = new Object();
    private ArrayList dataListeners = new ArrayList();
    private ArrayList invListeners = new ArrayList();

    /**
     * Create a direct text messaging Send To Model that is not connected to a client.
     */
    public SendToModel()
    {
        setClient(new Client());
        resetLabels();
    }

    /**
     * Create a direct text messaging Send To Model that is associated with a client.
     *
     * @param  c  a reference to the client to associate with this model.
     */
    public SendToModel(Client c)
    {
        setClient(c);
        resetLabels();
    }

    /**
     * Associate this Send To Model with a different client.
     *
     * @param  c  a reference to the client to associate with this model.
     */
    public void setClient(Client c)
    {
        // Old listeners come off before new ones go on, so switching clients does not deliver
        // events twice.
        if (client != null) {
            client.removeClientGroupListener(this);
        }
        client = c;
        if (client != null) {
            client.addClientGroupListener(this);
        }

        if (clients != null) {
            clients.removeClientListener(this);
            clients.removePropertyChangeListener("chair", this);
            clients.removePropertyChangeListener("Label.Moderators", this);
        }
        if (client == null) {
            clients = null;
        }
        else {
            clients = client.getClientList();
        }
        if (clients != null) {
            clients.addClientListener(this);
            clients.addPropertyChangeListener("chair", this);
            clients.addPropertyChangeListener("Label.Moderators", this);
        }

        // A new client resets the selection: moderators when moderated and disabled, otherwise
        // everyone.
        if (moderated && !enabled)
        {
            selected = TO_CHAIRS;
        }
        else
        {
            selected = TO_ALL;
        }
        fireSelectionInvalidated();
        clearItems(true);
    }

    /**
     * Set the enabled state of this model.
     *
     * @param  enable    a boolean value indicating if the model is enabled or not.
     * @param  broadcast a boolean value indicating if the selection is to be reset
     *                   to everyone when the model is enabled.
     */
    public void setEnabled(boolean enable, boolean broadcast)
    {
        enabled = enable;

        // While disabled, the selection is forced to moderators under moderation, otherwise to
        // everyone. Invalidation listeners hear of it only if it changed.
        if (!enabled)
        {
            String target;
            if (moderated)
            {
                target = TO_CHAIRS;
            }
            else
            {
                target = TO_ALL;
            }

            if (selected != target)
            {
                selected = target;
                fireSelectionInvalidated();
                clearItems(true);
            }
            else
            {
                clearItems(false);
            }
        }
        else
        {
            // Enabling with broadcast resets any other selection to everyone.
            if (broadcast && !selected.equals(TO_ALL))
            {
                selected = TO_ALL;
                fireSelectionInvalidated();
                clearItems(true);
            }
            else
            {
                clearItems(false);
            }
        }
    }

    /**
     * Determine if the model is enabled or not.
     *
     * @return the enabled state of the model
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Convenience routine to allow this model to add additional items to the list. This option is
     * used by systems that allow external users to join meetings.
     *
     * @param  enable a boolean value indicating if external recipients can be added to the send
     *                list.
     */
    public void setExternalAllowed(boolean enable)
    {
        external = enable;

        // Turning external off while the selected label is chosen drops back to the default
        // selection.
        if (!external && selected.equals(TO_SELECTED))
        {
            if (!enabled && moderated)
            {
                selected = TO_CHAIRS;
            }
            else
            {
                selected = TO_ALL;
            }
            fireSelectionInvalidated();
            clearItems(true);
        }
        else
        {
            clearItems(false);
        }
    }

    /**
     * Determine if the model allows external recipients to be selected.
     *
     * @return the enabled state of external recipients
     */
    public boolean isExternalAllowed()
    {
        return external;
    }

//-------------------------------------------------------------------------------------------------

    /**
     * Set the selected item.
     *
     * @param  anItem    the recipient to select when sending text.
     */
    public void setSelectedItem(Object anItem)
    {
        // Null selects everyone.
        if (anItem == null)
        {
            anItem = TO_ALL;
        }

        String check = (String) anItem;
        if (!check.equals(""))
        {
            selected = check;
            fireContentsChanged();
        }
    }

    /**
     * Return the selected recipient.
     *
     * @return the selected recipient.
     */
    public Object getSelectedItem()
    {
        return selected;
    }

    /**
     * Return the number of items in the model.
     *
     * @return the number of items in the model
     */
    public int getSize()
    {
        synchronized (this)
        {
            checkItems();
            return items.size();
        }
    }

    /**
     * Return the element at the given index in the model.
     *
     * @param  index  the index of the element
     * @return the element at the given index
     */
    public Object getElementAt(int index)
    {
        Object item = null;

        synchronized (this)
        {
            checkItems();
            try
            {
                item = items.get(index);
            }
            catch (IndexOutOfBoundsException ex)
            {
                // The list can shrink between getSize and getElementAt. An empty string stands in,
                // and setSelectedItem ignores it, so it never becomes the selection.
                item = "";
            }
        }
        return item;
    }

//-------------------------------------------------------------------------------------------------

    /**
     * Register a listener for the <code>ListDataEvent</code> posted after the model changes.
     *
     * @param  l a <code>ListDataListener</code> to register
     */
    public void addListDataListener(ListDataListener l)
    {
        // Copy-on-write: a new list replaces the old under listenerLock, so the fire methods
        // iterate a snapshot without locking while listeners change. Duplicate adds are ignored.
        synchronized (listenerLock)
        {
            if (!dataListeners.contains(l))
            {
                ArrayList newList = new ArrayList(dataListeners);
                newList.add(l);
                dataListeners = newList;
            }
        }
    }

    /**
     * Remove a listener for the <code>ListDataEvent</code> posted after the model changes.
     *
     * @param  l the <code>ListDataListener</code> to remove
     */
    public void removeListDataListener(ListDataListener l)
    {
        // Replaces the list rather than editing it, so a notification loop in progress keeps its
        // own snapshot.
        synchronized (listenerLock)
        {
            ArrayList newList = new ArrayList(dataListeners);
            newList.remove(l);
            dataListeners = newList;
        }
    }

//-------------------------------------------------------------------------------------------------

    /**
     * Register a listener for the <code>SelectionInvalidationEvent</code> posted after the
     * selection becomes invalid.
     *
     * @param  l a <code>SelectionInvalidationListener</code> to register
     */
    public void addSelectionInvalidationListener(SelectionInvalidationListener l)
    {
        synchronized (listenerLock)
        {
            if (!invListeners.contains(l))
            {
                ArrayList newList = new ArrayList(invListeners);
                newList.add(l);
                invListeners = newList;
            }
        }
    }

    /**
     * Remove a listener for the <code>SelectionInvalidationEvent</code> posted after the selection
     * becomes invalid.
     *
     * @param  l the <code>SelectionInvalidationListener</code> to remove
     */
    public void removeSelectionInvalidationListener(SelectionInvalidationListener l)
    {
        synchronized (listenerLock)
        {
            ArrayList newList = new ArrayList(invListeners);
            newList.remove(l);
            invListeners = newList;
        }
    }

//-------------------------------------------------------------------------------------------------

    /**
     * Rebuild the model items to reflect the current set of valid recipients.
     */
    private void checkItems()
    {
        // A null list means stale. It is rebuilt lazily here, under the model's lock, by getSize
        // and getElementAt, and the rebuild then notifies listeners.
        if (items != null)
        {
            return;
        }

        // Order is fixed: everyone first, then moderators when moderated, then selected when
        // external, then other visible clients.
        items = new ArrayList();
        items.add(TO_ALL);

        if (moderated)
        {
            items.add(TO_CHAIRS);
        }
        if (external)
        {
            items.add(TO_SELECTED);
        }

        short grp = client.getGroupID();
        Chair chair = ChairProtocol.getChair(clients);
        for (Iterator i = clients.visibleIterator(); i.hasNext();)
        {
            ClientInfo ci = (ClientInfo) i.next();
            // This user is never listed. Another client appears if this user is the chair, if it
            // shares this user's group, or if the chair contains its address.
            if (!ci.isMe() &&
                (isChair || ci.getGroupID() == grp || chair.contains(ci.getAddress())))
            {
                items.add(ci.getDisplayName());
            }
        }

        fireContentsChanged();
    }

    /**
     * Rebuild the static recipient labels from the I18n strings.
     */
    private void resetLabels()
    {
        // The trailing space marks static labels; isStaticSelection relies on it to tell them from
        // client display names. TO_CHAIRS reads clients, so setClient must have run before this.
        String oldAll = TO_ALL;
        String oldChairs = TO_CHAIRS;
        String oldSelected = TO_SELECTED;
        TO_ALL = i18n.getString("SendToModel.all") + " ";
        TO_CHAIRS = LabelProps.get(clients, "Label.Moderators") + " ";
        TO_SELECTED = i18n.getString("SendToModel.selected") + " ";
        if (selected == null || selected.equals(oldAll))
        {
            selected = TO_ALL;
        }
        else if (selected.equals(oldChairs))
        {
            selected = TO_CHAIRS;
        }
        else if (selected.equals(oldSelected))
        {
            selected = TO_SELECTED;
        }
        clearItems(true);
    }

    /**
     * Discard all the items in the model, and optionally notify the listeners of the change.
     *
     * @param  notify    if true, notify the listeners of the change.
     */
    private void clearItems(boolean notify)
    {
        synchronized (this)
        {
            items = null;
        }
        if (notify)
        {
            fireContentsChanged();
        }
    }

    /**
     * Convenience routine to determine if the current selected item is a static selection or not.
     * Static labels end with a trailing space.
     *
     * @return true if the selected item is static
     */
    private boolean isStaticSelection()
    {
        return selected.endsWith(" ");
    }

//-------------------------------------------------------------------------------------------------

    // ==== ( ClientListener Interface ) ============================================================

    /**
     * This method is called automatically by the client when a new client joins the session.
     *
     * @param  e  a reference to the <code>ClientEvent</code> object associated with this
     * notification.
     */
    public void onAddClient(ClientEvent e)
    {
        ClientInfo ci = clients.get(e.getAddress());
        if (ci == null)
        {
            return;
        }

        // Only a client that could appear in the list (this user, same group, or anyone when this
        // user is chair) empties it. The next read rebuilds the list and notifies.
        if (ci.isMe() || (ci.getGroupID() == client.getGroupID() || isChair))
        {
            clearItems(false);
        }
    }

    /**
     * This method is called automatically by the client when a client leaves the session.
     *
     * @param  e  a reference to the <code>ClientEvent</code> object associated with this
     * notification.
     */
    public void onRemoveClient(ClientEvent e)
    {
        String name = e.getName();
        boolean me = e.isMe();
        ClientInfo ci = clients.get(e.getAddress());

        // A null entry is treated like a relevant client, so the items are cleared to be rebuilt.
        if (me || isChair || (ci == null || ci.getGroupID() == client.getGroupID()))
        {
            clearItems(false);
        }

        // Losing the selected recipient falls back to moderators or everyone and tells
        // invalidation listeners.
        if (name.equals(selected))
        {
            if (!enabled && moderated)
            {
                selected = TO_CHAIRS;
            }
            else
            {
                selected = TO_ALL;
            }
            fireSelectionInvalidated();
            clearItems(true);
            clearItems(false);
        }
    }

    // ==== ( ClientGroupListener Interface ) =======================================================

    /**
     * This method is called automatically by the client whenever a group is created and does nothing
     * in this implementation.
     *
     * @param  e  a reference to the <code>ClientGroupEvent</code> object associated with this
     * event.
     */
    public void clientGroupCreated(ClientGroupEvent e)
    {
        ; // ignore group creations
    }

    /**
     * This method is called automatically by the client whenever a group is deleted and does
     * nothing in this implementation.
     *
     * @param  e  a reference to the <code>ClientGroupEvent</code> object associated with this
     * event.
     */
    public void clientGroupDeleted(ClientGroupEvent e)
    {
        ; // no action on a group delete
    }

    /**
     * This method is called automatically by the client whenever a group is renamed and does
     * nothing in this implementation.
     *
     * @param  e  a reference to the <code>ClientGroupEvent</code> object associated with this
     * event.
     */
    public void clientGroupRenamed(ClientGroupEvent e)
    {
        ; // ignore group name changes!
    }

    /**
     * This method is called automatically by the client when a client changes groups.
     *
     * @param  e  a reference to the <code>ClientGroupEvent</code> object associated with this
     * notification.
     */
    public void clientGroupChanged(ClientGroupEvent e)
    {
        if (isChair)
        {
            return; // chairs may address clients in any group
        }

        ClientGroup grp = clients.getClientGroup(client.getGroupID());
        // Only moves into or out of this user's group change who can be addressed.
        if (e.getGroup() != grp && e.getPreviousGroup() != grp)
        {
            return;
        }

        ClientInfo ci = e.getClient();
        boolean invalidate = false;
        // When this user moves, a named selection stays valid only if the chair contains that
        // client.
        if (ci.isMe())
        {
            if (!isStaticSelection())
            {
                ClientInfo sel = clients.get(selected);
                Chair chair = ChairProtocol.getChair(clients);
                invalidate = sel == null || !chair.contains(sel.getAddress());
            }
        }
        else
        {
            // Another client leaving this group invalidates the selection only if it was the
            // selected one.
            invalidate =
                (e.getPreviousGroup() == grp) && (ci.getDisplayName().equals(selected));
        }

        if (invalidate)
        {
            if (!enabled && moderated)
            {
                selected = TO_CHAIRS;
            }
            else
            {
                selected = TO_ALL;
            }
            fireSelectionInvalidated();
        }

        clearItems(invalidate);
    }

    // ==== ( PropertyChangeListener Interface ) ====================================================

    /**
     * This method is called automatically by the client when the property changes in the client
     * list associated with this model.
     *
     * @param  e  a reference to the <code>PropertyChangeEvent</code> object associated with this
     * event.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        if (e.getPropertyName().equals("chair"))
        {
            boolean wasChair = isChair;
            Chair chair = new Chair(client, e.getNewValue());
            boolean invalidate = false;

            isChair = chair.isMe();

            // A chair appearing where there was none turns moderation on, and a chair going away
            // turns it off. If both values are null, moderation ends up off.
            if (e.getOldValue() == null)
            {
                moderated = true;
            }
            if (e.getNewValue() == null)
            {
                moderated = false;
            }
            // On losing the chair, a named selection stays only if that client shares this user's
            // group or is in the new chair.
            if (wasChair && !isChair)
            {
                if (!isStaticSelection())
                {

                    ClientInfo sel = clients.get(selected);
                    invalidate = sel == null || (sel.getGroupID() != client.getGroupID() &&
                        !chair.contains(sel.getAddress()));
                }
            }
            // A non-chair with a named selection checks it again; a recipient no longer found also
            // invalidates it.
            if (!isStaticSelection() && !isChair)
            {
                ClientInfo ci = clients.get(selected);
                if (ci == null)
                {
                    invalidate = true;
                }
                else if (ci.getGroupID() != client.getGroupID() && !chair.contains(ci.getAddress()))
                {
                    invalidate = true;
                }
            }
            if (invalidate)
            {
                if (!enabled && moderated)
                {
                    selected = TO_CHAIRS;
                }
                else
                {
                    selected = TO_ALL;
                }
                fireSelectionInvalidated();
                clearItems(true);
            }
            else
            {
                clearItems(false);
            }
        }
        else if (e.getPropertyName().equals("Label.Moderators"))
        {
            // The moderators label changed, so the static labels and items are rebuilt.
            resetLabels();
        }
    }

//-------------------------------------------------------------------------------------------------

    /**
     * Notify all registered list data listeners, on the Swing thread, that the contents of the
     * model have changed.
     */
    private void fireContentsChanged()
    {
        // Listeners run later on the Swing thread; a failing listener is logged and the rest still
        // run.
        Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    // Indices 0 and -1 report the whole contents as changed rather than a range.
                    ListDataEvent e = new ListDataEvent(SendToModel.this, ListDataEvent.CONTENTS_CHANGED, 0, -1);
                    for (Iterator i = dataListeners.iterator(); i.hasNext();)
                    {
                        ListDataListener l = (ListDataListener) i.next();
                        try
                        {
                            l.contentsChanged(e);
                        }
                        catch (Throwable t)
                        {
                            Debug.exception(this, "fireContentsChanged", t, true);
                        }
                    }
                }
            });
    }

    /**
     * Notify all registered selection invalidation listeners that the current selection has
     * been replaced.
     */
    private void fireSelectionInvalidated()
    {
        SelectionInvalidationEvent e = new SelectionInvalidationEvent(this, selected);

        // Runs synchronously on the caller's thread, unlike content changes.
        for (Iterator i = invListeners.iterator(); i.hasNext();)
        {
            SelectionInvalidationListener l =
                (SelectionInvalidationListener) i.next();
            try
            {
                l.selectionInvalidated(e);
            }
            catch (Throwable t)
            {
                Debug.exception(this, "fireSelectionInvalidated", t, true);
            }
        }
    }
}
