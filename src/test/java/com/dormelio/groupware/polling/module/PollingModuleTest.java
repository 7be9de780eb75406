package com.dormelio.groupware.polling.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.imps.Imps;
import com.dormelio.imps.ImpsAPI;
import com.dormelio.jinx.ClientInfo;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Alice (the chair, first to join) and Bob work the Polling module in a session on the stand-in
 * server: modes, answers by button, menu and Ctrl+digit, showing, locking and clearing, and the
 * live summary. Runs under Xvfb.
 */
public class PollingModuleTest
{
    private final LiveSession session;
    private final Window alice = new Window();
    private final Window bob = new Window();
    private Board board;

    /** A main window as far as the module uses it: menu items in a menu bar, tools, the column. */
    static class Window
    {
        final PollingModule module = new PollingModule();
        final LiveSession.Member member = new LiveSession.Member();
        final JFrame frame = new JFrame();
        final JMenu menu = new JMenu("Tools");
        final JToolBar tools = new JToolBar();
        final Set<Component> items = Collections.synchronizedSet(new HashSet<Component>());
        volatile ParticipantInfoColumn column;
        final LiveSession.App rest = new LiveSession.App();
        final ModularApp app = (ModularApp) Proxy.newProxyInstance(ModularApp.class.getClassLoader(),
            new Class[] { ModularApp.class }, (proxy, m, a) -> {
                switch (m.getName()) {
                case "setInterfaceItemVisible":
                    Component item = (Component) a[3];
                    boolean on = (Boolean) a[4];
                    if (on ? items.add(item) : items.remove(item)) {
                        SwingUtilities.invokeLater(() -> {
                            if (on) ((Integer) a[1] == 1 ? menu.getPopupMenu() : tools).add(item);
                            else item.getParent().remove(item);
                        });
                    }
                    return null;
                case "isInterfaceItemVisible":
                    return items.contains(a[1]);
                case "setColumnVisible":
                    column = (Boolean) a[2] ? (ParticipantInfoColumn) a[1] : null;
                    return null;
                case "isColumnVisible":
                    return column == a[1];
                }
                return m.invoke(rest.app, a);
            });

        Window()
        {
            JMenuBar bar = new JMenuBar();
            bar.add(menu);
            frame.setJMenuBar(bar);
            frame.add(tools);
            frame.pack();
            // the menu bar takes its shortcuts while it is showing
            frame.setVisible(true);
        }

        /** Loads the module as the window does and joins the session. */
        void join(LiveSession session, String name) throws Exception
        {
            module.configure(member, frame);
            module.install(app);
            SwingUtilities.invokeAndWait(() -> module.start());
            session.join(member, name);
        }

        /** The shown item of the given type and name (answers) or text (other menu items). */
        <T extends AbstractButton> T item(Class<T> type, String key)
        {
            synchronized (items) {
                for (Component c : items) {
                    if (type.isInstance(c) && (key.equals(c.getName()) || key.equals(((AbstractButton) c).getText()))) {
                        return type.cast(c);
                    }
                }
            }
            return null;
        }

        void click(AbstractButton item) throws Exception
        {
            SwingUtilities.invokeAndWait(() -> item.doClick());
        }

        void menu(String text) throws Exception
        {
            click(item(AbstractButton.class, text));
        }

        /** Presses Ctrl (the menu shortcut key) with a digit in the window. */
        void key(int digit) throws Exception
        {
            SwingUtilities.invokeAndWait(() -> SwingUtilities.processKeyBindings(new KeyEvent(frame.getRootPane(),
                KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_0 + digit,
                KeyEvent.CHAR_UNDEFINED)));
        }

        /** This member as the other window lists it. */
        ClientInfo in(Window other)
        {
            return other.member.getClientList().get(member.getClientList().getMyAddress());
        }

        /** This member's answer as the other window sees it. */
        char answerSeenBy(Window other)
        {
            ClientInfo ci = in(other);
            return ci == null ? '?' : ci.getProperty("pollingValue", '?');
        }
    }

    /** The image acceptor a whiteboard would offer; it keeps what it is given. */
    static class Board implements ImageAcceptAPI
    {
        volatile Component got;
        volatile String name;
        Throwable fail;

        public String getProvider()
        {
            return "Board";
        }

        public byte getTier()
        {
            return 32;
        }

        public ImageAcceptData setImage(Image image, String name, ImageAcceptData options)
        {
            throw new UnsupportedOperationException();
        }

        public ImageAcceptData setImage(Component screen, String name, ImageAcceptData options)
        {
            got = screen;
            this.name = name;
            options.setException(fail);
            return options;
        }

        public boolean isAccessible()
        {
            return true;
        }

        public void addAccessibleListener(ImageAcceptAccessibleListener listener)
        {
        }

        public void removeAccessibleListener(ImageAcceptAccessibleListener listener)
        {
        }
    }

    public PollingModuleTest() throws Exception
    {
        session = new LiveSession(null);
    }

