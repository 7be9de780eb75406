package com.dormelio.jinx;

/**
 * Interface for the owner of a {@link RecvWindow}, which is asked to
 * acknowledge the data received so far.
 */
public interface RecvWindowListener
{
    /**
     * Send an acknowledgement for the data received.
     *
     * @param src the RecvWindow asking for the acknowledgement.
     * @param context the context object given to the RecvWindow.
     */
    public void sendAck(Object src, Object context);
}
