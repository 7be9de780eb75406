/*
 * Runs the Whiteboard module inside a live session and checks its screens through the Swing UI.
 * setUp builds the session, then configures and installs the module on the event thread before
 * Alice joins, and after joining starts the module and shows its bean in an 800x700 frame;
 * tearDown ends the session and disposes the frame. Tests queue UI calls on the event thread:
 * invokeAndWait when the next step needs the result, and invokeLater when the call opens a dialog
 * or message box that the test then finds or answers. LiveSession.await polls until the expected
 * state appears, and small helpers find components by name or type and read the current screen's
 * name.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.WhiteboardBean;
import com.dormelio.groupware.whiteboard.module.WhiteboardModule;

import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.module.ui.keyboard.KeyBoard;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavCutAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ScreenPropertiesAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ScreenPropertiesDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import javax.swing.tree.TreePath;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Alice joins a session on the stand-in server with the Whiteboard module loaded as the window
 * loads it: its canvas shows, new screens come from the New Screen dialog, the navigator moves
 * between them, and the dialog refuses a bad size or an empty name with its message; the chair
 * makes a screen group, changes a screen's properties and deletes the group; a double-clicked
 * name in Screen Properties is selected, so typing replaces it; keys, the title
 * combo and the go-to panel navigate; the command-line options are read, the scale buttons scale
 * and the on-screen keyboard shows and hides. Runs under Xvfb.
 */
public class WhiteboardScreensTest
{
    private LiveSession session;
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own frame and app.
     */
    private final JFrame frame = new JFrame();
    private final LiveSession.App app = new LiveSession.App();
    private WhiteboardBean bean;
    private ControllerPane controller;
    private WhiteboardModule module;

    @Before
    public void setUp() throws Exception
    {
        // A new session for every test, ended again in tearDown.
        session = new LiveSession(null);
        LiveSession.Member alice = new LiveSession.Member();
        module = new WhiteboardModule();
        // Configuring with Alice and the frame and installing into the app both happen on the
        // event thread and before the join below.
        SwingUtilities.invokeAndWait(() -> {
            module.configure(alice, frame);
            module.install(app.app);
        });
        session.join(alice, "Alice");
        // The component is read only after install, and the cast expects a WhiteboardBean.
        bean = (WhiteboardBean) module.getComponent();
        // Starting the module, adding the bean and showing the frame run as one event-thread step,
        // so the frame first paints with the bean already inside.
        SwingUtilities.invokeAndWait(() -> {
            module.start();
            frame.getContentPane().add(bean);
            frame.setSize(800, 700);
            frame.setVisible(true);
        });
        // Read once after start; every test works through this one controller.
        controller = bean.getController();
    }

    @After
    public void tearDown()
    {
        session.end();
        frame.dispose();
    }

    /**
     * The one-element array lets the lambda hand the name back, because locals captured by a
     * lambda must be effectively final.
     */
    private String screen() throws Exception
    {
        String[] name = new String[1];
        SwingUtilities.invokeAndWait(() -> name[0] = controller.getScreen().getScreenName());
        return name[0];
    }

    /**
     * Posts the dialog with invokeLater so this thread is free to poll; the array holds only the
     * current screen. The helper returns once LiveSession.find sees a NewScreenDialog.
     */
    private NewScreenDialog newScreenDialog() throws Exception
    {
        SwingUtilities.invokeLater(() -> controller.postNewScreenDialog(bean,
            new ScreenModel[] {controller.getScreen()}));
        NewScreenDialog[] d = new NewScreenDialog[1];
        await(() -> (d[0] = (NewScreenDialog) LiveSession.find(NewScreenDialog.class)) != null);
        return d[0];
    }

