package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.StringComparator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The list of clients in the conference and their state. The clients in the
 * list are {@link com.dormelio.jinx.ClientInfo ClientInfo} objects, which
 * define an individual client. Clients may belong to
 * {@link com.dormelio.jinx.ClientGroup ClientGroup} objects defining a group
 * of related clients.
 *
 */
public class ClientList extends PropertyStore
{
    /** The comparator used in the name based lists */
    private Comparator comparator;
    /** The connection this list is owned by */
    private Connection connection;
    /** The set of clients by their name before display name handling */
    private TreeMap byName;
    /** The set of clients by their unique address */
    private HashMap byAddr;
    /** The set of clients by their visible display name */
    private TreeMap visible;
    /** Map of unique names to display names */
    private HashMap display;
    /** Map of display names to unique names */
    private HashMap revDisp;
    /** My client state */
    private ClientInfo me;
    /** The default properties for clients */
    private DefaultPropertyStore defaultClientProps;
    /** The default properties for client groups */
    private DefaultPropertyStore defaultGroupProps;
    /** Map property names to their associated scope values */
    private HashMap scopeMap;
    /** The set of defined client groups in the conference */
    private HashMap groups;
    /** Synchronization lock for the groups set */
    private Object groupLock;
    /** The list of notification listeners */
    private ArrayList listeners;
    /** Synchronization lock for the listeners list */
    private Object listenerLock;

    /**
     * Create a new client list that isn't associated with a connection. Note
     * that this list can never be associated with a connection since there is
     * no setConnection() method implemented.
     */
    public ClientList()
    {
        super(new Connection ()
        {
            /**
             * Dummy implementation to provide something legal for the default
             * constructor.
             * 
             * @param c The channel to activate.
             */
            public void activateChannel(Channel c) {
            }

            /**
             * Dummy implementation to provide something legal for the default
             * constructor.
             * 
             * @param e The status event to handle.
             */
            public void connectionStatusChanged(ConnectionEvent e)
            {
            }

            /**
             * Dummy implementation to provide something legal for the default
             * constructor.
             * 
             * @param c The channel to deactivate.
             */
            public void deactivateChannel(Channel c) {
            }

            /**
             * Dummy implementation to provide something legal for the default
             * constructor.
             * 
             * @param e The message to handle.
             */
            public void onMessage(MessageEvent e)
            {
            }

            /**
             * Dummy implementation to provide something legal for the default
             * constructor.
             * 
             * @param e The status event to handle.
             */
            public void onTransmitStatus(TransmitStatusEvent e)
            {
            }
        });
        // The name-ordered maps depend on this comparator, so it must be created before byName and
        // visible.
        comparator = new StringComparator(false, true);
        byName = new TreeMap(comparator);
        // The placeholder Connection is read back from the superclass, so this list and its
        // PropertyStore hold the same object.
        connection = super.getConnection();
        byAddr = new HashMap();
        visible = new TreeMap(comparator);
        display = new HashMap();
        revDisp = new HashMap();
        me = null;
        scopeMap = new HashMap();
        groups = new HashMap();
        groupLock = new Object();
        listeners = new ArrayList();
        listenerLock = new Object();
        
        //--- create default property stores (0 = client scope, 2 = group scope)
        defaultClientProps = new DefaultPropertyStore(connection, ControlProtocol.CLIENT_SCOPE);
        defaultGroupProps = new DefaultPropertyStore(connection, ControlProtocol.GROUP_SCOPE);
   }

    /**
     * Create a new client list for the supplied connection
     * 
     * @param connection The connection this client list represents
     */
    public ClientList(Connection connection)
    {
        super(connection);
        comparator = new StringComparator(false, true);
        byName = new TreeMap(comparator);
        this.connection = connection;
        byAddr = new HashMap();
        visible = new TreeMap(comparator);
        display = new HashMap();
        revDisp = new HashMap();
        me = null;
        scopeMap = new HashMap();
        groups = new HashMap();
        groupLock = new Object();
        listeners = new ArrayList();
        listenerLock = new Object();

        //--- create default property stores (0 = client scope, 2 = group scope)
        defaultClientProps = new DefaultPropertyStore(connection, ControlProtocol.CLIENT_SCOPE);
        defaultGroupProps = new DefaultPropertyStore(connection, ControlProtocol.GROUP_SCOPE);
    }

    /**
     * Register a change notifier for events related to the client list
     * 
     * @param lst Listener to add to the list
     */
    public void addClientListener(ClientListener lst)
    {
        Debug.lockEnter(this, "addClientListener", "listenerLock", listenerLock);
        synchronized (listenerLock)
        {
            // Copy-on-write: the list is cloned, changed and then swapped in whole. Published
            // lists are never mutated, so fireAddClient and fireRemoveClient can iterate them
            // without holding listenerLock. A duplicate add leaves the old list in place.
            ArrayList newListeners = (ArrayList)listeners.clone();
            
            if (!newListeners.contains(lst))
            {
                newListeners.add(lst);
                listeners = newListeners;
            }
        }
        Debug.lockLeave(this, "addClientListener", "listenerLock", listenerLock);
    }

    /**
     * Remove a listener from the set of client list listeners
     * 
     * @param lst The listener to remove
     */
    public void removeClientListener(ClientListener lst)
    {
        Debug.lockEnter(this, "removeClientListener", "listenerLock", listenerLock);
        synchronized (listenerLock)
        {
            ArrayList newListeners = (ArrayList)listeners.clone();

            if (newListeners.contains(lst))
            {
                newListeners.remove(lst);
                listeners = newListeners;
            }
        }
        Debug.lockLeave(this, "removeClientListener", "listenerLock", listenerLock);
    }

