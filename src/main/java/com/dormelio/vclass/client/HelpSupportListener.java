package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * HelpSupportListener gets called to handle the Help support action.
 *
 */
class HelpSupportListener
		implements ActionListener
{
	private final VClass vclass;

	HelpSupportListener(VClass vclass)
	{
		this.vclass = vclass;
	}

	public void actionPerformed(ActionEvent e)
	{
		// All Help support handling is done by VClass.helpSupport_actionPerformed; this listener
		// only forwards the event.
		vclass.helpSupport_actionPerformed(e);
	}
}
