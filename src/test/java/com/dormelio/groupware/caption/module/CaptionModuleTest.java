/*
 * Tests the Caption module with several users in one session. Each User installs the module into a
 * proxied ModularApp that logs every call's name and arguments before forwarding it, then joins
 * and starts the module. The test helpers read that log: click finds the button the module last
 * made visible with a given text, and last gets an argument of a method's latest call. giveAccess
 * uses the column that the chair's window received. Tests type into the caption pane through its
 * key listeners and compare the pane text seen by each user.
 */
package com.dormelio.groupware.caption.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ParticipantInfoColumn;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Users with the Caption module in a session on the stand-in server: the chair (the first to join)
 * gives caption access through the module's column, captioners type, viewers show, choose the
 * source and font size and save the captions. Runs under Xvfb.
 */
public class CaptionModuleTest
{
    /**
     * Holds the saved captions file and is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final LiveSession session;
    private final List<JFrame> frames = new ArrayList<JFrame>();

    /**
     * JUnit makes a new instance for each test method, so each test gets its own session, ended in
     * tearDown.
     */
    public CaptionModuleTest() throws Exception
    {
        session = new LiveSession(null);
    }

    /** A user whose window has loaded the Caption module; the window notes what it is asked. */
    class User
    {
        final LiveSession.Member member = new LiveSession.Member();
        final CaptionModule module = new CaptionModule();
        /**
         * Filled by the proxy from any thread. Iterating a synchronized list requires holding its
         * lock, which is why last and click synchronize on it.
         */
        final List<Object[]> asked = Collections.synchronizedList(new ArrayList<Object[]>());
        final CaptionBean bean;

        User(String name) throws Exception
        {
            LiveSession.App window = new LiveSession.App();
            ModularApp app = (ModularApp) Proxy.newProxyInstance(ModularApp.class.getClassLoader(),
                new Class[] { ModularApp.class }, (proxy, method, args) -> {
                    // Logs every call, whatever its method, before forwarding it to the window.
                    asked.add(new Object[] { method.getName(), args });
                    return method.invoke(window.app, args);
                });
            JFrame frame = new JFrame();
            frames.add(frame);
            module.configure(member, frame);
            module.install(app);
            bean = (CaptionBean) module.getComponent();
            session.join(member, name);
            // The module is started only after the member has joined.
            module.start();
        }

        /** The last argument given at index i of the last call of the window's method. */
        Object last(String method, int i)
        {
            synchronized (asked) {
                // Scans from the newest entry, so the latest call of that method wins; it returns
                // null if the method was never called.
                for (int n = asked.size() - 1; n >= 0; n--) {
                    if (asked.get(n)[0].equals(method)) {
                        return ((Object[]) asked.get(n)[1])[i];
                    }
                }
            }
            return null;
        }

        /** Waits for the module to show the menu item of that text, then clicks it. */
        void click(String text) throws Exception
        {
            AbstractButton[] item = new AbstractButton[1];
            await(() -> {
                synchronized (asked) {
                    for (Object[] call : asked) {
                        Object[] a = (Object[]) call[1];
                        // Index 3 is the item and index 4 the visibility flag. Reading all calls
                        // in order leaves the latest state, so an item later hidden is set back to
                        // null and waited for again.
                        if (call[0].equals("setInterfaceItemVisible") && a[3] instanceof AbstractButton
                            && ((AbstractButton) a[3]).getText().equals(text)) {
                            item[0] = Boolean.TRUE.equals(a[4]) ? (AbstractButton) a[3] : null;
                        }
                    }
                }
                return item[0] != null;
            });
            SwingUtilities.invokeAndWait(() -> item[0].doClick());
        }

        /** Types on the caption pane, as the keyboard does. */
        void type(String text) throws Exception
        {
            // The caption pane is the first JTextPane in the bean.
            JTextPane pane = part(bean, JTextPane.class, 0);
            SwingUtilities.invokeAndWait(() -> {
                for (char c : text.toCharArray()) {
                    for (KeyListener l : pane.getKeyListeners()) {
                        // Only keyTyped reaches the listeners, once per character, so '\b' and
                        // '\n' arrive as typed characters. The whole string is sent in one
                        // event-thread task.
                        l.keyTyped(new KeyEvent(pane, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
                    }
                }
            });
        }

        String shown() throws Exception
        {
            String[] text = new String[1];
            JTextPane pane = part(bean, JTextPane.class, 0);
            // The text is read on the event thread.
            SwingUtilities.invokeAndWait(() -> text[0] = pane.getText());
            return text[0];
        }
    }

    /** The n-th component of that type in the container, in depth-first order. */
    static <T> T part(Container c, Class<T> type, int n)
    {
        List<Component> found = new ArrayList<Component>();
        collect(c, type, found);
        // found.get(n) throws if there are fewer than n + 1 matches.
        return type.cast(found.get(n));
    }

    private static void collect(Container c, Class<?> type, List<Component> found)
    {
        // A matching container is added before its own children, giving depth-first pre-order.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(child);
            }
            if (child instanceof Container) {
                collect((Container) child, type, found);
            }
        }
    }

