package com.dormelio.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the abort button's action to {@link ExTRA}.
 */
class ExTRA_abortBtn_actionAdapter implements ActionListener
{
	private ExTRA adaptee;

	ExTRA_abortBtn_actionAdapter(ExTRA adaptee)
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.abortBtn_actionPerformed(e);
	}
}
