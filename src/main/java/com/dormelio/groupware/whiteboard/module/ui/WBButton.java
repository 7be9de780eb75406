/*
 * A button with the shared normal border that never takes keyboard focus.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.ButtonBehaviour;
import javax.swing.JButton;

/**
 * A flat whiteboard button.
 */
public class WBButton
    extends JButton
{
    public WBButton()
    {
        setBorder(ButtonBehaviour.normalBorder);
        setFocusable(false);
    }
}