    /**
     * Depth-first search that checks each child's own name before descending into it, so a match
     * higher up wins over one nested deeper; returns null when nothing matches.
     */
    private static Component named(Container c, String name)
    {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName())) {
                return child;
            }
            Component found = child instanceof Container ? named((Container) child, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Pressing the root pane's default button runs the dialog's OK path; it is queued so the test
     * thread can answer any message box it raises.
     */
    private static void clickOk(NewScreenDialog d)
    {
        SwingUtilities.invokeLater(() -> d.getRootPane().getDefaultButton().doClick());
    }

    @Test
    public void loadsWithItsCanvasOnTheFirstScreen() throws Exception
    {
        assertNotNull(controller.getCanvas());
        await(() -> controller.getCanvas().isShowing());
        // A positive width shows that the first screen has a real size.
        assertTrue(controller.getScreen().getScreenSize().width > 0);
        assertEquals("Screen 1", screen());
    }

    @Test
    public void newScreensAreMadeAndNavigated() throws Exception
    {
        NewScreenDialog d = newScreenDialog();
        clickOk(d);
        await(() -> !d.isShowing());
        // With the default values, OK adds one screen, so the root ends up with two children.
        await(() -> controller.getScreen().getRoot().getChildCount() == 2);

        NavigatorPane nav = (NavigatorPane) LiveSession.find(NavigatorPane.class);
        // The navigator handlers are called directly with a null event; with two screens first,
        // next, prev and last alternate between Screen 1 and Screen 2.
        SwingUtilities.invokeAndWait(() -> nav.firstButton_actionPerformed(null));
        assertEquals("Screen 1", screen());
        SwingUtilities.invokeAndWait(() -> nav.nextButton_actionPerformed(null));
        assertEquals("Screen 2", screen());
        SwingUtilities.invokeAndWait(() -> nav.prevButton_actionPerformed(null));
        assertEquals("Screen 1", screen());
        SwingUtilities.invokeAndWait(() -> nav.lastButton_actionPerformed(null));
        assertEquals("Screen 2", screen());
    }

    @Test
    public void aBadSizeOrAnEmptyNameGetsTheDialogsMessage() throws Exception
    {
        NewScreenDialog d = newScreenDialog();
        // A width of 5 is the bad value; the field is found by its component name "width".
        SwingUtilities.invokeAndWait(() -> ((JTextField) named(d, "width")).setText("5"));
        clickOk(d);
        // Answering CANCEL leaves the dialog open. The returned text is checked only for being
        // non-empty and is also used as the assert message.
        String asked = LiveSession.answer(JOptionPane.CANCEL_OPTION);
        assertTrue(asked, asked.length() > 0);

        // The width is made valid again, so the next message can only come from the empty name.
        SwingUtilities.invokeAndWait(() -> ((JTextField) named(d, "width")).setText("640"));
        // Row 0, column 1 of the name table is cleared; this is queued with invokeLater because it
        // raises the message answered on the next line.
        SwingUtilities.invokeLater(() -> d.screenNameTable.setValueAt("", 0, 1));
        String told = LiveSession.answer(JOptionPane.OK_OPTION);
        assertTrue(told, told.length() > 0);
        // Both refusals together must leave the root with its single screen.
        assertEquals(1, controller.getScreen().getRoot().getChildCount());
    }

    @Test
    public void aBadCountIsForgottenWhenTheDialogOpensAgain() throws Exception
    {
        NewScreenDialog d = newScreenDialog();
        // The count field is private, so reflection reads it from the dialog instance.
        java.lang.reflect.Field f = NewScreenDialog.class.getDeclaredField("numberOfScreensText");
        f.setAccessible(true);
        JTextField count = (JTextField) f.get(d);
        SwingUtilities.invokeAndWait(() -> count.setText("0"));
        // postActionEvent fires the field's action listeners the way Enter would, and that makes
        // the count 0 get its message.
        SwingUtilities.invokeLater(count::postActionEvent);
        LiveSession.answer(JOptionPane.OK_OPTION);
        SwingUtilities.invokeAndWait(() -> d.setVisible(false));

        // Reopening returns the same dialog object, which is why the old value could persist. OK
        // then makes exactly one screen, showing that the 0 was not kept.
        assertTrue(d == newScreenDialog());
        clickOk(d);
        await(() -> controller.getScreen().getRoot().getChildCount() == 2);
    }

    @Test
    public void discardingABadSizeOnOkMakesNoScreen() throws Exception
    {
        NewScreenDialog d = newScreenDialog();
        SwingUtilities.invokeAndWait(() -> ((JTextField) named(d, "width")).setText("5"));
        clickOk(d);
        // YES here discards the bad size and closes the dialog.
        LiveSession.answer(JOptionPane.YES_OPTION);
        await(() -> !d.isShowing());
        // The empty invokeAndWait waits until events already queued have run, so a screen made
        // late by OK would be counted.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, controller.getScreen().getRoot().getChildCount());
    }

    /**
     * Like named, but matches by class: a child of the given type is returned before its own
     * children are searched, and null comes back if no component matches.
     */
    private static Component first(Container c, Class<?> type)
    {
        for (Component child : c.getComponents()) {
            Component found = type.isInstance(child) ? child
                : child instanceof Container ? first((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Builds a new one-node path whose node wraps s, rather than the navigator's own node; the
     * actions below accept it because they take the screen from the user object.
     */
    private TreePath path(ScreenModel s)
    {
        DisplayNode node = new DisplayNode();
        node.setUserObject(s);
        return new TreePath(node);
    }

    @Test
    public void theChairMakesAScreenGroupThenRenamesAndResizesItsScreenAndDeletesTheGroup() throws Exception
    {
        // navNewMenu is private; item 1 of that menu makes a screen group, and the test waits
        // until it is enabled before clicking.
        java.lang.reflect.Field f = ControllerPane.class.getDeclaredField("navNewMenu");
        f.setAccessible(true);
        JMenuItem group = ((JMenu) f.get(controller)).getItem(1);
        await(group::isEnabled);
        SwingUtilities.invokeLater(group::doClick);
        // Types the group name into the prompt that the menu item opens.
        LiveSession.type("Lecture");
        ScreenRoot[] root = new ScreenRoot[1];
        await(() -> {
            // The walk runs on the test thread while the event thread may change the model, so it
            // holds the data model's monitor during the iteration.
            synchronized (bean.getContext().getDataModel()) {
                for (java.util.Iterator i = bean.getContext().getDataModel().getRoot().iterateScreens(); i.hasNext(); ) {
                    Object g = i.next();
                    // On each poll root[0] ends up as the last group named Lecture, and it stays
                    // set between polls.
                    if (g instanceof ScreenRoot && "Lecture".equals(((ScreenRoot) g).getScreenName())) {
                        root[0] = (ScreenRoot) g;
                    }
                }
                // A new group is expected to hold exactly one screen, and that screen is the one
                // renamed below.
                return root[0] != null && root[0].getScreenCount() == 1;
            }
        });
        ScreenModel made = (ScreenModel) root[0].getChildAt(0);

        SwingUtilities.invokeLater(() -> new ScreenPropertiesAction(bean.getContext(), null,
            new TreePath[] {path(made)}).actionPerformed(null));
        ScreenPropertiesDialog[] d = new ScreenPropertiesDialog[1];
        await(() -> (d[0] = (ScreenPropertiesDialog) LiveSession.find(ScreenPropertiesDialog.class)) != null);
        // Width and name are changed in one event-thread step, before OK is pressed.
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) named(d[0], "width")).setText("500");
            ((JTable) first(d[0], JTable.class)).setValueAt("Summary", 0, 1);
        });
        SwingUtilities.invokeLater(() -> d[0].getRootPane().getDefaultButton().doClick());
        // Waits until the name and the width have both reached the model.
        await(() -> "Summary".equals(made.getScreenName()) && made.getScreenSize().width == 500);

        // Cutting the group's path removes the group together with its screen.
        SwingUtilities.invokeAndWait(() -> NavCutAction.cutScreens(new TreePath[] {path(root[0])}, bean.getContext(), false));
        // Deleting the group marks its screen deleted and detaches the group from its parent.
        await(() -> made.isDeleted() && root[0].getParent() == null);
    }

    @Test
    public void aDoubleClickedNameInScreenPropertiesIsSelectedSoTypingReplacesIt() throws Exception
    {
        ScreenModel one = controller.getScreen();
        SwingUtilities.invokeLater(() -> new ScreenPropertiesAction(bean.getContext(), null,
            new TreePath[] {path(one)}).actionPerformed(null));
        ScreenPropertiesDialog[] d = new ScreenPropertiesDialog[1];
        await(() -> (d[0] = (ScreenPropertiesDialog) LiveSession.find(ScreenPropertiesDialog.class)) != null);
        JTable table = (JTable) first(d[0], JTable.class);
        SwingUtilities.invokeAndWait(() -> {
            // Cell (0,1) is the name column; the press points sit 5 and 3 pixels inside its
            // top-left corner.
            java.awt.Rectangle cell = table.getCellRect(0, 1, true);
            // Two press and release pairs with click counts 1 and 2 make a double-click as the
            // table sees it; each press carries the button-1 down mask and each release carries
            // none.
            for (int clicks = 1; clicks <= 2; clicks++) {
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, cell.x + 5, cell.y + 3, clicks, false, MouseEvent.BUTTON1));
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, cell.x + 5, cell.y + 3, clicks, false, MouseEvent.BUTTON1));
            }
        });
        JTextField[] name = new JTextField[1];
        // getEditorComponent stays null until editing starts; the test passes only when the whole
        // old name, "Screen 1", is selected in the editor.
        await(() -> (name[0] = (JTextField) table.getEditorComponent()) != null && "Screen 1".equals(name[0].getSelectedText()));
        SwingUtilities.invokeAndWait(() -> {
            for (char c : "Summary".toCharArray()) {
                // KEY_TYPED events with VK_UNDEFINED and a character are how Swing text fields
                // receive typed text, so each character replaces the selection and is then
                // appended.
                name[0].dispatchEvent(new KeyEvent(name[0], KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
            }
        });
        SwingUtilities.invokeLater(() -> d[0].getRootPane().getDefaultButton().doClick());
        await(() -> "Summary".equals(one.getScreenName()));
    }

    @Test
    public void keysTheTitleComboAndTheGoToPanelNavigate() throws Exception
    {
        ScreenModel one = controller.getScreen();
        ScreenModel group = (ScreenModel) one.getParent();
        ScreenModel[] s = new ScreenModel[2];
        SwingUtilities.invokeAndWait(() -> {
            // "Two" goes at the end of the group (index -1) and "Topic" becomes a child of Screen
            // 1, so the keys and the go-to panel have separate targets.
            s[0] = ActionUtilities.createScreen("Two", bean.getContext(), null, group, -1, false);
            s[1] = ActionUtilities.createScreen("Topic", bean.getContext(), null, one, -1, false);
        });
        NavigatorPane nav = (NavigatorPane) LiveSession.find(NavigatorPane.class);
        // End and Page Down must reach "Two"; Home and Page Up must come back to "Screen 1"; the
        // nested "Topic" is never the target of these keys.
        for (int key : new int[] {KeyEvent.VK_END, KeyEvent.VK_HOME, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_PAGE_UP}) {
            Thread.sleep(300);
            // Key events go straight to the navigator's keyEvent as KEY_RELEASED.
            SwingUtilities.invokeAndWait(() -> nav.keyEvent(new KeyEvent(nav, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED)));
            String want = key == KeyEvent.VK_END || key == KeyEvent.VK_PAGE_DOWN ? "Two" : "Screen 1";
            await(() -> want.equals(screen()));
        }
        NavigatorPane.NavComboBox combo = (NavigatorPane.NavComboBox) first(nav, NavigatorPane.NavComboBox.class);
        // The popup is opened before the item is picked, the way a user picks from the combo.
        SwingUtilities.invokeAndWait(() -> combo.setPopupVisible(true));
        SwingUtilities.invokeAndWait(() -> combo.setSelectedItem(s[0]));
        await(() -> "Two".equals(screen()));
        SwingUtilities.invokeAndWait(() -> nav.firstButton_actionPerformed(null));
        await(() -> "Screen 1".equals(screen()));

        // The topic button is clicked again on every poll until a GoToPanel can be found.
        await(() -> {
            SwingUtilities.invokeAndWait(() -> nav.topicButton_actionPerformed(null));
            return LiveSession.find(GoToPanel.class) != null;
        });
        GoToPanel go = (GoToPanel) LiveSession.find(GoToPanel.class);
        // The panel's first item leads to the nested "Topic" screen.
        SwingUtilities.invokeAndWait(() -> ((JMenuItem) go.getComponent(0)).doClick());
        await(() -> "Topic".equals(screen()));
    }

    /**
     * Reads a private button field of the controller by its name; a wrong name throws
     * NoSuchFieldException.
     */
    private AbstractButton button(String field) throws Exception
    {
        java.lang.reflect.Field f = ControllerPane.class.getDeclaredField(field);
        f.setAccessible(true);
        return (AbstractButton) f.get(controller);
    }

    private void click(String field) throws Exception
    {
        AbstractButton b = button(field);
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /**
     * true reads the X scale and false the Y scale; both are read on the event thread.
     */
    private double scale(boolean x) throws Exception
    {
        double[] v = new double[1];
        SwingUtilities.invokeAndWait(() -> v[0] = x ? bean.getContext().getScaleX() : bean.getContext().getScaleY());
        return v[0];
    }

    @Test
    public void theOptionsAreReadAndTheScaleButtonsAndOnScreenKeyboardWork() throws Exception
    {
        for (String arg : new String[] {"-autoscale", "-scaleButtons", "-nofollow"}) {
            // These three flags take no value, so each gets an empty iterator and must be
            // accepted.
            assertTrue(arg, module.checkArgument(arg, Arrays.asList().iterator()));
        }
        assertTrue(module.checkArgument("-palette", Arrays.asList("extra.jar").iterator()));
        // The assertion failure is an AssertionError, not a RuntimeException, so the catch cannot
        // hide a preload that was wrongly accepted.
        try {
            module.checkArgument("-preload", Arrays.asList("/no/such.wbd").iterator());
            assertTrue("a missing preload file is refused", false);
        } catch (RuntimeException refused) {
        }
        // The checks from here to the button wait show the effects of -autoscale, -nofollow and
        // -scaleButtons.
        assertTrue(controller.getAutoScale());
        await(() -> !controller.isFollowInstructorSelected());
        await(() -> button("fillWidth").isShowing());
        // A wide, short frame makes fill-screen stretch X more than Y, and that is what the next
        // wait checks.
        SwingUtilities.invokeAndWait(() -> frame.setSize(1100, 500));
        click("fillScreen");
        await(() -> scale(true) > scale(false));
        // Example: if fill-screen gives sx 1.5 and sy 0.8, fill-width waits for equal scales above
        // 0.8, and fill-page waits for both to be 0.8.
        double sx = scale(true), sy = scale(false);
        click("fillWidth");
        await(() -> scale(true) == scale(false) && scale(true) > Math.min(sx, sy));
        click("fillPage");
        await(() -> scale(true) == Math.min(sx, sy) && scale(false) == Math.min(sx, sy));
        // No scale turns auto-scaling off and puts both scales back to 1.0.
        click("noScale");
        await(() -> !controller.getAutoScale() && scale(true) == 1.0 && scale(false) == 1.0);

        // The keyboard button is waited for only after one-button operation is switched on.
        SwingUtilities.invokeAndWait(() -> controller.enableOneButtonOperation(true));
        await(() -> button("keyboardButton").isShowing());
        // The same button shows the KeyBoard and then hides it again.
        click("keyboardButton");
        await(() -> LiveSession.find(KeyBoard.class) != null);
        click("keyboardButton");
        await(() -> LiveSession.find(KeyBoard.class) == null);
    }
}
