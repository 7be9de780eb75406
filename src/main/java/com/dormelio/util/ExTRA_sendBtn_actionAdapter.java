package com.dormelio.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the send button's action to {@link ExTRA}.
 */
class ExTRA_sendBtn_actionAdapter implements ActionListener
{
	private ExTRA adaptee;

	ExTRA_sendBtn_actionAdapter(ExTRA adaptee)
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.sendBtn_actionPerformed(e);
	}
}
