package com.dormelio.jinx;

import java.util.EventObject;

/**
 * This event reports a change in the status of a named channel.
 *
 */
public class ChannelEvent  extends EventObject
{
    /**
     * State of a channel when it available for communication.
     */
    public static final int UP          = 1;

    /**
     * State of a channel when it has gone down.
     */
    public static final int DOWN        = 2;

    /**
     * State of a channel when it is unavailable for communication.
     */
    public static final int UNAVAILABLE = 3;

    /**
     * The name of the channel this event refers to.
     */
    String channel;

    /**
     * The state that has changed on this channel.
     */
    int    state;

    /**
     * The address associated with this new state of a channel.
     */
    short  addr;

    /**
     * Prepare an event for delivery.
     *
     * @param src the source channel of the event.
     * @param channel the channel name to which the event pertains.
     * @param state the state that is active on the channel.
     */
    public ChannelEvent(Object src, String channel, int state)
    {
        // EventObject throws IllegalArgumentException on a null source.
        super(src);

        this.channel = channel;
        this.state   = state;
    }

    /**
     * Obtain the channel name associated with this event.
     *
     * @return the channel name.
     */
    public String getChannel()
    {
        return(channel);
    }

    /**
     * Obtain the state change state for this event.
     *
     * @return one of the state constants.
     */
    public int getState()
    {
        return(state);
    }

    /**
     * Returns a String representation of this object.
     *
     * @return A debug string containing the state and name of the channel.
     */
    public String toString()
    {
        // Only 1 to 3 have names. The constructor does not check state, so any other value gets
        // the invalid-state text.
        switch (state)
        {
            case UP:
            return("ChannelEvent - Channel '"+channel+"' up");

            case DOWN:
            return("ChannelEvent - Channel '"+channel+"' down");

            case UNAVAILABLE:
            return("ChannelEvent - Channel '"+channel+"' unavailable");

            default:
            return("Channel Event - Invalid state for channel '"+channel+"'");
        }
    }
}