    /**
     * Send a client added event to all interested parties
     * 
     * @param who The client that was added
     */
    void fireAddClient(ClientInfo who)
    {
        // The event is built once and shared by every listener.
        ClientEvent e = new ClientEvent(this, who.getAddress(),
                who.getName(), who.isMe());
        Iterator i;
        ClientListener lst;
        
        if (DebugFlags.CLIENTS.show())
            Debug.message(this, "fireAddClient", "Adding " + e);

        // Iterates the published snapshot without a lock. A listener that throws is logged, and
        // the remaining listeners are still notified.
        for (i = listeners.iterator(); i.hasNext(); )
        {
            lst = (ClientListener)i.next();
            try
            {
                lst.onAddClient(e);
            }
            catch (Exception ex)
            {
                Debug.message(this, "fireAddClient",
                        "In onAddClient from " + lst);
                Debug.exception(this, "fireAddClient", ex, true);
            }
        }
    }

    /**
     * Send a client removed event to all interested parties
     * 
     * @param who The client that was removed
     */
    void fireRemoveClient(ClientInfo who)
    {
        ClientEvent e = new ClientEvent(this, who.getAddress(),
                who.getName(), who.isMe());
        Iterator i;
        ClientListener lst;
        
        if (DebugFlags.CLIENTS.show())
            Debug.message(this, "fireRemoveClient", "Removing " + e);
        for (i = listeners.iterator(); i.hasNext(); )
        {
            lst = (ClientListener)i.next();
            try
            {
                lst.onRemoveClient(e);
            }
            catch (Exception ex)
            {
                Debug.message(this, "fireRemoveClient",
                        "In onRemoveClient from " + lst);
                Debug.exception(this, "fireRemoveClient", ex, true);
            }
        }
    }

    /**
     * Retrieve the connection this client list is associated with
     * 
     * @return The connection
     */
    public Connection getConnection()
    {
        return connection;
    }

    /**
     * Retrieve the ClientManager interface to modify this client list
     * 
     * @return The interface
     */
    protected ClientManager getManager()
    {
        // A new adapter is created on each call. All of its methods delegate to this list.
        return new ClientManager ()
        {
            /**
             * Clear the client list
             */
            public void clientClear()
            {
                ClientList.this.clear();
            }

            /**
             * Add a client
             */
            public void clientAdd(String nm, String disp, short adr,
                    short grp)
            {
                ClientList.this.add(nm, disp, adr, grp);
            }

            /**
             * Reserve a client name
             */
            public void clientReserve(String nm, short adr, short grp)
            {
                // Reservations pass a null display name, so the display name comes from earlier
                // use of the unique name or from ClientInfo's default.
                ClientList.this.reserve(nm, null, adr, grp);
            }

            /**
             * Commit a reservation to the client list
             */
            public void clientCommit(short adr)
            {
                ClientList.this.commit(adr);
            }

            /**
             * Remove a client
             */
            public void clientRemove(short adr)
            {
                ClientList.this.remove(adr);
            }
            
            /**
             * Create a new client group
             */
            public void groupCreate(short id, String nm, boolean temp)
            {
                ClientList.this.createGroup(id, nm, temp);
            }
            
            /**
             * Remove a client group
             */
            public void groupDelete(short id)
            {
                ClientList.this.deleteGroup(id);
            }
            
            /**
             * Rename a client group
             */
            public void groupRename(short id, String nm)
            {
                ClientList.this.renameGroup(id, nm);
            }
            
            /**
             * Join or leave a client group.
             */
            public void groupJoin(short id, short addr) {
                ClientList.this.joinGroup(id, addr);
            }
            
            /**
             * Send property definitions to a particular client.
             */
            public void clientSendPropertyDefs(short address) {
                ClientList.this.sendPropertyDefs(address);
            }
            
            /**
             * Send properties to a particular client.
             */
            public void clientSendProperties(short address) {
                ClientList.this.sendProperties(address);
            }
        };
    }

    /**
     * Retrieve the group with the given ID or null if no group exists with
     * that ID 
     * 
     * @param id ID of the group to retrieve
     * 
     * @return Client group instance or null
     */
    public ClientGroup getClientGroup(short id)
    {
        return (ClientGroup)groups.get( ShortList.get( id ) );
    }

    /**
     * Retrieve the group with the given name or null if no group exists with
     * that name 
     * 
     * @param name name of the group to retrieve
     * 
     * @return Client group instance or null
     */
    public ClientGroup getClientGroup(String name)
    {
        // A null name is matched as the empty string. Group names are unique, so the first hit is
        // the only one.
        if (name == null) name = "";
        for (Iterator i = groups.values().iterator(); i.hasNext(); )
        {
            ClientGroup grp = (ClientGroup)i.next();
            if (name.equals(grp.getName()))
                return grp;
        }
        return null;
    }

    /**
     * Return an iterator over the defined client groups 
     * 
     * @return Iterator
     */
    public Iterator groupIterator()
    {
        return groups.values().iterator();
    }
    
    /**
     * Return the number of defined client groups 
     * 
     * @return count
     */
    public int getGroupCount()
    {
        return groups.size();
    }

