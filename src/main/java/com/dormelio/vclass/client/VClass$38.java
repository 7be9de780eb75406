/*
 * When run, adds the captured component to the VClass statusModules container with a null layout
 * constraint.
 */
package com.dormelio.vclass.client;

import java.awt.Component;

class VClass$38 implements Runnable
{
    private final VClass vclass;
    private final Component comp;

    VClass$38(VClass vclass, Component comp)
    {
        this.vclass = vclass;
        this.comp = comp;
    }

    public void run()
    {
        vclass.statusModules.add(comp, null);
    }
}
