package com.dormelio.stubs.server;

import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.jinx.ShortList;
import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * STAND-IN for the hand queue of the live session server (the server side of the Hand module,
 * which no responder in the repo holds). It takes RAISE_HAND, LOWER_HAND, LOWER_ALL_HANDS and
 * LOWER_GROUP_HANDS sent to address 0 on the "hand" channel (wire format as in HandProtocol),
 * keeps the raised hands in the order they went up, and publishes each member's place in that
 * order as "hand.index" (1, 2, ...; NONE when lowered) and the number of hands as the session's
 * "hand.count". A member lowers its own hand; the chair lowers anyone's, a group's or all.
 */
class HandAnswers implements ProtocolResponder, ChannelDataListener, ClientListener
{
	/** The addresses (Short) of the raised hands, first raised first. */
	private final List raised = new ArrayList();

	/** The server's connection at address 0. */
	private Connection connection;

	/** The hand channel. */
	private Channel channel;

	/** The server's client list. */
	private ClientList clients;

	HandAnswers(SessionServer server)
	{
		server.serve(HandProtocol.CHANNEL);
	}

	public void join(Connection c, String ignored)
	{
		connection = c;
		clients = c.getClientList();
		clients.addClientListener(this);
		try {
			channel = c.acquireChannel(HandProtocol.CHANNEL, HandProtocol.PRIORITY, null, this);
		} catch (JinxChannelException ex) {
			Debug.exception(this, "join", ex, true);
		}
	}

	public void leave(String ignored)
	{
		connection.releaseChannel(channel);
	}

	public synchronized void onChannelData(ChannelDataEvent e)
	{
		Short from = ShortList.get(e.getSourceAddress());
		boolean chair = ChairProtocol.getChair(clients).contains(e.getSourceAddress());

		try {
			switch (e.getCommand()) {
				case HandProtocol.RAISE_HAND:
					if (!raised.contains(from)) {
						raised.add(from);
					}
					break;

				case HandProtocol.LOWER_HAND: {
					Short whom = ShortList.get(e.read().readShort());

					if (chair || whom.equals(from)) {
						raised.remove(whom);
					}
				}
					break;

				case HandProtocol.LOWER_ALL_HANDS:
					if (chair) {
						raised.clear();
					}
					break;

				case HandProtocol.LOWER_GROUP_HANDS: {
					short group = e.read().readShort();

					for (Iterator i = raised.iterator(); chair && i.hasNext();) {
						ClientInfo ci = clients.get(((Short) i.next()).shortValue());

						if (ci == null || ci.getGroupID() == group) {
							i.remove();
						}
					}
				}
					break;

				default:
					return;
			}
		} catch (Exception ex) {
			Debug.exception(this, "onChannelData", ex, true);
		}
		publish();
	}

	public void onAddClient(ClientEvent e)
	{
	}

	public synchronized void onRemoveClient(ClientEvent e)
	{
		if (raised.remove(ShortList.get(e.getAddress()))) {
			publish();
		}
	}

	/**
	 * Sets each member's hand index where it changed, and the count.
	 */
	private void publish()
	{
		for (Iterator i = clients.iterator(); i.hasNext();) {
			ClientInfo ci = (ClientInfo) i.next();
			short index = (short) (raised.indexOf(ShortList.get(ci.getAddress())) + 1);

			if (ci.getProperty(HandProtocol.PROPERTY, HandProtocol.NONE) != index) {
				ci.setProperty(HandProtocol.PROPERTY, ShortList.get(index));
			}
		}
		if (clients.getProperty(HandProtocol.COUNT_PROPERTY, HandProtocol.NONE) != raised.size()) {
			clients.setProperty(HandProtocol.COUNT_PROPERTY, ShortList.get((short) raised.size()));
		}
	}
}
