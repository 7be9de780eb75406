package com.dormelio.gui;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
* Class:
*       <code>FocusOwnerTracker</code>
*
* Description:
*               This is a simple class that tracks which component
*               last gained permanent focus.
*/
public class FocusOwnerTracker implements FocusListener {
	/**
	 * Null before any component has permanently gained focus, or after the tracked component
	 * permanently lost it.
	 */
	public Component getFocusOwner() {
		return (focusOwner);
	}

	/**
	 * This is called when he focus gained event is triggered.
	 * 
	 * @param fev a <code>FocusEvent</code> value
	 */
	public void focusGained(FocusEvent fev) {
		// Temporary focus changes are ignored so the owner survives transient focus moves.
		if (fev.isTemporary()) {
			return;
		}
		focusOwner = fev.getComponent();
	}

	/**
	 * This is called when he focus lost event is triggered.
	 * 
	 * @param fev a <code>FocusEvent</code> value
	 */
	public void focusLost(FocusEvent fev) {
		if (fev.isTemporary()) {
			return;
		}
		Component c = fev.getComponent();
		// Cleared only if the component losing focus is the tracked one, so a loss on another
		// component cannot erase a newer owner.
		if (c == focusOwner) {
			focusOwner = null;
		}
	}

	// -------------------------------------------------------------------------
	// Local Implementation

	private Component focusOwner = null;

	// -------------------------------------------------------------------------
	// Private Constants

	private final static Class[] NO_ARGS = new Class[0];
}
