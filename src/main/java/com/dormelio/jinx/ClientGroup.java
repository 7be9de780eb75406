package com.dormelio.jinx;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A group of clients of the conference, with its shared properties. The
 * members are the clients of the client list whose group ID is the group's.
 */
public class ClientGroup extends PropertyStore
{
    /** The ID of the group. */
    private short id;

    /** The name of the group. */
    private String name;

    /** <code>true</code> if the group goes when its last member leaves. */
    private boolean isTransient;

    /**
     * Create a group.
     *
     * @param connection the connection of the client list.
     * @param id the ID of the group.
     * @param name the name of the group.
     * @param isTransient <code>true</code> for a temporary group.
     */
    public ClientGroup(Connection connection, short id, String name,
            boolean isTransient)
    {
        super(connection, ControlProtocol.GROUP_SCOPE, id);
        this.id = id;
        this.name = name;
        this.isTransient = isTransient;
        dbWhich = "{" + name + "}";
    }

    /**
     * @return the ID of the group.
     */
    public short getGroupID()
    {
        return id;
    }

    /**
     * @return the name of the group.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the new name of the group.
     */
    void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the client list holding the members, or <code>null</code>.
     */
    public ClientList getClientList()
    {
        Connection c = getConnection();
        return (c == null) ? null : c.getClientList();
    }

    /**
     * @return an iterator over a snapshot of the members, by name.
     */
    public Iterator iterator()
    {
        return members(false).iterator();
    }

    /**
     * @return an iterator over a snapshot of the visible members, by
     *         display name.
     */
    public Iterator visibleIterator()
    {
        return members(true).iterator();
    }

    /**
     * @return the number of visible members.
     */
    public int getVisibleSize()
    {
        return members(true).size();
    }

    /**
     * Collect the members of this group.
     *
     * @param visible <code>true</code> for the visible members only.
     * @return the members.
     */
    private ArrayList members(boolean visible)
    {
        ArrayList list = new ArrayList();
        ClientList clients = getClientList();

        if (clients != null) {
            Iterator i = visible ? clients.visibleIterator()
                    : clients.iterator();

            while (i.hasNext()) {
                ClientInfo ci = (ClientInfo) i.next();

                if (ci.getGroupID() == id) {
                    list.add(ci);
                }
            }
        }
        return list;
    }

}
