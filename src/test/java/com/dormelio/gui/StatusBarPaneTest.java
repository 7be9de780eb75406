/*
 * Puts a StatusBarPane over a plain panel in a frame and posts mouse moves onto the system event
 * queue, checking that the bar's visibility follows the pointer in mode 2 and stays off in mode 1.
 * Every Swing call that builds or disposes the frame runs on the event thread through
 * invokeAndWait. The frame field is set inside that runnable and read again by tearDown.
 */
package com.dormelio.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.Test;

public class StatusBarPaneTest
{
    private JFrame frame;

    @After
    public void tearDown() throws Exception
    {
        // Disposal goes through the event thread, like the frame's construction.
        EventQueue.invokeAndWait(new Runnable()
        {
            public void run()
            {
                frame.dispose();
            }
        });
    }

    /**
     * Posts a MOUSE_MOVED at x 150 and the given y, in the content panel's coordinates. The empty
     * invokeAndWait that follows is queued behind that event, so when it returns the move has been
     * dispatched and its effect can be asserted.
     */
    private void moveTo(final JPanel content, int y) throws Exception
    {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(content,
            MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 150, y, 0, false));
        EventQueue.invokeAndWait(new Runnable()
        {
            public void run()
            {
            }
        });
    }

    /**
     * The application-sharing view: in mode 2 the bar shows while the mouse is at the top edge of
     * the view and hides when it leaves; in mode 1 it never shows.
     */
    @Test
    public void barFollowsTheMouseInMode2AndStaysHiddenInMode1() throws Exception
    {
        final JPanel content = new JPanel();
        final StatusBarPane.StatusBar bar = new StatusBarPane.StatusBar(0, 3);
        bar.add(new JButton("x"));
        final StatusBarPane pane = new StatusBarPane(content, bar, 0);
        EventQueue.invokeAndWait(new Runnable()
        {
            public void run()
            {
                frame = new JFrame();
                frame.getContentPane().add(pane);
                frame.setSize(300, 200);
                frame.setVisible(true);
                // The mode is switched only after the frame is showing, so the bar starts hidden
                // before the first move.
                pane.setShowMode(2);
            }
        });

        assertFalse(bar.isVisible());
        moveTo(content, 1);
        assertTrue(bar.isVisible());
        // The last pixel row still inside the bar's height keeps the bar shown.
        moveTo(content, bar.getHeight() - 1);
        assertTrue(bar.isVisible());
        // At y 120, in a frame 200 high, the pointer is well below the bar.
        moveTo(content, 120);
        assertFalse(bar.isVisible());

        pane.setShowMode(1);
        // The same move that showed the bar in mode 2 leaves it hidden here.
        moveTo(content, 1);
        assertFalse(bar.isVisible());
    }
}
