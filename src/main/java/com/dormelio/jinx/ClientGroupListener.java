package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Interface for an object to be notified when client groups are created,
 * deleted or renamed, and when a client changes its group.
 */
public interface ClientGroupListener extends EventListener
{
    /**
     * A new client group was created.
     *
     * @param e the event naming the new group.
     */
    public void clientGroupCreated(ClientGroupEvent e);

    /**
     * A client group was deleted.
     *
     * @param e the event naming the deleted group.
     */
    public void clientGroupDeleted(ClientGroupEvent e);

    /**
     * A client group was renamed.
     *
     * @param e the event naming the group and its previous name.
     */
    public void clientGroupRenamed(ClientGroupEvent e);

    /**
     * A client moved from one group to another.
     *
     * @param e the event naming the client, its previous and its new group.
     */
    public void clientGroupChanged(ClientGroupEvent e);
}
