/*
 * Calls showPrimary on the given VClass whenever an action fires, and ignores the event itself.
 */
package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VClass$28 implements ActionListener
{
    private final VClass vclass;

    VClass$28(VClass vclass)
    {
        this.vclass = vclass;
    }

    public void actionPerformed(ActionEvent ev)
    {
        vclass.showPrimary();
    }
}