    /**
     * Create a new client group
     * 
     * @param id GroupID of the group to create
     * @param name Name of the new client group
     * @param isTransient True if the group is to be transient
     */
    final void createGroup(short id, String name, boolean isTransient)
    {
        ClientGroup grp;
        ClientGroup newGrp = new ClientGroup(connection, id, name,
                isTransient);

        Debug.lockEnter(this, "createGroup", "groupLock", groupLock);
        try
        {
            synchronized (groupLock)
            {
                // Group IDs and names are both unique. A clash throws IllegalArgumentException
                // before anything is added. The name must not be null, since name.equals is called
                // on it.
                for (Iterator i = groupIterator(); i.hasNext(); )
                {
                    grp = (ClientGroup)i.next();
                    if (id == grp.getGroupID())
                        throw new IllegalArgumentException("Client group id " +
                                id + " already exists.");
                    if (name.equals(grp.getName()))
                        throw new IllegalArgumentException(
                                "Client group named '" + name +
                                "' already exists.");
                }
                
                HashMap newGroups = (HashMap)groups.clone();
                // Keys are stored as new Short objects, while lookups pass ShortList.get(id).
                // HashMap compares Short keys by value, so both forms find the same entry.
                newGroups.put(new Short(id), newGrp);
                groups = newGroups;
            }
        }
        finally
        {
            Debug.lockLeave(this, "createGroup", "groupLock", groupLock);
        }
        // The create event and the copy of group defaults happen after groupLock is released, so
        // listeners never run under the lock. Listeners receive the group before its default
        // properties are copied in.
        connection.fireCreateGroup(newGrp);
        
        //--- copy default properties
        defaultGroupProps.copy(newGrp);
    }

    /**
     * Delete an existing client group
     * 
     * @param id ID of the client group to remove
     */
    final void deleteGroup(short id)
    {
        ClientGroup grp = getClientGroup(id);
        
        if (grp != null)
        {
            // Members are moved to group 0 first, and each move fires a join event. The group
            // stays in the groups map until the end, so joinGroup can still resolve it as the
            // previous group of each member.
            for (Iterator i = grp.iterator(); i.hasNext(); )
            {
                ClientInfo ci = (ClientInfo)i.next();
                joinGroup(JinxAddress.MAIN_GROUP, ci.getAddress());
            }
            grp.resetProperties();
            connection.fireDeleteGroup(grp);
        }
        Debug.lockEnter(this, "deleteGroup", "groupLock", groupLock);
        synchronized (groupLock)
        {
            HashMap groupsCopy = (HashMap)groups.clone();
            groupsCopy.remove(new Short(id));
            groups = groupsCopy;
        }
        Debug.lockLeave(this, "deleteGroup", "groupLock", groupLock);
    }

    /**
     * Rename a client group
     * 
     * @param id ID of the client group
     * @param nm New name for the client group
     */
    final void renameGroup(short id, String nm)
    {
        String old = null;
        ClientGroup grp = null;

        Debug.lockEnter(this, "renameGroup", "groupLock", groupLock);
        try
        {
            synchronized (groupLock)
            {
                grp = (ClientGroup)groups.get( ShortList.get( id ) );
                
                // An unknown group ID throws, and no rename event is fired.
                if (grp == null)
                    throw new IllegalArgumentException("Group " + id +
                            " does not exist.");
                old = grp.getName();
                
                for (Iterator i = groups.values().iterator(); i.hasNext(); )
                {
                    ClientGroup cg = (ClientGroup)i.next();
                    // The group itself is excluded from the name check, so renaming to the current
                    // name succeeds and still fires a rename event with old equal to new. nm must
                    // not be null.
                    if (cg != grp && nm.equals(cg.getName()))
                        throw new IllegalArgumentException("Group '"
                                + nm + "' already exists.");
                }
                grp.setName(nm);
            }
        }
        finally
        {
            Debug.lockLeave(this, "renameGroup", "groupLock", groupLock);
        }
        connection.fireRenameGroup(grp, old);
    }
    
    /**
     * A client is joining or leaving a group
     */
    final void joinGroup(short id, short addr)
    {
        ClientInfo ci = get(addr);
        // An unknown address, or a join to the group the client is already in, is ignored and
        // fires no event.
        if (ci == null) return;
        if (ci.getGroupID() == id) return;
        ClientGroup grp, prev;
        Debug.lockEnter(this, "joinGroup", "groupLock", groupLock);
        synchronized (groupLock)
        {
            // Either group may be null, for example group 0 or a group that was never created.
            // Listeners must accept null for prev and grp.
            grp = getClientGroup(id);
            prev = getClientGroup( ci.getGroupID() );
            ci.setGroupID(id);
        }
        Debug.lockLeave(this, "joinGroup", "groupLock", groupLock);
        // The join event fires outside groupLock.
        connection.fireJoinGroup(ci, prev, grp);
    }

    /**
     * Add a client to the client list
     * 
     * @param name Unique name of the client to add
     * @param disp Display name
     * @param addr Address of the client
     * @param grpID Initial group ID for this client
     */
    final void add(String name, String disp, short addr, short grpID)
    {
        // Reserve and commit in one step: the client becomes visible in lookups before the add
        // event fires.
        reserve(name, disp, addr, grpID);
        commit(addr);
    }

