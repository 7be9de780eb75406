/*
 * Tests the chair module end to end in a live session. Alice joins first and dismisses the
 * moderator notice, then Bob joins, and setUp waits until Alice's client list holds him. Each test
 * hands the module a participant selection, presses one of its menu items on the event thread, and
 * answers the dialogs that follow through LiveSession.answer, whose return value is checked
 * against the expected message. Results are read back through ChairProtocol, the client lists and
 * Bob's connection state, polled with await because the server answers asynchronously.
 */
package com.dormelio.groupware.chair.module;

import static com.dormelio.groupware.LiveSession.answer;
import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.JinxConnectionException;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Alice (the first to join, so chair) and Bob each have the Chair module in a session on the
 * stand-in server; Alice works its menu items on the participants she selects. Runs under Xvfb.
 */
public class ChairModuleTest
{
    /**
     * Shown to a member each time they gain the chair: setUp expects it for Alice, and the give
     * and record tests expect it for Bob.
     */
    private static final String NOTIFY = "You are now a moderator of this session.";

    private LiveSession session;
    /**
     * A single frame is the parent of both modules and is disposed in tearDown.
     */
    private final JFrame frame = new JFrame();
    private ChairModule alice, bob;
    private LiveSession.Member aliceClient, bobClient;

    private ChairModule join(String name) throws Exception
    {
        // Each module gets its own member and a new app, and is configured and installed before it
        // joins, so it is in place when the session's first events reach that member.
        LiveSession.Member m = new LiveSession.Member();
        ChairModule module = new ChairModule();
        module.configure(m, frame);
        module.install(new LiveSession.App().app);
        session.join(m, name);
        return module;
    }

    @Before
    public void setUp() throws Exception
    {
        session = new LiveSession(null);
        alice = join("Alice");
        // The member is read back from the module; the cast holds because join configured it with
        // a LiveSession.Member.
        aliceClient = (LiveSession.Member) alice.client;
        // Alice is first in, so she takes the chair and sees the notice; answering it here clears
        // the dialog before Bob joins.
        assertEquals(NOTIFY, answer(JOptionPane.OK_OPTION));
        bob = join("Bob");
        bobClient = (LiveSession.Member) bob.client;
        // Without this wait, bobSeenBy(alice) could still return null when a test starts.
        await(() -> aliceClient.getClientList().get(bobClient.getAddress()) != null);
    }

    @After
    public void tearDown()
    {
        session.end();
        frame.dispose();
    }

    /** The participant list's selection, as the module is handed it. */
    private static void select(ChairModule module, ClientInfo... who)
    {
        // The selector reports only participants, never groups, and returns the varargs array as
        // given, so the count and the array always agree.
        module.participantSelectionChanged(new ParticipantSelectionEvent(module, 1, new ParticipantSelector() {
            public int getSelectedParticipantCount() { return who.length; }
            public ClientInfo[] getSelectedParticipants() { return who; }
            public int getSelectedGroupCount() { return 0; }
            public ClientGroup[] getSelectedGroups() { return new ClientGroup[0]; }
        }));
    }

    private static void click(AbstractButton item)
    {
        // The click is queued rather than waited for, since the confirmation it opens is modal and
        // would block invokeAndWait until answer dismisses it.
        SwingUtilities.invokeLater(() -> item.doClick());
    }

    private ClientInfo bobSeenBy(ChairModule module)
    {
        // Bob is looked up by address in the module's own client table, so this returns null once
        // the module has dropped him.
        return module.clients.get(bobClient.getAddress());
    }

    @Test
    public void aliceRemovesBobAfterConfirming() throws Exception
    {
        select(alice, bobSeenBy(alice));
        click(alice.remove);
        assertEquals("Remove Bob from the session?", answer(JOptionPane.YES_OPTION));
        // Confirming must both drop Bob from Alice's table and disconnect Bob's member.
        await(() -> bobSeenBy(alice) == null && !bobClient.isConnected());
    }

    @Test
    public void aliceGivesTheChairToBobWhoIsToldAndTakesItBack() throws Exception
    {
        select(alice, bobSeenBy(alice));
        click(alice.give);
        assertEquals("Make Bob a moderator?", answer(JOptionPane.YES_OPTION));
        // The confirmation comes first and Bob's notice second, so the answers are given in that
        // order.
        assertEquals(NOTIFY, answer(JOptionPane.OK_OPTION));
        assertTrue(ChairProtocol.getChair(bobClient).isMe());

        // Take acts on Bob, still selected from the give step, and asks for no confirmation.
        click(alice.take);
        await(() -> !ChairProtocol.getChair(bobClient).isMe());
        assertTrue(ChairProtocol.getChair(aliceClient).isMe());
    }

    @Test
    public void theChairOfRecordKeepsTheChair() throws Exception
    {
        // The chair is given through the protocol directly rather than the menu, so no
        // confirmation appears and only Bob's notice is left to answer.
        ChairProtocol.getChair(aliceClient).add(bobClient.getAddress());
        await(() -> ChairProtocol.getChair(bobClient).isMe());
        assertEquals(NOTIFY, answer(JOptionPane.OK_OPTION));

        // Bob selects Alice as he sees her and tries to take her chair; the refusal names her as
        // moderator of record, and she keeps the chair.
        select(bob, bob.clients.get(aliceClient.getAddress()));
        click(bob.take);
        assertEquals("Alice is the moderator of record; that role cannot be taken away.",
            answer(JOptionPane.OK_OPTION));
        assertTrue(ChairProtocol.getChair(aliceClient).isMe());
    }

    @Test
    public void aLockedSessionRefusesNewMembers() throws Exception
    {
        // The unlocked item toggles the lock: the first click locks and the second unlocks. Bob's
        // copy of the property shows that each change reached the server before Carol tries to
        // join.
        click(alice.unlocked);
        await(() -> bobClient.getClientList().getProperty(ChairProtocol.LOCKED_PROPERTY, false));
        try {
            // Joining a locked session must throw JinxConnectionException; a normal return fails
            // the test.
            session.join("Carol");
            fail("Carol joined a locked session");
        }
        catch (JinxConnectionException refused) {
        }
        click(alice.unlocked);
        await(() -> !bobClient.getClientList().getProperty(ChairProtocol.LOCKED_PROPERTY, true));
        // The default of true means this passes only if the server actually sent Carol a locked
        // value of false.
        assertFalse(session.join("Carol").getClientList().getProperty(ChairProtocol.LOCKED_PROPERTY, true));
    }
}
