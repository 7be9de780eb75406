/*
 * Window listener on the main VClass frame that turns activation and iconify changes into main
 * status events and switches the dock mode.
 */
package com.dormelio.vclass.client;

import com.dormelio.compatibility.Compatibility;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class VClass$8 extends WindowAdapter
{
    private final VClass vclass;

    VClass$8(VClass vclass)
    {
        this.vclass = vclass;
    }

    public void windowActivated(WindowEvent e)
    {
        int frameState = Compatibility.getFrameState(vclass);

        // Activation while the frame is iconified fires nothing, so a minimized frame reports no
        // activation.
        if(frameState==Frame.ICONIFIED)
            return;

        vclass.fireMainStatusEvents(
                7,
                vclass.isShown());
    }

    public void windowDeactivated(WindowEvent e)
    {
        vclass.fireMainStatusEvents(
                8,
                vclass.isShown());
    }

    public void windowIconified(WindowEvent e)
    {
        // Iconifying sets the flag and forces dock mode 'N'; the status event fired here always
        // passes false.
        vclass.mainIconified = true;
        vclass.setDockMode('N');
        vclass.fireMainStatusEvents(
                11,
                false);
    }

    public void windowDeiconified(WindowEvent e)
    {
        vclass.mainIconified = false;
        // Deiconifying restores the current layout's dock mode, hides the auxiliary window and
        // reports the frame as shown.
        vclass.setDockMode(vclass.currentLayout.dockMode);
        vclass.hideAuxiliary();
        vclass.fireMainStatusEvents(
                1,
                true);

        // The frame is brought to front only when the current layout's dock mode is 'N'.
        if(vclass.currentLayout.dockMode=='N')
            vclass.toFront();
    }
}