    /**
     * Reserve a name on the client list.
     * 
     * @param name Name to reserve
     * @param disp Desired display name or null
     * @param addr Address of the client
     * @param grpID Initial group ID for this client
     */
    final void reserve(String name, String disp, short addr, short grpID)
    {
        ClientInfo info;
        boolean isMe = false;

        if (DebugFlags.CLIENTS.show())
            Debug.message(this, "reserve", "Reserving " + name + " on client list");
        // A client is "me" only when its address equals this connection's address.
        if (addr == connection.getAddress())
            isMe = true;
        info = new ClientInfo(connection, name, addr, isMe);
        info.setGroupID(grpID);
        if (disp != null)
            info.setDisplayName(disp);
        else if (display.containsKey(name))
            info.setDisplayName((String)display.get(name));
        Debug.lockEnter(this, "reserve", null, this);
        
        synchronized (this)
        {
            if (isMe)
                me = info;
            // byName, byAddr and visible are replaced with modified clones rather than changed in
            // place. Iterators from iterator() and visibleIterator() therefore walk a snapshot and
            // are not disturbed by later adds or removes. A put with an existing name or address
            // overwrites the earlier entry.
            TreeMap byNameCopy = (TreeMap)byName.clone();
            HashMap byAddrCopy = (HashMap)byAddr.clone();
            
            byNameCopy.put(name, info);
            byAddrCopy.put(new Short(addr), info);
            byName = byNameCopy;
            byAddr = byAddrCopy;
            
            if (info.isVisible())
            {
                TreeMap visibleCopy = (TreeMap)visible.clone();
                String base = info.getDisplayName(), check;
                int index = 1;
                
                disp = base;
                // A display name already mapped to a different unique name is skipped by adding a
                // numeric suffix. The index is bumped before the first suffix, so the sequence
                // runs "Bob", "Bob #2", "Bob #3" and never produces "#1". A name mapped to this
                // same unique name is accepted, so a returning client keeps its earlier display
                // name.
                while ((check = (String)revDisp.get(disp)) != null &&
                        !check.equals(name))
                {
                    index++;
                    disp = base + " #" + index;
                    info.setDisplayName(disp);
                }
                display.put(name, disp);
                revDisp.put(disp, name);
                visibleCopy.put(disp, info);
                visible = visibleCopy;
            }
            //--- reserved
            info.setState((byte) 1);
        }
        Debug.lockLeave(this, "reserve", null, this);
    }

    /**
     * Commit a client that was put into reserve
     * 
     * @param adr Address of the client to commit
     */
    final void commit(short adr)
    {
        ClientInfo ci = get(adr);
        
        if (ci == null)
            return;
        if (DebugFlags.CLIENTS.show())
            Debug.message(this, "commit", "Committing " + ci.getName() +
                    " on client list");
        // State 1 is Reserved and state 2 is Committed, so a client can be committed only once and
        // only after reserve. An unknown address is ignored.
        if (ci.getState() != 1)
            throw new IllegalStateException("Commit of client " + ci.getName() +
                    " when not in the Reserved state.");
        //--- committed
        ci.setState((byte) 2);
        
        //--- copy the default properties for this client
        defaultClientProps.copy(ci);
        
        // The add event fires only after the default properties are copied, so listeners see the
        // client with its properties in place.
        fireAddClient(ci);
    }

    /**
     * Remove a client from the client list
     * 
     * @param addr Address of the client to remove
     */
    final void remove(short addr)
    {
        ClientInfo ci = get(addr);

        if (ci == null)
            return;
        
        String name = ci.getName();
        // The display name is read up front because the visible map is keyed by it, not by the
        // unique name.
        String vName = ci.getDisplayName();
       
        if (DebugFlags.CLIENTS.show())
            Debug.message(this, "remove", "Removing " + name + " from client list.");

        // Removing my own client clears the entire local client list.
        if (me == ci)
        {
            clear();
        }
        else
        {
            // The client's group ID is set to -32767 directly, with no join event, before
            // listeners hear of the removal.
            ci.setGroupID(JinxAddress.NO_GROUP);
            // Only committed clients (state 2) had an add event, so only they get properties reset
            // and a remove event. A client that was reserved but never committed leaves silently.
            if (ci.getState() == 2)
            {
                ci.resetProperties();
                fireRemoveClient(ci);
            }
            Debug.lockEnter(this, "remove", null, this);

            synchronized (this)
            {
                TreeMap byNameCopy = (TreeMap)byName.clone();
                HashMap byAddrCopy = (HashMap)byAddr.clone();
                TreeMap visibleCopy = (TreeMap)visible.clone();
                
                byNameCopy.remove(name);
                byAddrCopy.remove(new Short(ci.getAddress()));
                visibleCopy.remove(vName);
                byName = byNameCopy;
                byAddr = byAddrCopy;
                visible = visibleCopy;
            }
            Debug.lockLeave(this, "remove", null, this);
            //--- removed
            ci.setState((byte) 3);
        }
    }

    /**
     * Retrieve an iterator over all clients in the ClientList in
     * alphabetical order by client name
     * 
     * @return iterator for the set of clients ordered by name
     */
    public Iterator iterator()
    {
        return byName.values().iterator();
    }

    /**
     * Retrieve an iterator over all visible clients in the ClientList in
     * alphabetical order by client display name 
     * 
     * @return iterator for the set of clients ordered by display name
     */
    public Iterator visibleIterator()
    {
        return visible.values().iterator();
    }

    /**
     * Lookup a client by unique name
     * 
     * @param name Unique name of the client to retrieve
     * 
     * @return The client information for the named client
     */
    public ClientInfo get(String name)
    {
        ClientInfo ci;
        
        Debug.lockEnter(this, "get", null, this);
        synchronized (this)
        {
            ci = (ClientInfo)byName.get(name);
        }
        Debug.lockLeave(this, "get", null, this);
        return ci;
    }

    /**
     * Lookup a client by address
     * 
     * @param addr Address of the client to retrieve
     * 
     * @return The client information for the named client
     */
    public ClientInfo get(short addr)
    {
        ClientInfo ci;

        Debug.lockEnter(this, "get", null, this);
        synchronized (this)
        {
            ci = (ClientInfo)byAddr.get( ShortList.get( addr ) );
        }
        Debug.lockLeave(this, "get", null, this);
        return ci;
    }

