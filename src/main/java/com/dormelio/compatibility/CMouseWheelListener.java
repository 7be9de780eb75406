package com.dormelio.compatibility;

import java.util.EventListener;

/**
 * Listener for {@link CMouseWheelEvent}s.
 */
public interface CMouseWheelListener extends EventListener
{
    /**
     * Called when the mouse wheel is rotated.
     *
     * @param ev the wheel event
     */
    void mouseWheelMoved(CMouseWheelEvent ev);
}
