package com.dormelio.stubs.server;

import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareMessageHandler;
import com.dormelio.groupware.appshare.AppShareProtocol;
import com.dormelio.groupware.appshare.ProtocolWindow;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.ParticipantEvent;
import com.dormelio.jinx.ParticipantListener;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the server side of application sharing ({@link AppShareProtocol}) in the stand-in
 * session server, which no responder in the repo holds: AppShareResponder answers a server's
 * Start as a viewer does (it acts only on what comes from address 0), so at address 0 it would
 * answer each viewer's StartAck with a Stop. On the "AppSharing" channel, per group:
 * <ul>
 * <li>a member's Start makes it the group's host ("AppShare.host") when it has access and no one
 *     else hosts there: StartAck (granted, or denied with the reason), and the Start to the
 *     group's other members on the channel from address 0 (members who come later get it when
 *     they come onto it, and the host is asked to Flush so that they get the whole screen);</li>
 * <li>the host's screen data, cursor, AOI moves, FlushAck and Stop go on to those members from
 *     address 0; its windowed data is acknowledged to it as it comes; Flush and Refresh from a
 *     viewer go on to the host;</li>
 * <li>Control, Release and Revoke set "AppShare.control" on the controller;</li>
 * <li>a host subscribed to the up-to-date status gets a Status for each viewer whose standing
 *     changes: how many relayed bytes it has not acknowledged, against the host's two levels.</li>
 * </ul>
 * A host that leaves ends its share.
 */