    /**
     * Lookup a client by display name
     * 
     * @param name Display name of the client to retrieve
     *
     * @return The client information for the named client
     */
    public ClientInfo getVisible(String name)
    {
        ClientInfo ci;
       
        Debug.lockEnter(this, "getVisible", null, this);
        synchronized (this)
        {
            ci = (ClientInfo)visible.get(name);
        }
        Debug.lockLeave(this, "getVisible", null, this);
        return ci;
    }

    /**
     * Get the number of clients in the client list
     * 
     * @return The number of clients in the client list
     */
    public int size()
    {
        Debug.lockEnter(this, "size", null, this);
        int count;
        synchronized (this)
        {
            // Counts reserved as well as committed clients.
            count = byName.size();
        }
        Debug.lockLeave(this, "size", null, this);
        return count;
    }

    /**
     * Get the number of clients in the client list that are visible
     * 
     * @return The number of visible clients in the client list
     */
    public int getVisibleSize()
    {
        Debug.lockEnter(this, "getVisibleSize", null, this);
        int count;
        synchronized (this)
        {
            // Counts only clients that were visible when reserved.
            count = visible.size();
        }
        Debug.lockLeave(this, "getVisibleSize", null, this);
        return count;
    }

    /**
     * Clear the list of all clients
     */
    final void clear()
    {
        while (!groups.isEmpty())
        {
            // Exceptions from deleteGroup are swallowed so that one failing group does not stop
            // the rest of the clear.
            try
            {
                Short id = (Short)groups.keySet().iterator().next();
                deleteGroup(id);
            }
            catch (Exception e)
            {
            }
        }
        // This walks the current byName snapshot before it is replaced. Committed clients get a
        // remove event and every client ends in state 3.
        for (Iterator i = byName.values().iterator(); i.hasNext(); )
        {
            ClientInfo ci = (ClientInfo)i.next();
            if (ci.getState() == 2)
            {
                ci.resetProperties();
                fireRemoveClient(ci);
            }
            ci.setState((byte) 3);
        }
        Debug.lockEnter(this, "clear", null, this);
        synchronized (this)
        {
            // Fresh maps are installed instead of clearing the old ones, so iterators already
            // handed out keep working on the old contents.
            byName = new TreeMap(comparator);
            byAddr = new HashMap();
            visible = new TreeMap(comparator);
            groups = new HashMap();
            me = null;
        }
        Debug.lockLeave(this, "clear", null, this);
    }

    /**
     * Return the client state for me
     * 
     * @return My information as a client in the list
     */
    public ClientInfo getMyClient()
    {
        return me;
    }

    /**
     * Return my client name.
     * 
     * @return My name
     */
    public String getMyName()
    {
        // me is read once into a local so the null check and the use see the same reference
        // without locking.
        ClientInfo ci = me;
        
        if (ci == null)
            return null;
        return ci.getName();
    }
    
    /**
     * Return my client address.
     * 
     * @return my address
     */
    public short getMyAddress()
    {
        ClientInfo ci = me;
        
        if (ci == null)
            return JinxAddress.NULL_ADDRESS;
        return ci.getAddress();
    }
    
    /**
     * Return my current group.
     * 
     * @return my current group or null
     */
    public ClientGroup getMyGroup()
    {
        // When my client is unknown, this looks up group -32767 and normally finds nothing.
        return (ClientGroup)groups.get( ShortList.get( getMyGroupID() ) );
    }
    
    /**
     * Return the GroupID of my current group.
     * 
     * @return my current group ID or -32767 if my client is not known
     */
    public short getMyGroupID()
    {
        ClientInfo ci = me;
        
        if (ci == null) return JinxAddress.NO_GROUP;
        return ci.getGroupID();
    }
    
    /**
     * Am I the server? Return whether or not we consider ourselves to be the
     * server. This is false while my client is not known.
     * 
     * @return true if I am currently acting as server
     */
    public boolean isServer()
    {
        ClientInfo ci = me;
        
        if (ci == null)
            return false;
        return ci.isServer();
    }
    
    
    // =========================================================
    //  Property Handling
    // =========================================================
    
    /**
     * Determine whether the named property is known by this connection.
     * 
     * @param name Name of the property
     * @return True if known, false otherwise
     */
    public boolean isPropertyDefined(String name) {
        return scopeMap.containsKey(name);
    }
    
    /**
     * Determine the scope of a given property. The property must have been
     * defined or a valid scope value will not be returned.
     * 
     * @param name Name of the property
     * @return The scope of the property: 0 client, 1 conference, 2 group
     * @throws IllegalArgumentException If the named property isn't defined
     */
    public byte getPropertyScope(String name) {
        Byte scope = (Byte)scopeMap.get(name);
        if (scope != null) {
            return scope.byteValue();
        }
        throw new IllegalArgumentException("Unknown property '" + name + "'");
    }
    
    /**
     * Determine whether the named property is shared.
     * 
     * @param name Name of the property
     * @return True if the property is shared
     */
    public boolean isPropertyShared(String name) {
        // A property counts as shared if any of the three stores shares it: conference, client
        // defaults or group defaults.
        return isShared(name)
            || defaultClientProps.isShared(name)
            || defaultGroupProps.isShared(name);
    }
    
