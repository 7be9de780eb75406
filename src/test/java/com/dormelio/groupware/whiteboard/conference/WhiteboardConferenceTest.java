/*
 * Drives whiteboard sessions through LiveSession. Each test starts with Alice and Bob joined, each
 * with their own WhiteboardModule shown in a JFrame; it acts through one member's
 * WhiteboardContext and uses await until the other member's data model shows the change. Helpers
 * run on the event thread: they create screens through ActionUtilities on Alice's side, look
 * screens up by name while holding the data model's lock, and drive tools by clicking tool buttons
 * and dispatching mouse and key events to the canvas. The shared state is the session and the list
 * of frames, which tearDown ends and disposes. Two tests end the session and start another, and
 * the recording test leaves it null, which tearDown allows.
 */
package com.dormelio.groupware.whiteboard.conference;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.module.ImageAcceptIMPS;
import com.dormelio.groupware.whiteboard.module.WhiteboardBean;
import com.dormelio.groupware.whiteboard.module.WhiteboardInfoColumn;
import com.dormelio.groupware.whiteboard.module.WhiteboardModule;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.groupware.whiteboard.module.ui.NavigatorPane;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.groupware.whiteboard.tools.PenToolModel;

import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.imps.Imps;
import com.dormelio.imps.ImpsAPI;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.util.Debug;

import com.dormelio.groupware.player.module.PlayerModule;
import com.dormelio.jinx.client.PlaybackClient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Alice (the chair) and Bob join a session on the stand-in server with the Whiteboard module
 * loaded as the window loads it; the server's side is the project's WhiteboardResponder. What
 * Alice does to the class group's screens reaches Bob and a member who joins late, and Bob
 * follows Alice's screen changes unless she roams. Bob draws on and edits the class screens only
 * while Alice gives him the whiteboard floor; the chair keeps it through chair changes; a joiner
 * takes the class's follow state. Runs under Xvfb.
 */
public class WhiteboardConferenceTest
{
    /**
     * Replaced by the tests that restart the session, and null once the recording test has ended
     * its own, so tearDown checks for null before ending it.
     */
    private LiveSession session;
    /**
     * Every frame that join or the player test makes, so that tearDown disposes all of them,
     * including those of late joiners such as Carol.
     */
    private final List<JFrame> frames = new ArrayList<JFrame>();
    /**
     * Reassigned when a test restarts the session, so helpers such as create and clickBobsCell
     * always act on the current members.
     */
    private WhiteboardContext alice;
    private WhiteboardContext bob;

    /** Joins with the Whiteboard module, given its command-line options (e.g. -nofollow). */
    private WhiteboardContext join(String name, String... options) throws Exception
    {
        // A fresh member for each join, so each joiner has its own client list and address, which
        // the tests use to find one member in another's list.
        LiveSession.Member member = new LiveSession.Member();
        WhiteboardModule module = new WhiteboardModule();
        JFrame frame = new JFrame(name);
        frames.add(frame);
        LiveSession.App app = new LiveSession.App();
        // The module is configured and installed before any options are checked and before the
        // member joins, so an option like -nofollow is already set when the session starts.
        SwingUtilities.invokeAndWait(() -> {
            module.configure(member, frame);
            module.install(app.app);
        });
        // checkArgument gets the iterator itself, so an option can consume the values that follow
        // it; each remaining option is passed in turn.
        for (Iterator<String> args = Arrays.asList(options).iterator(); args.hasNext(); ) {
            module.checkArgument(args.next(), args);
        }
        // Joining comes before start, so the module starts only once its member is in the session;
        // start and the frame setup then run on the event thread.
        session.join(member, name);
        SwingUtilities.invokeAndWait(() -> {
            module.start();
            frame.getContentPane().add(module.getComponent());
            frame.setSize(700, 600);
            frame.setVisible(true);
        });
        WhiteboardContext context = ((WhiteboardBean) module.getComponent()).getContext();
        // Public screens are null until the data model has them, so join returns only when named
        // and create can work on this member.
        await(() -> context.getDataModel().getPublicScreens() != null);
        return context;
    }

