package com.dormelio.jinx;

import java.util.EventObject;

/**
 * This event reports a client added to or removed from a
 * {@link ClientList}.
 */
public class ClientEvent extends EventObject
{
    /** The address of the client. */
    private short addr;

    /** The unique name of the client. */
    private String name;

    /** <code>true</code> if the client is the local one. */
    private boolean me;

    /**
     * Prepare an event for delivery.
     *
     * @param src the client list.
     * @param addr the address of the client.
     * @param name the unique name of the client.
     * @param isMe <code>true</code> if the client is the local one.
     */
    public ClientEvent(Object src, short addr, String name, boolean isMe)
    {
        super(src);
        this.addr = addr;
        this.name = name;
        this.me = isMe;
    }

    /**
     * @return the address of the client.
     */
    public short getAddress()
    {
        return addr;
    }

    /**
     * @return the unique name of the client.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return <code>true</code> if the client is the local one.
     */
    public boolean isMe()
    {
        return me;
    }

    /** {@inheritDoc} */
    public String toString()
    {
        return name + "(" + addr + (me ? ", me)" : ")");
    }
}
