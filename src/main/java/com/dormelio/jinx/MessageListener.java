package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Interface for an object exchanging {@link MessageEvent}s with a
 * {@link Connector}: channels, connections and connectors themselves.
 */
public interface MessageListener extends EventListener
{
    /**
     * A message has arrived for this listener.
     *
     * @param e the message.
     */
    public void onMessage(MessageEvent e);

    /**
     * The transmit status of a previously submitted message has changed.
     *
     * @param e the transmit status.
     */
    public void onTransmitStatus(TransmitStatusEvent e);
}
