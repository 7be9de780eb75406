package com.dormelio.stubs.server;

import com.dormelio.groupware.ChairProtocol;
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

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the server side of the profile protocol (ProfileProtocol) in the stand-in session
 * server: a member's whole profile (command 1 to address 0: the member's address, then the
 * profile) is kept and passed on, as it came, from address 0 to the members on the "profile"
 * channel as the chair's "profile.distribution" allows: 0 none, 1 the profiles of the chairs
 * only, 3 all. A member joining the channel gets the profiles allowed; when the distribution or
 * the chair changes, the profiles allowed go out again; a leaver's profile is dropped.
 */
class ProfileAnswers implements ProtocolResponder, ChannelDataListener, ParticipantListener, PropertyChangeListener
{
	static final String CHANNEL = "profile";
	static final String DISTRIBUTION = "profile.distribution";

	/** The server. */
	private final SessionServer server;

	/** The server's connection at address 0. */
	private Connection connection;

	/** The profile channel. */
	private Channel channel;

	/** The profiles (message contents) by the sender's address (Short). */
	private final LinkedHashMap profiles = new LinkedHashMap();

	ProfileAnswers(SessionServer server)
	{
		this.server = server;
	}

	/**
	 * Takes the profile channel and follows its members, the distribution and the chair.
	 */
	public void join(Connection c, String ignored)
	{
		connection = c;
		server.serve(CHANNEL);
		try {
			channel = c.acquireChannel(CHANNEL, (byte) 4, null, this);
			channel.addParticipantListener(this);
		} catch (JinxChannelException ex) {
			Debug.exception(this, "join", ex, true);
		}
		c.getClientList().addPropertyChangeListener(DISTRIBUTION, this);
		c.getClientList().addPropertyChangeListener(ChairProtocol.PROPERTY, this);
	}

	public void leave(String ignored)
	{
		connection.releaseChannel(channel);
	}

	/**
	 * A member's whole profile: kept, and passed on to everyone if allowed.
	 */
	public void onChannelData(ChannelDataEvent e)
	{
		short from = e.getSourceAddress();

		if (e.getCommand() != 1 || from == JinxAddress.SERVER_ADDRESS) {
			return;
		}
		byte[] profile = e.getContents();

		synchronized (profiles) {
			profiles.put(Short.valueOf(from), profile);
		}
		pass(from, profile, JinxAddress.BROADCAST_OTHERS);
	}

	/**
	 * A member joining gets the profiles allowed.
	 */
	public void joinChannel(ParticipantEvent e)
	{
		passAll(e.getAddress());
	}

	public void leaveChannel(ParticipantEvent e)
	{
		synchronized (profiles) {
			profiles.remove(Short.valueOf(e.getAddress()));
		}
	}

	/**
	 * The distribution or the chair changed: the profiles allowed now go out again.
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		passAll(JinxAddress.BROADCAST_OTHERS);
	}

	private void passAll(short to)
	{
		Object[] held;

		synchronized (profiles) {
			held = profiles.entrySet().toArray();
		}
		for (int i = 0; i < held.length; i++) {
			Map.Entry p = (Map.Entry) held[i];

			pass(((Short) p.getKey()).shortValue(), (byte[]) p.getValue(), to);
		}
	}

	/**
	 * Sends a member's profile from address 0, if the distribution allows it.
	 */
	private void pass(short from, byte[] profile, short to)
	{
		byte dist = connection.getClientList().getProperty(DISTRIBUTION, (byte) 0);

		if (dist == 3 || (dist == 1 && ChairProtocol.getChair(connection).contains(from))) {
			channel.onChannelData(ChannelDataEvent.getInstance(this, to, (byte) 1, profile));
		}
	}
}
