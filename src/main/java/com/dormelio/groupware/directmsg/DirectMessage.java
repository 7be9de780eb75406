/*
 * Holds one direct message: a sender address, an ordered list of recipient addresses, the text, an
 * optional timestamp and two flags that callers set. Recipients enter through addTo, addBCC,
 * addBroadcast or addAddress. addAddress keeps the list free of duplicate names and refuses To or
 * BCC additions once the message is a broadcast. Queries such as isToMe, isRecipient and
 * findRecipient scan the list in insertion order, so the first matching entry wins.
 */
package com.dormelio.groupware.directmsg;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import java.util.Date;

/**
 * <B>DirectMessage</B> <br />
 *
 * This represents a Direct Message.  Direct messages contain a from address,
 * an arbitrary number of "To" addresses, and an arbitrary number of "BCC"
 * (blind carbon copy) addresses.  A message addressed to all clients is a
 * broadcast message; any other message is considered private.
 *  <br />
 */
public class DirectMessage
{
	private Address from = null;
	/**
	 * Recipients in insertion order: To and BCC addresses, or HDR_TO_ALL entries once the message
	 * is a broadcast.
	 */
	private List addrs = new LinkedList();
	private String msg = null;
	/**
	 * Set by addBroadcast or by an HDR_TO_ALL address; once set, addAddress drops further To and
	 * BCC addresses and isPrivate returns false.
	 */
	private boolean broadcast = false;
	private boolean seen = false;
	private boolean included = false;
	private Date timestamp = null;
	
	
	public boolean isSeen() {
		return seen;
	}
	
	public void setSeen(boolean isSeen) {
		seen = isSeen;
	}
	
	public boolean isIncluded() {
		return included;
	}
	
	public void setIncluded(boolean isIncluded) {
		included = isIncluded;
	}
	
	public void addTo(ClientInfo ci) {
		ClientList clients = ci.getClientList();		
		Chair chair = ChairProtocol.getChair(clients);
		addAddress(new Address(DirectMsgProtocol.HDR_TO, ci.getDisplayName(), 
				chair.contains(ci.getAddress()), ci.isMe()));
	}
	
	public void addBCC(ClientInfo ci) {
		ClientList clients = ci.getClientList();		
		Chair chair = ChairProtocol.getChair(clients);
		
		addAddress(new Address(DirectMsgProtocol.HDR_BCC, ci.getDisplayName()
			,chair.contains(ci.getAddress()), ci.isMe()));
	}

	public void setFrom(ClientInfo ci) {
		
		if(ci != null) {
			ClientList clients = ci.getClientList();		
			Chair chair = ChairProtocol.getChair(clients);
			
			from = new Address(DirectMsgProtocol.HDR_FROM, ci.getDisplayName(),
					chair.contains(ci.getAddress()), ci.isMe());
		}
		else {
			// With no client info the sender gets the placeholder name " Off Line" and is marked
			// as the current user.
			from = new Address(DirectMsgProtocol.HDR_FROM,  " Off Line",
					false, true);
		}
	}

	public void addBroadcast() {
		// Clearing first means a broadcast built here carries only the single HDR_TO_ALL entry.
		addrs.clear();
		addrs.add(new Address(DirectMsgProtocol.HDR_TO_ALL, ""));
		broadcast = true;
	}

	/**
	 * Routes by type: HDR_FROM replaces the sender, HDR_TO_ALL switches on broadcast, and To or
	 * BCC entries are merged by name into the recipient list.
	 */
	public void addAddress(Address addr) {
		Address prev;
		switch (addr.getType()) {
			case(DirectMsgProtocol.HDR_FROM):
				from = addr;
				break;
			case(DirectMsgProtocol.HDR_BCC):
				if (broadcast)
					return;
				prev = findRecipient(addr.getName());
				if (prev == null)
					addrs.add(addr);
				break;
			case(DirectMsgProtocol.HDR_TO_ALL):
				// Unlike addBroadcast, this path keeps any recipients already in the list.
				broadcast = true;
				addrs.add(addr);
				break;
			default:
				if (broadcast)
					return;
				// Duplicates are matched by name: To Ann after BCC Ann turns the existing entry
				// into To and leaves one entry, while BCC Ann after To Ann is ignored.
				prev = findRecipient(addr.getName());
				if (prev == null)
					addrs.add(addr);
				else
					if (prev.getType() == DirectMsgProtocol.HDR_BCC)
						prev.setType(addr.getType());
				break;
		}
	}

	public Address getOriginator() {
		return(from);
	}

	public Collection getRecipients() {
		return(addrs);
	}

	public void setText(String text) {
		msg = text;
	}
	public String getText() {
		return(msg);
	}

	public boolean isRecipient(String name) {
		Address addr = findRecipient(name);
		return(addr != null);
	}

	public boolean isPrivate() {
		return(!broadcast);
	}

	/**
	 * True only when the first recipient marked as the current user is a plain To; a BCC entry
	 * gives false.
	 */
	public boolean isToMe() {
		Address me = getMyRecipient();
		if (me == null)
			return(false);
		return(me.getType() == DirectMsgProtocol.HDR_TO);
	}

	public Address getMyRecipient() {
		Address addr;
		Iterator i = addrs.iterator();
		while (i.hasNext()) {
			addr = (Address)i.next();
			if (addr.isMe())
				return(addr);
		}
		return(null);
	}

	/**
	 * Scans for the first exact name match among recipients only, not the sender; name must not be
	 * null, since equals is called on it.
	 */
	public Address findRecipient(String name) {
		Address addr;
		Iterator i = addrs.iterator();
		while (i.hasNext()) {
			addr = (Address)i.next();
			if (name.equals(addr.getName()))
				return(addr);
		}
		return(null);
	}
	
	public void setTimestamp(Date when) {
		
		timestamp = when;
	}

	public Date getTimestamp() {

		return(timestamp);
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("(");
		buf.append(from);
		buf.append("->");
		Iterator i = addrs.iterator();
		while (i.hasNext()) {
			buf.append(i.next());
			// The closing ") " follows the last recipient, so with no recipients the output reads
			// like "(FROM:Ann->hello".
			if (i.hasNext())
				buf.append(",");
			else
				buf.append(") ");
		}
		buf.append(msg);
		return(buf.toString());
	}

}
