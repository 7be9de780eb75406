package com.dormelio.groupware.transfer.module;

import java.util.EventListener;

/**
 * Receives the file IDs the server assigns to the requests of a {@link FIDClient}.
 */
public interface FIDListener extends EventListener
{
	public void assignedFID(FIDEvent e);
}