    @Before
    public void setUp() throws Exception
    {
        // the image acceptors of whiteboards in earlier tests are withdrawn
        for (ImpsAPI api; (api = Imps.findBest(ImageAcceptAPI.class)) != null; ) {
            Imps.revokeAPI(ImageAcceptAPI.class, api);
        }
        // Passing null means nothing is recorded; aRecordingPlaysTheWhiteboardBack passes a file
        // instead.
        session = new LiveSession(null);
        alice = join("Alice");
        bob = join("Bob");
    }

    @After
    public void tearDown()
    {
        if (session != null) {
            session.end();
        }
        for (JFrame f : frames) {
            f.dispose();
        }
    }

    /**
     * Returns the last public screen with that name, or null; it does not stop at the first match,
     * so with duplicate names the latest in iteration order wins.
     */
    private static ScreenModel named(WhiteboardContext context, String name) throws Exception
    {
        // A one-element array carries the result out of the lambda that runs on the event thread.
        ScreenModel[] found = new ScreenModel[1];
        SwingUtilities.invokeAndWait(() -> {
            // The walk holds the data model's monitor, so code that synchronizes on the same model
            // cannot change the screen list midway.
            synchronized (context.getDataModel()) {
                for (Iterator i = context.getDataModel().getPublicScreens().iterateScreens(); i.hasNext(); ) {
                    ScreenModel s = (ScreenModel) i.next();
                    if (name.equals(s.getScreenName())) {
                        found[0] = s;
                    }
                }
            }
        });
        return found[0];
    }

    private ScreenModel create(String name) throws Exception
    {
        ScreenModel[] made = new ScreenModel[1];
        SwingUtilities.invokeAndWait(() -> {
            ScreenRoot root = alice.getDataModel().getPublicScreens();
            // Inserting at index getScreenCount() appends the new screen after all existing ones
            // in Alice's public root.
            made[0] = ActionUtilities.createScreen(name, alice, null, root, root.getScreenCount(), true);
        });
        return made[0];
    }

