package com.dormelio.jinx;

import java.util.EventObject;

/**
 * This event reports a client group created, deleted or renamed, or a
 * client moving from one group to another.
 */
public class ClientGroupEvent extends EventObject
{
    /** The group concerned; the new group of a moving client. */
    private ClientGroup group;

    /** The previous group of a moving client. */
    private ClientGroup previous;

    /** The previous name of a renamed group. */
    private String previousName;

    /** The moving client. */
    private ClientInfo client;

    /**
     * Create an event for a group created or deleted.
     *
     * @param src the connection.
     * @param grp the group.
     */
    public ClientGroupEvent(Object src, ClientGroup grp)
    {
        super(src);
        group = grp;
        previousName = (grp == null) ? null : grp.getName();
    }

    /**
     * Create an event for a group renamed.
     *
     * @param src the connection.
     * @param grp the group, already carrying its new name.
     * @param old the previous name of the group.
     */
    public ClientGroupEvent(Object src, ClientGroup grp, String old)
    {
        super(src);
        group = grp;
        previousName = old;
    }

    /**
     * Create an event for a client changing its group.
     *
     * @param src the connection.
     * @param who the client.
     * @param from the previous group; <code>null</code> if unknown.
     * @param to the new group; <code>null</code> if unknown.
     */
    public ClientGroupEvent(Object src, ClientInfo who, ClientGroup from,
            ClientGroup to)
    {
        super(src);
        client = who;
        previous = from;
        group = to;
        previousName = (from == null) ? null : from.getName();
    }

    /**
     * @return the group concerned; the new group of a moving client.
     */
    public ClientGroup getGroup()
    {
        return group;
    }

    /**
     * @return the previous group of a moving client.
     */
    public ClientGroup getPreviousGroup()
    {
        return previous;
    }

    /**
     * @return the ID of the group concerned; for a moving client the ID of
     *         its new group, even if that group is not known.
     */
    public short getGroupID()
    {
        if (group != null) {
            return group.getGroupID();
        }
        if (client != null) {
            return client.getGroupID();
        }
        return JinxAddress.NO_GROUP;
    }

    /**
     * @return the ID of the previous group of a moving client, or -32767.
     */
    public short getPreviousGroupID()
    {
        if (previous != null) {
            return previous.getGroupID();
        }
        return JinxAddress.NO_GROUP;
    }

    /**
     * @return the name of the group concerned.
     */
    public String getGroupName()
    {
        return (group == null) ? null : group.getName();
    }

    /**
     * @return the previous name of a renamed group; the name of the
     *         previous group of a moving client.
     */
    public String getPreviousGroupName()
    {
        return previousName;
    }

    /**
     * @return the moving client; <code>null</code> for group events.
     */
    public ClientInfo getClient()
    {
        return client;
    }
}
