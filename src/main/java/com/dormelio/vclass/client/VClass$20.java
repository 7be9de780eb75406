/*
 * Forwards each action event unchanged to helpAbout_actionPerformed on the VClass passed to the
 * constructor, its only state.
 */
package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VClass$20 implements ActionListener
{
    private final VClass vclass;

    VClass$20(VClass vclass)
    {
        this.vclass = vclass;
    }

    public void actionPerformed(ActionEvent e)
    {
        vclass.helpAbout_actionPerformed(e);
    }
}
