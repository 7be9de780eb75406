package com.dormelio.compatibility;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;

/**
 * Window fix for Mac OS X runtimes before Java 1.4, which leave the owner of
 * a closed dialog behind other applications' windows. Once made, it brings
 * the showing owner of every window that closes back to the front.
 */
public class MacWindowFix
    implements AWTEventListener
{
    /**
     * Installs the fix for all windows of the application.
     */
    public MacWindowFix()
    {
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.WINDOW_EVENT_MASK);
    }

    public void eventDispatched(AWTEvent event)
    {
        if (event.getID() != WindowEvent.WINDOW_CLOSED)
            return;

        Window owner = ((Window) event.getSource()).getOwner();

        if (owner != null && owner.isShowing())
            owner.toFront();
    }
}
