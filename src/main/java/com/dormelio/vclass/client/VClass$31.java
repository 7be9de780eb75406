/*
 * Hides the auxiliary window of a VClass and stores state 12, notifying module UI status listeners
 * only when the stored auxconState changes.
 */
package com.dormelio.vclass.client;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.util.Debug;
import com.dormelio.vclass.VClassFlags;

class VClass$31 implements Runnable
{
    private final VClass vclass;

    VClass$31(VClass vclass)
    {
        this.vclass = vclass;
    }

    public void run()
    {
        if(VClassFlags.AUXCON.show())
        {
            int frmState = Compatibility.getFrameState(vclass);

            Debug.message(this,"hideAuxiliary","frameState="+Integer.toHexString(frmState)+",auxConState="+Integer.toHexString(vclass.auxconState));
        }

        // prevState starts as the stored state; if the window is showing, its live drawer state is
        // read before hiding, so listeners get the state it left.
        int prevState = vclass.auxconState;

        if(vclass.auxcon.isWindowVisible())
        {
            prevState = vclass.auxcon.getDrawerState();
            vclass.auxcon.hideWindow();
        }

        // When the state is already 12, no event fires, so repeated hides notify only once.
        if(vclass.auxconState!=12)
        {
            vclass.fireModuleUIStatusListener(vclass.auxcon.getWindow(),prevState,12,8,false);
            vclass.auxconState = 12;
        }
    }
}
