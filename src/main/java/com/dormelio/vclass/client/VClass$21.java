/*
 * Forwards each action event unchanged to filePrintSetup_actionPerformed on the VClass passed to
 * the constructor, its only state.
 */
package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VClass$21 implements ActionListener
{
    private final VClass vclass;

    VClass$21(VClass vclass)
    {
        this.vclass = vclass;
    }

    public void actionPerformed(ActionEvent e)
    {
        vclass.filePrintSetup_actionPerformed(e);
    }
}
