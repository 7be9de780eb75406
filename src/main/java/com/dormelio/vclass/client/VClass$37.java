/*
 * When run, adds the captured component to the VClass layers container.
 */
package com.dormelio.vclass.client;

import java.awt.Component;

import javax.swing.JInternalFrame;

class VClass$37 implements Runnable
{
    private final VClass vclass;
    private final Component add;

    VClass$37(VClass vclass, Component add)
    {
        this.vclass = vclass;
        this.add = add;
    }

    public void run()
    {
        vclass.layers.add(add);

        // Packing after the add sizes an internal frame to its preferred size; other components
        // are added as they are.
        if(add instanceof JInternalFrame)
            ((JInternalFrame)add).pack();
    }
}