    /**
     * Declare a shared property for the conference. Shared properties must be
     * declared on the server connection or an exception will be thrown.
     * 
     * @param name The name of the property to declare
     * @param scope The scope of the property: 0 client, 1 conference, 2 group
     * @param defaultValue The default value for the property
     */
    public void declareSharedProperty(String name, byte scope, Serializable 
            defaultValue) {
        // Only the server may declare shared properties. isServer is false until my own client has
        // been reserved.
        if (!isServer()) {
            throw new IllegalStateException("Shared properties may "
                    + "only be declared on the server.");
        }
        // The duplicate check covers this store and the client defaults.
        if (contains(name) || defaultClientProps.contains(name)) {
            throw new IllegalArgumentException("Property " + name
                    + " is already declared.");
        }
        // Conference scope (1) is stored on this list itself as a PropertyStore. Client scope and
        // group scope have their own default stores, which new clients and new groups copy from.
        switch (scope) {
            case ControlProtocol.GLOBAL_SCOPE: // conference scope
                declareSharedProperty(name, defaultValue);
                break;
            
            case ControlProtocol.GROUP_SCOPE: { // group scope
                // The ID assigned by the defaults store is reused for every existing group, so all
                // holders of the property agree on its ID.
                short id = defaultGroupProps.declareSharedProperty(
                   name, defaultValue);
                //--- Distribute the new property definition
                for (Iterator i = groups.values().iterator(); i.hasNext(); ) {
                    ClientGroup cg = (ClientGroup)i.next();
                    cg.defineSharedProperty(name, id, defaultValue);
                }
            }
            break;
            
            case ControlProtocol.CLIENT_SCOPE: { // client scope
                short localID = defaultClientProps.declareSharedProperty(
                   name, defaultValue);
                //--- Distribute the new property definition
                for (Iterator i = byName.values().iterator(); i.hasNext(); ) {
                    ClientInfo ci = (ClientInfo)i.next();
                    ci.defineSharedProperty(name, localID, defaultValue);
                }
            }
            break;
            
            default: throw new IllegalArgumentException("Invalid scope: " 
               + scope);
        }
        //--- Remember this property name and scope for future clients
        scopeMap.put(name, Bytes.get(scope));
    }
    
    /**
     * Set the access controller for a shared property. The controller may only
     * be defined on the server or an exception is thrown. The controller takes
     * effect immediately for all clients in the conference.
     * 
     * @param name The name of the property to set
     * @param ctl The access controller
     */
    public void setPropertyAccessController(String name,
            PropertyAccessController ctl) {
        if (!isServer()) {
            throw new IllegalStateException("Shared properties may "
                    + "only have access controllers on the server.");
        }
        if (!isPropertyDefined(name)) {
            throw new IllegalArgumentException("Property '" + name
                    + "' is not defined.");
        }
        if (!isPropertyShared(name)) {
            throw new IllegalArgumentException("The '" + name + "' property "
                    + "is not shared and may not have an access "
                    + "controller defined for it.");
        }
        
        // getPropertyScope only returns scopes stored by declareSharedProperty or
        // onDefineProperty, which are 0, 1 or 2, so there is no default branch.
        switch (getPropertyScope(name)) {
            case ControlProtocol.GLOBAL_SCOPE: // conference scope
                //--- Set on self
                setAccessController(name, ctl);
                break;
                
            case ControlProtocol.GROUP_SCOPE: // group scope
                //--- Set on default
                defaultGroupProps.setAccessController(name, ctl);
                //--- And all groups
                for (Iterator i = groups.values().iterator(); i.hasNext(); ) {
                    ClientGroup cg = (ClientGroup)i.next();
                    cg.setAccessController(name, ctl);
                }
                break;
                
            case ControlProtocol.CLIENT_SCOPE: // client scope
                //--- Set on default
                defaultClientProps.setAccessController(name, ctl);
                //--- And all clients
                for (Iterator i = byAddr.values().iterator(); i.hasNext(); ) {
                    ClientInfo ci = (ClientInfo)i.next();
                    ci.setAccessController(name, ctl);
                }
                break;
        }
    }
    
    /**
     * Send all known property definitions to the specified address.
     * 
     * @param to The address to respond to
     */
    final void sendPropertyDefs(short to) {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        ObjectOutputStream out;
        int count = 0;

        try {
            out = new ObjectOutputStream(buf.addPayload());

            // Definitions are written in a fixed order: conference-level first, then client
            // defaults, then group defaults.
            count += encodePropertyDefs(out);
            //--- Now the default props for this list
            count += defaultClientProps.encodePropertyDefs(out);
            count += defaultGroupProps.encodePropertyDefs(out);
            // Nothing is sent when no definitions were written. The stream is closed and the
            // buffer returned instead.
            if (count > 0) {
                connection.sendPropertyDef(out, buf, to);
            } else {
                out.close();
                buf.dispose();
            }
        } catch (IOException ex) {
            // IOException is logged and not propagated to the caller.
            Debug.exception(this, "sendPropertyDefs", ex, true);
        }
    }
    
    /**
     * Send the property values of all other clients and of all groups to the
     * specified address.
     * 
     * @param to The address to respond to
     */
    final void sendProperties(short to) {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        ObjectOutputStream out;
        int count = 0;
        
        try {
            out = new ObjectOutputStream(buf.addPayload());

            for (Iterator i = iterator(); i.hasNext(); ) {
                ClientInfo ci = (ClientInfo)i.next();
                // The recipient's own client properties are not sent back to it.
                if (ci.getAddress() != to) {
                    count += ci.encodeProperties(out, defaultClientProps);
                }
            }
            //--- And the groups
            for (Iterator iter = groupIterator(); iter.hasNext(); ) {
                ClientGroup cg = (ClientGroup)iter.next();
                count += cg.encodeProperties(out, defaultGroupProps);
            }
            // As in sendPropertyDefs, an empty result sends nothing and returns the buffer.
            if (count > 0) {
                connection.sendProperty(out, buf, to);
            } else {
                out.close();
                buf.dispose();
            }
        } catch (IOException ex) {
            Debug.exception(this, "sendProperties", ex, true);
        }
    }
    
