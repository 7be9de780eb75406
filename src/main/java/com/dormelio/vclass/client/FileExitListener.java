/*
 * Forwards the action event unchanged to the window's fileExit_actionPerformed handler, holding no
 * state of its own.
 */
package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * FileExitListener gets called to handle File->Exit.
 *
 */
class FileExitListener
	implements ActionListener
{
	private final VClass vclass;

	FileExitListener(VClass vclass)
	{
		this.vclass = vclass;
	}

	public void actionPerformed(ActionEvent e)
	{
		vclass.fileExit_actionPerformed(e);
	}
}
