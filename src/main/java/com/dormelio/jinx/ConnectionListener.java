package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Interface for an object to be notified when a connection is enabled,
 * disabled or lost.
 */
public interface ConnectionListener extends EventListener
{
    /**
     * The status of the connection has changed.
     *
     * @param e the event describing the new status.
     * @exception JinxConnectionException if the change cannot be handled.
     */
    public void connectionStatusChanged(ConnectionEvent e)
            throws JinxConnectionException;
}
