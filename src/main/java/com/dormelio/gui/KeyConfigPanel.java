package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * The <CODE>KeyConfigPanel</CODE> is a panel from which users can choose
 * and configure a keystroke. The user may pick the key using
 * a pull-down menu from which they can select a particular key.
 */
public class KeyConfigPanel extends JPanel
{

    protected I18n i18n = new I18n(this);

    /**
     * Declared before the key tables, whose static initializers call findKeyCode and fill this
     * cache. It has no initializer of its own, so nothing clears it afterwards.
     */
    static Class keyEventClass;

    /**
     * The field displaying the current keystroke.
     */
    protected JTextField keyField = new JTextField();

    /**
     * Button used to bring up the key popup menu
     */
    protected JButton keyMenuBtn = new JButton(i18n.getIcon("KeyConfigPanel.keyMenuIcon"));

    /**
     * The popup menu from which the user can select a key
     * to be put in the text area.
     */
    protected JPopupMenu keyPopupMenu = new JPopupMenu("Select Key");

    /**
     * Flags for asssociated key modifiers.
     */
    protected JCheckBox metaKey = null;
    protected JCheckBox shiftKey = null;
    protected JCheckBox controlKey = null;
    protected JCheckBox altKey = null;

    /**
     * The currently selected <CODE>KeyEvent</CODE>
     * key code.
     */
    protected int keyCode = 0;

    /**
     * List of basic key codes that a user can choose from.
     * This array omits the alphabetic and numeric keys and the
     * function keys. Used to initialize the menu of available keys.
     */
    private static final int[] KEY_CODES =
            {
                    //
                    //  This list is in roughly alphabetical order.  Numeric
                    //  keys are omitted since they can be entered from the
                    //  keyboard itself.
                    //
                    findKeyCode("VK_ACCEPT"),
                    findKeyCode("VK_AGAIN"),
                    KeyEvent.VK_BACK_SPACE,
                    KeyEvent.VK_CANCEL,
                    KeyEvent.VK_CLEAR,
                    findKeyCode("VK_COPY"),
                    findKeyCode("VK_CUT"),
                    KeyEvent.VK_DELETE,
                    KeyEvent.VK_END,
                    KeyEvent.VK_ENTER,
                    KeyEvent.VK_ESCAPE,
                    KeyEvent.VK_FINAL,
                    KeyEvent.VK_HELP,
                    KeyEvent.VK_HOME,
                    KeyEvent.VK_INSERT,
                    KeyEvent.VK_PAGE_DOWN,
                    KeyEvent.VK_PAGE_UP,
                    findKeyCode("VK_PASTE"),
                    KeyEvent.VK_PAUSE,
                    KeyEvent.VK_PRINTSCREEN,
                    KeyEvent.VK_SCROLL_LOCK,
                    findKeyCode("VK_UNDO"),
                    KeyEvent.VK_UP,
                    KeyEvent.VK_DOWN,
                    KeyEvent.VK_LEFT,
                    KeyEvent.VK_RIGHT,
            };

    /**
     * List of available function key codes.  Used to initialize the menu of
     * available keys.
     */
    private static final int[] PF_KEY_CODES =
            {
                    //
                    //  This list is in order from F1 to F24, taking into
                    //  account that some keyboard do not support the highest
                    //  range.
                    //
                    KeyEvent.VK_F1,
                    KeyEvent.VK_F2,
                    KeyEvent.VK_F3,
                    KeyEvent.VK_F4,
                    KeyEvent.VK_F5,
                    KeyEvent.VK_F6,
                    KeyEvent.VK_F7,
                    KeyEvent.VK_F8,
                    KeyEvent.VK_F9,
                    KeyEvent.VK_F10,
                    KeyEvent.VK_F11,
                    KeyEvent.VK_F12,
                    findKeyCode("VK_F13"),
                    findKeyCode("VK_F14"),
                    findKeyCode("VK_F15"),
                    findKeyCode("VK_F16"),
                    findKeyCode("VK_F17"),
                    findKeyCode("VK_F18"),
                    findKeyCode("VK_F19"),
                    findKeyCode("VK_F20"),
                    findKeyCode("VK_F21"),
                    findKeyCode("VK_F22"),
                    findKeyCode("VK_F23"),
                    findKeyCode("VK_F24"),
            };

