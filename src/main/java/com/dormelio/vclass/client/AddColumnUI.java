/*
 * Runnable that inserts a participant-list column at index where on the VClass window, passing
 * both values unchanged to addColumn.
 */
package com.dormelio.vclass.client;

import com.dormelio.groupware.ParticipantInfoColumn;

/**
 * Invoke in UI thread.
 *
 */
class AddColumnUI
	implements Runnable
{
	ParticipantInfoColumn col;
	int where;
	private final VClass vclass;

	AddColumnUI(final VClass vclass, ParticipantInfoColumn col, int where)
	{
		this.vclass = vclass;
		this.col = col;
		this.where = where;
	}

	public void run()
	{
		vclass.participantList.addColumn(col, where);
	}
}
