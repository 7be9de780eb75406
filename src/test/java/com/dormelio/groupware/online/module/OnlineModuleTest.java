/*
 * Tests OnlineModule's command-line arguments, its call to a session server, its effect on a live
 * session, and the check it makes before hanging up. offer passes arguments through checkArgument
 * on one shared iterator, as the application does, so an option can take the value after it. A
 * one-connection loopback ServerSocket plays the server, and answerHello reads the two UTF strings
 * the module sends first. Dialogs are found by polling every window for a showing JDialog with an
 * unanswered option pane, and a Query registered with Imps fixes what mayDisconnect returns.
 */
package com.dormelio.groupware.online.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.groupware.imps.DisconnectQueryAPI;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.client.OnlineClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The Online session module: the session URL from the command line, the call, and hanging up.
 */
public class OnlineModuleTest
{
	/**
	 * Limit in milliseconds for polling dialogs and for joining hang-up threads.
	 */
	private static final long WAIT = 10000;

	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh module.
	 */
	private final OnlineModule module = new OnlineModule();
	private ServerSocket listener;
	private Query query;

	/** A DisconnectQueryAPI provider with a fixed answer. */
	static class Query implements DisconnectQueryAPI
	{
		/**
		 * Returned unchanged by mayDisconnect.
		 */
		final byte answer;

		Query(byte answer)
		{
			this.answer = answer;
		}

		public String getProvider()
		{
			return "Test";
		}

		public byte getTier()
		{
			return 32;
		}

		public byte mayDisconnect()
		{
			return answer;
		}
	}

	/** Records whether the session was left. */
	static class Session extends OnlineClient
	{
		/**
		 * Volatile because it is set on the hang-up thread and read on the test thread.
		 */
		volatile boolean hungUp = false;

		public void hangup()
		{
			hungUp = true;
			// The client still runs its own hang-up after recording it.
			super.hangup();
		}
	}

	@After
	public void tearDown() throws Exception
	{
		// Revoked so the provider is not left registered for later tests.
		if (query != null)
			Imps.revokeAPI(DisconnectQueryAPI.class, query);
		if (listener != null)
			listener.close();
	}

	/** Offers the arguments to the module the way the application does; returns those it refused. */
	private List<String> offer(String... args)
	{
		List<String> refused = new ArrayList<String>();

		// The loop and the module share one iterator over a private copy, so a value the module
		// takes with next() is skipped here; for "-name", "Bob", "-layout" the module takes "Bob"
		// and the loop goes on at "-layout".
		for (Iterator<String> i = new ArrayList<String>(Arrays.asList(args)).iterator(); i.hasNext();)
		{
			String arg = i.next();
			// A false result marks the argument as refused; an IllegalArgumentException from the
			// module propagates to the caller.
			if (!module.checkArgument(arg, i))
				refused.add(arg);
		}
		return refused;
	}

