package com.dormelio.groupware.audio.module;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.UIManager;

/**
 * This class implements hte menu for adjusting the volume of the remote
 * speakers.  Although it is used in a single function, it implements a
 * generic menu with a few of its behaviors hard coded.  It implements
 * only a small subset of the behaviors of a component menu.
 * <P>
 * The current implementation uses hard coded Swing components in order
 * to make it lightweight and modal.
 *
 */
public class RemoteMikeAdjustMenu {

    /**
     * Frame that contains our glass pane
     */
    JFrame frame = null;

    /**
     * Our popup window
     */
    JWindow window = null;

    /**
     * Our popup window content pane
     */
    JPanel menu = null;

    /**
     * Keyboard event handler
     */
    KeyListener keyListener = null;

    /**
     * Mouse event handler
     */
    MouseListener mouseListener = null;

    /**
     * The currently highligher menu item (if any, -1 means none)
     */
    int highlightIdx = -1;

    /**
     * The listener for menu actions
     */
    ActionListener actionListener = null;

    /**
     * The frame's glass pane (present only when menu is displayed)
     */
    Component glassPane = null;


    /**
     * Creates a modal menu.  The No-arg contsructor is not allowed.
     */
    RemoteMikeAdjustMenu (Frame frame) {

        //  Intialize our variables

        this.frame = (JFrame) frame;
        // The popup window is owned by the frame. The cast above throws ClassCastException unless
        // the frame passed in is a JFrame, because its glass pane is needed later.
        window = new JWindow(frame);
        menu = (JPanel) window.getContentPane();

        //  Set up for a simple vertically aligned menu

        menu.setLayout(new BoxLayout(menu, BoxLayout.Y_AXIS));
        // Under the Aqua look and feel no outline is drawn. Every other look and feel gets a
        // one-pixel gray line border.
        if (!UIManager.getLookAndFeel().getID().equals("Aqua"))
            menu.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
        menu.setBackground(UIManager.getColor("Menu.background"));
        menu.setForeground(UIManager.getColor("Menu.foreground"));
        menu.setFont(UIManager.getFont("Menu.font"));

        //  Define a key listener so menu can be navigated via keyboard

        keyListener = new KeyAdapter() {

            // Keys are handled on release and reach this listener only while the glass pane has
            // focus, since show() attaches the listener there.
            public void keyReleased (KeyEvent ke) {
                switch (ke.getKeyCode()) {

                    case KeyEvent.VK_ENTER:
                    case KeyEvent.VK_SPACE: {
                        // With no item highlighted, Enter or Space does nothing and the menu stays
                        // open.
                        if (highlightIdx >= 0) {
                            callActionListener(highlightIdx);
                            hide();
                        }
                        break;
                    }

                    case KeyEvent.VK_ESCAPE: {
                        hide();
                        break;
                    }

                    // Restore the old item's normal colours before moving. From no highlight (-1),
                    // Down lands on item 0.
                    case KeyEvent.VK_DOWN: {
                        if (highlightIdx >= 0) {
                            MenuItem menuItem = (MenuItem)
                                    menu.getComponent(highlightIdx);
                            menuItem.setBackground(
                                    UIManager.getColor("MenuItem.background"));
                            menuItem.setForeground(
                                    UIManager.getColor("MenuItem.foreground"));
                        }
                        // Wraps from the last item back to the first. With three items, Down from
                        // index 2 goes to 0. At least one item must have been added.
                        if (++highlightIdx >= menu.getComponentCount())
                            highlightIdx = 0;
                        MenuItem menuItem = (MenuItem) menu.getComponent(highlightIdx);
                        menuItem.setBackground(
                            UIManager.getColor("MenuItem.selectionBackground"));
                        menuItem.setForeground(
                            UIManager.getColor("MenuItem.selectionForeground"));
                        break;
                    }

                    case KeyEvent.VK_UP: {
                        if (highlightIdx >= 0) {
                            MenuItem menuItem = (MenuItem)
                                    menu.getComponent(highlightIdx);
                            menuItem.setBackground(
                                    UIManager.getColor("MenuItem.background"));
                            menuItem.setForeground(
                                    UIManager.getColor("MenuItem.foreground"));
                        }
                        // From no highlight, -1 becomes -2, which is below zero, so Up lands on
                        // the last item, just as it does from index 0.
                        if (--highlightIdx < 0)
                            highlightIdx = menu.getComponentCount() - 1;
                        MenuItem menuItem = (MenuItem)
                                menu.getComponent(highlightIdx);
                        menuItem.setBackground(
                            UIManager.getColor("MenuItem.selectionBackground"));
                        menuItem.setForeground(
                            UIManager.getColor("MenuItem.selectionForeground"));
                        break;
                    }
                }
            }
        };

        //  Define a mouse event listener to dismiss the modal dialog if
        //  it is clicked outside the menu

        mouseListener = new MouseAdapter() {
            // The glass pane covers the whole frame, so a click anywhere outside the popup lands
            // here and closes the menu without firing an action.
            public void mouseClicked (MouseEvent me) {
                hide();
            }
        };
    }