    /**
     * Apply a new shared property definition at the given scope.
     * 
     * @param name Name of the new property
     * @param localID Index for the property
     * @param scope Scope of the property: 0 client, 1 conference, 2 group
     * @param value Default value for the property
     */
    void onDefineProperty(String name, short localID, byte scope,
            Serializable value) {
        switch (scope) {
            case ControlProtocol.GLOBAL_SCOPE: // conference scope
                defineSharedProperty(name, localID, value);
                break;
                
            case ControlProtocol.GROUP_SCOPE: // group scope
                // Existing groups are defined first, then the defaults, so groups created later
                // also carry the property.
                for (Iterator iter = groupIterator(); iter.hasNext(); ) {
                    ClientGroup cg = (ClientGroup)iter.next();
                    cg.defineSharedProperty(name, localID, value);
                }
                //--- Add to default
                defaultGroupProps.defineSharedProperty(name, localID, value);
                break;
                
            case ControlProtocol.CLIENT_SCOPE: // client scope
                for (Iterator iter = iterator(); iter.hasNext(); ) {
                    ClientInfo ci = (ClientInfo)iter.next();
                    ci.defineSharedProperty(name, localID, value);
                }
                //--- Add to base property store
                defaultClientProps.defineSharedProperty(name, localID, value);
                break;
                
            default:
                // A definition with an unknown scope is logged and dropped, and its name is not
                // recorded in scopeMap.
                Debug.error(this, "onDefineProperty", "Invalid property scope "
                        + scope);
                //--- Ignore a definition with an invalid scope
                return;
        }
       
        //--- Remember this for future clients
        scopeMap.put(name, Bytes.get(scope));
    }
    
    // =========================================================
    //  Property Change Broadcasting
    // =========================================================
    
    /**
     * Add a property change listener at a given scope.
     * 
     * @param scope The scope to listen to: 0 client, 1 conference, 2 group
     * @param lst The property change listener
     */
    public void addPropertyChangeListener(byte scope, 
            PropertyChangeListener lst) {
        switch (scope) {
            case ControlProtocol.CLIENT_SCOPE:
                addClientPropertyChangeListener(lst);
                break;
                
            case ControlProtocol.GLOBAL_SCOPE:
                addPropertyChangeListener(lst);
                break;
                
            case ControlProtocol.GROUP_SCOPE:
                addGroupPropertyChangeListener(lst);
                break;
                
            default: throw new IllegalArgumentException( 
               "Invalid property scope: " + scope);
        }
    }

    /**
     * Add a property change listener for a named property at a given scope. 
     * 
     * @param prop The name of the property to watch
     * @param scope The scope to listen to: 0 client, 1 conference, 2 group
     * @param lst The property change listener
     */
    public void addPropertyChangeListener(String prop, byte scope, 
            PropertyChangeListener lst) {
        switch (scope) {
            case ControlProtocol.CLIENT_SCOPE:
                addClientPropertyChangeListener(prop, lst);
                break;
                
            case ControlProtocol.GLOBAL_SCOPE:
                addPropertyChangeListener(prop, lst);
                break;
                
            case ControlProtocol.GROUP_SCOPE:
                addGroupPropertyChangeListener(prop, lst);
                break;
                
            default: throw new IllegalArgumentException( 
               "Invalid property scope: " + scope);
        }
    }

    /**
     * Remove a property change listener that was previously installed at a
     * given scope.
     * 
     * @param scope The scope listened to: 0 client, 1 conference, 2 group
     * @param lst The property change listener
     */
    public void removePropertyChangeListener(byte scope, 
            PropertyChangeListener lst) {
        switch (scope) {
            case ControlProtocol.CLIENT_SCOPE:
                removeClientPropertyChangeListener(lst);
                break;
                
            case ControlProtocol.GLOBAL_SCOPE:
                removePropertyChangeListener(lst);
                break;
                
            case ControlProtocol.GROUP_SCOPE:
                removeGroupPropertyChangeListener(lst);
                break;
                
            default: throw new IllegalArgumentException( 
               "Invalid property scope: " + scope);
        }
    }

    /**
     * Remove a property change listener for a named property at a given scope. 
     * 
     * @param prop The name of the property to watch
     * @param scope The scope listened to: 0 client, 1 conference, 2 group
     * @param lst The property change listener
     */
    public void removePropertyChangeListener(String prop, byte scope, 
            PropertyChangeListener lst) {
        switch (scope) {
            case ControlProtocol.CLIENT_SCOPE:
                removeClientPropertyChangeListener(prop, lst);
                break;
                
            case ControlProtocol.GLOBAL_SCOPE:
                removePropertyChangeListener(prop, lst);
                break;
                
            case ControlProtocol.GROUP_SCOPE:
                removeGroupPropertyChangeListener(prop, lst);
                break;
                
            default: throw new IllegalArgumentException( 
               "Invalid property scope: " + scope);
        }
    }

