/*
 * Drives the direct-message module through two live windows, Alice's and Bob's, each built by
 * Window.join. The module is installed through a proxy app that also copies its menu items into a
 * Tools menu, its pane is shown in a frame, and the pane's controls are found by walking the
 * component tree. Tests choose a target in the send-to box, type into the entry field and send
 * with Enter or the button, then poll each conversation's text until the expected lines arrive.
 * setUp gives Alice the floor, so her send-to box offers three targets, and marks her pane as
 * shown. Swing state is read and changed on the event thread through invokeAndWait.
 */
package com.dormelio.groupware.directmsg.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.jinx.ClientInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Alice (the chair, first to join) and Bob chat through the DirectMsg module in a session on the
 * stand-in server; each window holds the module's pane and its menu items. Runs under Xvfb.
 */
public class DirectMsgModuleTest
{
    private LiveSession session;
    private Window alice, bob;

    /** A main window as far as the module uses it: its menu items in a menu bar, and its pane. */
    static class Window
    {
        final DirectMsgModule module = new DirectMsgModule();
        final LiveSession.Member member = new LiveSession.Member();
        final JFrame frame = new JFrame();
        final JMenu menu = new JMenu("Tools");
        /**
         * These are filled in after install: the module's component, and inside it the
         * conversation pane, the Send button and two combo boxes, all set by find.
         */
        DirectMsgBean bean;
        JTextPane conversation;
        JButton send;
        /**
         * sendTo is the box whose model is a SendToModel; any other combo box is taken as the
         * filter.
         */
        JComboBox sendTo, filter;

        void join(LiveSession session, String name) throws Exception
        {
            // rest holds the real app, and the proxy below forwards every call to it.
            LiveSession.App rest = new LiveSession.App();
            module.configure(member, frame);
            module.install((ModularApp) Proxy.newProxyInstance(ModularApp.class.getClassLoader(),
                new Class[] { ModularApp.class }, (proxy, m, a) -> {
                    // Calls to addInterfaceItem whose second argument is 1 also put their fourth
                    // argument, the item, into this window's menu before passing through.
                    if (m.getName().equals("addInterfaceItem") && (Integer) a[1] == 1) {
                        menu.add((Component) a[3]);
                    }
                    return m.invoke(rest.app, a);
                }));
            // The component is cast to DirectMsgBean, whose message field, auxSelector and
            // listener methods the tests use directly.
            bean = (DirectMsgBean) module.getComponent();
            // The frame is built and searched on the event thread before joining, so send is
            // already set when the await below polls it.
            SwingUtilities.invokeAndWait(() -> {
                JMenuBar bar = new JMenuBar();
                bar.add(menu);
                frame.setJMenuBar(bar);
                frame.add(bean);
                frame.pack();
                frame.setVisible(true);
                find(bean);
            });
            session.join(member, name);
            // The window counts as ready once Send is enabled after joining.
            await(() -> send.isEnabled());
        }

        private void find(Component c)
        {
            // The walk is depth first, and a later match replaces an earlier one in the same
            // field.
            if (c instanceof JTextPane) conversation = (JTextPane) c;
            if (c instanceof JButton && "Send".equals(((JButton) c).getText())) send = (JButton) c;
            if (c instanceof JComboBox) {
                if (((JComboBox) c).getModel() instanceof SendToModel) sendTo = (JComboBox) c;
                else filter = (JComboBox) c;
            }
            if (c instanceof Container) {
                for (Component child : ((Container) c).getComponents()) find(child);
            }
        }

        String text() throws Exception
        {
            // A one-element array carries the text out of the lambda, which cannot assign to a
            // local.
            String[] text = new String[1];
            SwingUtilities.invokeAndWait(() -> {
                try {
                    text[0] = conversation.getDocument().getText(0, conversation.getDocument().getLength());
                } catch (Exception e) {
                    // getText declares BadLocationException, a checked exception the Runnable
                    // cannot throw, so it is wrapped.
                    throw new IllegalStateException(e);
                }
            });
            return text[0];
        }

