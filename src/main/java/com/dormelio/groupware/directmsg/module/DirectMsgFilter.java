package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.directmsg.Address;
import com.dormelio.groupware.directmsg.DirectMessage;
import com.dormelio.groupware.directmsg.DirectMsgProtocol;
import java.util.Iterator;
import java.util.LinkedList;

/**
* DirectMsgFilter - a class to filter direct messages to be displayed.
*
* The basic constraints are - the scope (public and/or private) and a
* set of names which is operated on in conjunction with the mode.
*
* MODE_ALL will show messages only if every specified name is the sender
* or a non-BCC recipient, and the list of names is not empty.
*
* MODE_ANY will show messages if any of the specified names is the sender
* or a non-BCC recipient.
*
* MODE_UNFILTERED will show all messages which match the scope.
*
* Scope - SCOPE_PRIVATE - Restrict filter to displaying only private messages
*         SCOPE_PUBLIC  - Restrict filter to displaying only public messages
*         SCOPE_ALL     - Do not filter on scope.
*
*/
public class DirectMsgFilter
{
	// Names filtering mode
	public static final byte MODE_UNFILTERED = (byte)0;
	public static final byte MODE_ANY = (byte)1;
	public static final byte MODE_ALL = (byte)2;

	public static final byte SCOPE_PUBLIC = (byte)1;
	public static final byte SCOPE_PRIVATE = (byte)2;
	/**
	 * 1|2 = 3, so scope works as a bit mask and showMessage tests (scope & msgScope) != 0.
	 */
	public static final byte SCOPE_ALL = (byte)(SCOPE_PRIVATE | SCOPE_PUBLIC);


	private byte op = MODE_UNFILTERED;
	private byte scope = SCOPE_ALL;
	/**
	 * Names may repeat; removeName removes only the first occurrence.
	 */
	private LinkedList names = new LinkedList();

/**
* Remove all names currently in the list
*/
	public void clearNames() {
		names.clear();
	}

/**
* Add a name to the list
*
* @param name name to add
*/
	public void addName(String name) {
		names.add(name);
	}

/**
* Remove a name from the list
*
* @param name name to remove
*/
	public void removeName(String name) {
		names.remove(name);
	}

/**
* Set the filter mode
*
* @param mode new mode to be set
*/
	public void setMode(byte mode) {
		op = mode;
	}

/**
* Set the scope of messages to show
*
* @param newScope scope bits (SCOPE_PUBLIC, SCOPE_PRIVATE or SCOPE_ALL)
*/
	public void setScope(byte newScope) {
		scope = newScope;
	}

/**
* Determine if this message should be shown
*
* @param msg message to check
*/
	public boolean showMessage(DirectMessage msg) {
		Iterator li;
		Address addr;
		String name;
		Address from;
		byte type;
		// Broadcast messages count as public, all others as private.
		byte msgScope = msg.isPrivate() ? SCOPE_PRIVATE : SCOPE_PUBLIC;
/*
* First see if the scope is of the message is included
*/
		if ((scope & msgScope) == 0)
			return(false);
/*
* If the filter is set to accept everything, accept every message in scope.
*/
		if (op == MODE_UNFILTERED) {
			return(true);
		}
/*
* For messages which match the scope, see if the match the mode and
* names specified to filter on.
*/
		from = msg.getOriginator();
		li = names.iterator();
		while (li.hasNext()) {
			name = (String)li.next();
			addr = msg.findRecipient(name);

			// The sender counts only when the name is not already a recipient, so a sender who is
			// also listed as BCC counts as BCC.
			if ((addr == null) && name.equals(from.getName())) {
				addr = from;
			}
			if (addr != null) {
				type = addr.getType();
				if (type != DirectMsgProtocol.HDR_BCC) {
					if (op == MODE_ANY) {
						return(true);
					}
/*
* Accept the message if it is addressed to a scoped user
*/
				}
				// In ANY mode a BCC match is skipped and the next name is tried.
				if (type == DirectMsgProtocol.HDR_BCC) {
					if (op == MODE_ALL) {
						return(false);
					}
/*
* Do not accept the message if it is addressed to a scoped user
* with BCC.
*/
				}
			}
			else {
				if (op == MODE_ALL) {
					return(false);
				}
/*
* Do not accept the message if the scoped name is not a recipient
* in ALL mode.
*/
			}
		}

/*
* If we got here, and this is not the ANY mode, and there is a list of
* scoped names, then every scoped name has matched.
*/
		if ((op != MODE_ANY) && !names.isEmpty()) {
			return(true);
		}
/*
* Otherwise (ANY mode without a match, or an empty names list) reject
* the message.
*/
		return(false);
	}

}
