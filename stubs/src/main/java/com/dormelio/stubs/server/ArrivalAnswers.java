package com.dormelio.stubs.server;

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
 * Part of the stand-in session server: the server side of a channel whose only answer is one long
 * value sent to each member that comes onto the channel (the server itself aside). The channel is
 * taken in place of the protocol's default responder.
 */
abstract class ArrivalAnswers implements ProtocolResponder, ParticipantListener
{
	/** The channel's name and priority, and the command of the answer. */
	private final String name;
	private final byte priority;
	private final byte command;

	/** The server's connection at address 0. */
	private Connection connection;

	/** The channel. */
	private Channel channel;

	ArrivalAnswers(SessionServer server, String name, byte priority, byte command)
	{
		this.name = name;
		this.priority = priority;
		this.command = command;
		server.serve(name);
	}

	/** The value a member coming onto the channel is sent. */
	abstract long value();

	/**
	 * Takes the channel and watches who comes onto it.
	 */
	public void join(Connection c, String ignored)
	{
		connection = c;
		try {
			channel = c.acquireChannel(name, priority, null, null);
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
	 * Sends the value to a member that has come onto the channel.
	 */
	public void joinChannel(ParticipantEvent e)
	{
		if (e.getAddress() == connection.getAddress()) {
			return;
		}
		ChannelDataEvent answer = ChannelDataEvent.getInstance(this, e.getAddress(), command);

		try {
			DataOutputStream out = answer.write();

			out.writeLong(value());
			out.close();
			channel.onChannelData(answer);
		} catch (IOException ex) {
			answer.dispose();
			Debug.exception(this, "joinChannel", ex, true);
		}
	}

	public void leaveChannel(ParticipantEvent e)
	{
	}
}
