/*
 * Item listener that applies the menu's lock state to the window and mirrors it into the status
 * lock control, acting only when it differs from isLocked.
 */
package com.dormelio.vclass.client;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ViewLockItemListener
	implements ItemListener
{
	private final VClass vclass;

	ViewLockItemListener(VClass vclass)
	{
		this.vclass = vclass;
	}

	public void itemStateChanged(ItemEvent e)
	{
		boolean locked = (e.getStateChange() == ItemEvent.SELECTED);

		// Skips redundant work when the window already has this lock state.
		if (vclass.isLocked != locked)
		{
			vclass.setViewLocked(locked);
			vclass.viewStatusLocked.setSelected(locked);
		}
	}
}