    @After
    public void tearDown()
    {
        session.end();
        for (JFrame f : frames) {
            f.dispose();
        }
    }

    /** The chair gives the users caption access by clicking them in the caption column. */
    private void giveAccess(User chair, User... to) throws Exception
    {
        chair.click("Caption Access Column");
        // The column is index 1 of the setColumnVisible call that the click caused.
        ParticipantInfoColumn column = (ParticipantInfoColumn) chair.last("setColumnVisible", 1);
        // The column is given the chair's client list and a listener that does nothing before any
        // click is handled.
        column.addListeners(chair.member.getClientList(), e -> {});
        for (User u : to) {
            // Each user is looked up in the chair's list by address, so the click hits the same
            // member the server knows.
            SwingUtilities.invokeAndWait(() ->
                column.handleClick(chair.member.getClientList().get(u.member.getAddress()), true));
        }
    }

    @Test
    public void chairGivenAccessTypesCaptionsThatOthersShow() throws Exception
    {
        User alice = new User("Alice");
        User bob = new User("Bob");
        giveAccess(alice, alice);
        alice.click("Send Captions");
        // Bob's module must report captions available before he asks to show them.
        await(() -> bob.bean.isAvailable());
        bob.click("Show Captions");
        await(() -> bob.shown().contains("Showing captions from Alice."));

        alice.type("Hellp");
        await(() -> bob.shown().endsWith("Hellp"));
        // a backspace in a later send takes back what was sent before; one in the same send never leaves
        alice.type("\bo clasx\bs\nbye");
        await(() -> bob.shown().endsWith("Hello class\nbye"));
        // Passing the text as the message shows the actual pane text if the check fails.
        assertTrue(alice.shown(), alice.shown().endsWith("Hello class\nbye"));
    }

    @Test
    public void viewerPicksTheSourceAndFontSizeAndSavesTheCaptions() throws Exception
    {
        User alice = new User("Alice");
        User bob = new User("Bob");
        User carol = new User("Carol");
        giveAccess(alice, alice, carol);
        bob.click("Show Captions");
        alice.click("Send Captions");
        await(() -> bob.shown().contains("Showing captions from Alice."));
        carol.click("Send Captions");
        JComboBox<?> preference = part(bob.bean, JComboBox.class, 1);
        // The source choice is the second combo box. Once both captioners are sending, it is
        // expected to hold three entries.
        await(() -> preference.getItemCount() == 3);

        SwingUtilities.invokeAndWait(() -> preference.setSelectedItem("Carol"));
        await(() -> bob.shown().endsWith("Showing captions from Carol.\n"));
        alice.type("words of Alice");
        carol.type("words of Carol");
        await(() -> bob.shown().endsWith("words of Carol"));
        // Once Carol is chosen, Alice's words are not shown to Bob even though both typed.
        assertFalse(bob.shown(), bob.shown().contains("words of Alice"));

        JComboBox<?> fontSize = part(bob.bean, JComboBox.class, 0);
        SwingUtilities.invokeAndWait(() -> fontSize.setSelectedItem("14"));
        assertEquals(14, part(bob.bean, JTextPane.class, 0).getFont().getSize());
        Properties props = new Properties();
        // With the prefix "c", the font size and show setting are saved as "c.fontSize" and
        // "c.showCaptions".
        bob.module.savePersistentProperties(props, "c");
        assertEquals("14", props.getProperty("c.fontSize"));
        assertEquals("true", props.getProperty("c.showCaptions"));

        // saved with the text filter chosen: ".txt" is added to the name
        SwingUtilities.invokeLater(() -> bob.bean.saveBtn.doClick());
        JFileChooser[] chooser = new JFileChooser[1];
        await(() -> (chooser[0] = (JFileChooser) LiveSession.find(JFileChooser.class)) != null);
        SwingUtilities.invokeAndWait(() -> {
            chooser[0].setFileFilter(chooser[0].getChoosableFileFilters()[1]);
            chooser[0].setSelectedFile(new File(tmp.getRoot(), "class"));
            chooser[0].approveSelection();
        });
        File saved = new File(tmp.getRoot(), "class.txt");
        // the file is there before its text is written
        await(() -> saved.exists()
            && new String(Files.readAllBytes(saved.toPath())).endsWith("Showing captions from Carol.\nwords of Carol"));
    }
}
