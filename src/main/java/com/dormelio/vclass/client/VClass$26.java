/*
 * Pops up the VClass layout menu under a toolbar button, picking the anchor button from the tool
 * panel's orientation.
 */
package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingConstants;

class VClass$26 implements ActionListener
{
    private final VClass vclass;

    VClass$26(VClass vclass)
    {
        this.vclass = vclass;
    }

    public void actionPerformed(ActionEvent e)
    {
        // A vertical panel anchors the menu at layoutMenuBtn and any other orientation at
        // currentLayoutBtn; the y offset equals the button's height, so the menu opens just below
        // it.
        if (vclass.toolPanel.getOrientation()==SwingConstants.VERTICAL)
        {
            vclass.layoutMenu.show(vclass.layoutMenuBtn, 0, vclass.layoutMenuBtn.getHeight());
        } 
        else
        {
            vclass.layoutMenu.show(vclass.currentLayoutBtn, 0, vclass.currentLayoutBtn.getHeight());
        }
    }
}