	/** A loopback port that takes one call and reads its hello: the protocol and the requested name. */
	private String[] answerHello() throws Exception
	{
		// Blocks until the module connects.
		try (Socket s = listener.accept())
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			// The protocol name comes first, then the requested user name.
			return new String[] { in.readUTF(), in.readUTF() };
		}
	}

	private String server()
	{
		return listener.getInetAddress().getHostAddress() + ":" + listener.getLocalPort();
	}

	/** Waits for a dialog to show and answers it; returns its option pane. */
	private static JOptionPane answerDialog(final Object answer) throws Exception
	{
		long end = System.currentTimeMillis() + WAIT;

		while (System.currentTimeMillis() < end)
		{
			for (Window w : Window.getWindows())
			{
				// Only showing dialogs are searched, depth-first, for an option pane.
				final JOptionPane pane = (w instanceof JDialog && w.isShowing()) ? findPane(w) : null;
				// A dialog already answered may still be closing.
				if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE)
				{
					// The answer is set on the event thread, which closes the dialog.
					SwingUtilities.invokeAndWait(() -> pane.setValue(answer));
					return pane;
				}
			}
			Thread.sleep(20);
		}
		// fail throws, so the return below is never reached.
		fail("no dialog shown");
		return null;
	}

	private static JOptionPane findPane(Component c)
	{
		if (c instanceof JOptionPane)
			return (JOptionPane) c;
		if (c instanceof Container)
		{
			for (Component child : ((Container) c).getComponents())
			{
				JOptionPane p = findPane(child);
				if (p != null)
					return p;
			}
		}
		return null;
	}

	private void hangupWith(byte answer) throws Exception
	{
		query = new Query(answer);
		// Registered with Imps so the module's hang-up asks this query.
		Imps.provideAPI(DisconnectQueryAPI.class, query);
	}

	@Test
	public void callsTheServerAndNameGivenOnTheCommandLine() throws Exception
	{
		// Port 0 picks a free port; a backlog of 1 is enough for the single call.
		listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// "-name" takes "Bob" and "-url" takes the address, so only "-layout" is refused.
		assertEquals(List.of("-layout"), offer("-name", "Bob", "-layout", "-url", server()));
		// The module is configured with its own session client and no frame.
		module.configure(module.getSessionClient(), null);
		module.start();

		assertEquals(List.of("jinx", "Bob"), Arrays.asList(answerHello()));
		// The server hung up without answering: the failed call is shown.
		assertEquals(JOptionPane.ERROR_MESSAGE, answerDialog(JOptionPane.OK_OPTION).getMessageType());
	}

	@Test
	public void aNameInTheServerURLIsTheUsersName() throws Exception
	{
		listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The name is taken from the path of the jinx URL, with no "-name" option.
		offer("-url", "jinx://" + server() + "/Carol");
		module.configure(module.getSessionClient(), null);
		module.start();

		assertEquals("Carol", answerHello()[1]);
		// The failed call's dialog still has to be answered.
		answerDialog(JOptionPane.OK_OPTION);
	}

	@Test
	public void incompleteServerArgumentsAreRefused()
	{
		// Each set lacks a port, has port 0, or lacks the value after its option; each must raise
		// an IllegalArgumentException with a message.
		for (String[] bad : new String[][] { { "-url", "localhost" }, { "-url", "localhost:0" }, { "-url" }, { "-name" } })
		{
			try
			{
				offer(bad);
				fail("accepted " + Arrays.asList(bad));
			}
			catch (IllegalArgumentException ex)
			{
				assertTrue(ex.getMessage().length() > 0);
			}
		}
	}

	@Test
	public void joiningALiveSessionTurnsNonLinearModeOff() throws Exception
	{
		com.dormelio.groupware.LiveSession session = new com.dormelio.groupware.LiveSession(null);
		com.dormelio.groupware.LiveSession.App app = new com.dormelio.groupware.LiveSession.App();
		try
		{
			// The module calls the live session's server on loopback at that server's port.
			offer("-url", InetAddress.getLoopbackAddress().getHostAddress() + ":" + session.server.getPort(), "-name", "Dan");
			module.configure(module.getSessionClient(), null);
			module.install(app.app);
			module.start();
			// Joining must call setNonLinear on the installed app exactly once.
			com.dormelio.groupware.LiveSession.await(() -> app.count("setNonLinear") == 1);
		}
		finally
		{
			// Stopped in finally so the session can end even when the wait fails.
			module.stop();
			session.end();
		}
	}

	@Test
	public void hangUpAsksTheDisconnectQueryFirst() throws Exception
	{
		final Session session = new Session();
		// No session URL is given; only hang-up is exercised.
		module.configure(session, null);

		// An activity that must not be stopped: the user is told, and the session stays.
		hangupWith(DisconnectQueryAPI.DISCONNECT_STOP);
		// hangup runs on its own thread because it blocks on the dialog this thread answers.
		Thread t = new Thread(() -> module.hangup());
		t.start();
		assertEquals(JOptionPane.WARNING_MESSAGE, answerDialog(JOptionPane.OK_OPTION).getMessageType());
		t.join(WAIT);
		assertFalse(session.hungUp);
		// The first query is revoked before the next one is provided.
		Imps.revokeAPI(DisconnectQueryAPI.class, query);

		// Allowed with a caution: the user decides.
		hangupWith(DisconnectQueryAPI.DISCONNECT_OK);
		t = new Thread(() -> module.hangup());
		t.start();
		// Answering No keeps the session; the Yes answer below is the only one that leaves it.
		answerDialog(JOptionPane.NO_OPTION);
		t.join(WAIT);
		assertFalse(session.hungUp);

		t = new Thread(() -> module.hangup());
		t.start();
		answerDialog(JOptionPane.YES_OPTION);
		t.join(WAIT);
		assertTrue(session.hungUp);
	}
}
