package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Interface for an object to be notified of state changes (up, down,
 * unavailable) of a {@link Channel}.
 */
public interface ChannelListener extends EventListener
{
    /**
     * The state of the channel has changed.
     *
     * @param e the event describing the new state.
     */
    public void channelStateChanged(ChannelEvent e);
}
