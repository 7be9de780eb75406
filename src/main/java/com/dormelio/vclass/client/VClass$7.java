/*
 * Component listener on the VClass that redoes the layout on resize while the view is locked, and
 * reports show and hide as main status events.
 */
package com.dormelio.vclass.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class VClass$7 extends ComponentAdapter
{
    private final VClass vclass;

    VClass$7(VClass vclass)
    {
        this.vclass = vclass;
    }

    public void componentResized(ComponentEvent e)
    {
        // viewLocked may be null before its control exists, and resizes are ignored until then.
        if(vclass.viewLocked!=null && vclass.viewLocked.isSelected())
        {
            vclass.layoutMgr.resize();
            vclass.doLayout(vclass.currentLayout.name, false);
        }
    }

    public void componentShown(ComponentEvent e)
    {
        // Showing the main frame hides the auxiliary window, fires the status event, and only then
        // brings the frame to front.
        vclass.hideAuxiliary();
        vclass.fireMainStatusEvents(1, true);
        vclass.toFront();
    }

    public void componentHidden(ComponentEvent e)
    {
        vclass.fireMainStatusEvents(12, false);
    }
}