class AppShareAnswers implements ProtocolResponder, ChannelDataListener, ParticipantListener,
		ClientListener, AppShareMessageHandler
{
	/** The server's connection at address 0. */
	private Connection connection;

	/** The application sharing channel. */
	private Channel channel;

	/** The server's client list. */
	private ClientList clients;

	/** The shares by the host's address (Short). */
	private final Map shares = new HashMap();

	/** The members on the channel (Short): only they can take a Start. */
	private final Set onChannel = new HashSet();

	AppShareAnswers(SessionServer server)
	{
		server.serve(AppShareProtocol.CHANNEL);
	}

	/** One group's share. */
	private static final class Share
	{
		short host;
		short group;
		AppShareMessage.Start start;
		Rectangle aoi;
		short controller = 0;

		/** Acknowledges the host's windowed data. */
		final ProtocolWindow window = new ProtocolWindow();

		/** Whether the Start went out: members reached later need the host to flush. */
		boolean begun = false;

		/** The members sent the Start. */
		final Set reached = new HashSet();

		/** The viewers that acknowledged the Start: address -> {relayed, acked, standing}. */
		final Map viewers = new HashMap();

		/** The up-to-date levels (OK, close) the host subscribed to, or null. */
		int[] levels = null;
	}

	public void join(Connection c, String ignored)
	{
		connection = c;
		clients = c.getClientList();
		clients.addClientListener(this);
		try {
			channel = c.acquireChannel(AppShareProtocol.CHANNEL, AppShareProtocol.PRIORITY, null, this);
			channel.setProtocol(new AppShareProtocol());
			channel.addParticipantListener(this);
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
		if (e.getSourceAddress() != connection.getAddress()) {
			AppShareMessage.construct(e, this).dispatch();
		}
	}

	public void sendMessage(ChannelDataEvent msg)
	{
		channel.onChannelData(msg);
	}

	/** Returns the share the member hosts, or null. */
	private Share hosted(short addr)
	{
		return (Share) shares.get(Short.valueOf(addr));
	}

	/** Returns the share of the member's group, or null. */
	private Share shareOf(short addr)
	{
		ClientInfo ci = clients.get(addr);

		for (Iterator i = shares.values().iterator(); ci != null && i.hasNext();) {
			Share s = (Share) i.next();

			if (s.group == ci.getGroupID()) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Sends the Start, with the area shared now, to the group's members who have not had it, and
	 * asks the host to flush if there were any (after the first Start); a Stop to those who left
	 * the group.
	 */
	private void reach(Share s)
	{
		boolean more = false;

		for (Iterator i = clients.iterator(); i.hasNext();) {
			ClientInfo ci = (ClientInfo) i.next();
			Short a = Short.valueOf(ci.getAddress());

			if (ci.getAddress() == s.host || ci.getAddress() == connection.getAddress()
			    || !onChannel.contains(a)) {
				continue;
			}
			if (ci.getGroupID() != s.group) {
				// gone to another group: the share ends for them
				if (s.reached.remove(a)) {
					new AppShareMessage.Stop().send(ci.getAddress(), this);
				}
				s.viewers.remove(a);
			} else if (s.reached.add(a)) {
				AppShareMessage.Start st = s.start;
				AppShareMessage.Start now = new AppShareMessage.Start(st.getFormat(), st.getType(),
					st.getCacheSize(), st.getWindowSize(), st.getWidth(), st.getHeight(), st.getBaseColour());

				now.addAOI((byte) 0, s.aoi.x, s.aoi.y, s.aoi.width, s.aoi.height);
				now.send(ci.getAddress(), this);
				more = true;
			}
		}
		if (more && s.begun) {
			new AppShareMessage.Flush().send(s.host, this);
		}
		s.begun = true;
	}

	/** Sends a message of the host on to the members reached. */
	private void relay(Share s, AppShareMessage msg)
	{
		reach(s);
		for (Iterator i = s.reached.iterator(); i.hasNext();) {
			short a = ((Short) i.next()).shortValue();
			long[] v = (long[]) s.viewers.get(Short.valueOf(a));

			msg.send(a, this);
			if (v != null && (msg.getCommand() == AppShareProtocol.SCREEN_DATA_CMD
			                  || msg.getCommand() == AppShareProtocol.CURSOR_CMD)) {
				v[0] += msg.getLength();
				standing(s, a, v);
			}
		}
	}

	/** Tells a subscribed host of a viewer's standing when it changes. */
	private void standing(Share s, short viewer, long[] v)
	{
		if (s.levels == null) {
			return;
		}
		long behind = v[0] - v[1];
		byte now = behind <= s.levels[0] ? AppShareProtocol.UP_TO_DATE_OK
		         : behind <= s.levels[1] ? AppShareProtocol.UP_TO_DATE_CLOSE
		         : AppShareProtocol.UP_TO_DATE_NOT;

		if (now != v[2]) {
			AppShareMessage.Status status = new AppShareMessage.Status();

			v[2] = now;
			status.addValue(AppShareProtocol.UP_TO_DATE_STATUS, viewer, Byte.valueOf(now));
			status.send(s.host, this);
		}
	}

	/** Ends a share: its members are told, the host and control marks cleared. */
	private void end(Share s)
	{
		shares.remove(Short.valueOf(s.host));
		for (Iterator i = s.reached.iterator(); i.hasNext();) {
			new AppShareMessage.Stop().send(((Short) i.next()).shortValue(), this);
		}
		mark(s.host, AppShareProtocol.HOST_PROPERTY, false);
		mark(s.controller, AppShareProtocol.CONTROL_PROPERTY, false);
	}

	private void mark(short addr, String prop, boolean on)
	{
		ClientInfo ci = clients.get(addr);

		if (ci != null && ci.getProperty(prop, false) != on) {
			ci.setProperty(prop, Boolean.valueOf(on));
		}
	}

	//=========================================================================
	// from the host
	//=========================================================================

	public void handleStart(AppShareMessage.Start msg)
	{
		short from = msg.getSender();
		ClientInfo ci = clients.get(from);
		Share other = shareOf(from);

		if (ci == null) {
			return;
		}
		if (!ci.getProperty(AppShareProtocol.ACCESS_PROPERTY, false)) {
			new AppShareMessage.StartAck("No access to share").send(from, this);
			return;
		}
		if (other != null && other.host != from) {
			ClientInfo host = clients.get(other.host);

			new AppShareMessage.StartAck((host == null ? "?" : host.getDisplayName()) + " is sharing")
				.send(from, this);
			return;
		}
		if (other != null) {
			end(other);
		}
		Share s = new Share();

		s.host = from;
		s.group = ci.getGroupID();
		s.start = msg;
		s.aoi = new Rectangle(0, 0, msg.getWidth(), msg.getHeight());
		for (int i = 0; i < msg.getNumAOI(); i++) {
			AppShareMessage.AoiInfo a = msg.getAOI(i);

			s.aoi = i == 0 ? new Rectangle(a.x, a.y, a.w, a.h) : s.aoi.union(new Rectangle(a.x, a.y, a.w, a.h));
		}
		s.window.reset(msg.getWindowSize());
		shares.put(Short.valueOf(from), s);
		mark(from, AppShareProtocol.HOST_PROPERTY, true);
		new AppShareMessage.StartAck(msg.getCacheSize(), msg.getWindowSize()).send(from, this);
		reach(s);
	}

	public void handleStop(AppShareMessage.Stop msg)
	{
		Share s = hosted(msg.getSender());

		if (s != null) {
			end(s);
		}
	}

	public void handleScreenData(AppShareMessage.ScreenData msg)
	{
		windowedFromHost(msg);
	}

	public void handleCursor(AppShareMessage.Cursor msg)
	{
		windowedFromHost(msg);
	}

	private void windowedFromHost(AppShareMessage msg)
	{
		Share s = hosted(msg.getSender());

		if (s != null) {
			s.window.receive(msg);
			relay(s, msg);
		}
	}

	public void handleAOIMove(AppShareMessage.AOIMove msg)
	{
		Share s = hosted(msg.getSender());

		if (s != null) {
			s.aoi = msg.getBounds();
			relay(s, msg);
		}
	}

	public void handleFlushAck(AppShareMessage.FlushAck msg)
	{
		Share s = hosted(msg.getSender());

		if (s != null) {
			relay(s, msg);
		}
	}

	public void handleSubscribe(AppShareMessage.Subscribe msg)
	{
		Share s = hosted(msg.getSender());

		if (s == null) {
			return;
		}
		s.levels = null;
		for (Iterator i = msg.getRequests().iterator(); i.hasNext();) {
			AppShareMessage.Subscribe.Request req = (AppShareMessage.Subscribe.Request) i.next();
			List args = req.getArgs();

			if (req.getCode() == AppShareProtocol.UP_TO_DATE_STATUS && args.size() == 2) {
				s.levels = new int[] {((Short) args.get(0)).intValue(), ((Short) args.get(1)).intValue()};
			}
		}
		for (Iterator i = s.viewers.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			long[] v = (long[]) e.getValue();

			v[2] = 0;
			standing(s, ((Short) e.getKey()).shortValue(), v);
		}
	}

	public void handleControl(AppShareMessage.Control msg)
	{
		Share s = hosted(msg.getSender());

		if (s != null) {
			mark(s.controller, AppShareProtocol.CONTROL_PROPERTY, false);
			s.controller = msg.getUser();
			mark(s.controller, AppShareProtocol.CONTROL_PROPERTY, true);
		}
	}

	public void handleRevoke(AppShareMessage.Revoke msg)
	{
		Share s = hosted(msg.getSender());

		if (s != null) {
			mark(s.controller, AppShareProtocol.CONTROL_PROPERTY, false);
			s.controller = 0;
		}
	}

	//=========================================================================
	// from a viewer
	//=========================================================================

	public void handleStartAck(AppShareMessage.StartAck msg)
	{
		Share s = shareOf(msg.getSender());

		if (s != null && s.reached.contains(Short.valueOf(msg.getSender()))) {
			s.viewers.put(Short.valueOf(msg.getSender()), new long[] {0, 0, 0});
		}
	}

	public void handleScreenDataAck(AppShareMessage.ScreenDataAck msg)
	{
		Share s = shareOf(msg.getSender());
		long[] v = s == null ? null : (long[]) s.viewers.get(Short.valueOf(msg.getSender()));

		if (v != null) {
			v[1] = Math.min(v[0], v[1] + msg.getBytes());
			standing(s, msg.getSender(), v);
		}
	}

	public void handleFlush(AppShareMessage.Flush msg)
	{
		Share s = shareOf(msg.getSender());

		if (s != null && s.host != msg.getSender()) {
			new AppShareMessage.Flush().send(s.host, this);
		}
	}

	public void handleRefresh(AppShareMessage.Refresh msg)
	{
		Share s = shareOf(msg.getSender());

		if (s != null && s.host != msg.getSender()) {
			new AppShareMessage.Refresh().send(s.host, this);
		}
	}

	public void handleRelease(AppShareMessage.Release msg)
	{
		Share s = shareOf(msg.getSender());

		if (s != null && s.controller == msg.getSender()) {
			mark(s.controller, AppShareProtocol.CONTROL_PROPERTY, false);
			s.controller = 0;
		}
	}

	//=========================================================================
	// members coming and going
	//=========================================================================

	/** A member coming onto the channel gets the share of its group. */
	public synchronized void joinChannel(ParticipantEvent e)
	{
		onChannel.add(Short.valueOf(e.getAddress()));
		Share s = shareOf(e.getAddress());

		if (s != null) {
			reach(s);
		}
	}

	public synchronized void leaveChannel(ParticipantEvent e)
	{
		onChannel.remove(Short.valueOf(e.getAddress()));
	}

	public void onAddClient(ClientEvent e)
	{
	}

	/** A host that leaves ends its share; a viewer that leaves is forgotten. */
	public synchronized void onRemoveClient(ClientEvent e)
	{
		Short a = Short.valueOf(e.getAddress());
		Share s = hosted(e.getAddress());

		if (s != null) {
			s.reached.remove(a);
			end(s);
		}
		for (Iterator i = shares.values().iterator(); i.hasNext();) {
			s = (Share) i.next();
			s.reached.remove(a);
			s.viewers.remove(a);
		}
	}

	//=========================================================================
	// member to member, or not sent to the server
	//=========================================================================

	public void handleFront(AppShareMessage.Front msg) {}
	public void handleAOIRemove(AppShareMessage.AOIRemove msg) {}
	public void handleAOIAdd(AppShareMessage.AOIAdd msg) {}
	public void handleMouseMove(AppShareMessage.MouseMove msg) {}
	public void handleMouseDown(AppShareMessage.Mouse msg) {}
	public void handleMouseUp(AppShareMessage.Mouse msg) {}
	public void handleMouseClick(AppShareMessage.Mouse msg) {}
	public void handleMouseDrag(AppShareMessage.Mouse msg) {}
	public void handleKey(AppShareMessage.Key msg) {}
	public void handleStatus(AppShareMessage.Status msg) {}
	public void handleWindowChange(AppShareMessage.WindowChange msg) {}
	public void handleCacheChange(AppShareMessage.CacheChange msg) {}
	public void handleChangeAck(AppShareMessage.ChangeAck msg) {}
	public void handleRemoteStart(AppShareMessage.RemoteStart msg) {}
	public void handleRemoteReply(AppShareMessage.RemoteReply msg) {}
	public void handleScrollWheel(AppShareMessage.ScrollWheel msg) {}
	public void handleResolutionChange(AppShareMessage.ResolutionChange msg) {}
}
