package com.dormelio.stubs.server;

import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.breakout.BreakoutProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the breakout rooms of the live session server (the server side of the Breakout
 * module, which no responder in the repo holds). It takes CREATE_ROOM, DELETE_ROOM, JOIN_ROOM,
 * RENAME_ROOM, REJOIN and REDISTRIBUTE sent to address 0 on the "breakout" channel (wire format
 * as in BreakoutProtocol.messageToString) and applies them to the server's groups: a new room
 * gets a free id and its first members; closing a room sends its members to the main room;
 * REJOIN takes the sender back to the main room; a transient room is closed when its last member
 * leaves it. Whoever leaves a room for the main room has it as their last room, and REDISTRIBUTE
 * sends those in the main room back to their last rooms (moderators only if asked). A mistake
 * (a name in use, a room gone, the main room closed or renamed) is answered to the sender with
 * ERROR: a key of the breakout strings and an argument.
 */
class BreakoutAnswers implements ProtocolResponder, ChannelDataListener
{
	/** The server. */
	private final SessionServer server;

	/** The server's connection at address 0. */
	private Connection connection;

	/** The breakout channel. */
	private Channel channel;

	/** The last room (Short) of each member (Short address) who went from it to the main room. */
	private final Map last = new HashMap();

	BreakoutAnswers(SessionServer server)
	{
		this.server = server;
		server.serve(BreakoutProtocol.CHANNEL);
	}

	public void join(Connection c, String ignored)
	{
		connection = c;
		try {
			channel = c.acquireChannel(BreakoutProtocol.CHANNEL, BreakoutProtocol.PRIORITY, null, this);
		} catch (Exception ex) {
			Debug.exception(this, "join", ex, true);
		}
	}

	public void leave(String ignored)
	{
		connection.releaseChannel(channel);
	}

	public void onChannelData(ChannelDataEvent e)
	{
		short from = e.getSourceAddress();

		try {
			DataInputStream in = e.read();

			synchronized (server) {
				Map groups = server.groups();

				switch (e.getCommand()) {
					case BreakoutProtocol.CREATE_ROOM: {
						String name = in.readUTF();
						boolean temp = in.readBoolean();
						short id = 1;

						if (find(name) != null) {
							error(from, "BreakoutProtocol.nameInUse", name);
							break;
						}
						while (groups.containsKey(Short.valueOf(id))) {
							id++;
						}
						Payload out = new Payload();

						out.writeShort(1);
						out.writeShort(id);
						out.writeUTF(name);
						out.writeBoolean(temp);
						command(ControlProtocol.CREATE_GROUP, out);
						move(id, in);
					}
						break;

					case BreakoutProtocol.DELETE_ROOM: {
						short id = in.readShort();

						if (room(from, id, "BreakoutProtocol.mainClosed")) {
							Payload out = new Payload();

							out.writeShort(1);
							out.writeShort(id);
							command(ControlProtocol.DELETE_GROUP, out);
							last.values().removeAll(Collections.singleton(Short.valueOf(id)));
						}
					}
						break;

					case BreakoutProtocol.JOIN_ROOM: {
						short id = in.readShort();

						if (groups.containsKey(Short.valueOf(id))) {
							move(id, in);
						} else {
							error(from, "BreakoutProtocol.roomGone", "");
						}
					}
						break;

					case BreakoutProtocol.RENAME_ROOM: {
						short id = in.readShort();
						String name = in.readUTF();
						Short other = find(name);

						if (other != null && other.shortValue() != id) {
							error(from, "BreakoutProtocol.nameInUse", name);
						} else if (room(from, id, "BreakoutProtocol.mainRenamed")) {
							Payload out = new Payload();

							out.writeShort(id);
							out.writeUTF(name);
							command(ControlProtocol.RENAME_GROUP, out);
						}
					}
						break;

					case BreakoutProtocol.REJOIN:
						move(SessionServer.MAIN_GROUP, new short[] {from});
						break;

					case BreakoutProtocol.REDISTRIBUTE: {
						boolean mods = in.readBoolean();

						for (Iterator i = new ArrayList(groups.keySet()).iterator(); i.hasNext();) {
							Short id = (Short) i.next();
							List who = new ArrayList();

							for (Iterator m = server.members().values().iterator(); m.hasNext();) {
								Member mb = (Member) m.next();

								if (mb.group == SessionServer.MAIN_GROUP &&
								    id.equals(last.get(Short.valueOf(mb.address))) &&
								    (mods || !ChairProtocol.getChair(connection).contains(mb.address))) {
									who.add(Short.valueOf(mb.address));
								}
							}
							short[] addrs = new short[who.size()];

							for (int n = 0; n < addrs.length; n++) {
								addrs[n] = ((Short) who.get(n)).shortValue();
							}
							move(id.shortValue(), addrs);
						}
					}
						break;
				}
			}
			in.close();
		} catch (Exception ex) {
			Debug.exception(this, "onChannelData", ex, true);
		}
	}