    /**
     * Adds the given speaker and its name as an item to the menu
     */
    public void add (String name, SpkrVUMeter vuMeter) {

        final MenuItem menuItem = new MenuItem(name, vuMeter);
        menuItem.addMouseListener(new MouseAdapter() {
            public void mouseClicked (MouseEvent me) {
                // The action fires before the menu hides. The index comes from an identity search
                // of the menu's children.
                callActionListener(getMenuItemIndex(me.getSource()));
                hide();
            }
            public void mouseEntered (MouseEvent me) {
                MenuItem menuItem = (MenuItem) me.getSource();
                menuItem.setBackground(
                        UIManager.getColor("MenuItem.selectionBackground"));
                menuItem.setForeground(
                        UIManager.getColor("MenuItem.selectionForeground"));
                // Hovering sets the keyboard highlight, so arrow keys continue from the item under
                // the mouse.
                highlightIdx = getMenuItemIndex(menuItem);
            }
            public void mouseExited (MouseEvent me) {
                MenuItem menuItem = (MenuItem) me.getSource();
                menuItem.setBackground(
                        UIManager.getColor("MenuItem.background"));
                menuItem.setForeground(
                        UIManager.getColor("MenuItem.foreground"));
                // Leaving an item clears the highlight, so Enter pressed after the mouse moves off
                // the items does nothing.
                highlightIdx = -1;
            }
        });
        menu.add(menuItem);
    }


    /**
     * Adds an action listener to receive menu actions.  Throws
     * IllegalArgumentException if anyone tries to add a second listener,
     * or more than one instance of a listener.
     */
    public void addActionListener (ActionListener l) {
        // Adding the same listener again is allowed and changes nothing. Only a different second
        // listener is rejected.
        if ((actionListener != null) && (actionListener != l))
            throw new IllegalArgumentException("Too many listeners");
        actionListener = l;
    }


    /**
     * Sends an action signal to our listener if there is one.  This
     * method is used internally for no other purpose.
     */
    final void callActionListener (int menuIdx) {
        if (actionListener != null) {
            // The event's ID is the item index and its command is the item's label text, as
            // returned by MenuItem.getName().
            MenuItem menuItem = (MenuItem) menu.getComponent(menuIdx);
            String  name      = menuItem.getName();

            ActionEvent ae = new ActionEvent(menuItem, menuIdx, name);
            actionListener.actionPerformed(ae);
        }
    }


    /**
     * Gets the menu item index for the specified menu item if present
     * in the menu, -1 otherwise.  Note that the menu item is passed in
     * as an Object to avoid type inconsistancies with the API.
     */
    final int getMenuItemIndex (Object menuItem) {
        int menuItemCnt = menu.getComponentCount();
        for (int i = 0; i < menuItemCnt; ++i) {
            // Items are matched by identity, not equals(), so any object that is not a child of
            // the menu yields -1.
            if (menu.getComponent(i) == menuItem)
                return i;
        }
        return -1;
    }


    /**
     * If, and only if, the menu is being displayed will a call to this
     * method hide it.
     */
    public void hide() {
        // Safe to call when the menu is not showing. The glass pane check makes a repeated call a
        // no-op.
        if (window.isVisible())
            window.hide();
        if (glassPane != null) {

            //  Disable the glassPane

            glassPane.removeKeyListener(keyListener);
            // The listeners are detached so the glass pane stops reacting once the menu is gone.
            glassPane.removeMouseListener(mouseListener);
            glassPane.setVisible(false);
            // A null glass pane field is how this class records that the menu is not displayed.
            glassPane = null;
        }
    }


