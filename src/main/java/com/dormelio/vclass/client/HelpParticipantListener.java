package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * HelpParticipantListener gets called to handle the Help participant action.
 *
 */
class HelpParticipantListener
		implements ActionListener
{
	private final VClass vclass;

	HelpParticipantListener(VClass vclass)
	{
		this.vclass = vclass;
	}

	public void actionPerformed(ActionEvent e)
	{
		// All Help participant handling is done by VClass.helpParticipant_actionPerformed; this
		// listener only forwards the event.
		vclass.helpParticipant_actionPerformed(e);
	}
}
