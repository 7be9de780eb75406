/*
 * Tests that two users who join a real SessionServer through OnlineModule see each other in their
 * ParticipantModule lists. join feeds the arguments to the module as the application does,
 * configures the online and participant modules on the one session client, then starts the call.
 * The lists are read on the event thread and polled until they match or the wait runs out, and
 * tearDown stops every started module before the server.
 */
package com.dormelio.groupware.participant.module;

import static org.junit.Assert.assertEquals;

import com.dormelio.groupware.online.module.OnlineModule;
import com.dormelio.jinx.Client;
import com.dormelio.stubs.server.SessionServer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Two users join the stand-in session server through the Online module; each one's participant
 * list shows both.
 */
public class ParticipantListSessionTest
{
	/**
	 * Limit in milliseconds for a list to reach the expected names.
	 */
	private static final long WAIT = 10000;

	private SessionServer server;
	private final List<OnlineModule> sessions = new ArrayList<OnlineModule>();

	@After
	public void tearDown()
	{
		for (OnlineModule m : sessions)
			m.stop();
		if (server != null)
			server.stop();
	}

	/** Starts a session the way the application does: arguments, configure, start. */
	private ParticipantInfoBean join(String name) throws Exception
	{
		OnlineModule online = new OnlineModule();
		ParticipantModule participants = new ParticipantModule();
		// The server is reached on loopback at the port getPort() reports.
		Iterator<String> args = new ArrayList<String>(Arrays.asList(
			"-url", InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort(), "-name", name)).iterator();

		while (args.hasNext())
			online.checkArgument(args.next(), args);
		sessions.add(online);

		Client client = online.getSessionClient();
		online.configure(client, null);
		// Both modules are configured on the same client before start, so the participant list
		// sees the session from the start.
		participants.configure(client, null);
		online.start();
		return (ParticipantInfoBean) participants.getComponent();
	}

	private static List<String> listed(final ParticipantInfoBean bean) throws Exception
	{
		final List<String> out = new ArrayList<String>();

		SwingUtilities.invokeAndWait(() -> {
			// Member rows; group rows hold no client.
			for (int r = 0; r < bean.tModel.getRowCount(); r++)
				if (bean.tModel.getClient(r) != null)
					out.add(bean.tModel.getClient(r).getName());
		});
		return out;
	}

	private static void await(ParticipantInfoBean bean, List<String> names) throws Exception
	{
		long end = System.currentTimeMillis() + WAIT;

		// Polls until the list matches or the time is up; the assertion below reports the last
		// list on a timeout.
		while (!listed(bean).equals(names) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(names, listed(bean));
	}

	@Test
	public void twoUsersListEachOther() throws Exception
	{
		// The port is read back with getPort() for each join.
		server = new SessionServer(0, InetAddress.getLoopbackAddress(), null);
		server.start();

		ParticipantInfoBean alice = join("Alice");
		ParticipantInfoBean bob = join("Bob");

		await(alice, List.of("Alice", "Bob"));
		await(bob, List.of("Alice", "Bob"));

		// Bob hangs up: he leaves Alice's list.
		sessions.get(1).stop();
		await(alice, List.of("Alice"));
	}
}
