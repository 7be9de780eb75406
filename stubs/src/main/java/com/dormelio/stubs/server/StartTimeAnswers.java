package com.dormelio.stubs.server;

import com.dormelio.groupware.starttime.StartTimeProtocol;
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
 * STAND-IN for the server side of the start time protocol ({@link StartTimeProtocol}) in the
 * stand-in session server: each member that joins the "startTime" channel gets SET_START_TIME,
 * the start of the session (the server's -start setting, else when the server started) as
 * milliseconds from now, positive while the start is still ahead.
 */
class StartTimeAnswers implements ProtocolResponder, ParticipantListener
{
	/** The server. */
	private final SessionServer server;

	/** The server's connection at address 0. */
	private Connection connection;

	/** The start time channel. */
	private Channel channel;

	StartTimeAnswers(SessionServer server)
	{
		this.server = server;
		server.serve(StartTimeProtocol.CHANNEL);
	}

	/**
	 * Takes the start time channel and watches who joins it.
	 */
	public void join(Connection c, String ignored)
	{
		connection = c;
		try {
			channel = c.acquireChannel(StartTimeProtocol.CHANNEL, StartTimeProtocol.PRIORITY, null, null);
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
	 * A member on the channel (the server itself aside) is told the start time.
	 */
	public void joinChannel(ParticipantEvent e)
	{
		if (e.getAddress() == connection.getAddress()) {
			return;
		}
		ChannelDataEvent d = ChannelDataEvent.getInstance(this, e.getAddress(),
				StartTimeProtocol.SET_START_TIME);

		try {
			DataOutputStream out = d.write();

			out.writeLong(server.startTime - System.currentTimeMillis());
			out.close();
			channel.onChannelData(d);
		} catch (IOException ex) {
			Debug.exception(this, "joinChannel", ex, false);
			d.dispose();
		}
	}

	public void leaveChannel(ParticipantEvent e)
	{
	}
}
