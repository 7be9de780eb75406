/*
 * Wraps a simulated keystroke as a list item, showing its keystroke text plus a localized host
 * label.
 */
package com.dormelio.groupware.appshare.module;

/**
 * Used for maintaining simulated key assignments
 */
class KeyEntry
{
	SimulatedKeyStroke key;

	KeyEntry(SimulatedKeyStroke key) {this.key = key;}

	public String toString()
	{
		String hostName = key.getHostLocalName();

		// Host type all, or an out-of-range type, gives a null name, so only the keystroke shows.
		return(key.getKeystroke()+((hostName == null) ? "" : (" "+SimulatedKeyStroke.i18n.getString("SimulatedKeyStroke.listItemHostText", hostName))));
	}
}