    /**
     * List of available numeric key pad key codes.  Used to initialize the menu
     * of available keys.
     */
    private static final int[] NUMPAD_KEY_CODES =
            {
                    //
                    //  This list is in a natural order grouping the numeric
                    //  keys, the math operators, the decimal point, the direction keys,
                    //  and the NumLock key (if it exists).
                    //
                    KeyEvent.VK_NUMPAD0,
                    KeyEvent.VK_NUMPAD1,
                    KeyEvent.VK_NUMPAD2,
                    KeyEvent.VK_NUMPAD3,
                    KeyEvent.VK_NUMPAD4,
                    KeyEvent.VK_NUMPAD5,
                    KeyEvent.VK_NUMPAD6,
                    KeyEvent.VK_NUMPAD7,
                    KeyEvent.VK_NUMPAD8,
                    KeyEvent.VK_NUMPAD9,
                    KeyEvent.VK_ADD,
                    KeyEvent.VK_SUBTRACT,
                    KeyEvent.VK_MULTIPLY,
                    KeyEvent.VK_DIVIDE,
                    KeyEvent.VK_DECIMAL,
                    findKeyCode("VK_SEPARATOR"),
                    findKeyCode("VK_KP_DOWN"),
                    findKeyCode("VK_KP_LEFT"),
                    findKeyCode("VK_KP_RIGHT"),
                    findKeyCode("VK_KP_UP"),
                    KeyEvent.VK_NUM_LOCK,
            };

    /**
     * Utility method used to get a key code from the <CODE>KeyEvent</CODE> class
     * by its string name.  If the requested field is not defined in <CODE>KeyEvent</CODE>
     * for the current JRE, this value will be zero.
     *
     * @param name name of the key code field to retrieve
     * @return     value of the named key code field
     */
    private static final int findKeyCode(String name)
    {
        try
        {
            // Looking up by name lets the tables list VK_ constants that the running JRE may not
            // define. A missing field, or any other failure, falls through to 0.
            return (keyEventClass == null ? keyEventClass = classForName("java.awt.event.KeyEvent") : keyEventClass).getField(name).getInt(null);
        }
        catch (Throwable ex)
        {
        }
        // 0 is KeyEvent.VK_UNDEFINED. The menu builders skip zero entries, so keys this JRE lacks
        // never appear.
        return 0;
    }

    /**
     * Determines if the passed key code is a modifier key, which should not be
     * detected as a keystroke.
     *
     * @param  keyCode key code to be interrogated
     * @return         <code>true</code> if the key code is a modifier key
     */
    public static boolean isModifierKey(int keyCode)
    {
        if (keyCode == KeyEvent.VK_SHIFT)
            return true;
        else if (keyCode == KeyEvent.VK_CONTROL)
            return true;
        else if (keyCode == KeyEvent.VK_ALT)
            return true;
        else if (keyCode == KeyEvent.VK_META)
            return true;
        else
            return false;
    }

    /**
     * Constructs a <CODE>KeyConfigPanel</CODE> with
     * the given key and modifiers.
     *
     * @param keyCode key code
     * @param mods	  modifiers for that key code
     */
    public KeyConfigPanel(int keyCode, int mods)
    {
        // setKeyMods dereferences the check boxes, which exist only after the no-argument
        // constructor has run.
        this();
        setKeyCode(keyCode);
        setKeyMods(mods);
    }

    /**
     * Constructs an empty <CODE>KeyConfigPanel</CODE>
     */
    public KeyConfigPanel()
    {
        super.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        initKeyConfigPanel();
    }

    /**
     * Gets the panel's primary editor component.
     *
     * @return key field component
     */
    public Component getPrimaryComponent()
    {
        return keyField;
    }