    /**
     * Add a property change listener to all present and future clients. This
     * means that it will hear any client property change in the client list.
     * 
     * @param lst The listener to be notified
     */
    public void addClientPropertyChangeListener(PropertyChangeListener lst) {
        Iterator i;
        ClientInfo ci;
        
        // The iterator snapshot is taken before the defaults are touched. A client reserved in
        // between is not in the snapshot and is reached only through the defaults it copies at
        // commit.
        i = iterator();
        defaultClientProps.addPropertyChangeListener(lst);
        while (i.hasNext()) {
            ci = (ClientInfo)i.next();
            ci.addPropertyChangeListener(lst);
        }
    }
    
    /**
     * Add a property change listener to all present and future clients for the
     * specified property. This will be notified of a change to any client for
     * the property whose name is 'prop'.
     * 
     * @param prop The property name to filter on
     * @param lst The listener to be notified
     */
    public void addClientPropertyChangeListener(String prop, 
            PropertyChangeListener lst) {
        Iterator i;
        ClientInfo ci;
        
        i = iterator();
        defaultClientProps.addPropertyChangeListener(prop, lst);
        while (i.hasNext()) {
            ci = (ClientInfo)i.next();
            ci.addPropertyChangeListener(prop, lst);
        }
    }
    
    /**
     * Remove a property change listener that is associated with all clients.
     * This is the symmetric operation for addClientPropertyChangeListener().
     * 
     * @param lst The listener to be removed
     */
    public void removeClientPropertyChangeListener(PropertyChangeListener lst) {
        Iterator i;
        ClientInfo ci;
        
        i = iterator();
        defaultClientProps.removePropertyChangeListener(lst);
        while (i.hasNext()) {
            ci = (ClientInfo)i.next();
            ci.removePropertyChangeListener(lst);
        }
    }
    
    /**
     * Remove a property change listener for a named property for all clients.
     * This is the symmetric operation for addClientPropertyChangeListener().
     * 
     * @param prop The property name to filter on
     * @param lst The listener to be removed
     */
    public void removeClientPropertyChangeListener(String prop, 
            PropertyChangeListener lst) {
        Iterator i;
        ClientInfo ci;
        
        i = iterator();
        defaultClientProps.removePropertyChangeListener(prop, lst);
        while (i.hasNext()) {
            ci = (ClientInfo)i.next();
            ci.removePropertyChangeListener(prop, lst);
        }
    }

    /**
     * Add a property change listener to all present and future groups. This
     * means that it will hear any group property change in the client list.
     * 
     * @param lst The listener to be notified
     */
    public void addGroupPropertyChangeListener(PropertyChangeListener lst) {
        Iterator i;
        ClientGroup cg;
        
        // Registered on the group defaults as well as every group that currently exists.
        defaultGroupProps.addPropertyChangeListener(lst);
        i = groupIterator();
        while (i.hasNext()) {
            cg = (ClientGroup)i.next();
            cg.addPropertyChangeListener(lst);
        }
    }
    
    /**
     * Add a property change listener to all present and future groups for the
     * specified property. This will be notified of a change to any group for
     * the property whose name is 'prop'.
     * 
     * @param prop The property name to filter on
     * @param lst The listener to be notified
     */
    public void addGroupPropertyChangeListener(String prop, 
            PropertyChangeListener lst) {
        Iterator i;
        ClientGroup cg;
        
        defaultGroupProps.addPropertyChangeListener(prop, lst);
        i = groupIterator();
        while (i.hasNext()) {
            cg = (ClientGroup)i.next();
            cg.addPropertyChangeListener(prop, lst);
        }
    }
    
    /**
     * Remove a property change listener that is associated with all groups.
     * This is the symmetric operation for addGroupPropertyChangeListener().
     * 
     * @param lst The listener to be removed
     */
    public void removeGroupPropertyChangeListener(PropertyChangeListener lst) {
        Iterator i;
        ClientGroup cg;
        
        defaultGroupProps.removePropertyChangeListener(lst);
        i = groupIterator();
        while (i.hasNext()) {
            cg = (ClientGroup)i.next();
            cg.removePropertyChangeListener(lst);
        }
    }
    
    /**
     * Remove a property change listener for a named property for all groups.
     * This is the symmetric operation for addGroupPropertyChangeListener().
     * 
     * @param prop The property name to filter on
     * @param lst The listener to be removed
     */
    public void removeGroupPropertyChangeListener(String prop, 
            PropertyChangeListener lst) {
        Iterator i;
        ClientGroup cg;
        
        defaultGroupProps.removePropertyChangeListener(prop, lst);
        i = groupIterator();
        while (i.hasNext()) {
            cg = (ClientGroup)i.next();
            cg.removePropertyChangeListener(prop, lst);
        }
    }

    /**
     * Retrieve the owner of the notifying property container by looking for a
     * known ClientInfo object.
     * 
     * @param src Source of the property container
     * @return Address of the client it belongs to, if any
     */
    public short getPropertyOwner(Object src) {
        try {
            // Any non-ClientInfo source yields -32767, the same value used elsewhere for "no
            // client". A null src passes the cast and is not caught.
            ClientInfo ci = (ClientInfo)src;
            return ci.getAddress();
        }
        catch (ClassCastException ccx) {
            return JinxAddress.NULL_ADDRESS;
        }
    }

    /**
     * Retrieve the group ID of the notifying property container by looking for a
     * known ClientGroup object.
     * 
     * @param src Source of the property container
     * @return GroupID it belongs to, if any
     */
    public short getPropertyGroup(Object src) {
        try {
            // Any non-ClientGroup source yields -32767. A null src passes the cast and is not
            // caught.
            ClientGroup cg = (ClientGroup)src;
            return cg.getGroupID();
        }
        catch (ClassCastException ccx) {
            return JinxAddress.NO_GROUP;
        }
    }

}