    /** Alice joins and becomes the chair, then Bob joins. */
    private void start() throws Exception
    {
        alice.join(session, "Alice");
        await(() -> alice.item(AbstractButton.class, "Show Answers") != null);
        bob.join(session, "Bob");
        await(() -> bob.answerSeenBy(alice) == ' ');
    }

    @After
    public void tearDown()
    {
        session.end();
        alice.frame.dispose();
        bob.frame.dispose();
        if (board != null) {
            Imps.revokeAPI(ImageAcceptAPI.class, board);
        }
    }

    @Test
    public void bobAnswersByButtonMenuAndKeyInEachModeTheChairSets() throws Exception
    {
        start();

        // yes/no until the chair sets another mode
        await(() -> bob.item(JToggleButton.class, "yes") != null);
        bob.click(bob.item(JToggleButton.class, "yes"));
        await(() -> bob.answerSeenBy(alice) == 'y');

        // a new mode clears the answers and shows its own choices
        alice.menu("A to E");
        await(() -> bob.answerSeenBy(alice) == ' ' && bob.item(JToggleButton.class, "e") != null);
        assertNull(bob.item(JToggleButton.class, "yes"));
        bob.click(bob.item(JCheckBoxMenuItem.class, "c"));
        await(() -> bob.answerSeenBy(alice) == 'c');
        bob.key(5);
        await(() -> bob.answerSeenBy(alice) == 'e');

        alice.menu("A to C");
        await(() -> bob.item(JToggleButton.class, "e") == null && bob.item(JToggleButton.class, "c") != null);
        assertNull(bob.item(JToggleButton.class, "d"));
        alice.menu("A to D");
        await(() -> bob.item(JCheckBoxMenuItem.class, "d") != null);
        bob.key(4);
        await(() -> bob.answerSeenBy(alice) == 'd');

        alice.menu("Pace");
        await(() -> bob.item(JCheckBoxMenuItem.class, "slower") != null);
        bob.key(1);
        await(() -> bob.answerSeenBy(alice) == '<');
        assertTrue(alice.column.getValue(bob.in(alice), alice.member.getClientList().getMyGroup()) != null);
    }

    @Test
    public void chairShowsLocksAndClearsTheAnswers() throws Exception
    {
        start();
        assertNull(bob.column);

        alice.menu("Show Answers");
        await(() -> bob.column != null);

        bob.key(1);
        await(() -> bob.answerSeenBy(alice) == 'y');

        // locked: Bob's choices are off, and his Ctrl+2 changes nothing
        alice.menu("Lock Answers");
        // the menu items, which carry the Ctrl+digit keys, are switched after the buttons
        await(() -> !bob.item(JCheckBoxMenuItem.class, "no").isEnabled());
        bob.key(2);
        Thread.sleep(300);
        assertEquals('y', bob.answerSeenBy(alice));

        // a click on Bob's cell clears his answer; a click on the header clears everyone's
        alice.column.handleClick(bob.in(alice), true);
        await(() -> bob.answerSeenBy(alice) == ' ');
        alice.menu("Lock Answers");
        await(() -> bob.item(JCheckBoxMenuItem.class, "no").isEnabled());
        bob.key(2);
        alice.key(1);
        await(() -> bob.answerSeenBy(alice) == 'n' && alice.answerSeenBy(bob) == 'y');
        alice.column.handleHeaderClick(true);
        await(() -> bob.answerSeenBy(alice) == ' ' && alice.answerSeenBy(bob) == ' ');
    }

    @Test
    public void summaryCountsTheAnswersLiveAndIsPublished() throws Exception
    {
        // the whiteboards of earlier tests withdrawn, the test's board takes the images
        for (ImpsAPI api; (api = Imps.findBest(ImageAcceptAPI.class)) != null; ) {
            Imps.revokeAPI(ImageAcceptAPI.class, api);
        }
        board = new Board();
        Imps.provideAPI(ImageAcceptAPI.class, board);
        alice.join(session, "Alice");
        await(() -> alice.item(AbstractButton.class, "Polling Summary...") != null);
        alice.menu("Polling Summary...");
        SummaryDialog summary = (SummaryDialog) LiveSession.find(SummaryDialog.class);
        assertEquals("1/1 (100%)", summary.stats[5].getText());

        // Bob joins without an answer, then answers yes
        bob.join(session, "Bob");
        // his Ctrl+1 needs his yes/no menu items, put in (yes before no) once he has the mode
        await(() -> "2/2 (100%)".equals(summary.stats[5].getText()) && bob.item(JCheckBoxMenuItem.class, "no") != null);
        bob.key(1);
        await(() -> "1/2 (50%)".equals(summary.stats[1].getText()) && "1/2 (50%)".equals(summary.stats[5].getText()));

        // published to the whiteboard's acceptor; its failure is told
        assertTrue(alice.item(AbstractButton.class, "Publish Polling Summary").isEnabled());
        alice.menu("Publish Polling Summary");
        assertSame(summary.panel, board.got);
        assertEquals("Polling Summary", board.name);
        board.fail = new Exception("the board is full");
        alice.menu("Publish Polling Summary");
        assertEquals("The summary could not be published: the board is full", LiveSession.answer(JOptionPane.OK_OPTION));
    }
}
