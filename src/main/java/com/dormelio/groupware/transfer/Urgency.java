package com.dormelio.groupware.transfer;

/**
 * Takes requests to transfer an item at a higher urgency, or at the normal one again.
 */
public interface Urgency
{
	public void setUrgent(int id, boolean urgent);
}
