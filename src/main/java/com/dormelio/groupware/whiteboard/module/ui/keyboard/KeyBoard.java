/*
 * Builds one button per character of ROWS, plus a bottom row of Shift, Space, Back, Enter and Del.
 * A click on a key becomes a synthetic pressed, typed and released KeyEvent triple, sent to the
 * one listener set by addPseudoKeyListener. Until that listener is set, clicks send nothing. Shift
 * lasts for one key: it is toggled by its button, or held through this class's keyPressed and
 * keyReleased, and sendKey clears it after the next key. Dragging the panel moves it by the offset
 * recorded when the mouse was pressed.
 */
package com.dormelio.groupware.whiteboard.module.ui.keyboard;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * An on-screen keyboard for a whiteboard without a real one: a click on a key sends the key's
 * pressed, typed and released events to the pseudo key listener (the controller's mouse adapter).
 * It floats over the canvas and can be dragged by its border.
 */
public class KeyBoard
    extends JPanel
    implements KeyListener, MouseListener, MouseMotionListener
{
    /**
     * Each string is one row, one key per character. The longest row has 12 keys.
     */
    static final String[] ROWS = {"1234567890-=", "qwertyuiop[]", "asdfghjkl;'", "zxcvbnm,./"};

    private KeyListener pseudoKeyListener = null;
    private boolean shift = false;
    private JButton shiftButton;
    private int dragX, dragY;

    public KeyBoard(String name)
    {
        // One grid row per string in ROWS, plus one for the special keys.
        super(new GridLayout(ROWS.length + 1, 1));
        setName(name);
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 4),
            BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        for (int r = 0; r < ROWS.length; r++)
        {
            JPanel row = new JPanel(new GridLayout(1, ROWS[r].length()));
            for (int k = 0; k < ROWS[r].length(); k++)
                row.add(key(String.valueOf(ROWS[r].charAt(k)), KeyEvent.getExtendedKeyCodeForChar(ROWS[r].charAt(k)), ROWS[r].charAt(k)));
            add(row);
        }
        JPanel row = new JPanel(new GridLayout(1, 5));
        final JButton shiftKey = new JButton("Shift");
        shiftButton = shiftKey;
        // Unfocusable keys leave keyboard focus where it was when clicked.
        shiftKey.setFocusable(false);
        shiftKey.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The button's selected state mirrors the flag, so the user can see whether Shift
                // applies to the next key.
                shift = !shift;
                shiftKey.setSelected(shift);
            }
        });
        row.add(shiftKey);
        row.add(key("Space", KeyEvent.VK_SPACE, ' '));
        row.add(key("Back", KeyEvent.VK_BACK_SPACE, '\b'));
        row.add(key("Enter", KeyEvent.VK_ENTER, '\n'));
        // Del has no character, so sendKey sends it without a typed event.
        row.add(key("Del", KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
        add(row);
        addMouseListener(new MouseAdapter()
        {
            // Records where in the panel the press fell; mouseDragged moves the panel by the
            // distance from this point.
            public void mousePressed(MouseEvent e) { dragX = e.getX(); dragY = e.getY(); }
        });
        addMouseMotionListener(this);
        // Sized to its preferred size here, so the panel has bounds before any layout sets them.
        setSize(getPreferredSize());
    }

    private JButton key(String label, final int code, final char ch)
    {
        JButton key = new JButton(label);
        key.setFocusable(false);
        key.setMargin(new java.awt.Insets(1, 1, 1, 1));
        key.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                sendKey(code, ch);
            }
        });
        return key;
    }

    /** Sends one key stroke to the pseudo key listener. */
    void sendKey(int code, char ch)
    {
        if (pseudoKeyListener == null)
            return;
        Component source = this;
        // A shifted 'a' goes out as 'A' with SHIFT_DOWN_MASK; a shifted '1' stays '1', because
        // only letters are raised.
        int modifiers = shift ? KeyEvent.SHIFT_DOWN_MASK : 0;
        char typed = shift && Character.isLetter(ch) ? Character.toUpperCase(ch) : ch;
        // All three events carry the same timestamp, as one key stroke.
        long when = System.currentTimeMillis();
        pseudoKeyListener.keyPressed(new KeyEvent(source, KeyEvent.KEY_PRESSED, when, modifiers, code, typed));
        // A typed event carries VK_UNDEFINED as its key code. It is sent only when there is a
        // character, so Del gets just pressed and released.
        if (typed != KeyEvent.CHAR_UNDEFINED)
            pseudoKeyListener.keyTyped(new KeyEvent(source, KeyEvent.KEY_TYPED, when, modifiers, KeyEvent.VK_UNDEFINED, typed));
        pseudoKeyListener.keyReleased(new KeyEvent(source, KeyEvent.KEY_RELEASED, when, modifiers, code, typed));
        // Shift lasts for one key: the flag and the Shift button are both cleared once the key has
        // been sent.
        if (shift)
        {
            shift = false;
            shiftButton.setSelected(false);
        }
    }

    public void addPseudoKeyListener(KeyListener listener)
    {
        // Replaces any earlier listener; only one ever receives keys.
        pseudoKeyListener = listener;
    }

    // a real key typed on the canvas while the keyboard shows: the shift state follows it
    public void keyPressed(KeyEvent e) { if (e.getKeyCode() == KeyEvent.VK_SHIFT) shift = true; }
    /**
     * Releasing a real Shift key clears shift, even one set by the Shift button.
     */
    public void keyReleased(KeyEvent e) { if (e.getKeyCode() == KeyEvent.VK_SHIFT) shift = false; }
    public void keyTyped(KeyEvent e) { }

    /** Dragged by its border. */
    public void mouseDragged(MouseEvent e)
    {
        // Each drag event is relative to the panel's current place: pressed at (10,5) and dragged
        // to (30,8), the panel moves 20 right and 3 down.
        if (e.getSource() == this)
            setLocation(getX() + e.getX() - dragX, getY() + e.getY() - dragY);
    }

    public void mouseMoved(MouseEvent e) { }

    // the canvas's clicks pass by the keyboard
    public void mouseClicked(MouseEvent e) { }
    /**
     * These do nothing; the press offset for dragging is recorded by the adapter added in the
     * constructor.
     */
    public void mousePressed(MouseEvent e) { }
    public void mouseReleased(MouseEvent e) { }
    public void mouseEntered(MouseEvent e) { }
    public void mouseExited(MouseEvent e) { }
}
