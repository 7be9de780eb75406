/*
 * Makes a button repeat its action while held. A change listener on the button model starts a
 * Swing timer when the model becomes pressed and stops it on release. The timer fires first after
 * DELAY and then every RATE, raising an action event each time.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.Timer;

/**
 * A button that, held down, fires its action again and again (after a delay, then at a rate).
 */
public class TimedButton
    extends JButton
{
    static final int DELAY = 500;
    /**
     * In milliseconds: a button held for one second fires at 500, 650, 800 and 950 ms, plus the
     * usual click on release.
     */
    static final int RATE = 150;

    private Timer timer = new Timer(RATE, new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            // Checked at each tick, so a button that is disabled while held stops its own timer.
            if (getModel().isPressed() && isEnabled())
                fireActionPerformed(new ActionEvent(TimedButton.this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
            else
                timer.stop();
        }
    });

    public TimedButton(Icon icon)
    {
        super(icon);
        timer.setInitialDelay(DELAY);
        getModel().addChangeListener(new javax.swing.event.ChangeListener()
        {
            public void stateChanged(javax.swing.event.ChangeEvent e)
            {
                // The isRunning check stops other model changes during a press, such as arming,
                // from restarting the timer and its initial delay.
                if (getModel().isPressed() && !timer.isRunning())
                    timer.start();
                else if (!getModel().isPressed())
                    timer.stop();
            }
        });
    }
}
