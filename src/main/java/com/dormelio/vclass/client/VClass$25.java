/*
 * On any action, calls doLayout again with the name of the VClass's current layout and false;
 * currentLayout must be non-null by then.
 */
package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VClass$25 implements ActionListener
{
    private final VClass vclass;

    VClass$25(VClass vclass)
    {
        this.vclass = vclass;
    }

    public void actionPerformed(ActionEvent e)
    {
        vclass.doLayout(vclass.currentLayout.name, false);
    }
}
