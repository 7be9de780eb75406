package com.dormelio.gui;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * HotKeyPane is a simple GUI component for use in dialogs used to modify the
 * system's global hot keys. The pane presents the user with a simple GUI for
 * selecting hot keys. When the user types a hot key, its key codes and
 * modifiers are set into this class's local data for later retreival. The
 * static method {@link #getHotKey} provides a simple, modal user interface to
 * prompt the user to press a hot-key and display the result in a modal
 * dialog.
 * <p>
 * <table BORDER CELLPADDING=3 CELLSPACING=1>
 * <tr CLASS="TableHeadingColor">
 * <td COLSPAN=2><font size="+2">
 * <b>Localization Resource Name Cues</b></font></td>
 * </tr>
 * <tr>
 * <td VALIGN="top" CLASS="TableSubHeadingColor"><b>Resource Name</b></td>
 * <td VALIGN="top" CLASS="TableSubHeadingColor"><b>Indentifies</b></td>
 * </tr>
 * <tr>
 * <td VALIGN="top">HotKeyPane.prompt</td>
 * <td>Prompt string shown above the hot-key entry field.</td>
 * </tr>
 * </table>
 */
public class HotKeyPane extends JPanel {
    //-----------------------------------------------------------------------
    // Implementation data

    I18n i18n = new I18n(this);
    BorderLayout layout = new BorderLayout();
    KeyConfigPanel keySequence = new KeyConfigPanel();
    JLabel title = new JLabel();

    //-----------------------------------------------------------------------
    // Constructor and Initialization

    HotKeyPane()
    {
        try {
            jbInit();
        } catch (Exception ex) {
            Debug.exception(this, "HotKeyPane", ex, true);
        }
    }

    private void jbInit() throws Exception
    {
        title.setText(i18n.getString("HotKeyPane.prompt"));

        setLayout(layout);
        // Leaves 12 pixels of space around the key entry field.
        keySequence.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        add(title, BorderLayout.NORTH);
        add(keySequence, BorderLayout.CENTER);
    }

    //-----------------------------------------------------------------------
    // Public API

    /**
     * Retrieves the selected key sequence's <code>KeyEvent</code> virtual key
     * code.
     */
    public int getKeyCode()
    {
        return keySequence.getKeyCode();
    }

    /**
     * Retrieves the selected key sequence's <code>KeyEvent</code> modifiers.
     */
    public int getKeyMods()
    {
        return keySequence.getKeyModifiers();
    }

    /**
     * Sets the key field's current virtual key code.
     */
    public void setKeyCode(int code)
    {
        keySequence.setKeyCode(code);
    }

    /**
     * Sets the key field's current modifiers.
     */
    public void setKeyMods(int mods)
    {
        keySequence.setKeyMods(mods);
    }

    /**
     * Displays a modal dialog that prompts the user to press a hot-key. When
     * OK is pressed, the new key code is encoded into the low 32 bits of the
     * returned long and the modifiers into the high 32 bits. When the result
     * is non-negative, it can be decoded thusly:
     * <p><blockquote><pre>
     * long hk = getHotKey(parent,title,initCode,initMods);
     * int code = (int)(hk &amp; 0xFFFFFFFFL);
     * int mods = (int)(hk &gt;&gt; 32);
     * </pre></blockquote>
     * <p>
     * A negative return value means the user cancelled and that the operation
     * should have no effect.
     *
     * @param   parent  the parent component used to position the dialog
     * @param   title   the title for the dialog
     * @param   initCode    initial key code
     * @param   initMods    initial key modifiers
     */
    public static long getHotKey(Component parent,
                                 String title,
                                 int initCode,
                                 int initMods)
    {
        HotKeyPane input = new HotKeyPane();

        Object message[] = new Object[] {input};
        // The current key is shown at the start, so pressing OK without typing returns it
        // unchanged.
        input.setKeyCode(initCode);
        input.setKeyMods(initMods);

        JOptionPane pane = new JOptionPane(message,
                                           JOptionPane.QUESTION_MESSAGE,
                                           JOptionPane.OK_CANCEL_OPTION);
        // Initial focus goes to the key field, so the next keystroke is captured as the hot-key.
        ModalDialog.showCustomDialog(parent, pane, title,
                input.keySequence.getPrimaryComponent());

        int option = -1;
        // getValue() yields an Integer only when a button was pressed. Closing the window leaves
        // some other value, which is treated like Cancel.
        Object selectedValue = pane.getValue();
        if (selectedValue instanceof Integer) {
            option = ((Integer)selectedValue).intValue();
        }

        if (option == JOptionPane.OK_OPTION) {
            long code = input.getKeyCode();
            long mods = input.getKeyMods();
            // Modifiers go in the high 32 bits and the key code in the low 32 bits. For example,
            // mods 2 and code 65 give 8589934657.
            return ((mods << 32L) | code);
        } else {
            return -1;
        }
    }
}
