/*
 * Action listener for the status lock control. When its selection differs from isLocked, it
 * applies the selection via setViewLocked and mirrors it to the viewLocked item.
 */
package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ViewStatusLockListener
	implements ActionListener
{
	private final VClass vclass;

	ViewStatusLockListener(VClass vclass)
	{
		this.vclass = vclass;
	}

	public void actionPerformed(ActionEvent e)
	{
		if (vclass.isLocked != vclass.viewStatusLocked.isSelected())
		{

			vclass.setViewLocked(vclass.viewStatusLocked.isSelected());
			vclass.viewLocked.setSelected(vclass.viewStatusLocked.isSelected());
		}
	}
}
