package com.dormelio.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Gives a button the flat tool-bar look: its border and background are only
 * painted while the mouse is over it, while it is pressed, or while it is
 * selected.
 */
public class RollOverBehavior implements ChangeListener
{
    /**
     * The listener is stateless, so one instance serves every button.
     */
    private static final RollOverBehavior behavior = new RollOverBehavior();

    private RollOverBehavior()
    {
    }

    /**
     * Install the roll-over behaviour on a button.
     *
     * @param button the button to alter.
     */
    public static void install(AbstractButton button)
    {
        button.setRolloverEnabled(true);
        button.addChangeListener(behavior);
        update(button);
    }

    /**
     * Follows the button model's roll-over, pressed and selected states.
     *
     * @param e the change event of the button.
     */
    public void stateChanged(ChangeEvent e)
    {
        update((AbstractButton) e.getSource());
    }

    private static void update(AbstractButton button)
    {
        ButtonModel model = button.getModel();
        boolean raised = model.isRollover() || model.isPressed() || model.isSelected();

        if (button.isBorderPainted() != raised)
            button.setBorderPainted(raised);
        if (button.isContentAreaFilled() != raised)
            button.setContentAreaFilled(raised);
    }
}
