/*
 * Forwards each action event unchanged to toolsHotKey_actionPerformed on the VClass passed to the
 * constructor, its only state.
 */
package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VClass$24 implements ActionListener
{
    private final VClass vclass;

    VClass$24(VClass vclass)
    {
        this.vclass = vclass;
    }

    public void actionPerformed(ActionEvent e)
    {
        vclass.toolsHotKey_actionPerformed(e);
    }
}
