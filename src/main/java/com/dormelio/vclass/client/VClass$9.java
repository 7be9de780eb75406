/*
 * Window listener that restores keyboard focus in the VClass frame after activation. It uses a
 * timer that is scheduled on activation and cancelled on deactivation.
 */
package com.dormelio.vclass.client;

import com.dormelio.util.LightweightTimer;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

class VClass$9 extends WindowAdapter
{
    private LightweightTimer timer;
    private final VClass vclass;

    VClass$9(VClass vclass)
    {
        this.vclass = vclass;
        // The timer's task is a VClass$10 built around this listener; it is created once and
        // reused for each activation.
        timer = new LightweightTimer((byte)2, new VClass$10(this));
    }

    public void windowActivated(WindowEvent e)
    {
        // Scheduling with 300 delays the work, and a deactivation before it runs cancels it.
        timer.scheduleIn(300);
    }

    public void windowDeactivated(WindowEvent e)
    {
        timer.cancel();
    }

    final void fixFocus()
    {
        // Re-focuses the most recent focus owner of the main window
        // shortly after the window has been activated.

        try
        {
            // The no-argument method is found by reflection and invoked on vclass; any exception
            // leaves focus unchanged and keeps the listener registered.
            Method met = Window.class.getMethod("getMostRecentFocusOwner",(Class[])null);
            Component comp = (Component)met.invoke(vclass,(Object[])null);

            if(comp!=null)
            {
                comp.requestFocus();
                // Removing the listener after a successful request means focus is fixed only once;
                // a null owner keeps the listener for the next activation.
                vclass.removeWindowListener(this);
            }
        }
        catch(Exception e)
        {
        }
    }
}
