/*
 * Forwards each action event unchanged to toolsDebug_actionPerformed on the VClass passed to the
 * constructor, its only state.
 */
package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VClass$23 implements ActionListener
{
    private final VClass vclass;

    VClass$23(VClass vclass)
    {
        this.vclass = vclass;
    }

    public void actionPerformed(ActionEvent e)
    {
        vclass.toolsDebug_actionPerformed(e);
    }
}
