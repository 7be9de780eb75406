package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Interface for an object to be notified when the server announces a new
 * channel.
 *
 * @see Connection#addNewChannelListener
 */
public interface NewChannelListener extends EventListener
{
    /**
     * A new channel was opened on the server.
     *
     * @param e the event naming the channel.
     */
    public void channelCreated(NewChannelEvent e);
}