    /**
     * Removes the specified listener or no-op if it's not present.
     */
    public void removeActionListener (ActionListener l) {
        if (actionListener == l)
            actionListener = null;
    }


    /**
     * Displays the menu heads up, straddling the center of the
     * specified component.
     */
    public void show (Component parent) {

        //  Figure out if there's room heads up at the upper right of
        //  the specified component.

        window.pack();
        // The window is packed first so its size reflects all added items before the position is
        // computed.
        Dimension windowSize = window.getSize();
        Point     parentLoc  = parent.getLocationOnScreen();
        Dimension parentSize = parent.getSize();
        Dimension screen     = Toolkit.getDefaultToolkit().getScreenSize();

        //  Straddle center of parent, to the right

        int x = parentLoc.x + (parentSize.width / 2);
        // If the menu would run past the right edge of the screen, it is moved left by its own
        // width so it ends at the parent's centre. For example, with centre 1200, width 150 and
        // screen 1280, 1350 > 1280, so x becomes 1050.
        if (x + windowSize.width > screen.width)
            x -= windowSize.width;

        //  Attempt to place adjustment menu heads up.  If this would
        //  place it off the screen, then place it below the menu
        //  item.

        int y = parentLoc.y + (parentSize.height / 2) - windowSize.height;
        // If the menu would start above the top of the screen, its top edge is put at the parent's
        // vertical centre instead, so the menu drops below it.
        if (y < 0)
            y += windowSize.height;
        // Converted back to parent-relative coordinates, because the overload below adds the
        // parent's screen location again.
        show(parent, x - parentLoc.x, y - parentLoc.y);
    }


    /**
     * Displays the menu so its upper left corner will be at the
     * specified location (relative to the upper left corner of the
     * specified component).
     */
    public void show (Component parent, int x, int y) {

        //  Compute our location

        Point parentLoc = parent.getLocationOnScreen();
        // The parent must be showing on screen. getLocationOnScreen throws
        // IllegalComponentStateException otherwise.
        window.setLocation(parentLoc.x + x, parentLoc.y + y);

        //  Enable glassPane to disable our parent

        glassPane = frame.getGlassPane();
        // The visible glass pane takes the frame's mouse input, and the focus request sends key
        // events to keyListener. This is what makes the menu modal.
        glassPane.addKeyListener(keyListener);
        glassPane.addMouseListener(mouseListener);
        glassPane.setVisible(true);
        glassPane.requestFocus();

        //  Show it.

        window.pack();
        window.show();
    }


    //  ---------------------------------------------------------------
    //  The following code implements the modal menu item
    //  ---------------------------------------------------------------


    /**
     * Our fabricated component menu item
     */
    static class MenuItem extends JPanel {

        /**
         * The flow layout used by all menu items
         */
        private static LayoutManager layout =
                new FlowLayout(FlowLayout.LEFT, 0, 0);

        /**
         * Our component label
         */
        private JLabel label = null;


        /**
         * All items share one static FlowLayout, left-aligned with no gaps.
         */
        public MenuItem (String name, SpkrVUMeter vuMeter) {
            super(layout);
            setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));
            setBackground(UIManager.getColor("MenuItem.background"));
            setForeground(UIManager.getColor("MenuItem.foreground"));
            setFont(UIManager.getFont("MenuItem.font"));
            add(vuMeter);
            // The meter starts at zero and is transparent, so the item's highlight background
            // shows through it. A Swing component has only one parent, so adding the same meter to
            // a second item moves it there.
            vuMeter.setValue(0);
            vuMeter.setOpaque(false);
            add(Box.createHorizontalStrut(6));
            label = new JLabel(name);
            label.setOpaque(false);
            add(label);
        }


        /**
         * Returns the name of this menu item
         */
        public String getName () {
            // Returns the label text rather than a value set by Component.setName.
            // callActionListener uses it as the action command.
            return label.getText();
        }


        /**
         * Overriden to allow use of setForeground to set the label as
         * well
         */
        public void setForeground (Color color) {
            super.setForeground(color);
            // The null check covers setForeground calls made before the label exists, including
            // the one in this class's constructor.
            if (label != null)
                label.setForeground(color);
        }
    }
}
