package com.dormelio.stubs.server;

import com.dormelio.jinx.MessageEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * One member of a session held by the stand-in session server ({@link SessionServer}): a
 * client connected over the network, or the recorder at address 1. The server keeps the
 * member's address, unique name, group, the channels it has requested and the channels it
 * watches; a subclass hands the messages addressed to the member on.
 */
abstract class Member
{
	/** The member's address. */
	final short address;

	/** The member's unique name. */
	final String name;

	/** The group the member is in. */
	short group = 0;

	/** The ids (Byte) of the channels the member has requested and not released. */
	final Set channels = new HashSet();

	/** The ids (Byte) of the channels whose joins and leaves the member watches. */
	final Set watched = new HashSet();

	/** Whether the member is told of newly defined channels. */
	boolean watchNew = false;

	/**
	 * Creates a member.
	 *
	 * @param addr the member's address
	 * @param nm   the member's unique name
	 */
	Member(short addr, String nm)
	{
		address = addr;
		name = nm;
	}

	/**
	 * Returns whether the member receives what is broadcast on a data channel.
	 *
	 * @param chnl the channel id
	 */
	boolean isOn(byte chnl)
	{
		return channels.contains(Byte.valueOf(chnl));
	}

	/**
	 * Hands a message to the member. The member owns the message afterwards and disposes of it.
	 *
	 * @param msg the message
	 */
	abstract void deliver(MessageEvent msg);

	/**
	 * Ends the member's part in the session.
	 */
	abstract void hangup();
}
