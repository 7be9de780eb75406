package com.dormelio.stubs.server;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

/**
 * STAND-IN for the server side of the chair protocol ({@link ChairProtocol}) in the stand-in
 * session server: REMOVE_PARTICIPANT (a short address) on the "chair" channel, from a member who
 * holds the chair, hangs up the member named; the first member to hold the chair is the chair of
 * record ("chairOfRecord") until they leave; while "chair.locked" is set the server refuses new
 * members. ("chair" itself the server gives to the first member and drops from a leaver.)
 */
class ChairAnswers implements ProtocolResponder, ChannelDataListener, PropertyChangeListener, ClientListener
{
	/** The server. */
	private final SessionServer server;

	/** The server's connection at address 0. */
	private Connection connection;

	/** The chair channel. */
	private Channel channel;

	/** Whether the chair of record has been named. */
	private boolean named = false;

	ChairAnswers(SessionServer server)
	{
		this.server = server;
		server.serve(ChairProtocol.CHANNEL);
	}

	/**
	 * Takes the chair channel and follows the chair, the lock and the members leaving.
	 */
	public void join(Connection c, String ignored)
	{
		connection = c;
		try {
			channel = c.acquireChannel(ChairProtocol.CHANNEL, ChairProtocol.PRIORITY, null, this);
		} catch (JinxChannelException ex) {
			Debug.exception(this, "join", ex, true);
		}
		ClientList clients = c.getClientList();

		clients.addPropertyChangeListener(ChairProtocol.PROPERTY, this);
		clients.addPropertyChangeListener(ChairProtocol.LOCKED_PROPERTY, this);
		clients.addClientListener(this);
	}

	public void leave(String ignored)
	{
		connection.releaseChannel(channel);
	}

	/**
	 * REMOVE_PARTICIPANT from a chair: the member named is hung up.
	 */
	public void onChannelData(ChannelDataEvent e)
	{
		if (e.getCommand() != ChairProtocol.REMOVE_PARTICIPANT ||
		    !ChairProtocol.getChair(connection).contains(e.getSourceAddress())) {
			return;
		}
		try {
			server.hangup(e.read().readShort());
		} catch (IOException ex) {
			Debug.exception(this, "onChannelData", ex, false);
		}
	}

	/**
	 * The lock is passed to the server; the first chair becomes the chair of record.
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		if (ChairProtocol.LOCKED_PROPERTY.equals(e.getPropertyName())) {
			server.locked = connection.getClientList().getProperty(ChairProtocol.LOCKED_PROPERTY, false);
			return;
		}
		Chair chair = ChairProtocol.getChair(connection);

		if (!named && !chair.isEmpty()) {
			named = true;
			ChairProtocol.getChairOfRecord(connection).add(chair.getAddresses()[0]);
		}
	}

	public void onAddClient(ClientEvent e)
	{
	}

	/**
	 * A leaver is no longer chair of record.
	 */
	public void onRemoveClient(ClientEvent e)
	{
		ChairProtocol.getChairOfRecord(connection).remove(e.getAddress());
	}
}
