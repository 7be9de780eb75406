package com.dormelio.groupware.whiteboard;

import java.util.Enumeration;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/**
 * The look of the whiteboard's flat buttons: a plain border that is raised while the mouse is
 * over the button and lowered while it is selected.
 */
public class ButtonBehaviour
{
    public static final Border normalBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    static final Border raisedBorder = BorderFactory.createRaisedBevelBorder();
    static final Border loweredBorder = BorderFactory.createLoweredBevelBorder();

    public void setButtonBehaviour(final AbstractButton button, Border border, boolean focusable)
    {
        button.setBorder(border);
        button.setFocusable(focusable);
        button.setRolloverEnabled(true);
        button.getModel().addChangeListener(new javax.swing.event.ChangeListener()
        {
            public void stateChanged(javax.swing.event.ChangeEvent e)
            {
                showBehaviour(button);
            }
        });
    }

    /** Shows the button's state in its border. */
    public static void showBehaviour(AbstractButton button)
    {
        if (button.isSelected() || button.getModel().isPressed())
            button.setBorder(loweredBorder);
        else if (button.getModel().isRollover() && button.isEnabled())
            button.setBorder(raisedBorder);
        else
            button.setBorder(normalBorder);
    }

    public static void showBehaviours(ButtonGroup group)
    {
        for (Enumeration e = group.getElements(); e.hasMoreElements(); )
            showBehaviour((AbstractButton)e.nextElement());
    }
}
