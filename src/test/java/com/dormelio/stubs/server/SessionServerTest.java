package com.dormelio.stubs.server;

import com.dormelio.groupware.audio.AudioProtocol;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.recorder.RecorderProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.ParticipantEvent;
import com.dormelio.jinx.ParticipantListener;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.jinx.client.PlaybackClient;
import com.dormelio.util.URLString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Clients of the project's own jinx classes join the stand-in session server over loopback.
 */
public class SessionServerTest
{
	/**
	 * Milliseconds await polls before failing, also used as the socket read timeout when the
	 * server is expected to close a refused connection.
	 */
	private static final long WAIT = 10000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Null until start; recordedSessionPlaysBack stops it itself and sets it back to null so
	 * tearDown skips it.
	 */
	private SessionServer server;
	/**
	 * Filled by join so tearDown can hang up every peer, even after a failed assertion.
	 */
	private final List<Peer> peers = new ArrayList<Peer>();

	/** An OnlineClient on one data channel that keeps what it receives. */
	static class Peer extends OnlineClient implements ChannelListener, ChannelDataListener
	{
		/**
		 * Synchronized because onChannelData runs on the client's thread while the test thread
		 * reads the size and contents.
		 */
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Set by acquire; send and upOn dereference it, so acquire must come first.
		 */
		Channel chnl;

		void acquire(String name) throws Exception
		{
			// The peer is both the channel's state listener and its data listener.
			chnl = acquireChannel(name, (byte) 2, this, this);
		}

		void send(short to, String text)
		{
			// The tests' assertions show the meaning of to: a member address sends to that member
			// alone, -1 to everyone on the channel, -2 to all but the sender, and -3 to the
			// sender's group.
			chnl.onChannelData(ChannelDataEvent.getInstance(this, to, (byte) 1,
			                                                text.getBytes(StandardCharsets.UTF_8)));
		}

		public void channelStateChanged(ChannelEvent e)
		{
		}

		public void onChannelData(ChannelDataEvent e)
		{
			got.add(new String(e.getContents(), StandardCharsets.UTF_8));
		}

		/** Sends a control command to the server as the client's own control channel does. */
		void control(byte cmd, byte[] data)
		{
			// Goes out through fireMessage, so the test can send commands such as CREATE_GROUP
			// with payloads it encodes by hand.
			fireMessage(MessageEvent.getInstance(this, getAddress(), (short) 0, getGroupID(),
			                                     ControlProtocol.PRIORITY, (byte) 0, cmd, data));
		}
	}

	/** Same for a playback. */
	static class Viewer extends PlaybackClient implements ChannelListener, ChannelDataListener
	{
		/**
		 * Synchronized because playback delivers data on another thread while the test reads the
		 * list.
		 */
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());

		public void channelStateChanged(ChannelEvent e)
		{
		}

