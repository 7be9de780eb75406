package com.dormelio.stubs.server;

import com.dormelio.jinx.Client;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.Connector;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.util.Debug;

import java.util.TooManyListenersException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The server's own member of a session held by the stand-in session server ({@link SessionServer}):
 * address 0, where the server side of each protocol runs. The protocols' responders (and the
 * stand-in answers written beside the server) join the session through the project's own
 * {@link Client}, whose connector here is the server itself: what they send is served and
 * relayed like any member's messages, and what is addressed to address 0 (or broadcast on
 * their channels) is handed to them in order on a thread of their own.
 */
class ResponderMember extends Member implements Runnable
{
	/** The connection the responders join. */
	final Client client;

	/** The server. */
	private final SessionServer server;

	/** The messages for the responders, in order. */
	private final LinkedBlockingQueue queue = new LinkedBlockingQueue();

	/** The connector between the client and the server. */
	private final Link link = new Link();

	/** The thread handing messages to the client. */
	private final Thread thread = new Thread(this, "SessionServer responders");

	/**
	 * Creates the member; its client is connected to the server by {@link #enable()}.
	 *
	 * @param srv the server
	 */
	ResponderMember(SessionServer srv) throws TooManyListenersException
	{
		super(JinxAddress.SERVER_ADDRESS, " server");
		server = srv;
		client = new Client() {{ connector = link; }};
		link.addMessageListener(JinxAddress.CONTROL_CHANNEL, client);
		link.addConnectionListener(client);
	}

	/**
	 * Starts the delivery and tells the client it is connected.
	 */
	void enable()
	{
		thread.setDaemon(true);
		thread.start();
		link.fireConnectionStatusChanged(address, name, ConnectionEvent.ENABLED,
		                                 ConnectionEvent.ESTABLISHED, ConnectionEvent.REASON_NONE, null);
	}

	/**
	 * Queues a message for the responders.
	 */
	void deliver(MessageEvent msg)
	{
		queue.add(msg);
	}

	/**
	 * Stops the delivery.
	 */
	void hangup()
	{
		thread.interrupt();
	}

	/**
	 * Hands the queued messages to the client until hung up.
	 */
	public void run()
	{
		try {
			while (true) {
				link.dispatch((MessageEvent) queue.take());
			}
		} catch (InterruptedException ex) {
			// hung up
		}
	}

	/**
	 * The connector of the responders' client: address 0, always enabled; what the client sends
	 * goes to the server.
	 */
	private class Link extends Connector
	{
		private final long start = System.currentTimeMillis();

		void dispatch(MessageEvent msg)
		{
			fireOnMessage(msg);
		}

		public short getAddress()
		{
			return address;
		}

		public short getGroupID()
		{
			return group;
		}

		public void setGroupID(short id)
		{
		}

		public String getName()
		{
			return name;
		}

		public long getConnectedMillis()
		{
			return System.currentTimeMillis() - start;
		}

		public boolean isEnabled()
		{
			return true;
		}

		public void disconnect()
		{
		}

		public void onTransmitStatus(TransmitStatusEvent event)
		{
		}

		public void onMessage(MessageEvent msg)
		{
			try {
				server.onMessage(ResponderMember.this, msg);
			} catch (Throwable t) {
				Debug.exception(this, "onMessage", t, true);
			} finally {
				msg.dispose();
			}
		}
	}
}
