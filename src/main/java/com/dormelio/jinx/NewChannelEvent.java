package com.dormelio.jinx;

import java.util.EventObject;

/**
 * This event reports a new channel announced by the server.
 */
public class NewChannelEvent extends EventObject
{
    /** The name of the new channel. */
    private String name;

    /**
     * Prepare an event for delivery.
     *
     * @param src the connection that received the announcement.
     * @param name the name of the new channel.
     */
    public NewChannelEvent(Object src, String name)
    {
        super(src);
        this.name = name;
    }

    /**
     * @return the name of the new channel.
     */
    public String getName()
    {
        return name;
    }
}
