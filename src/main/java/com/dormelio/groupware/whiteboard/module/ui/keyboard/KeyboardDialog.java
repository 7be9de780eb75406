package com.dormelio.groupware.whiteboard.module.ui.keyboard;

import java.awt.Frame;
import javax.swing.JDialog;

/**
 * The on-screen keyboard in a window of its own.
 */
public class KeyboardDialog
    extends JDialog
{
    public KeyboardDialog(Frame owner, KeyBoard keyBoard)
    {
        super(owner, keyBoard.getName(), false);
        getContentPane().add(keyBoard);
        pack();
    }
}