    /**
     * Gets the key code.
     */
    public int getKeyCode()
    {
        return keyCode;
    }

    /**
     * Gets the key modifiers.
     */
    public int getKeyModifiers()
    {
        // Uses the same InputEvent *_MASK bits that setKeyMods decodes and that
        // KeyEvent.getModifiers reports. For example, shift and control checked gives
        // SHIFT_MASK|CTRL_MASK = 1|2 = 3.
        int mods = 0;
        if (metaKey.isSelected()) mods |= InputEvent.META_MASK;
        if (shiftKey.isSelected()) mods |= InputEvent.SHIFT_MASK;
        if (controlKey.isSelected()) mods |= InputEvent.CTRL_MASK;
        if (altKey.isSelected()) mods |= InputEvent.ALT_MASK;
        return mods;
    }

    /**
     * Sets the key code and shows its name in the key field.
     */
    public void setKeyCode(int keyCode)
    {
        String keyName = null;
        this.keyCode = keyCode;
        // Code 0 shows the localized no-key text rather than the name from getKeyText.
        if (keyCode == 0)
            keyName = i18n.getString("KeyConfigPanel.noKeyName");
        else
            keyName = KeyEvent.getKeyText(keyCode);
        keyField.setText(keyName);
    }

    /**
     * Sets the key modifiers.
     */
    public void setKeyMods(int mods)
    {
        // Only these four bits are read, and any others are dropped. For example, mods 9
        // (SHIFT_MASK|ALT_MASK) checks shift and alt and clears meta and control.
        metaKey.setSelected((mods & InputEvent.META_MASK) != 0);
        shiftKey.setSelected((mods & InputEvent.SHIFT_MASK) != 0);
        controlKey.setSelected((mods & InputEvent.CTRL_MASK) != 0);
        altKey.setSelected((mods & InputEvent.ALT_MASK) != 0);
    }

