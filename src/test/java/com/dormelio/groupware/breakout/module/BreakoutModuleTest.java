/*
 * Tests the Breakout module by installing it into a proxied ModularApp that forwards every call
 * and also records which interface items are currently visible. A hand-made ParticipantSelector
 * reports whatever the tests last selected. Each test clicks recorded items, answers the module's
 * dialogs and then waits until Bob's client list shows the expected groups. The module is
 * configured and installed before Alice joins, and Bob joins after her. Setup ends only once the
 * Tools menu shows "New Group...".
 */
package com.dormelio.groupware.breakout.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxAddress;

import java.awt.Component;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Alice (the chair, first to join) works the Breakout module in a session on the stand-in server
 * through its menu and popup items and dialogs; Bob's client sees the rooms the server makes.
 * Runs under Xvfb.
 */
public class BreakoutModuleTest
{
    /**
     * Created afresh for each test in start and ended in tearDown.
     */
    private LiveSession session;
    private final JFrame frame = new JFrame();
    private final BreakoutModule module = new BreakoutModule();
    private LiveSession.Member alice, bob;

    /** The items shown, as (location, item): 1 the Tools menu, 3 the participant popup. */
    private final Set<List<Object>> shown = ConcurrentHashMap.newKeySet();
    /**
     * Gives the real window behaviour that the proxy below forwards each call to.
     */
    private final LiveSession.App base = new LiveSession.App();
    /**
     * Every call is forwarded to base.app, so the module sees a working window while the
     * visibility calls are also recorded.
     */
    private final ModularApp app = (ModularApp) Proxy.newProxyInstance(ModularApp.class.getClassLoader(),
        new Class[] { ModularApp.class }, (proxy, method, args) -> {
            if (method.getName().equals("setInterfaceItemVisible")) {
                // In setInterfaceItemVisible, index 1 is the location and index 3 the item. Keying
                // on the (location, item) pair lets the same item be shown and hidden separately
                // at each location.
                List<Object> item = Arrays.asList(args[1], args[3]);
                // A concurrent set lets item() scan it from the test thread while the module
                // updates it from other threads.
                if ((Boolean) args[4]) shown.add(item); else shown.remove(item);
            }
            return method.invoke(base.app, args);
        });

    /** The participant list's selection. */
    private ClientInfo[] who = new ClientInfo[0];
    private ClientGroup[] groups = new ClientGroup[0];
    /**
     * Counts come from the arrays' lengths, so they always agree with the arrays returned.
     */
    private final ParticipantSelector selector = new ParticipantSelector() {
        public int getSelectedParticipantCount() { return who.length; }
        public ClientInfo[] getSelectedParticipants() { return who; }
        public int getSelectedGroupCount() { return groups.length; }
        public ClientGroup[] getSelectedGroups() { return groups; }
    };

    @Before
    public void start() throws Exception
    {
        session = new LiveSession(null);
        alice = new LiveSession.Member();
        // The module is wired to Alice's member and installed before she joins the session.
        module.configure(alice, frame);
        module.install(app);
        session.join(alice, "Alice");
        bob = session.join("Bob");
        // Later selections look Bob up by name in Alice's list, so the test waits until he is
        // there.
        await(() -> alice.getClientList().get("Bob") != null);
        // An empty selection still fires a selection event. The next line then holds the test
        // until the module has shown its Tools menu item.
        select();
        await(() -> item(1, "New Group...") != null);
    }

    @After
    public void tearDown()
    {
        session.end();
        frame.dispose();
    }

    /** Selects members and groups (by name) in Alice's participant list. */
    private void select(String... names) throws Exception
    {
        ClientList cl = alice.getClientList();
        // Names not in the list are dropped, and a name is tried both as a member and as a group.
        // For example, select("Room A") yields no members and one group.
        who = Arrays.stream(names).map(cl::get).filter(c -> c != null).toArray(ClientInfo[]::new);
        groups = Arrays.stream(names).map(cl::getClientGroup).filter(g -> g != null).toArray(ClientGroup[]::new);
        // invokeAndWait returns only after the module has handled the event on the event thread.
        SwingUtilities.invokeAndWait(() -> module.participantSelectionChanged(new ParticipantSelectionEvent(selector, 1, selector)));
    }

    /**
     * Returns the first visible item at that location whose text matches, or null if none is
     * shown.
     */
    private AbstractButton item(int loc, String text)
    {
        for (List<Object> i : shown) {
            if (i.get(0).equals(loc) && ((AbstractButton) i.get(1)).getText().equals(text)) {
                return (AbstractButton) i.get(1);
            }
        }
        return null;
    }

    private static void click(AbstractButton b)
    {
        // invokeLater returns at once, so a modal dialog opened by the click cannot block the test
        // thread that must answer it.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Clicks the item of that text in the "Move to Group" menu at a location. */
    private void moveTo(int loc, String room) throws Exception
    {
        JMenu menu = (JMenu) item(loc, "Move to Group");
        // A one-slot array lets the lambda hand the found button back.
        AbstractButton[] found = new AbstractButton[1];
        // The submenu may not yet list a room the module has just learned of, so the test polls
        // it. If several buttons match, the last one is clicked.
        await(() -> {
            for (Component c : menu.getMenuComponents()) {
                if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(room)) found[0] = (AbstractButton) c;
            }
            return found[0] != null;
        });
        click(found[0]);
    }

    /** The group a member is in, as Bob's client sees it. */
    private String groupOf(String name)
    {
        // Reads Bob's list, so the result shows what reached another client and not just Alice's
        // own state. It returns null for an unknown member.
        ClientList cl = bob.getClientList();
        ClientInfo ci = cl.get(name);
        return ci == null ? null : cl.getClientGroup(ci.getGroupID()).getName();
    }

