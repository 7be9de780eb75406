/*
 * Runnable that removes the given column from the window's participant list, undoing what
 * AddColumnUI adds.
 */
package com.dormelio.vclass.client;

import com.dormelio.groupware.ParticipantInfoColumn;

/**
 * Invoke in UI thread.
 *
 */
class RemoveColumnUI
	implements Runnable
{
	ParticipantInfoColumn col;
	private final VClass vclass;

	RemoveColumnUI(VClass vclass, ParticipantInfoColumn col)
	{
		this.vclass = vclass;
		this.col = col;
	}

	public void run()
	{
		vclass.participantList.removeColumn(col);
	}
}
