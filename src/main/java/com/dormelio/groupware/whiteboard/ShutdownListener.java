package com.dormelio.groupware.whiteboard;


/**
 * Told when the whiteboard shuts down (bean stop).
 */
public interface ShutdownListener
{
    public void onShutdown();
}