		public void onChannelData(ChannelDataEvent e)
		{
			got.add(new String(e.getContents(), StandardCharsets.UTF_8));
		}
	}

	@After
	public void tearDown()
	{
		// Hangs up before stopping the server, so the clients leave while the server is still
		// there to hear it.
		for (Peer p : peers) {
			p.hangup();
		}
		if (server != null) {
			server.stop();
		}
	}

	private void start(File record) throws Exception
	{
		// Port 0 makes the system pick a free port, which getPort reads back; a null record file
		// means nothing is recorded.
		server = new SessionServer(0, InetAddress.getLoopbackAddress(), record);
		server.start();
	}

	private Peer join(String name) throws Exception
	{
		Peer p = new Peer();

		peers.add(p);
		// The name is the last path segment; an empty name makes the server assign
		// SessionServer.GUEST.
		p.call(new URLString("jinx://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" +
		                     server.getPort() + "/" + name), null);
		// The join is done once the client knows its own entry, that is, once the server has
		// answered the call.
		await(() -> p.getClientList().getMyClient() != null);
		return p;
	}

	private static void await(Callable<Boolean> cond) throws Exception
	{
		// Polls every 20 ms; a condition that never holds throws AssertionError after WAIT ms
		// instead of hanging the build.
		long end = System.currentTimeMillis() + WAIT;

		while (!cond.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	private static void upOn(Peer p, String channel) throws Exception
	{
		p.acquire(channel);
		// acquireChannel returns at once; data sent before the channel is up would be lost.
		await(() -> p.chnl.isUp());
	}

	@Test
	public void audioResponderAnswersStatusRequest() throws Exception
	{
		start(null);
		Peer a = join("Alice");
		List<Byte> cmds = Collections.synchronizedList(new ArrayList<Byte>());
		// Only a data listener is given; it records the command byte of each message that arrives
		// on the audio channel.
		Channel audio = a.acquireChannel(AudioProtocol.CHANNEL, AudioProtocol.PRIORITY, null,
		                                 e -> cmds.add(Byte.valueOf(e.getCommand())));

		await(() -> audio.isUp());
		// Address 0 is the server's own member, which answers STATUS_REQ with STATUS_ACK.
		audio.onChannelData(ChannelDataEvent.getInstance(a, (short) 0, AudioProtocol.STATUS_REQ));
		await(() -> cmds.contains(Byte.valueOf(AudioProtocol.STATUS_ACK)));
		// the server's own member does not show in the list
		assertFalse(a.getClientList().get((short) 0).isVisible());
	}

	@Test
	public void twoClientsSeeEachOther() throws Exception
	{
		start(null);
		Peer a = join("Alice");
		Peer b = join("Bob");

		// Each side learns of the other only through server notices, hence the two separate waits.
		await(() -> a.getClientList().get(b.getAddress()) != null);
		await(() -> b.getClientList().get(a.getAddress()) != null);
		assertEquals("Bob", a.getClientList().get(b.getAddress()).getName());
		assertEquals("Alice", b.getClientList().get(a.getAddress()).getName());
		// Addresses 0 and 1 are not handed to callers: 0 is the server's member, and 1 is the
		// recorder in recordedSessionPlaysBack.
		assertTrue(a.getAddress() >= 2 && b.getAddress() >= 2);
		assertFalse(a.getAddress() == b.getAddress());
	}

	@Test
	public void helloMakesNamesUnique() throws Exception
	{
		start(null);
		Peer a = join("Alice");
		Peer a2 = join("Alice");
		Peer g = join("");

		assertEquals("Alice", a.getClientList().getMyName());
		// A name already taken gets a numbered suffix, so the second "Alice" becomes "Alice (2)".
		assertEquals("Alice (2)", a2.getClientList().getMyName());
		assertEquals(SessionServer.GUEST, g.getClientList().getMyName());
	}

	@Test
	public void helloOfAnotherProtocolIsRefused() throws Exception
	{
		start(null);

		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
			s.setSoTimeout((int) WAIT);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());

			// writeUTF sends a two-byte length and then the text, so the server can read this
			// greeting but refuses it; read then returns -1 because the server closed the socket.
			out.writeUTF("GET / HTTP/1.0");
			out.writeUTF("");
			out.flush();
			assertEquals(-1, s.getInputStream().read());
		}

		// the server goes on, and the refused caller took no address
		Peer a = join("Alice");

		// Address 2 is the first one a caller gets, so the refused socket used none.
		assertEquals(2, a.getAddress());
	}

	@Test
	public void channelWatchersAreTold() throws Exception
	{
		start(null);
		Peer a = join("Alice");
		Peer b = join("Bob");
		List<String> seen = Collections.synchronizedList(new ArrayList<String>());

		upOn(a, "test");
		// Added after the channel is up, yet the following await expects Alice's own join, so
		// members already present are reported.
		a.chnl.addParticipantListener(new ParticipantListener() {
			public void joinChannel(ParticipantEvent e)
			{
				seen.add("join " + e.getAddress());
			}

			public void leaveChannel(ParticipantEvent e)
			{
				seen.add("leave " + e.getAddress());
			}
		});
		// New-channel notices reach a peer even for channels it never joined, as "new fresh" below
		// shows.
		a.addNewChannelListener(e -> seen.add("new " + e.getName()));
		await(() -> seen.contains("join " + a.getAddress()) && seen.contains("new test"));

		upOn(b, "test");
		await(() -> seen.contains("join " + b.getAddress()));
		// Releasing the channel must produce a leave event for Bob alone; Alice's leave must never
		// appear.
		b.releaseChannel(b.chnl);
		await(() -> seen.contains("leave " + b.getAddress()));
		upOn(b, "fresh");
		await(() -> seen.contains("new fresh"));
		assertFalse(seen.contains("leave " + a.getAddress()));
	}

	@Test
	public void channelDataIsRelayedByDestination() throws Exception
	{
		start(null);
		Peer a = join("Alice");
		Peer b = join("Bob");
		Peer c = join("Carol");

		upOn(a, "test");
		upOn(b, "test");
		upOn(c, "test");
		// Acquiring the same name on all three peers must yield one shared channel ID, which makes
		// the relay targets comparable.
		assertEquals(a.chnl.getChannelID(), b.chnl.getChannelID());

		// Expected counts follow from the destinations: Bob gets all three, Carol gets -2 and -1,
		// and Alice gets only -1.
		a.send((short) -2, "to others");
		a.send(b.getAddress(), "to Bob");
		a.send((short) -1, "to all");
		await(() -> c.got.size() == 2 && b.got.size() == 3 && a.got.size() == 1);

		// Each receiver keeps its messages in sending order, since one sender sends them in
		// sequence.
		assertEquals(Arrays.asList("to others", "to Bob", "to all"), b.got);
		assertEquals(Arrays.asList("to others", "to all"), c.got);
		assertEquals(Arrays.asList("to all"), a.got);
	}

	@Test
	public void sharedPropertiesAreRelayedAndKept() throws Exception
	{
		start(null);
		Peer a = join("Alice");
		Peer b = join("Bob");

		// the chair goes to the first member
		await(() -> ((short[]) b.getClientList().getProperty(ChairProtocol.PROPERTY)).length > 0);
		// The chair property holds the addresses of its holders, here only the first member to
		// join.
		assertArrayEquals(new short[] {a.getAddress()},
		                  (short[]) b.getClientList().getProperty(ChairProtocol.PROPERTY));

		// Set on one client and relayed through the server, which also stores it for members who
		// join later.
		a.getClientList().setProperty(RecorderProtocol.FORCED_PROPERTY, Boolean.TRUE);
		await(() -> b.getClientList().getProperty(RecorderProtocol.FORCED_PROPERTY, false));

		// a newcomer gets the values set before
		Peer c = join("Carol");

		await(() -> c.getClientList().getProperty(RecorderProtocol.FORCED_PROPERTY, false));
		assertArrayEquals(new short[] {a.getAddress()},
		                  (short[]) c.getClientList().getProperty(ChairProtocol.PROPERTY));
	}

	@Test
	public void joiningAGroupMovesTheMember() throws Exception
	{
		start(null);
		Peer a = join("Alice");
		Peer b = join("Bob");

		upOn(a, "test");
		upOn(b, "test");

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);

		// CREATE_GROUP payload as the server reads it: a short, the group ID 7 (the ID the later
		// asserts check), the group name and a boolean.
		out.writeShort(1);
		out.writeShort(7);
		out.writeUTF("Room 7");
		out.writeBoolean(true);
		a.control(ControlProtocol.CREATE_GROUP, buf.toByteArray());

		buf.reset();
		// JOIN_GROUP payload: group 7, then a short and Bob's address; sent by Alice, it moves
		// Bob, not the sender.
		out.writeShort(7);
		out.writeShort(1);
		out.writeShort(b.getAddress());
		a.control(ControlProtocol.JOIN_GROUP, buf.toByteArray());

		// Alice sees the move in Bob's ClientInfo, Bob in his own group ID.
		await(() -> a.getClientList().get(b.getAddress()).getGroupID() == 7);
		await(() -> b.getClientList().getMyGroupID() == 7);
		ClientGroup room = a.getClientList().getClientGroup((short) 7);

		assertEquals("Room 7", room.getName());
		assertEquals(b.getAddress(), ((ClientInfo) room.iterator().next()).getAddress());
		// Alice stays in group 0 because the sender of JOIN_GROUP is not moved.
		assertEquals(0, a.getClientList().getMyGroupID());

		// data to a group reaches only the members in it
		a.send((short) -3, "main only");
		b.send((short) -3, "room only");
		a.send((short) -1, "all");
		// -3 reaches only the sender's own group, so each peer gets its own group message plus
		// "all".
		await(() -> a.got.size() == 2 && b.got.size() == 2);
		assertEquals(Arrays.asList("main only", "all"), a.got);
		// Compared as sets because Bob's two messages come from different senders, so their
		// arrival order isn't fixed.
		assertEquals(new HashSet<String>(Arrays.asList("room only", "all")),
		             new HashSet<String>(b.got));
	}

	@Test
	public void hangupRemovesTheMember() throws Exception
	{
		start(null);
		Peer a = join("Alice");
		Peer b = join("Bob");
		// Kept before hangup, because the lambdas below must test the address Alice held.
		short addr = a.getAddress();

		await(() -> b.getClientList().get(addr) != null);
		a.hangup();
		await(() -> b.getClientList().get(addr) == null);

		// the chair the first member held is free again
		assertEquals(0, ((short[]) b.getClientList().getProperty(ChairProtocol.PROPERTY)).length);
	}

	@Test
	public void recordedSessionPlaysBack() throws Exception
	{
		// The server writes the recording to this file while it runs.
		File vcr = new File(tmp.getRoot(), "session.vcr");

		start(vcr);
		Peer a = join("Alice");
		Peer b = join("Bob");

		// the recorder is a member at address 1
		await(() -> a.getClientList().get((short) 1) != null);
		upOn(a, "test");
		upOn(b, "test");
		a.send((short) -1, "one");
		a.send(b.getAddress(), "only Bob");
		a.send((short) -2, "two");
		b.send((short) -1, "three");
		await(() -> b.got.size() == 4);
		// Hanging up everyone and stopping the server completes the recording before it is played;
		// peers is cleared and server nulled so tearDown doesn't repeat this.
		for (Peer p : peers) {
			p.hangup();
		}
		peers.clear();
		server.stop();
		server = null;

		Viewer v = new Viewer();

		// The channel is acquired before play, so the viewer's listener is in place when recorded
		// data arrives on "test".
		v.acquireChannel("test", (byte) 2, v, v);
		// play(URL) opens the recording and play() starts it.
		v.play(vcr.toURI().toURL());
		v.play();
		// what Bob got live, less what was for him only, in the same order
		List<String> live = new ArrayList<String>(b.got);

		// The recording plays back data that went to all or to others, but not the message
		// addressed to Bob alone.
		live.remove("only Bob");
		await(() -> v.got.size() >= 3);
		// The extra 200 ms lets any surplus item arrive, so a duplicated message would make the
		// lists unequal.
		Thread.sleep(200);
		assertEquals(live, v.got);
		assertEquals(new HashSet<String>(Arrays.asList("one", "two", "three")),
		             new HashSet<String>(v.got));
		// Stops the playback and frees the viewer; the peers and server are already gone.
		v.stop();
		v.dispose();
	}

	@Test
	public void aBadStartTimeGivesTheUsageLine() throws Exception
	{
		// Runs the server's main in its own JVM, because the usage error ends the process with
		// exit code 2; surefire.test.class.path is used when Maven Surefire sets it, otherwise
		// java.class.path.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), SessionServer.class.getName(),
			"-port", "0", "-start", "25:99").redirectErrorStream(true).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		assertTrue(out, out.startsWith("usage: SessionServer "));
		assertEquals(2, p.exitValue());
	}
}
