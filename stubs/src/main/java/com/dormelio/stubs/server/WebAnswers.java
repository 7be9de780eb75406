package com.dormelio.stubs.server;

import com.dormelio.groupware.web.BrowserState;
import com.dormelio.groupware.web.BrowserStateListener;
import com.dormelio.groupware.web.WebProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.ParticipantEvent;
import com.dormelio.jinx.ParticipantListener;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * STAND-IN for the server side of the web tour ({@link WebProtocol}) in the stand-in session
 * server. Members send their tour commands to address 0 on the "web" channel, and a member takes
 * tour data only from address 0: each command is passed on from here to everyone on the channel
 * (the sender too, which waits for it). The tour's state is kept (the pushed URL, cmd 1; or the
 * guide's page, cmd 2, and frames, cmd 4; cleared by cmd 3), and a member coming onto the channel
 * is sent it, so a late joiner catches up.
 */
class WebAnswers implements ProtocolResponder, ChannelDataListener, ParticipantListener
{
	/** The server's connection at address 0. */
	private Connection connection;

	/** The web tour channel. */
	private Channel channel;

	/** The URL pushed last, or null. */
	private String pushed = null;

	/** The tour's page and frames. */
	private final BrowserState tour = new BrowserState();

	WebAnswers(SessionServer server)
	{
		server.serve(WebProtocol.CHANNEL);
	}

	public void join(Connection c, String ignored)
	{
		connection = c;
		try {
			channel = c.acquireChannel(WebProtocol.CHANNEL, WebProtocol.PRIORITY, null, this);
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
	 * Keeps what a command changes of the tour and passes it on to everyone.
	 */
	public synchronized void onChannelData(ChannelDataEvent e)
	{
		try {
			DataInputStream in = e.read();

			switch (e.getCommand()) {
				case 1:
					pushed = in.readUTF();
					tour.stop();
					break;
				case 2:
					pushed = null;
					tour.navigate(in.readUTF());
					break;
				case 3:
					pushed = null;
					tour.stop();
					break;
				case 4:
					tour.navigate(in.readUTF(), in.readUTF());
					break;
			}
		} catch (IOException ex) {
			Debug.exception(this, "onChannelData", ex, true);
			return;
		}
		channel.onChannelData(ChannelDataEvent.getInstance(this, JinxAddress.BROADCAST_OTHERS, e.getCommand(), e.getContents()));
	}

	/**
	 * A member on the channel (the server itself aside) is sent the push, or the tour's page and
	 * frames.
	 */
	public synchronized void joinChannel(ParticipantEvent e)
	{
		final short to = e.getAddress();

		if (to == connection.getAddress()) {
			return;
		}
		if (pushed != null) {
			send(to, (byte) 1, null, pushed);
		}
		tour.update(null, new BrowserStateListener() {
			public void onNavigate(String url)
			{
				send(to, (byte) 2, null, url);
			}

			public void onFrameNavigate(String frm, String url)
			{
				send(to, (byte) 4, frm, url);
			}

			public void onStop()
			{
			}
		});
	}

	public void leaveChannel(ParticipantEvent e)
	{
	}

	/**
	 * Sends a command with its frame name (if any) and URL to one member.
	 */
	private void send(short to, byte cmd, String frm, String url)
	{
		ChannelDataEvent d = ChannelDataEvent.getInstance(this, to, cmd);

		try {
			DataOutputStream out = d.write();

			if (frm != null) {
				out.writeUTF(frm);
			}
			out.writeUTF(url);
			out.close();
			channel.onChannelData(d);
		} catch (IOException ex) {
			Debug.exception(this, "send", ex, true);
			d.dispose();
		}
	}
}
