package com.dormelio.stubs.server;

import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.MessageListener;
import com.dormelio.jinx.NetworkConnector;
import com.dormelio.jinx.NetworkTransceiver;
import com.dormelio.jinx.TransmitStatusEvent;

import java.util.TooManyListenersException;

/**
 * A client connected to the stand-in session server over the network. Its connection is framed
 * by the project's own {@link NetworkTransceiver}; the {@link NetworkConnector} over it does the
 * segmentation and reassembly. Every message the client sends, on any channel, goes to the
 * server, and the server is told when the connection is lost or hung up.
 */
class NetworkMember extends Member implements MessageListener, ConnectionListener
{
	/** The server the member is connected to. */
	private final SessionServer server;

	/** The transceiver of the member's connection. */
	private final NetworkTransceiver tx;

	/** The connector over the transceiver. */
	private final NetworkConnector connector = new NetworkConnector();

	/**
	 * Creates a member over a connected transceiver and listens to every channel id of it.
	 *
	 * @param srv  the server
	 * @param addr the member's address
	 * @param nm   the member's unique name
	 * @param tx   the transceiver, connected but not yet enabled
	 */
	NetworkMember(SessionServer srv, short addr, String nm, NetworkTransceiver tx)
			throws TooManyListenersException
	{
		super(addr, nm);
		this.server = srv;
		this.tx = tx;
		connector.setTransceiver(tx);
		connector.addConnectionListener(this);

		for (int id = 0; id <= Byte.MAX_VALUE; id++) {
			connector.addMessageListener((byte) id, this);
		}
	}

	/**
	 * Sends a message to the client.
	 */
	void deliver(MessageEvent msg)
	{
		connector.onMessage(msg);
	}

	/**
	 * Hangs up the client's connection.
	 */
	void hangup()
	{
		connector.disconnect();
	}

	/**
	 * Passes a message from the client to the server. The connector disposes of it on return.
	 */
	public void onMessage(MessageEvent e)
	{
		server.onMessage(this, e);
	}

	/**
	 * Nothing waits for transmit notices.
	 */
	public void onTransmitStatus(TransmitStatusEvent e)
	{
	}

	/**
	 * Tells the server when the connection is gone.
	 */
	public void connectionStatusChanged(ConnectionEvent e)
	{
		if (e.getAction() == ConnectionEvent.DISCONNECTED) {
			server.remove(this);
		}
	}

	/**
	 * Returns whether the transceiver came up.
	 */
	boolean isEnabled()
	{
		return tx.isEnabled();
	}
}
