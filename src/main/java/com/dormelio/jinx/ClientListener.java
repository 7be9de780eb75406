package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Interface for an object to be notified when clients are added to or
 * removed from a {@link ClientList}.
 */
public interface ClientListener extends EventListener
{
    /**
     * Called after a client has been committed to the client list.
     *
     * @param e the client that was added.
     */
    public void onAddClient(ClientEvent e);

    /**
     * Called when a client is being removed from the client list.
     *
     * @param e the client that was removed.
     */
    public void onRemoveClient(ClientEvent e);
}
