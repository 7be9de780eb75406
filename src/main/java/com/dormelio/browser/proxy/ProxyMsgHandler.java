package com.dormelio.browser.proxy;

/**
 * The owner of a ProxyManager slot: receives the messages the browser helper
 * sends to the slot.
 */
public interface ProxyMsgHandler
{
    /**
     * Handles a message from the helper.  Called on the manager's listener
     * thread.
     *
     * @param msg  The message.
     */
    public void onMessage( Message msg );


    /**
     * Called when the helper process has been respawned, so that the handler
     * can send its state again.
     */
    public void onReconnect();
}
