package com.dormelio.groupware;

/**
 * Event codes for module UI status messages about the auxiliary controller and module windows.
 */
public class AuxConEvent
{
	/** A module's window was closed; the data is the window's close operation. */
	public static final short MODULE_UI_STATUS_WINDOW_CLOSED = 1;
}