    private void createRoom(String name) throws Exception
    {
        click(item(1, "New Group..."));
        LiveSession.type(name);
        // Waits on Alice's list so that a later select or moveTo can find the new room.
        await(() -> alice.getClientList().getClientGroup(name) != null);
    }

    /** Opens the distribute dialog, sets it up and says OK. */
    private void distribute(java.util.function.Consumer<Distributor> setUp) throws Exception
    {
        click(item(3, "Distribute Participants into Groups..."));
        Distributor[] d = new Distributor[1];
        // The assignment inside the condition keeps the dialog that was found.
        await(() -> (d[0] = (Distributor) LiveSession.find(Distributor.class)) != null);
        // Setting the fields and pressing OK in one event-thread task means OK sees every choice.
        SwingUtilities.invokeAndWait(() -> {
            setUp.accept(d[0]);
            d[0].okButton.doClick();
        });
    }

    @Test
    public void roomIsCreatedAndRenamed() throws Exception
    {
        createRoom("Room A");
        await(() -> bob.getClientList().getClientGroup("Room A") != null);

        // "Room A" is a group name, so only the group is selected and the popup offers "Rename
        // Group...".
        select("Room A");
        click(item(3, "Rename Group..."));
        LiveSession.type("Physics");
        await(() -> bob.getClientList().getClientGroup("Physics") != null);
        // Checked after the new name has arrived, so a rename must replace the old group rather
        // than add a second one.
        assertNull(bob.getClientList().getClientGroup("Room A"));
    }

    @Test
    public void bobIsMovedByThePopupAndBackByTheRoomMenu() throws Exception
    {
        createRoom("Physics");
        select("Bob");
        moveTo(3, "Physics");
        await(() -> "Physics".equals(groupOf("Bob")));

        // The selection still holds Bob, so the Tools menu move also applies to him.
        moveTo(1, "Main");
        await(() -> "Main".equals(groupOf("Bob")));
    }

    @Test
    public void privateRoomClosesWhenLeft() throws Exception
    {
        select("Bob");
        moveTo(3, "Private Group");
        await(() -> "Private Group".equals(groupOf("Bob")));
        // Only the selected member moved; Alice stays in Main.
        assertEquals("Main", groupOf("Alice"));

        moveTo(3, "Main");
        // Once its only member leaves, the private room disappears from Bob's list.
        await(() -> bob.getClientList().getClientGroup("Private Group") == null);
        assertEquals("Main", groupOf("Bob"));
    }

    @Test
    public void distributeIntoRoomsAndBackToTheLastRooms() throws Exception
    {
        distribute(d -> {
            // With two members and two groups, moderators included, each member lands in a
            // separate "Group ..." room.
            d.nGroups.setSelected(true);
            d.nGroupsCount.setText("2");
            d.inclModerators.setSelected(true);
        });
        await(() -> groupOf("Alice").startsWith("Group ") && groupOf("Bob").startsWith("Group "));
        // Saved here so the second distribution can be checked against these rooms.
        String aliceRoom = groupOf("Alice"), bobRoom = groupOf("Bob");
        assertNotEquals(aliceRoom, bobRoom);

        // Alice goes back by herself, Bob is taken back; both return to their rooms
        click(item(1, "Back to the Main Group"));
        select("Bob");
        moveTo(3, "Main");
        await(() -> "Main".equals(groupOf("Alice")) && "Main".equals(groupOf("Bob")));
        distribute(d -> {
            // The "last" option is expected to put each member back in the room saved above.
            d.last.setSelected(true);
            d.inclModerators.setSelected(true);
        });
        await(() -> aliceRoom.equals(groupOf("Alice")) && bobRoom.equals(groupOf("Bob")));
    }

    @Test
    public void distributeNPerRoom() throws Exception
    {
        distribute(d -> {
            // With two people per room and two members, both fit in the first room, named "Team
            // 1".
            d.nPeople.setSelected(true);
            d.nPeopleCount.setText("2");
            d.inclModerators.setSelected(true);
            d.roomName.setText("Team");
        });
        await(() -> "Team 1".equals(groupOf("Alice")) && "Team 1".equals(groupOf("Bob")));
    }

    @Test
    public void closingARoomSendsItsMembersToMain() throws Exception
    {
        createRoom("Physics");
        select("Bob");
        moveTo(3, "Physics");
        await(() -> "Physics".equals(groupOf("Bob")));

        select("Physics");
        click(item(3, "Close Group"));
        await(() -> bob.getClientList().getClientGroup("Physics") == null);
        // Checked after the group has gone from Bob's list: closing the room moved its member to
        // Main.
        assertEquals("Main", groupOf("Bob"));

        // Bob sends to his group, which is Main again
        alice.on("test");
        bob.on("test");
        // Bob's channel is given a broadcast to his own group; Alice receiving it shows that both
        // share a group after the close.
        bob.chnl.onChannelData(ChannelDataEvent.getInstance(bob, JinxAddress.BROADCAST_ALL_IN_GROUP, (byte) 1,
            "to Main".getBytes(StandardCharsets.UTF_8)));
        await(() -> alice.got.contains("to Main"));
    }

    @Test
    public void closingTheMainRoomShowsTheServersError() throws Exception
    {
        select("Main");
        click(item(3, "Close Group"));
        // answer presses OK on the error dialog and returns its message text.
        assertEquals("The main group, \"Main\", cannot be closed.", LiveSession.answer(JOptionPane.OK_OPTION));
        // The failed close leaves Bob where he was.
        assertEquals("Main", groupOf("Bob"));
    }
}
