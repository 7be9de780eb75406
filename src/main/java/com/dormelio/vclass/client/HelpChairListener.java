package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * HelpChairListener gets called to handle the Help chair action.
 *
 */
class HelpChairListener
		implements ActionListener
{
	private final VClass vclass;

	HelpChairListener(VClass vclass)
	{
		this.vclass = vclass;
	}

	public void actionPerformed(ActionEvent e)
	{
		// All Help chair handling is done by VClass.helpChair_actionPerformed; this listener only
		// forwards the event.
		vclass.helpChair_actionPerformed(e);
	}
}