	/**
	 * Returns whether the id names an open room other than the main one; else the sender is
	 * told so (the main room with the given key).
	 */
	private boolean room(short from, short id, String mainKey) throws IOException
	{
		if (id == SessionServer.MAIN_GROUP) {
			error(from, mainKey, name(id));
			return false;
		}
		if (!server.groups().containsKey(Short.valueOf(id))) {
			error(from, "BreakoutProtocol.roomGone", "");
			return false;
		}
		return true;
	}

	/**
	 * Moves the members read (short n, short address*) into a room.
	 */
	private void move(short id, DataInputStream in) throws Exception
	{
		short[] addrs = new short[Math.max(0, (int) in.readShort())];

		for (int i = 0; i < addrs.length; i++) {
			addrs[i] = in.readShort();
		}
		move(id, addrs);
	}

	/**
	 * Moves members into a room: who goes from a room to the main room keeps it as their last
	 * room; a transient room left empty is closed.
	 */
	private void move(short id, short[] addrs) throws Exception
	{
		if (addrs.length == 0) {
			return;
		}
		Map members = server.members();
		Payload out = new Payload();

		out.writeShort(id);
		out.writeShort(addrs.length);
		for (int i = 0; i < addrs.length; i++) {
			Member m = (Member) members.get(Short.valueOf(addrs[i]));

			if (m != null && id == SessionServer.MAIN_GROUP && m.group != SessionServer.MAIN_GROUP) {
				last.put(Short.valueOf(m.address), Short.valueOf(m.group));
			}
			out.writeShort(addrs[i]);
		}
		command(ControlProtocol.JOIN_GROUP, out);

		List empty = new ArrayList();

		for (Iterator i = server.groups().keySet().iterator(); i.hasNext();) {
			Short g = (Short) i.next();
			boolean used = false;

			for (Iterator m = members.values().iterator(); m.hasNext();) {
				used |= ((Member) m.next()).group == g.shortValue();
			}
			if (!used && ((String[]) server.groups().get(g))[1].length() > 0) {
				empty.add(g);
			}
		}
		if (!empty.isEmpty()) {
			out = new Payload();
			out.writeShort(empty.size());
			for (Iterator i = empty.iterator(); i.hasNext();) {
				Short g = (Short) i.next();

				out.writeShort(g.shortValue());
				last.values().removeAll(Collections.singleton(g));
			}
			command(ControlProtocol.DELETE_GROUP, out);
		}
	}

	/**
	 * Returns the id of the group of the given name, or null.
	 */
	private Short find(String name)
	{
		for (Iterator i = server.groups().keySet().iterator(); i.hasNext();) {
			Short id = (Short) i.next();

			if (name(id.shortValue()).equals(name)) {
				return id;
			}
		}
		return null;
	}

	/**
	 * Returns the name of a group.
	 */
	private String name(short id)
	{
		return ((String[]) server.groups().get(Short.valueOf(id)))[0];
	}

	/**
	 * Has the server serve a group command written to a payload.
	 */
	private void command(byte cmd, Payload out) throws Exception
	{
		server.groupCommand(cmd, out.bytes());
	}

	/** The payload of a control command. */
	private static class Payload extends DataOutputStream
	{
		Payload()
		{
			super(new ByteArrayOutputStream());
		}

		byte[] bytes()
		{
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	/**
	 * Sends ERROR (UTF key, UTF argument) to a member.
	 */
	private void error(short to, String key, String arg) throws IOException
	{
		ChannelDataEvent msg = ChannelDataEvent.getInstance(this, to, BreakoutProtocol.ERROR);
		DataOutputStream out = msg.write();

		out.writeUTF(key);
		out.writeUTF(arg);
		out.close();
		channel.onChannelData(msg);
	}
}