    /**
     * Initialize the <code>KeyConfigPanel</code> with GUI components.
     */
    private void initKeyConfigPanel()
    {
        shiftKey = new JCheckBox(i18n.getString("KeyConfigPanel.shiftKeyCheckbox"));
        shiftKey.setToolTipText(i18n.getString("KeyConfigPanel.shiftKeyCheckboxTip"));
        controlKey = new JCheckBox(i18n.getString("KeyConfigPanel.controlKeyCheckbox"));
        controlKey.setToolTipText(i18n.getString("KeyConfigPanel.controlKeyCheckboxTip"));

        // Mac (2) and Windows (1) use their own labels for the meta and alt keys.
        if (Platform.getPlatform() == 2)
        {
            metaKey = new JCheckBox(i18n.getString("KeyConfigPanel.Mac.metaKeyCheckbox"));
            metaKey.setToolTipText(i18n.getString("KeyConfigPanel.Mac.metaKeyCheckboxTip"));
            altKey = new JCheckBox(i18n.getString("KeyConfigPanel.Mac.altKeyCheckbox"));
            altKey.setToolTipText(i18n.getString("KeyConfigPanel.Mac.altKeyCheckboxTip"));
        }
        else if (Platform.getPlatform() == Platform.WINDOWS)
        {
            metaKey = new JCheckBox(i18n.getString("KeyConfigPanel.Win.metaKeyCheckbox"));
            metaKey.setToolTipText(i18n.getString("KeyConfigPanel.Win.metaKeyCheckboxTip"));
            altKey = new JCheckBox(i18n.getString("KeyConfigPanel.altKeyCheckbox"));
            altKey.setToolTipText(i18n.getString("KeyConfigPanel.altKeyCheckboxTip"));
        }
        else
        {
            metaKey = new JCheckBox(i18n.getString("KeyConfigPanel.metaKeyCheckbox"));
            metaKey.setToolTipText(i18n.getString("KeyConfigPanel.metaKeyCheckboxTip"));
            altKey = new JCheckBox(i18n.getString("KeyConfigPanel.altKeyCheckbox"));
            altKey.setToolTipText(i18n.getString("KeyConfigPanel.altKeyCheckboxTip"));
        }

        if (UIManager.getLookAndFeel().getID().equalsIgnoreCase("Aqua"))
            keyMenuBtn.setMargin(new Insets(7, 6, 7, 6));
        else
            keyMenuBtn.setMargin(new Insets(1, 1, 1, 1));

        keyMenuBtn.setFocusPainted(true);
        keyMenuBtn.setToolTipText(i18n.getString("KeyConfigPanel.KeyMenuTip"));
        keyMenuBtn.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ev)
                    {
                        ButtonModel mod = keyMenuBtn.getModel();
                        // Shows the menu only while the button is armed and the menu is hidden, so
                        // a repeated action does not re-show an open menu.
                        if (mod.isArmed() && !keyPopupMenu.isVisible())
                        {
                            // Anchors the menu just inside the button's right edge at half its
                            // height. For example, a 24x20 button opens it at (22, 10).
                            int x = keyMenuBtn.getWidth() - 2;
                            int y = keyMenuBtn.getHeight() / 2;
                            keyPopupMenu.show(keyMenuBtn, x, y);
                        }
                    }
                }
        );

        KeyListener keyHandler =
                new KeyAdapter()
                {
                    public void keyPressed(KeyEvent e)
                    {
                        int key = e.getKeyCode();
                        int mod = e.getModifiers();

                        // No Key action
                        if (key == KeyEvent.VK_UNDEFINED)
                        {
                            // A press with no key code clears both the key and the modifiers; the
                            // event is then consumed.
                            setKeyCode(0);
                            setKeyMods(0);
                        }

                        // Disallow ENTER without modifiers
                        else if (key == KeyEvent.VK_ENTER && mod == 0)
                        {
                            // Returning before consume() leaves plain Enter unconsumed, so it can
                            // still act on enclosing components.
                            return;
                        }

                        // Disallow ESCAPE without modifiers
                        else if (key == KeyEvent.VK_ESCAPE && mod == 0)
                        {
                            return;
                        }

                        // Ignore stand-alone modifiers
                        else if (!isModifierKey(key))
                        {
                            // A modifier pressed alone changes nothing here, but it is still
                            // consumed below.
                            setKeyCode(key);
                            // Replaces all four check boxes from the event's modifiers, so any
                            // boxes checked by hand are overwritten.
                            setKeyMods(mod);
                        }

                        e.consume();
                    }
                };

        // With no keymap, the field's own key bindings are gone. Its text changes only through
        // setKeyCode.
        keyField.setKeymap(null);
        keyField.setColumns(12);
        keyField.setToolTipText(i18n.getString("KeyConfigPanel.keyFieldTip"));
        keyField.addKeyListener(keyHandler);
        keyField.addMouseListener(
                new MouseAdapter()
                {
                    public void mousePressed(MouseEvent ev)
                    {
                        checkPopup(ev);
                    }

                    public void mouseReleased(MouseEvent ev)
                    {
                        checkPopup(ev);
                    }

                    private void checkPopup(MouseEvent ev)
                    {
                        // Checked on both press and release because the popup trigger may come on
                        // either, depending on the platform. The menu opens at the button, not at
                        // the pointer.
                        if (Platform.isPopupTrigger(ev) && !keyPopupMenu.isVisible())
                        {
                            int x = keyMenuBtn.getWidth() - 2;
                            int y = keyMenuBtn.getHeight() / 2;
                            keyPopupMenu.show(keyMenuBtn, x, y);
                        }
                    }
                }
        );

        for (int ix = 0; ix < KEY_CODES.length; ix++)
        {
            final int itemKeyCode = KEY_CODES[ix];
            // Zero marks a key the running JRE does not define.
            if (itemKeyCode != 0)
            { // include only defined keys
                String nm;
                try
                {
                    // A key whose name cannot be obtained is left out of the menu instead of
                    // failing the whole panel.
                    nm = KeyEvent.getKeyText(itemKeyCode);
                }
                catch (Throwable e)
                {
                    continue;
                }
                JMenuItem item = keyPopupMenu.add(nm);
                item.addActionListener(
                        new ActionListener()
                        {
                            public void actionPerformed(ActionEvent ev)
                            {
                                // A menu choice sets only the key code; the modifier check boxes
                                // keep their state.
                                setKeyCode(itemKeyCode);
                            }
                        }
                );
            }
        }

        // Shared by both sub-menus, so at most one separator goes between the basic keys and the
        // sub-menus.
        boolean hasSep = false;

        //
        //  Add the function keys in a sub-menu, separated from the rest of
        //  the keys by a line.
        //
        boolean hasPFs = false;
        JMenu pfKeyMenu = new JMenu(i18n.getString("KeyConfigPanel.functionKeyMenu"));
        for (int ix = 0; ix < PF_KEY_CODES.length; ix++)
        {
            final int itemKeyCode = PF_KEY_CODES[ix];
            if (itemKeyCode != 0)
            { // include only defined keys
                String nm;
                try
                {
                    nm = KeyEvent.getKeyText(itemKeyCode);
                }
                catch (Throwable e)
                {
                    continue;
                }
                JMenuItem item = pfKeyMenu.add(nm);
                item.addActionListener(
                        new ActionListener()
                        {
                            public void actionPerformed(ActionEvent ev)
                            {
                                setKeyCode(itemKeyCode);
                            }
                        }
                );
                // The sub-menu is attached only if at least one function key was added, so an
                // empty sub-menu never appears.
                hasPFs = true;
            }
        }
        if (hasPFs)
        {
            if (!hasSep)
            {
                keyPopupMenu.addSeparator();
                hasSep = true;
            }
            keyPopupMenu.add(pfKeyMenu);
        }

        //
        //  Add the numeric keypad keys.  Like the function keys, these go
        //  into a sub-menu, separated from the rest of the options by a line.
        //
        boolean hasPadKeys = false;
        JMenu padKeyMenu = new JMenu(i18n.getString("KeyConfigPanel.numPadKeyMenu"));
        for (int ix = 0; ix < NUMPAD_KEY_CODES.length; ix++)
        {
            final int itemKeyCode = NUMPAD_KEY_CODES[ix];
            if (itemKeyCode != 0)
            { // include only defined keys
                String nm;
                try
                {
                    nm = KeyEvent.getKeyText(itemKeyCode);
                }
                catch (Throwable e)
                {
                    continue;
                }
                JMenuItem item = padKeyMenu.add(nm);
                item.addActionListener(
                        new ActionListener()
                        {
                            public void actionPerformed(ActionEvent ev)
                            {
                                setKeyCode(itemKeyCode);
                            }
                        }
                );
                // The keypad sub-menu likewise appears only when it holds at least one key.
                hasPadKeys = true;
            }
        }
        if (hasPadKeys)
        {
            if (!hasSep)
            {
                keyPopupMenu.addSeparator();
                hasSep = true;
            }
            keyPopupMenu.add(padKeyMenu);
        }

        JPanel keyPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Vertical padding applies only to the key row; the check boxes below get none.
        gbc.insets = new Insets(8, 3, 12, 3);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0;
        keyPanel.add(keyMenuBtn, gbc);
        // REMAINDER ends the first row after the field. It stays set, so each check box takes a
        // row of its own.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        keyPanel.add(keyField, gbc);

        gbc.insets = new Insets(0, 3, 0, 3);
        keyPanel.add(metaKey, gbc);
        keyPanel.add(shiftKey, gbc);
        keyPanel.add(controlKey, gbc);
        keyPanel.add(altKey, gbc);

        add(keyPanel);
    }

    /**
     * Used by findKeyCode to load a class by name.
     * @param className name of the class to find
     * @return class that was found
     * @throws NoClassDefFoundError if the class cannot be located
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cfne)
        {
            // findKeyCode catches this Error as a Throwable and returns 0, so a missing class only
            // removes menu entries.
            throw new NoClassDefFoundError(cfne.getMessage());
        }
    }
}