        /** Types the text and sends it to the target with Enter, or with the button. */
        void say(String text, Object to, boolean enter) throws Exception
        {
            SwingUtilities.invokeAndWait(() -> {
                // A null target leaves the box at its current choice.
                if (to != null) sendTo.setSelectedItem(to);
                bean.message.setText(text);
                // Enter is sent as a raw KEY_PRESSED event to the entry field, so the field's own
                // key handling does the sending, as a typed key would.
                if (enter) bean.message.dispatchEvent(new KeyEvent(bean.message, KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
                else send.doClick();
            });
        }

        /** The menu item of the given text, in a submenu of the module's menus. */
        JMenuItem item(String sub, String text)
        {
            // Only one submenu level is searched: each JMenu whose text is sub, then its items;
            // null comes back if nothing matches.
            for (Component c : menu.getMenuComponents()) {
                if (c instanceof JMenu && ((JMenu) c).getText().equals(sub)) {
                    for (Component i : ((JMenu) c).getMenuComponents()) {
                        if (((JMenuItem) i).getText().equals(text)) return (JMenuItem) i;
                    }
                }
            }
            return null;
        }

        /** The pane shows (true) or is hidden (false) in its own container. */
        void shown(boolean on)
        {
            // The event goes through the module's own fire method, so the bean reacts as it would
            // to a report from the host window.
            module.fireModuleUIStatusListener(new ModuleUIStatusEvent(frame, 0, 1, 1, on));
        }
    }

    @Before
    public void setUp() throws Exception
    {
        session = new LiveSession(null);
        alice = new Window();
        alice.join(session, "Alice");
        bob = new Window();
        bob.join(session, "Bob");
        // the chair gives herself the floor, so she chooses whom she sends to
        alice.member.getClientList().getMyClient().setProperty("directMessagingFloor", Boolean.TRUE);
        // The tests pick three targets from this box: TO_ALL, TO_CHAIRS and Bob by name.
        await(() -> alice.sendTo.isEnabled() && alice.sendTo.getModel().getSize() == 3);
        // From here Alice's pane counts as shown, while Bob's stays hidden until a test shows it.
        alice.shown(true);
    }

    @After
    public void tearDown()
    {
        session.end();
        alice.frame.dispose();
        bob.frame.dispose();
    }

    @Test
    public void aliceSendsToAllToBobAndToTheModeratorsAndBobIsAlertedUntilHeLooks() throws Exception
    {
        SendToModel to = (SendToModel) alice.sendTo.getModel();
        // a change of theme gives the entry field the look's own keys; Enter still sends
        SwingUtilities.invokeAndWait(() -> SwingUtilities.updateComponentTreeUI(alice.frame));
        // The three sends mix Enter and the button, and in both conversations the chair's lines
        // carry the Moderator label.
        alice.say("hello all", to.TO_ALL, true);
        alice.say("just for you", "Bob", false);
        alice.say("note to moderators", to.TO_CHAIRS, true);
        await(() -> alice.text().contains("Moderator: note to moderators"));
        await(() -> bob.text().contains("Moderator: hello all") && bob.text().contains("Moderator: just for you"));
        // The note to moderators reaches Alice, who holds the chair, but not Bob.
        assertFalse(bob.text().contains("note to moderators"));
        // the server's welcome dates the start of Bob's conversation
        assertTrue(bob.text().startsWith("Joined at "));
        // While Bob's pane is hidden his count reads 2: hello all and just for you, not the
        // moderators' note.
        await(() -> "2".equals(bob.bean.auxSelector.getText()));

        bob.shown(true);
        // Once the pane is shown, the count drops back to 0.
        await(() -> "0".equals(bob.bean.auxSelector.getText()));

        // Bob without the floor writes to the moderators
        bob.say("a question", null, false);
        // Bob has no floor and no target chosen, yet his message lands in Alice's conversation
        // under his name.
        await(() -> alice.text().contains("Bob: a question"));
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception
    {
        alice.say("   ", null, true);
        alice.say("", null, false);
        alice.say("last", null, true);
        await(() -> bob.text().contains("last"));
        // Only last is sent, so Moderator: occurs once. split yields one more piece than there are
        // matches, so "Joined at … Moderator: last" gives 2 pieces, minus 1.
        assertEquals(1, bob.text().split("Moderator:").length - 1);
    }

    @Test
    public void smileysBecomeIcons() throws Exception
    {
        alice.say("hi :) bye", null, true);
        await(() -> bob.text().contains("bye"));
        StyledDocument doc = bob.conversation.getStyledDocument();
        // The icon sits right after "hi ", three characters past where that text starts, and the
        // :) text itself is gone from the document.
        int at = bob.text().indexOf("hi ") + 3;
        assertFalse(bob.text().contains(":)"));
        assertNotNull(StyleConstants.getIcon(doc.getCharacterElement(at).getAttributes()));
    }

    @Test
    public void theFilterShowsOnlyTheChosenMessages() throws Exception
    {
        alice.say("public news", null, true);
        alice.say("private word", "Bob", true);
        await(() -> bob.text().contains("private word"));
        // Changing the filter redraws the conversation: PRIVATE keeps only the line sent to Bob,
        // and PUBLIC only the line sent to all.
        SwingUtilities.invokeAndWait(() -> bob.filter.setSelectedItem(DirectMsgBean.PRIVATE));
        await(() -> !bob.text().contains("public news") && bob.text().contains("private word"));
        SwingUtilities.invokeAndWait(() -> bob.filter.setSelectedItem(DirectMsgBean.PUBLIC));
        await(() -> bob.text().contains("public news") && !bob.text().contains("private word"));
    }

    @Test
    public void theSelectionFilterGoesWhenTheSelectorDoes() throws Exception
    {
        // Every call on this selector answers with an empty ClientInfo array.
        ParticipantSelector none = (ParticipantSelector) Proxy.newProxyInstance(ParticipantSelector.class.getClassLoader(),
            new Class[] { ParticipantSelector.class }, (proxy, m, a) -> new ClientInfo[0]);
        SwingUtilities.invokeAndWait(() -> {
            // Event 1 installs a selector, so ALL_SELECTED can be chosen; event 2 with no selector
            // removes it, and the filter falls back to PRIVATE.
            bob.bean.participantSelectionChanged(new ParticipantSelectionEvent(this, 1, none));
            bob.filter.setSelectedItem(DirectMsgBean.ALL_SELECTED);
            bob.bean.participantSelectionChanged(new ParticipantSelectionEvent(this, 2, null));
        });
        assertEquals(DirectMsgBean.PRIVATE, bob.filter.getSelectedItem());
    }

    @Test
    public void theConversationIsSavedAsText() throws Exception
    {
        alice.say("keep this", null, true);
        await(() -> bob.text().contains("keep this"));
        File dir = Files.createTempDirectory("dm").toFile();
        // save opens a modal chooser, so it is queued with invokeLater, and the chooser is found
        // by polling for it.
        SwingUtilities.invokeLater(() -> bob.bean.save());
        JFileChooser[] chooser = new JFileChooser[1];
        await(() -> (chooser[0] = (JFileChooser) LiveSession.find(JFileChooser.class)) != null);
        SwingUtilities.invokeAndWait(() -> {
            chooser[0].setSelectedFile(new File(dir, "talk"));
            chooser[0].approveSelection();
        });
        // The file was chosen as talk and is written as talk.txt. Polling its length waits for the
        // write to finish.
        File saved = new File(dir, "talk.txt");
        await(() -> saved.length() > 0);
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("Moderator: keep this"));
    }

    @Test
    public void theTextSizeMenusResizeTheConversationAndTheEntry() throws Exception
    {
        alice.say("sized", null, true);
        await(() -> bob.text().contains("sized"));
        StyledDocument doc = bob.conversation.getStyledDocument();
        int at = bob.text().indexOf("sized");
        // Lines start at 12 points; Bigger then raises the text already shown by one point, to 13.
        assertEquals(12, StyleConstants.getFontSize(doc.getCharacterElement(at).getAttributes()));
        SwingUtilities.invokeAndWait(() -> bob.item("Conversation Text Size", "Bigger").doClick());
        await(() -> StyleConstants.getFontSize(doc.getCharacterElement(bob.text().indexOf("sized")).getAttributes()) == 13);

        JMenu size = (JMenu) bob.item("Message Entry Text Size", "Size");
        // The eleventh entry of the Size submenu sets the entry field to 20 points.
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) size.getMenuComponent(10)).doClick());
        assertEquals(20, bob.bean.message.getFont().getSize());
    }

    @Test
    public void ctrlMPutsTheCaretInTheEntryField() throws Exception
    {
        // Bob's window, brought to the front, has the focus on the filter
        SwingUtilities.invokeAndWait(() -> {
            bob.frame.toFront();
            // The focus starts on the filter, so the test shows that Ctrl+M moves it, not that the
            // entry already had it.
            bob.filter.requestFocus();
        });
        await(() -> bob.filter.isFocusOwner());
        // The key event goes through the root pane's bindings, as a key pressed anywhere in the
        // window would.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.processKeyBindings(new KeyEvent(bob.frame.getRootPane(),
            KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_M,
            KeyEvent.CHAR_UNDEFINED)));
        await(() -> bob.bean.message.isFocusOwner());
    }
}