    /** The first component in c that passes the test. */
    private static Component find(Container c, Predicate<Component> test)
    {
        // Depth first: a child that passes is returned without searching inside it; otherwise its
        // own children are searched before its next sibling.
        for (Component child : c.getComponents()) {
            Component found = test.test(child) ? child : child instanceof Container ? find((Container) child, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static AbstractButton tool(WhiteboardContext who, String name)
    {
        // Tool buttons are found by their component name, such as "Pen", "Rectangle" or "Select",
        // anywhere under the controller.
        return (AbstractButton) find(who.getController(), c -> name.equals(c.getName()));
    }

    /** Chooses a tool in the member's tool slip and drags on his canvas from (x1,y1) to (x2,y2). */
    private static void drag(WhiteboardContext who, String name, int x1, int y1, int x2, int y2) throws Exception
    {
        // The events go to the canvas's parent, not the canvas. Press and release carry click
        // count 1, the drags 0, and the release has no button mask since the button is up. For
        // 20,20 to 80,60 the middle drag lands at (50,43).
        SwingUtilities.invokeAndWait(() -> {
            tool(who, name).doClick();
            Container target = who.getController().getCanvas().getParent();
            target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
            target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, (x1 + x2) / 2, (y1 + y2) / 2 + 3, 0, false, 0));
            target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, x2, y2, 0, false, 0));
            target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_RELEASED, 0, 0, x2, y2, 1, false, MouseEvent.BUTTON1));
        });
    }

    /** Alice clicks Bob's row in her whiteboard column of the participant list. */
    private void clickBobsCell() throws Exception
    {
        // A fresh column each call, wired to Alice's client list; as the floor tests show, the
        // first click gives Bob the whiteboard floor and the next takes it away.
        WhiteboardInfoColumn column = new WhiteboardInfoColumn("Whiteboard", null, null);
        column.addListeners(alice.getClientList(), e -> { });
        // Bob's entry must be in Alice's list before it can be clicked, or handleClick would get
        // null.
        await(() -> alice.getClientList().get(bob.getClientList().getMyAddress()) != null);
        column.handleClick(alice.getClientList().get(bob.getClientList().getMyAddress()), alice.isChair());
    }

    @Test
    public void screensReachTheOthersAndAMemberWhoJoinsLate() throws Exception
    {
        ScreenModel made = create("Alpha");
        await(() -> named(bob, "Alpha") != null);

        // The rename must arrive as a rename: Bob has Beta and no longer has Alpha.
        SwingUtilities.invokeAndWait(() -> made.setScreenName("Beta"));
        await(() -> named(bob, "Beta") != null && named(bob, "Alpha") == null);

        // Carol joins after Beta exists, so she can only get it as part of the state sent to a
        // joiner.
        WhiteboardContext carol = join("Carol");
        await(() -> named(carol, "Beta") != null);

        SwingUtilities.invokeAndWait(() -> ((WBNode) made).delete());
        await(() -> named(bob, "Beta") == null && named(carol, "Beta") == null);
    }

    @Test
    public void bobFollowsAlicesScreenUnlessSheRoams() throws Exception
    {
        ScreenModel one = create("One");
        ScreenModel two = create("Two");
        await(() -> named(bob, "Two") != null);

        // Alice goes to screen Two by its object ID; Bob, who follows by default, must land on his
        // own copy of Two.
        SwingUtilities.invokeAndWait(() -> alice.getController().gotoUIScreen(((WBNode) two).getObjectID(), false));
        await(() -> bob.getController().getScreen() == named(bob, "Two"));
        // the chair's viewed screens list Bob on that screen
        Short bobId = alice.getIDProcessor().getClientId(new Short(bob.getClientList().getMyAddress()));
        await(() -> alice.getDataExporter().getClientsScreens(bobId) != null
            && alice.getDataExporter().getClientsScreens(bobId).contains(((WBNode) two).getObjectID()));

        // roaming, the chair moves alone
        SwingUtilities.invokeAndWait(() -> alice.getController().setRoam(true));
        SwingUtilities.invokeAndWait(() -> alice.getController().gotoUIScreen(((WBNode) one).getObjectID(), false));
        // The absence of a change cannot be awaited, so the test waits a fixed second and then
        // checks that Bob is still on Two.
        Thread.sleep(1000);
        assertSame(named(bob, "Two"), bob.getController().getScreen());
    }

    @Test
    public void toolsAndPublishedImagesReachBob() throws Exception
    {
        // a red pen stroke as the canvas makes it, then moved
        ScreenModel screen = create("Drawn");
        PenToolModel pen = new PenToolModel(alice);
        SwingUtilities.invokeAndWait(() -> {
            alice.getController().gotoUIScreen(((WBNode) screen).getObjectID(), false);
            // The first create call gives a start and end at the same point; the second extends
            // the stroke to (60,45).
            pen.create(new Point(10, 10), new Point(10, 10));
            pen.create(new Point(10, 10), new Point(60, 45));
            pen.getColor().setColor(Color.red);
            pen.getStroke().setWidth(5);
            // The pen is marked as made here before being added to the screen, as for a stroke
            // drawn on the canvas.
            pen.setOriginator();
            screen.add(pen);
        });
        await(() -> named(bob, "Drawn") != null && named(bob, "Drawn").getToolCount() == 1);
        // Moving Alice's pen by (5,5) must reach Bob's copy, whose bounds are compared until they
        // match hers.
        SwingUtilities.invokeAndWait(() -> pen.moveTool(5, 5));
        PenToolModel seen = (PenToolModel) named(bob, "Drawn").getToolAt(0);
        await(() -> seen.getBounds().equals(pen.getBounds()));
        assertEquals(Color.red, seen.getColor().getColor());
        assertEquals(5f, seen.getStroke().getWidth(), 0);
        assertArrayEquals(pen.getPath().getPath(), seen.getPath().getPath());

        // the poll summary, published as SummaryDialog publishes it, is a screen's background image
        JPanel summary = new JPanel();
        summary.setBackground(Color.blue);
        summary.setSize(200, 100);
        ImageAcceptData[] got = new ImageAcceptData[1];
        // setImage runs on the event thread and returns data holding either the new image's ID in
        // Alice's object map or an exception.
        SwingUtilities.invokeAndWait(() -> got[0] = new ImageAcceptIMPS(alice).setImage(summary, "Polling Summary",
            new ImageAcceptData((byte) 1, (byte) 0, (byte) 0)));
        assertNull(got[0].getException());
        ImageToolModel sent = (ImageToolModel) alice.getObjectManager().getObjectFromMap(got[0].getImageId());
        await(() -> named(bob, "Polling Summary") != null && ActionUtilities.getFirstBackground(named(bob, "Polling Summary")) != null
            && ActionUtilities.getFirstBackground(named(bob, "Polling Summary")).getToolCount() == 1);
        // The summary becomes the only tool on the first background of a new screen named after
        // its title, with the same bounds and bytes as Alice's copy and the panel's 200 by 100
        // size.
        ImageToolModel image = (ImageToolModel) ActionUtilities.getFirstBackground(named(bob, "Polling Summary")).getToolAt(0);
        assertEquals(sent.getBounds(), image.getBounds());
        assertArrayEquals(sent.getImage().getImageBytes(), image.getImage().getImageBytes());
        assertEquals(new java.awt.Dimension(200, 100), image.getImage().getSize());
    }

    @Test
    public void theWhiteboardTakesImagesOtherModulesPublish() throws Exception
    {
        // the poll summary and the application-sharing snapshot find the bean's image acceptor;
        // without the whiteboard's floor it refuses with its message
        assertTrue(Imps.findBest(ImageAcceptAPI.class) instanceof ImageAcceptIMPS);
        // Bob's, who has not the floor
        ImageAcceptAPI board = new ImageAcceptIMPS(bob);
        ImageAcceptData[] got = new ImageAcceptData[1];
        // Bob's acceptor, with no floor, refuses even a plain BufferedImage with no accept data.
        SwingUtilities.invokeAndWait(() -> got[0] = board.setImage(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "Summary", null));
        assertTrue(got[0].getException().getMessage().length() > 0);
    }

    @Test
    public void aSummaryWiderThanTheScreenIsShrunkAndCentered() throws Exception
    {
        // a poll summary wider than the screen, published as SummaryDialog publishes it
        JPanel summary = new JPanel();
        // 1280 wide, so that, as the assertion shows, it does not fit the screen.
        summary.setSize(1280, 300);
        ImageAcceptAPI board = (ImageAcceptAPI) Imps.findBest(ImageAcceptAPI.class);
        ImageAcceptData[] got = new ImageAcceptData[1];
        SwingUtilities.invokeAndWait(() -> got[0] = board.setImage(summary, "Wide Summary",
            new ImageAcceptData((byte) 1, (byte) 0, (byte) 0)));
        assertNull(got[0].getException());
        ImageToolModel image = (ImageToolModel) alice.getObjectManager().getObjectFromMap(got[0].getImageId());
        java.awt.Dimension screen = image.getScreenParent().getScreenSize();
        Rectangle where = image.getBounds();
        assertTrue(where.width < 1280);
        // The location is half the leftover space each way with integer division, so an odd
        // leftover puts the extra pixel on the right or bottom.
        assertEquals(new Point((screen.width - where.width) / 2, (screen.height - where.height) / 2), where.getLocation());
    }

    @Test
    public void bobUsesTheWhiteboardOnlyWhileTheChairLetsHim() throws Exception
    {
        // Alice draws a rectangle on a class screen Bob follows her to
        ScreenModel screen = create("Shared");
        await(() -> named(bob, "Shared") != null);
        ScreenModel seen = named(bob, "Shared");
        SwingUtilities.invokeAndWait(() -> alice.getController().gotoUIScreen(((WBNode) screen).getObjectID(), false));
        await(() -> bob.getController().getScreen() == seen);
        // Alice's rectangle spans (20,20) to (80,60); Bob's following view must show it as the
        // screen's only tool.
        drag(alice, "Rectangle", 20, 20, 80, 60);
        await(() -> seen.getToolCount() == 1);
        AbstractToolModel hers = seen.getToolAt(0);
        Rectangle where = hers.getBounds();

        // without the floor Bob neither draws nor moves nor deletes her rectangle
        drag(bob, "Pen", 100, 100, 150, 130);
        // A selection box from (50,40) to (150,140) covers Alice's rectangle, so only Bob's lack
        // of the floor stops the move and the Delete key below.
        drag(bob, "Select", 50, 40, 150, 140);
        SwingUtilities.invokeAndWait(() -> bob.getController().dispatchEvent(new KeyEvent(bob.getController(),
            KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
        assertEquals(1, seen.getToolCount());
        assertEquals(where, hers.getBounds());

        // given it, he draws a rectangle and a pen stroke that Alice sees, and moves his rectangle
        clickBobsCell();
        // Both the floor and the enabled Pen button are awaited, since the drags click tool
        // buttons.
        await(() -> bob.isAccessible() && tool(bob, "Pen").isEnabled());
        drag(bob, "Rectangle", 100, 100, 160, 150);
        drag(bob, "Pen", 200, 100, 260, 140);
        // Three tools: Alice's rectangle, then his rectangle and his pen stroke.
        await(() -> screen.getToolCount() == 3);
        // Pressing inside his rectangle at (130,125) and dragging 100 down moves it from
        // (100,100,60,50) to (100,200,60,50); Bob's side is checked at once, since the drag ran to
        // completion on the event thread, and Alice's side is awaited.
        drag(bob, "Select", 130, 125, 130, 225);
        assertEquals(new Rectangle(100, 200, 60, 50), seen.getToolAt(1).getBounds());
        await(() -> new Rectangle(100, 200, 60, 50).equals(screen.getToolAt(1).getBounds()));

        // taken away, he can't
        clickBobsCell();
        await(() -> !bob.isAccessible() && !tool(bob, "Pen").isEnabled());
        drag(bob, "Pen", 300, 100, 350, 140);
        // Had this drag worked it would put the rectangle at y 300; it must stay at 200, and the
        // pen drag above must add no fourth tool.
        drag(bob, "Select", 130, 225, 130, 325);
        assertEquals(3, seen.getToolCount());
        assertEquals(new Rectangle(100, 200, 60, 50), seen.getToolAt(1).getBounds());
    }

    @Test
    public void bobDeletesHisOwnShapeWhereOthersToolsAreProtected() throws Exception
    {
        // a class screen Bob follows Alice to, on which his client forbids deleting others' tools
        ScreenModel screen = create("Protected");
        await(() -> named(bob, "Protected") != null);
        ScreenModel seen = named(bob, "Protected");
        SwingUtilities.invokeAndWait(() -> {
            alice.getController().gotoUIScreen(((WBNode) screen).getObjectID(), false);
            // The deny entry is added to Bob's copy of the screen for all clients, groups and
            // roles, so only his client refuses deleting others' tools.
            seen.getACLTerm("delete others' tools").addDenyEntry(
                new ACLEntry(bob, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.ALL_ROLES));
        });
        await(() -> bob.getController().getScreen() == seen && !seen.canDeleteOthersTools());

        // given the floor, he draws a rectangle, selects only it and presses Delete: it is gone
        clickBobsCell();
        await(() -> bob.isAccessible() && tool(bob, "Rectangle").isEnabled());
        drag(bob, "Rectangle", 100, 100, 160, 150);
        await(() -> screen.getToolCount() == 1);
        // The box from (90,90) to (170,160) encloses his rectangle at (100,100,60,50) and nothing
        // else.
        drag(bob, "Select", 90, 90, 170, 160);
        assertEquals(1, seen.getSelectedToolCount());
        SwingUtilities.invokeAndWait(() -> bob.getController().dispatchEvent(new KeyEvent(bob.getController(),
            KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
        // Bob's copy is empty right after the key event; Alice's copy is awaited.
        assertEquals(0, seen.getToolCount());
        await(() -> screen.getToolCount() == 0);
    }

    @Test
    public void theChairKeepsTheWhiteboardThroughChairChanges() throws Exception
    {
        // Alice gives the chair to Bob and takes it back, then publishes a poll summary
        short bobAddress = bob.getClientList().getMyAddress();
        // The chair set is changed through Alice's client list: adding Bob's address makes him
        // chair and removing it takes it back.
        ChairProtocol.getChair(alice.getClientList()).add(bobAddress);
        await(() -> bob.isChair());
        ChairProtocol.getChair(alice.getClientList()).remove(bobAddress);
        await(() -> !bob.isChair());
        ImageAcceptIMPS board = new ImageAcceptIMPS(alice);
        // After the chair changes Alice must still hold the whiteboard, so her acceptor becomes
        // accessible again and publishing succeeds.
        await(() -> board.isAccessible());
        JPanel summary = new JPanel();
        summary.setSize(200, 100);
        ImageAcceptData[] got = new ImageAcceptData[1];
        SwingUtilities.invokeAndWait(() -> got[0] = board.setImage(summary, "Polling Summary", null));
        assertNull(got[0].getException());
    }

    @Test
    public void aJoinerTakesTheClassesFollowState() throws Exception
    {
        // the chair started with -nofollow: Bob, who follows by default, is free to navigate
        session.end();
        session = new LiveSession(null);
        alice = join("Alice", "-nofollow");
        bob = join("Bob");
        // Bob's navigation combo box being enabled shows that he may move between screens on his
        // own.
        Component bobsList = find(bob.getController(), c -> c instanceof NavigatorPane.NavComboBox);
        await(() -> !bob.getController().isFollowInstructorSelected() && bobsList.isEnabled());

        // she leads from a class screen: Carol, started with -nofollow, joins following her there
        ScreenModel screen = create("Led");
        SwingUtilities.invokeAndWait(() -> alice.getController().gotoUIScreen(((WBNode) screen).getObjectID(), false));
        JCheckBox follow = (JCheckBox) find(alice.getController(), c -> c instanceof JCheckBox && ((JCheckBox) c).getText().startsWith("Follow"));
        // Alice's Follow checkbox is off because of -nofollow; clicking it turns following on, and
        // Bob then lands on Led.
        SwingUtilities.invokeAndWait(() -> follow.doClick());
        await(() -> bob.getController().getScreen() == named(bob, "Led"));
        WhiteboardContext carol = join("Carol", "-nofollow");
        // Carol's own -nofollow gives way to the class's follow state, so she joins following
        // Alice onto Led.
        await(() -> carol.getController().isFollowInstructorSelected() && carol.getController().getScreen() == named(carol, "Led"));
    }

    @Test
    public void theServerKnowsThePropertiesOfTheWhiteboardColumn() throws Exception
    {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream was = Debug.getLogStream();
        // Debug output is captured for the whole exchange so that any "Unknown property id" line
        // makes the test fail.
        Debug.setLogStream(new PrintStream(log, true));
        try {
            clickBobsCell();
            await(() -> bob.isAccessible());
            // a screen made after the click reaches Bob through the server's own client, which has then taken the click
            create("After");
            await(() -> named(bob, "After") != null);
        }
        finally {
            // The previous log stream is restored even if the waits fail.
            Debug.setLogStream(was);
        }
        // The captured log is the failure message, so a failure shows what the log held.
        assertFalse(log.toString(), log.toString().contains("Unknown property id"));
    }

    @Test
    public void aRecordingPlaysTheWhiteboardBack() throws Exception
    {
        session.end();
        // The session records to this file; it is deleted when the JVM exits.
        File recording = File.createTempFile("whiteboard", ".vcr");
        recording.deleteOnExit();
        session = new LiveSession(recording);
        alice = join("Alice");
        bob = join("Bob");
        create("Recorded");
        // the server passes it on to the recorder as to Bob
        await(() -> named(bob, "Recorded") != null);
        session.end();
        // Ending the session completes the recording; null keeps tearDown from ending it again.
        session = null;

        PlayerModule player = new PlayerModule();
        // The player's session client drives playback and is the client the whiteboard is
        // configured with.
        PlaybackClient client = (PlaybackClient) player.getSessionClient();
        WhiteboardModule module = new WhiteboardModule();
        JFrame frame = new JFrame("Player");
        frames.add(frame);
        LiveSession.App app = new LiveSession.App();
        SwingUtilities.invokeAndWait(() -> {
            module.configure(client, frame);
            module.install(app.app);
            player.configure(client, frame);
            player.install(app.app);
            frame.getContentPane().add(module.getComponent());
        });
        // The recording is handed over as the player's -play option with its path.
        Iterator<String> args = Arrays.asList("-play", recording.getPath()).iterator();
        player.checkArgument(args.next(), args);
        try {
            // The whiteboard starts on the event thread before the player starts, so playback
            // finds the module ready.
            SwingUtilities.invokeAndWait(() -> module.start());
            player.start();
            WhiteboardContext played = ((WhiteboardBean) module.getComponent()).getContext();
            await(() -> played.getDataModel().getPublicScreens() != null && named(played, "Recorded") != null);
        }
        finally {
            // Stopping, unconfiguring and disposing run in finally, so they happen even if the
            // screen never arrives.
            player.stop();
            // withdraws its playback time API, which other modules' tests must not find
            player.unconfigure();
            client.dispose();
        }
    }
}
