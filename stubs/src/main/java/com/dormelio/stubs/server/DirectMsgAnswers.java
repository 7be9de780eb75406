package com.dormelio.stubs.server;

import com.dormelio.groupware.directmsg.DirectMsgProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.ParticipantEvent;
import com.dormelio.jinx.ParticipantListener;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * STAND-IN for the server side of direct messaging ({@link DirectMsgProtocol}) in the stand-in
 * session server: each member that comes onto the "directMessaging" channel gets WELCOME (the
 * server's clock, a long in ms since 1970), which sets the time base of its message times and its
 * "joined" line. The messages themselves go from member to member (or to all) by the normal relay.
 */
class DirectMsgAnswers implements ProtocolResponder, ParticipantListener
{
	/** The server's connection at address 0. */
	private Connection connection;

	/** The direct messaging channel. */
	private Channel channel;

	DirectMsgAnswers(SessionServer server)
	{
		server.serve(DirectMsgProtocol.CHANNEL);
	}

	/**
	 * Takes the channel and watches who comes onto it.
	 */
	public void join(Connection c, String ignored)
	{
		connection = c;
		try {
			channel = c.acquireChannel(DirectMsgProtocol.CHANNEL, DirectMsgProtocol.PRIORITY, null, null);
			channel.addParticipantListener(this);
		} catch (JinxChannelException ex) {
			Debug.exception(this, "join", ex, true);
		}
	}

	public void leave(String ignored)
	{
		connection.releaseChannel(channel);
	}

	/**
	 * Welcomes a member that has come onto the channel.
	 */
	public void joinChannel(ParticipantEvent e)
	{
		if (e.getAddress() == connection.getAddress()) {
			return;
		}
		ChannelDataEvent welcome = ChannelDataEvent.getInstance(this, e.getAddress(), DirectMsgProtocol.WELCOME);

		try {
			DataOutputStream out = welcome.write();

			out.writeLong(System.currentTimeMillis());
			out.close();
			channel.onChannelData(welcome);
		} catch (IOException ex) {
			welcome.dispose();
			Debug.exception(this, "joinChannel", ex, true);
		}
	}

	public void leaveChannel(ParticipantEvent e)
	{
	}
}
