/*
 * Shows the auxiliary window, packing it first if it is hidden, then brings auxconState in line
 * with the window's drawer state.
 */
package com.dormelio.vclass.client;

class VClass$33 implements Runnable
{
    private final VClass vclass;

    VClass$33(VClass vclass)
    {
        this.vclass = vclass;
    }

    public void run()
    {
        if(!vclass.auxcon.isWindowVisible())
        {
            vclass.auxcon.packWindow();
            vclass.auxcon.showWindow();
        }

        int state = vclass.auxcon.getDrawerState();

        // Listeners fire only on a real change and get the old and then the new state; the field
        // is set afterward, so a repeat run stays silent.
        if(vclass.auxconState!=state)
        {
            vclass.fireModuleUIStatusListener(vclass.auxcon.getWindow(),vclass.auxconState,state,8,true);
            vclass.auxconState = state;
        }
    }
}
