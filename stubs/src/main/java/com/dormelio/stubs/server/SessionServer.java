package com.dormelio.stubs.server;

import com.dormelio.groupware.ChairProtocol;
import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.JinxProtocol;
import com.dormelio.jinx.JinxProtocolChnl;
import com.dormelio.jinx.JinxProtocolProp;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.NetworkTransceiver;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.jinx.VCRFile;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointListener;
import com.dormelio.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * STAND-IN for the live session server (the jinx server that the client joins for a live
 * class), which cannot be had. It listens on a port of this machine (loopback unless told
 * otherwise) and serves the jinx protocol as the client code reads it:
 * <ul>
 * <li>the hello: on the raw stream the caller writes UTF "jinx" and the user name it asks for;
 *     the server answers UTF "jinx", the address it gives (short; 2, 3, ...) and the unique
 *     name (the one asked for, made unique with " (2)" etc., "Guest" when empty); then both sides
 *     frame the stream with NetworkTransceiver;</li>
 * <li>the member list (ADD_MEMBER / REMOVE_MEMBER to everyone), groups (CREATE, DELETE, JOIN and
 *     RENAME_GROUP applied and passed on), shared properties declared from the modules'
 *     protocol classes (values kept and passed on; "chair" given to the first member),
 *     channels (one id per name, DEFINE_CHANNEL, NEW_CHANNEL, JOIN / LEAVE_CHANNEL to watchers,
 *     release) and the relay of channel data by destination;</li>
 * <li>on request, the recording of the session into a .vcr file through VCRFile, as the
 *     member at address 1 named " recorder" receives it.</li>
 * </ul>
 * The server side of each protocol runs at address 0 ({@link ResponderMember}): the protocol's
 * own {@code getResponder()}, and for the modules whose server side no responder in the repo holds,
 * the stand-in answers named in {@link #STAND_INS}.
 * <p>
 * Start: {@code java -cp <classpath> com.dormelio.stubs.server.SessionServer [-port 5150]
 * [-bind <host>] [-record <file.vcr>] [-start [<date>T]<hh:mm>]}
 */
public class SessionServer implements Runnable
{
	/** The port listened on unless told otherwise. */
	public static final int DEFAULT_PORT = 5150;

	/** The word both sides of the hello start with. */
	static final String HELLO = "jinx";

	/** The name given to a caller that asks for none. */
	static final String GUEST = "Guest";

	/** How long a caller has to say its hello, in milliseconds. */
	static final int HELLO_TIMEOUT = 10000;

	/** The bandwidth of the server's side of a connection (bits per second). */
	static final int BANDWIDTH = 10000000;

	/** The id and name of the group everyone starts in. */
	static final short MAIN_GROUP = 0;
	static final String MAIN_GROUP_NAME = "Main";

	/** The protocol classes whose properties are declared, where they are in the build. */
	static final String[] PROTOCOLS = {
		"com.dormelio.groupware.ChairProtocol",
		"com.dormelio.groupware.appshare.AppShareProtocol",
		"com.dormelio.groupware.audio.AudioProtocol",
		"com.dormelio.groupware.breakout.BreakoutProtocol",
		"com.dormelio.groupware.calculator.CalculatorProtocol",
		"com.dormelio.groupware.caption.CaptionProtocol",
		"com.dormelio.groupware.directmsg.DirectMsgProtocol",
		"com.dormelio.groupware.hand.HandProtocol",
		"com.dormelio.groupware.multimedia.MultimediaProtocol",
		"com.dormelio.groupware.participant.ParticipantProtocol",
		"com.dormelio.groupware.polling.PollingProtocol",
		"com.dormelio.groupware.profile.ProfileProtocol",
		"com.dormelio.groupware.quiz.QuizProtocol",
		"com.dormelio.groupware.recorder.RecorderProtocol",
		"com.dormelio.groupware.starttime.StartTimeProtocol",
		"com.dormelio.groupware.transfer.TransferProtocol",
		"com.dormelio.groupware.video.VideoProtocol",
		"com.dormelio.groupware.web.WebProtocol",
	};

	/**
	 * The server sides written beside this server (ProtocolResponders with a constructor taking
	 * the server), where no responder in the repo holds them.
	 */
	static final String[] STAND_INS = {
		"com.dormelio.stubs.server.ChairAnswers",
		"com.dormelio.stubs.server.BreakoutAnswers",
		"com.dormelio.stubs.server.StartTimeAnswers",
		"com.dormelio.stubs.server.HandAnswers",
		"com.dormelio.stubs.server.DirectMsgAnswers",
		"com.dormelio.stubs.server.ProfileAnswers",
		"com.dormelio.stubs.server.WebAnswers",
		"com.dormelio.stubs.server.AppShareAnswers",
		"com.dormelio.stubs.server.AudioAnswers",
		"com.dormelio.stubs.server.TransferAnswers",
		"com.dormelio.stubs.server.VideoAnswers",
		"com.dormelio.stubs.server.MultimediaAnswers",
		"com.dormelio.stubs.server.WhiteboardAnswers",
	};

	/** The port asked for (0: any free port). */
	private final int port;

	/** The address listened on. */
	private final InetAddress bindAddr;

	/** The file the session is recorded into, or null. */
	private final File recordFile;

	/** The listener accepting connections. */
	private EndpointListener listener = null;

	/** The members by address, in the order they joined. */
	private final LinkedHashMap members = new LinkedHashMap();

	/** The groups (String[]{name, "temp"|""}) by id. */
	private final TreeMap groups = new TreeMap();

	/** The channel ids (Byte) by name, in the order defined. */
	private final LinkedHashMap channels = new LinkedHashMap();

	/** The shared properties. */
	private final SharedProperties properties = new SharedProperties();

	/** The recorder while the session is being recorded, else null. */
	private RecorderMember recorder = null;

	/** Whether the recording file was written before in this run. */
	private boolean recorded = false;

	/** The next address to give. */
	private short nextAddress = JinxAddress.FIRST_CLIENT;

	/** When the session starts (-start; by default when the server was made), in ms since 1970. */
	volatile long startTime = System.currentTimeMillis();

	/** The channels whose server side a stand-in answer holds, in place of the protocol's responder. */
	private final java.util.Set served = new java.util.HashSet();

	/** Whether new members are refused (the chair's lock, kept by {@link ChairAnswers}). */
	volatile boolean locked = false;

	/** The server side of the Recorder module. */
	private final RecorderAnswers recorderAnswers;

	/**
	 * Creates a server.
	 *
	 * @param port     the port to listen on; 0 for any free port
	 * @param bindAddr the address to listen on
	 * @param record   the file to record the session into, or null
	 */
	public SessionServer(int port, InetAddress bindAddr, File record)
	{
		this.port = port;
		this.bindAddr = bindAddr;
		this.recordFile = record;
		recorderAnswers = new RecorderAnswers(this, record, properties, channels);
	}

	/**
	 * Starts the server: declares the shared properties, opens the main group, starts the
	 * recording if asked, and listens.
	 */
	public void start() throws IOException
	{
		List responders = new ArrayList();

		for (int i = 0; i < PROTOCOLS.length; i++) {
			JinxProtocol proto;

			try {
				proto = (JinxProtocol) Class.forName(PROTOCOLS[i]).newInstance();
			} catch (Throwable t) {
				// that module is not in the build
				continue;
			}
			for (Iterator p = proto.getProperties().iterator(); p.hasNext();) {
				properties.declare((JinxProtocolProp) p.next());
			}
			responders.add(proto);
		}
		groups.put(Short.valueOf(MAIN_GROUP), new String[] {MAIN_GROUP_NAME, ""});
		joinResponders(responders);
		recorderAnswers.started();

		listener = new EndpointListener("direct", port, 50, bindAddr);
		if (recordFile != null) {
			setRecording(true);
		}

		Thread t = new Thread(this, "SessionServer accept");
		t.start();
	}

	/**
	 * Admits the server's own member at address 0 and joins to it the stand-in answers, then
	 * each protocol's responder (on the protocol's first channel) unless a stand-in serves it.
	 */
	private void joinResponders(List protocols) throws IOException
	{
		ResponderMember rm;

		try {
			rm = new ResponderMember(this);
		} catch (java.util.TooManyListenersException ex) {
			throw new IOException(ex.toString());
		}
		synchronized (this) {
			admit(rm);
		}
		rm.enable();
		for (int i = 0; i < STAND_INS.length; i++) {
			try {
				((ProtocolResponder) Class.forName(STAND_INS[i]).getDeclaredConstructor(SessionServer.class)
				 .newInstance(this)).join(rm.client, null);
			} catch (Throwable t) {
				Debug.exception(this, "joinResponders", t, true);
			}
		}
		// the server's own client also learns the properties the stand-ins declared
		send(rm, rm.address, ControlProtocol.DEFINE_PROPERTIES, properties.encodeDefinitions());
		for (Iterator i = protocols.iterator(); i.hasNext();) {
			JinxProtocol proto = (JinxProtocol) i.next();

			try {
				List chnls = proto.getChannels();
				String chnl = chnls.isEmpty() ? null : ((JinxProtocolChnl) chnls.get(0)).getName();

				if (!served.contains(chnl)) {
					proto.getResponder().join(rm.client, chnl);
				}
			} catch (Throwable t) {
				Debug.exception(this, "joinResponders", t, true);
			}
		}
	}

	/**
	 * Declares a shared property that no protocol class in the build declares (a stand-in's),
	 * before any member joins.
	 */
	void declare(JinxProtocolProp prop)
	{
		properties.declare(prop);
	}

	/**
	 * Sets when the session starts (the -start setting), in milliseconds since 1970.
	 */
	public void setStartTime(long millis)
	{
		startTime = millis;
	}

	/**
	 * Says that a stand-in answer holds a channel (before it joins): the protocol's own
	 * responder does not join that channel then.
	 */
	void serve(String channel)
	{
		served.add(channel);
	}

	/**
	 * Serves a group command (CREATE, DELETE, JOIN or RENAME_GROUP) of a stand-in answer as a
	 * member's is served. A stand-in that reads {@link #groups()} or {@link #members()} first
	 * holds the server's lock throughout.
	 */
	synchronized void groupCommand(byte cmd, byte[] payload) throws Exception
	{
		control(null, cmd, payload);
	}

	/** The groups (String[]{name, "temp"|""}) by id; read them holding the server's lock. */
	java.util.Map groups()
	{
		return groups;
	}

	/** The members by address; read them holding the server's lock. */
	java.util.Map members()
	{
		return members;
	}

	/**
	 * Returns the port listened on.
	 */
	public int getPort()
	{
		return listener.getLocalPort();
	}

	/**
	 * Stops the server: no more callers are accepted, every member is hung up and the
	 * recording is closed.
	 */
	public void stop()
	{
		listener.closeForce();

		List all;

		synchronized (this) {
			all = new ArrayList(members.values());
		}
		for (Iterator i = all.iterator(); i.hasNext();) {
			Member m = (Member) i.next();

			if (m != recorder) {
				m.hangup();
			}
		}
		try {
			setRecording(false);
		} catch (IOException ex) {
			Debug.exception(this, "stop", ex, true);
		}
	}

	/**
	 * Accepts callers until the listener is closed; each one says its hello on a thread of
	 * its own.
	 */
	public void run()
	{
		while (!listener.isClosed()) {
			final Endpoint ep;

			try {
				ep = listener.accept();
			} catch (IOException ex) {
				continue;
			}
			new Thread("SessionServer hello") {
				public void run()
				{
					hello(ep);
				}
			}.start();
		}
	}

	/**
	 * Hears a caller's hello and, if it is a jinx caller, lets it join.
	 *
	 * @param ep the caller's endpoint
	 */
	void hello(Endpoint ep)
	{
		try {
			ep.setSoTimeout(HELLO_TIMEOUT);
			// no buffer of its own: the transceiver goes on reading this same stream
			DataInputStream in = new DataInputStream(ep.getInputStream());

			if (!HELLO.equals(in.readUTF())) {
				throw new IOException("Not a jinx caller.");
			}
			join(ep, in.readUTF());
		} catch (Exception ex) {
			Debug.message(this, "hello", "Refused a caller: " + ex);
			ep.closeForce();
		}
	}

	/**
	 * Answers a caller's hello with its address and unique name, frames its connection and
	 * admits it to the session.
	 *
	 * @param ep     the caller's endpoint
	 * @param wanted the user name it asked for
	 */
	synchronized void join(Endpoint ep, String wanted) throws Exception
	{
		if (locked) {
			throw new IOException("The session is locked.");
		}
		short addr = nextAddress();
		String name = uniqueName(wanted);
		DataOutputStream out = new DataOutputStream(ep.getOutputStream());

		out.writeUTF(HELLO);
		out.writeShort(addr);
		out.writeUTF(name);
		out.flush();

		NetworkTransceiver tx = new NetworkTransceiver();

		tx.connect(ep, addr, name, BANDWIDTH, BANDWIDTH);

		NetworkMember m = new NetworkMember(this, addr, name, tx);

		tx.enable();
		if (m.isEnabled()) {
			admit(m);
		}
	}

	/**
	 * Hangs up the network member of the given address, if there is one (the chair's removal,
	 * by {@link ChairAnswers}).
	 */
	void hangup(short addr)
	{
		Member m;

		synchronized (this) {
			m = getMember(addr);
		}
		if (m instanceof NetworkMember) {
			m.hangup();
		}
	}

	/**
	 * Returns the next free address from 2 up.
	 */
	private short nextAddress()
	{
		while (nextAddress < JinxAddress.FIRST_CLIENT || members.containsKey(Short.valueOf(nextAddress))) {
			nextAddress = (nextAddress == Short.MAX_VALUE) ? JinxAddress.FIRST_CLIENT : (short) (nextAddress + 1);
		}
		short addr = nextAddress;

		nextAddress = (nextAddress == Short.MAX_VALUE) ? 2 : (short) (nextAddress + 1);
		return addr;
	}

	/**
	 * Returns the name asked for, or "Guest" if none, made unique with " (2)", " (3)" ...
	 */
	private String uniqueName(String wanted)
	{
		String base = (wanted == null || wanted.trim().length() == 0) ? GUEST : wanted;
		String name = base;

		for (int n = 2; findMember(name) != null; n++) {
			name = base + " (" + n + ")";
		}
		return name;
	}

	/**
	 * Returns the member of the given name, or null.
	 */
	private Member findMember(String name)
	{
		for (Iterator i = members.values().iterator(); i.hasNext();) {
			Member m = (Member) i.next();

			if (m.name.equals(name)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Returns the member of the given address, or null.
	 */
	private Member getMember(short addr)
	{
		return (Member) members.get(Short.valueOf(addr));
	}

	/**
	 * Admits a member: it gets the groups, the members (itself too), the property definitions
	 * and values; the others get the newcomer. The first network member gets the chair.
	 */
	private void admit(Member m) throws IOException
	{
		members.put(Short.valueOf(m.address), m);

		SharedProperties.Value chair = null;
		SharedProperties.Definition cd = properties.get(ChairProtocol.PROPERTY);

		if (m instanceof NetworkMember && cd != null &&
		    ((short[]) properties.getValue(ChairProtocol.PROPERTY, (short) 0)).length == 0) {
			chair = properties.setValue(ChairProtocol.PROPERTY, (short) 0,
			                            new short[] {m.address});
		}

		send(m, m.address, ControlProtocol.CREATE_GROUP, encodeGroups());
		send(m, m.address, ControlProtocol.ADD_MEMBER, encodeMembers(members.values()));
		send(m, m.address, ControlProtocol.DEFINE_PROPERTIES, properties.encodeDefinitions());
		if (properties.hasValues()) {
			send(m, m.address, ControlProtocol.SET_PROPERTIES, properties.encodeValues());
		}

		List one = new ArrayList();

		one.add(m);
		broadcast(m, JinxAddress.SERVER_ADDRESS, ControlProtocol.ADD_MEMBER, encodeMembers(one));
		if (chair != null) {
			List set = new ArrayList();

			set.add(chair);
			broadcast(m, JinxAddress.SERVER_ADDRESS, ControlProtocol.SET_PROPERTIES, SharedProperties.encode(set));
		}
	}

	/**
	 * Removes a member that is gone: it leaves its channels, its values and its place in the
	 * chair are dropped, and everyone left is told.
	 *
	 * @param m the member
	 */
	synchronized void remove(Member m)
	{
		if (getMember(m.address) != m) {
			return;
		}
		members.remove(Short.valueOf(m.address));

		try {
			for (Iterator i = new ArrayList(m.channels).iterator(); i.hasNext();) {
				leaveChannel(m, ((Byte) i.next()).byteValue());
			}
			properties.drop(ControlProtocol.CLIENT_SCOPE, m.address);

			SharedProperties.Definition cd = properties.get(ChairProtocol.PROPERTY);

			if (cd != null) {
				short[] chair = (short[]) properties.getValue(ChairProtocol.PROPERTY, (short) 0);
				short[] rest = without(chair, m.address);

				if (rest.length != chair.length) {
					List set = new ArrayList();

					set.add(properties.setValue(ChairProtocol.PROPERTY, (short) 0, rest));
					broadcast(null, JinxAddress.SERVER_ADDRESS, ControlProtocol.SET_PROPERTIES,
					          SharedProperties.encode(set));
				}
			}

			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buf);

			out.writeShort(m.address);
			broadcast(null, JinxAddress.SERVER_ADDRESS, ControlProtocol.REMOVE_MEMBER, buf.toByteArray());
		} catch (IOException ex) {
			Debug.exception(this, "remove", ex, true);
		}
	}

	/**
	 * Returns the addresses without the given one.
	 */
	private static short[] without(short[] addrs, short addr)
	{
		int n = 0;
		short[] rest = new short[addrs.length];

		for (int i = 0; i < addrs.length; i++) {
			if (addrs[i] != addr) {
				rest[n++] = addrs[i];
			}
		}
		short[] copy = new short[n];

		System.arraycopy(rest, 0, copy, 0, n);
		return copy;
	}

	/**
	 * Switches the recording on or off. This is the one place where recording is gated: on,
	 * the recorder joins at address 1 (the file is started afresh the first time in this run
	 * and added to after that) and gets every channel defined; off, it leaves and the file is
	 * closed.
	 *
	 * @param on whether to record
	 */
	public synchronized void setRecording(boolean on) throws IOException
	{
		if (on == (recorder != null) || recordFile == null) {
			return;
		}
		if (on) {
			VCRFile vcr = new VCRFile(recordFile);

			try {
				vcr.open(recorded ? 'a' : 'w');
			} catch (IOException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new IOException(ex.toString());
			}
			recorded = true;
			vcr.writeMarker(VCRFile.VCR_NEW_SESSION);
			recorder = new RecorderMember(vcr);
			admit(recorder);
			for (Iterator i = channels.keySet().iterator(); i.hasNext();) {
				String name = (String) i.next();

				send(recorder, recorder.address, ControlProtocol.DEFINE_CHANNEL,
				     encodeChannel(name, ((Byte) channels.get(name)).byteValue()));
			}
		} else {
			RecorderMember r = recorder;

			remove(r);
			recorder = null;
			r.hangup();
		}
	}

	/**
	 * Takes a message from a member: control messages are served, data is relayed.
	 *
	 * @param from the member
	 * @param msg  the message; the caller disposes of it
	 */
	synchronized void onMessage(Member from, MessageEvent msg)
	{
		if (getMember(from.address) != from) {
			return;
		}
		try {
			if (msg.getChannel() == JinxAddress.CONTROL_CHANNEL) {
				control(from, msg.getCommand(), msg.getContent().getPayload());
			} else {
				relay(from, msg);
			}
		} catch (Exception ex) {
			Debug.exception(this, "onMessage", ex, true);
		}
	}

	/**
	 * Relays channel data to the members it is addressed to: the server's responders (0), one member (&gt; 0), all (-1),
	 * all others (-2), all in the message's group (-3) or the others in it (-4). Broadcasts
	 * reach the members on the channel.
	 */
	private void relay(Member from, MessageEvent msg)
	{
		byte chnl = msg.getChannel();
		short dst = msg.getDestinationAddress();

		if (dst == JinxAddress.SERVER_ADDRESS) {
			recorderAnswers.onData(from, msg);
		}
		if (!channels.containsValue(Byte.valueOf(chnl))) {
			// unknown channel: dropped
			return;
		}
		for (Iterator i = members.values().iterator(); i.hasNext();) {
			Member m = (Member) i.next();
			boolean to;

			switch (dst) {
				case JinxAddress.BROADCAST_ALL:
					to = true;
					break;
				case JinxAddress.BROADCAST_OTHERS:
					to = (m != from);
					break;
				case JinxAddress.BROADCAST_ALL_IN_GROUP:
					to = (m.group == msg.getGroupID());
					break;
				case JinxAddress.BROADCAST_OTHERS_IN_GROUP:
					to = (m.group == msg.getGroupID() && m != from);
					break;
				default:
					to = (m.address == dst);
					break;
			}
			if (to && (dst > 0 || m.isOn(chnl))) {
				m.deliver((MessageEvent) msg.clone());
			}
		}
	}

	/**
	 * Serves a control command from a member.
	 */
	private void control(Member from, byte cmd, byte[] payload) throws Exception
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));

		switch (cmd) {
			case ControlProtocol.REQUEST_CHANNEL:
				requestChannel(from, in.readUTF());
				break;

			case ControlProtocol.RELEASE_CHANNEL:
				leaveChannel(from, in.readByte());
				break;

			case ControlProtocol.WATCH_CHANNELS:
				from.watchNew = in.readBoolean();
				if (from.watchNew && !channels.isEmpty()) {
					send(from, from.address, ControlProtocol.NEW_CHANNEL,
					     encodeNames(new ArrayList(channels.keySet())));
				}
				break;

			case ControlProtocol.WATCH_CHANNEL: {
				Byte id = Byte.valueOf(in.readByte());

				if (!channels.containsValue(id)) {
					break;
				}
				if (in.readBoolean()) {
					from.watched.add(id);
					List on = new ArrayList();

					for (Iterator i = members.values().iterator(); i.hasNext();) {
						Member m = (Member) i.next();

						if (m.channels.contains(id)) {
							on.add(m);
						}
					}
					if (!on.isEmpty()) {
						send(from, from.address, ControlProtocol.JOIN_CHANNEL,
						     encodeParticipants(id.byteValue(), on));
					}
				} else {
					from.watched.remove(id);
				}
			}
				break;

			case ControlProtocol.SET_PROPERTIES: {
				List set = properties.apply(payload);

				recorderAnswers.propertiesSet(set);

				if (!set.isEmpty()) {
					// the sender has set them already
					broadcast(from, from.address, ControlProtocol.SET_PROPERTIES,
					          SharedProperties.encode(set));
				}
			}
				break;

			case ControlProtocol.CREATE_GROUP:
				createGroups(in);
				break;

			case ControlProtocol.DELETE_GROUP:
				deleteGroups(in);
				break;

			case ControlProtocol.JOIN_GROUP:
				joinGroup(in);
				break;

			case ControlProtocol.RENAME_GROUP:
				renameGroup(in.readShort(), in.readUTF());
				break;

			default:
				Debug.message(this, "control", "Ignored command " + cmd + " from " + from.address);
				break;
		}
	}

	/**
	 * Gives a member a channel: the id of the name (a new one for a new name, which the
	 * recorder and the watchers of new channels are told of), DEFINE_CHANNEL and CHANNEL_UP;
	 * the channel's watchers get the join. ABORT_CHANNEL when the ids are used up.
	 */
	private void requestChannel(Member m, String name) throws IOException
	{
		Byte id = (Byte) channels.get(name);

		if (id == null) {
			if (channels.size() >= Byte.MAX_VALUE) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();

				new DataOutputStream(buf).writeUTF(name);
				send(m, m.address, ControlProtocol.ABORT_CHANNEL, buf.toByteArray());
				return;
			}
			id = Byte.valueOf((byte) (channels.size() + 1));
			channels.put(name, id);
			if (recorder != null) {
				send(recorder, recorder.address, ControlProtocol.DEFINE_CHANNEL,
				     encodeChannel(name, id.byteValue()));
			}

			List names = new ArrayList();

			names.add(name);
			for (Iterator i = members.values().iterator(); i.hasNext();) {
				Member w = (Member) i.next();

				if (w.watchNew) {
					send(w, w.address, ControlProtocol.NEW_CHANNEL, encodeNames(names));
				}
			}
		}
		m.channels.add(id);
		send(m, m.address, ControlProtocol.DEFINE_CHANNEL, encodeChannel(name, id.byteValue()));
		send(m, m.address, ControlProtocol.CHANNEL_UP, new byte[] {id.byteValue()});
		tellWatchers(ControlProtocol.JOIN_CHANNEL, id.byteValue(), m);
	}

	/**
	 * Takes a member off a channel; the channel's watchers get the leave.
	 */
	private void leaveChannel(Member m, byte id) throws IOException
	{
		if (m.channels.remove(Byte.valueOf(id))) {
			tellWatchers(ControlProtocol.LEAVE_CHANNEL, id, m);
		}
	}

	/**
	 * Sends JOIN_CHANNEL or LEAVE_CHANNEL of one member to the watchers of a channel.
	 */
	private void tellWatchers(byte cmd, byte id, Member who) throws IOException
	{
		List one = new ArrayList();

		one.add(who);

		byte[] data = encodeParticipants(id, one);

		for (Iterator i = members.values().iterator(); i.hasNext();) {
			Member w = (Member) i.next();

			if (w.watched.contains(Byte.valueOf(id))) {
				send(w, w.address, cmd, data);
			}
		}
	}

	/**
	 * CREATE_GROUP: creates each group whose id and name are free; everyone is told of those.
	 */
	private void createGroups(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		int made = 0;

		for (int n = in.readShort(); n > 0; n--) {
			short id = in.readShort();
			String name = in.readUTF();
			boolean temp = in.readBoolean();

			if (id >= 0 && !groups.containsKey(Short.valueOf(id)) && findGroup(name) == null) {
				groups.put(Short.valueOf(id), new String[] {name, temp ? "temp" : ""});
				out.writeShort(id);
				out.writeUTF(name);
				out.writeBoolean(temp);
				made++;
			}
		}
		if (made > 0) {
			broadcast(null, JinxAddress.SERVER_ADDRESS, ControlProtocol.CREATE_GROUP, prefixCount(made, buf));
		}
	}

	/**
	 * DELETE_GROUP: deletes each group but the main one; its members go back to the main
	 * group. Everyone is told.
	 */
	private void deleteGroups(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		int gone = 0;

		for (int n = in.readShort(); n > 0; n--) {
			short id = in.readShort();

			if (id != MAIN_GROUP && groups.remove(Short.valueOf(id)) != null) {
				for (Iterator i = members.values().iterator(); i.hasNext();) {
					Member m = (Member) i.next();

					if (m.group == id) {
						m.group = MAIN_GROUP;
					}
				}
				properties.drop(ControlProtocol.GROUP_SCOPE, id);
				out.writeShort(id);
				gone++;
			}
		}
		if (gone > 0) {
			broadcast(null, JinxAddress.SERVER_ADDRESS, ControlProtocol.DELETE_GROUP, prefixCount(gone, buf));
		}
	}

	/**
	 * JOIN_GROUP: moves the members named into an existing group; everyone is told.
	 */
	private void joinGroup(DataInputStream in) throws IOException
	{
		short grp = in.readShort();
		List moved = new ArrayList();

		for (int n = in.readShort(); n > 0; n--) {
			Member m = getMember(in.readShort());

			if (m != null && groups.containsKey(Short.valueOf(grp))) {
				m.group = grp;
				moved.add(m);
			}
		}
		if (!moved.isEmpty()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buf);

			out.writeShort(grp);
			out.writeShort(moved.size());
			for (Iterator i = moved.iterator(); i.hasNext();) {
				out.writeShort(((Member) i.next()).address);
			}
			broadcast(null, JinxAddress.SERVER_ADDRESS, ControlProtocol.JOIN_GROUP, buf.toByteArray());
		}
	}

	/**
	 * RENAME_GROUP: renames a group if no other group has the name; everyone is told.
	 */
	private void renameGroup(short id, String name) throws IOException
	{
		String[] grp = (String[]) groups.get(Short.valueOf(id));
		Short other = findGroup(name);

		if (grp != null && (other == null || other.shortValue() == id)) {
			grp[0] = name;

			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buf);

			out.writeShort(id);
			out.writeUTF(name);
			broadcast(null, JinxAddress.SERVER_ADDRESS, ControlProtocol.RENAME_GROUP, buf.toByteArray());
		}
	}

	/**
	 * Returns the id of the group of the given name, or null.
	 */
	private Short findGroup(String name)
	{
		for (Iterator i = groups.keySet().iterator(); i.hasNext();) {
			Short id = (Short) i.next();

			if (((String[]) groups.get(id))[0].equals(name)) {
				return id;
			}
		}
		return null;
	}

	/**
	 * Sends a control message to every member but one (or none). It goes to the others (-2) when
	 * it comes from the member left out, else to all (-1).
	 *
	 * @param except the member left out, or null
	 * @param src    the source address: the server (0) or the member whose change is passed on
	 */
	private void broadcast(Member except, short src, byte cmd, byte[] data)
	{
		short dst = (except != null && except.address == src) ? JinxAddress.BROADCAST_OTHERS : JinxAddress.BROADCAST_ALL;

		for (Iterator i = new ArrayList(members.values()).iterator(); i.hasNext();) {
			Member m = (Member) i.next();

			if (m != except) {
				m.deliver(MessageEvent.getInstance(this, src, dst, MAIN_GROUP,
				                                   ControlProtocol.PRIORITY, JinxAddress.CONTROL_CHANNEL, cmd, data));
			}
		}
	}

	/**
	 * Sends a control message from the server to one member.
	 */
	private void send(Member m, short dst, byte cmd, byte[] data)
	{
		m.deliver(MessageEvent.getInstance(this, JinxAddress.SERVER_ADDRESS, dst, MAIN_GROUP,
		                                   ControlProtocol.PRIORITY, JinxAddress.CONTROL_CHANNEL, cmd, data));
	}

	/**
	 * CREATE_GROUP payload of every group: short n, {short id, UTF name, boolean temp}.
	 */
	private byte[] encodeGroups() throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);

		out.writeShort(groups.size());
		for (Iterator i = groups.keySet().iterator(); i.hasNext();) {
			Short id = (Short) i.next();
			String[] grp = (String[]) groups.get(id);

			out.writeShort(id.shortValue());
			out.writeUTF(grp[0]);
			out.writeBoolean(grp[1].length() > 0);
		}
		return buf.toByteArray();
	}

	/**
	 * ADD_MEMBER payload: int n, {UTF name, UTF display name, short address, short group}.
	 */
	private static byte[] encodeMembers(java.util.Collection who) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);

		out.writeInt(who.size());
		for (Iterator i = who.iterator(); i.hasNext();) {
			Member m = (Member) i.next();

			out.writeUTF(m.name);
			out.writeUTF(m.name);
			out.writeShort(m.address);
			out.writeShort(m.group);
		}
		return buf.toByteArray();
	}

	/**
	 * DEFINE_CHANNEL payload: UTF name, byte id.
	 */
	private static byte[] encodeChannel(String name, byte id) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);

		out.writeUTF(name);
		out.writeByte(id);
		return buf.toByteArray();
	}

	/**
	 * NEW_CHANNEL payload: byte n, UTF name*.
	 */
	private static byte[] encodeNames(List names) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);

		out.writeByte(names.size());
		for (Iterator i = names.iterator(); i.hasNext();) {
			out.writeUTF((String) i.next());
		}
		return buf.toByteArray();
	}

	/**
	 * JOIN_CHANNEL / LEAVE_CHANNEL payload: byte id, short n, short address*.
	 */
	private static byte[] encodeParticipants(byte id, List who) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);

		out.writeByte(id);
		out.writeShort(who.size());
		for (Iterator i = who.iterator(); i.hasNext();) {
			out.writeShort(((Member) i.next()).address);
		}
		return buf.toByteArray();
	}

	/**
	 * Returns the entries written, led by their count as a short.
	 */
	private static byte[] prefixCount(int n, ByteArrayOutputStream entries) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);

		out.writeShort(n);
		entries.writeTo(out);
		return buf.toByteArray();
	}

	/**
	 * Starts a server from the command line:
	 * {@code [-port <port>] [-bind <host>] [-record <file.vcr>] [-start [<date>T]<hh:mm>]}. The port
	 * defaults to 5150, the address to loopback, the start of the session (a local time, today
	 * if no date is given) to when the server starts. The server runs until the process ends; the recording is then
	 * closed.
	 */
	public static void main(String[] args) throws Exception
	{
		int port = DEFAULT_PORT;
		InetAddress bind = InetAddress.getLoopbackAddress();
		File record = null;
		long start = 0;

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-port") && i + 1 < args.length) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].equals("-bind") && i + 1 < args.length) {
				bind = InetAddress.getByName(args[++i]);
			} else if (args[i].equals("-record") && i + 1 < args.length) {
				record = new File(args[++i]);
			} else if (args[i].equals("-start") && i + 1 < args.length) {
				String t = args[++i];

				try {
					start = ((t.indexOf('T') < 0) ? java.time.LocalDate.now().atTime(java.time.LocalTime.parse(t))
					         : java.time.LocalDateTime.parse(t))
					        .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
				} catch (java.time.format.DateTimeParseException ex) {
					usage();
				}
			} else {
				usage();
			}
		}

		final SessionServer server = new SessionServer(port, bind, record);

		if (start != 0) {
			server.setStartTime(start);
		}
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread("SessionServer stop") {
			public void run()
			{
				server.stop();
			}
		});
		System.out.println("Session server listening on " + bind.getHostAddress() + ":" +
		                   server.getPort() +
		                   ((record != null) ? ", recording into " + record : ""));
	}

	/** Prints the command line's form and ends the process. */
	private static void usage()
	{
		System.err.println("usage: SessionServer [-port <port>] [-bind <host>] " +
		                   "[-record <file.vcr>] [-start [<date>T]<hh:mm>]");
		System.exit(2);
	}
}
