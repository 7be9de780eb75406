package com.dormelio.groupware.whiteboard.module.ui;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.WhiteboardBean;
import com.dormelio.groupware.whiteboard.module.WhiteboardModule;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Alice joins a session on the stand-in server with the Whiteboard module loaded as the window
 * loads it: its canvas shows, new screens come from the New Screen dialog, the navigator moves
 * between them, and the dialog refuses a bad size or an empty name with its message. Runs under
 * Xvfb.
 */
public class WhiteboardScreensTest
{
    private LiveSession session;
    private final JFrame frame = new JFrame();
    private final LiveSession.App app = new LiveSession.App();
    private WhiteboardBean bean;
    private ControllerPane controller;

    static class Loaded extends WhiteboardModule
    {
        WhiteboardBean bean()
        {
            return (WhiteboardBean) getBean();
        }
    }

    @Before
    public void setUp() throws Exception
    {
        session = new LiveSession(null);
        LiveSession.Member alice = new LiveSession.Member();
        Loaded module = new Loaded();
        SwingUtilities.invokeAndWait(() -> {
            module.configure(alice, frame);
            module.install(app.app);
        });
        session.join(alice, "Alice");
        bean = module.bean();
        SwingUtilities.invokeAndWait(() -> {
            module.start();
            frame.getContentPane().add(bean);
            frame.setSize(800, 700);
            frame.setVisible(true);
        });
        controller = bean.getController();
    }

    @After
    public void tearDown()
    {
        session.end();
        frame.dispose();
    }

    private String screen() throws Exception
    {
        String[] name = new String[1];
        SwingUtilities.invokeAndWait(() -> name[0] = controller.getScreen().getScreenName());
        return name[0];
    }

    private NewScreenDialog newScreenDialog() throws Exception
    {
        SwingUtilities.invokeLater(() -> controller.postNewScreenDialog(bean,
            new ScreenModel[] {controller.getScreen()}));
        NewScreenDialog[] d = new NewScreenDialog[1];
        await(() -> (d[0] = (NewScreenDialog) LiveSession.find(NewScreenDialog.class)) != null);
        return d[0];
    }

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

    private static void clickOk(NewScreenDialog d)
    {
        SwingUtilities.invokeLater(() -> d.getRootPane().getDefaultButton().doClick());
    }

    @Test
    public void loadsWithItsCanvasOnTheFirstScreen() throws Exception
    {
        assertNotNull(controller.getCanvas());
        await(() -> controller.getCanvas().isShowing());
        assertTrue(controller.getScreen().getScreenSize().width > 0);
        assertEquals("Screen 1", screen());
    }

    @Test
    public void newScreensAreMadeAndNavigated() throws Exception
    {
        NewScreenDialog d = newScreenDialog();
        clickOk(d);
        await(() -> !d.isShowing());
        await(() -> controller.getScreen().getRoot().getChildCount() == 2);

        NavigatorPane nav = (NavigatorPane) LiveSession.find(NavigatorPane.class);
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
        SwingUtilities.invokeAndWait(() -> ((JTextField) named(d, "width")).setText("5"));
        clickOk(d);
        String asked = LiveSession.answer(JOptionPane.CANCEL_OPTION);
        assertTrue(asked, asked.length() > 0);

        SwingUtilities.invokeAndWait(() -> ((JTextField) named(d, "width")).setText("640"));
        SwingUtilities.invokeLater(() -> d.screenNameTable.setValueAt("", 0, 1));
        String told = LiveSession.answer(JOptionPane.OK_OPTION);
        assertTrue(told, told.length() > 0);
        assertEquals(1, controller.getScreen().getRoot().getChildCount());
    }
}
