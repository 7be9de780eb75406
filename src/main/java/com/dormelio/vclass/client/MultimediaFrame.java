package com.dormelio.vclass.client;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import java.util.LinkedList;
import java.util.ListIterator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * This class implements a heavyweight dialog that uses the client decoration
 * facilities of the Java 1.4 Swing implementation if they are available.
 */
public class MultimediaFrame extends CDialog implements ComponentListener {
    /** Indicates whether automatic positioning of the dialog is in effect */
    private boolean autoPosition = true;

    /** Indicates whether we have ever been shown or not */
    private boolean firstShow = true;

    /** The horizontal offset from the parent to this dialog */
    private int dx = 0;

    /** The vertical offset from the parent to this dialog */
    private int dy = 0;

    /** Used to check whether this dialog is moved manually */
    private Point prevPos = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);

    /** Our parent frame */
    private Frame parent = null;

    /** Indicates when we are calling our super's setLocation method
      * recursively.
      */
    private boolean recursive = false;

    /** The positions this dialog was moved to programmatically, newest
      * first.
      */
    private LinkedList positions = new LinkedList();

    /** Timer which delays the position update after the parent moves */
    private LightweightTimer posTimer = null;

    /** Timer which delays the offset update after the user moves
      * this dialog
      */
    private LightweightTimer offTimer = null;

    /** An indicator of whether client decorations are in use */
    private boolean clientDecorations = false;

    /** Holds the JRootPane.setWindowDecorationStyle(int) method when
      * client decorations are to be used.
      */
    private Method setDecorationStyleMethod = null;

    /** Holds the LookAndFeel decoration style for this dialog */
    private Object plafDecorationStyle = null;

    /** Holds the self-decorated style for this dialog */
    private Object selfDecorationStyle = null;

    static Class jRootPaneClass;

    /**
      * Constructs a non-modal dialog owned by the given frame.
      * @param owner          The frame owning this dialog
      * @param title          The title for this dialog
      */
    public MultimediaFrame(Frame owner, String title) {
        super(owner, title, false);

        parent = owner;

        // Runs while the dialog is new, since a window's undecorated state can only change before
        // it becomes displayable.
        useClientDecorations();

        posTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable() {
            public void run() {
                updatePosition();
            }
        });

        offTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable() {
            public void run() {
                updateOffsets();
            }
        });

        // Both listeners share these callbacks; each event is told apart by its component.
        owner.addComponentListener(this);
        addComponentListener(this);
    }

    /**
      * Enables or disables automatic repositioning of the multimedia window.
      * @param enable Whether to enable or disable automatic positioning.
      */
    public void enableAutoPositioning(boolean enable) {
        autoPosition = enable;
    }


    /**
      * Hides the dialog and cancels pending position and offset updates.
      */
    public void hide() {
        posTimer.cancel();
        offTimer.cancel();
        super.hide();
    }


    /**
      * Enforces the given bounds for the component.  No checking for bounds
      * outside the current desktop rectangle is done.  While the dialog is
      * not showing, the offset to the parent is updated from the new origin.
      * @param x The new X location of the components top left corner in the
      *          parent components coordinates.
      * @param y The new Y location of the components top left corner in the
      *          parent components coordinates.
      * @param w The new width of the component in pixels
      * @param h The new height of the component in pixels
      */
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);

        // Moves made by updatePosition must not change the offset.
        if (recursive)
            return;

        if (parent == null)
            return;

        // While showing, offsets come from componentMoved. While hidden, the requested origin
        // becomes the offset, so the next show keeps this place relative to the parent.
        if (isShowing())
            return;

        Point pOrigin = null;

        // getLocationOnScreen needs a showing component; a hidden frame's location is already in
        // screen coordinates.
        if (parent.isShowing()) {
            pOrigin = parent.getLocationOnScreen();
        } else {
            pOrigin = parent.getLocation();
        }
        updateOffsets(pOrigin, new Point(x, y));
    }


    /**
      * Attempts to use JRE 1.4 client decorations if they are available.
      * Checks whether the current look and feel supports window decorations.
      */
    private void useClientDecorations() {
        // The members looked up below exist only from JRE 1.4, so older runtimes keep native
        // decorations.
        if (!Platform.checkJREVersion("1.4+"))
            return;

        Method checker = null;
        Method undecorate = null;

        try {
            Class[] noArgs = new Class[0];
            LookAndFeel laf = UIManager.getLookAndFeel();
            // Reflection keeps this class loadable where these members are absent; any failure
            // lands in the catch.
            checker  = laf.getClass().getMethod("getSupportsWindowDecorations", noArgs);
            Boolean decorAvail = (Boolean)checker.invoke(laf, noArgs);

            if (!decorAvail.booleanValue())
                return;

            undecorate = getClass().getMethod("setUndecorated", new Class[] {Boolean.TYPE});
            setDecorationStyleMethod = (jRootPaneClass == null ? (jRootPaneClass = classForName("javax.swing.JRootPane")) : jRootPaneClass).getMethod("setWindowDecorationStyle", new Class[] {Integer.TYPE});

            Field styleFld = (jRootPaneClass == null ? (jRootPaneClass = classForName("javax.swing.JRootPane")) : jRootPaneClass).getField("FRAME");
            plafDecorationStyle = styleFld.get(null);

            styleFld = (jRootPaneClass == null ? (jRootPaneClass = classForName("javax.swing.JRootPane")) : jRootPaneClass).getField("NONE");
            selfDecorationStyle = styleFld.get(null);

            undecorate.invoke(this, new Object[] {Boolean.TRUE});
            setDecorationStyle(plafDecorationStyle);

            // Set only after every step above succeeded.
            clientDecorations = true;
        } catch (Throwable t) {
            /* assume not available */
            if (undecorate != null) {
                // undecorate is set before the later lookups, so this also runs when nothing was
                // undecorated; passing false then keeps the native frame.
                try { undecorate.invoke(this, new Object[] {Boolean.FALSE}); } catch (Throwable t2) {}
            }
        }
    }


    /**
      * Sets client window decorations for this dialog.
      * @param style    One of the JRootPane decoration styles
      * @return whether the style could be set
      */
    private boolean setDecorationStyle(Object style) {
        // Null unless client decorations were set up, in which case callers get false.
        if (setDecorationStyleMethod == null)
            return false;

        try {
            setDecorationStyleMethod.invoke(getRootPane(), new Object[] {style});
            return true;
        } catch (Throwable t) {
        }

        return false;
    }


    /**
     * Updates the stored offset to be consistent with the current
     * relative position between this dialog and its parent frame.
     */
    final void updateOffsets() {
        if (recursive)
            return;

        if (parent == null)
            return;

        if (!isShowing())
            return;

        if (!parent.isShowing())
            return;

        updateOffsets(parent.getLocationOnScreen(), getLocationOnScreen());
    }

    private void updateOffsets(Point pOrigin, Point mOrigin) {
        Debug.lockEnter(this, "updateOffsets", "MMFrame", this);

        synchronized (this) {
            // A repeated report of the same origin is ignored. prevPos starts far from any real
            // screen position so the first report is not taken as a repeat.
            if (mOrigin.equals(prevPos)) {
                Debug.lockLeave(this, "updateOffsets", "MMFrame", this);
                return;
            }

            prevPos.setLocation(mOrigin);

            /* a move to a previous location does not update offsets */
            int pos = positions.lastIndexOf(mOrigin);
            if (pos >= 0) {
                // A report of a location this dialog moved itself to leaves the offset unchanged.
                // The list is newest first, so lastIndexOf finds the oldest matching entry.
                // Removing from there to the end drops that entry and every older one. Only moves
                // made after it stay pending. Example: with [C, B, A], a report of B removes B and
                // A, leaving [C].
                ListIterator it = positions.listIterator(pos);

                while (it.hasNext()) {
                    it.next();
                    it.remove();
                }

                Debug.lockLeave(this, "updateOffsets", "MMFrame", this);
                return;
            }

            // Example: a parent at (100, 50) and a dialog at (400, 80) give dx 300 and dy 30.
            dx = mOrigin.x - pOrigin.x;
            dy = mOrigin.y - pOrigin.y;
        }

        Debug.lockLeave(this, "updateOffsets", "MMFrame", this);
    }


    /**
     * Updates the location of the dialog based on the parent frame's location
     * and the stored offset.  If the parent frame has moved off the visible
     * part of the desktop, the dialog is kept accessible by clamping it
     * so that at least 24 pixels of it remain within the desktop bounds.
     */
    final void updatePosition() {
        // With auto positioning off, the offset is still tracked but never applied.
        if (!autoPosition)
            return;

        if (recursive)
            return;

        if (parent == null)
            return;

        if (!isShowing())
            return;

        if (!parent.isShowing())
            return;

        Debug.lockEnter(this, "updatePosition", "MMFrame", this);

        synchronized (this) {
            Point p = parent.getLocationOnScreen();
            Dimension siz = getSize();

            p.translate(dx, dy);

            Rectangle dt = Compatibility.getDesktopBounds();

            // Keeps at least 24 pixels of the dialog inside the desktop. Example: with a desktop
            // at x 0 and width 1024, p.x 1100 becomes 1000. With a width of 300, p.x -400 becomes
            // -276.
            if (p.x + 24 > dt.x + dt.width)
                p.x = dt.x + dt.width - 24;

            if (p.x + siz.width - 24 < dt.x)
                p.x = dt.x - siz.width + 24;

            if (p.y + 24 > dt.y + dt.height)
                p.y = dt.y + dt.height - 24;

            if (p.y + siz.height - 24 < dt.y)
                p.y = dt.y - siz.height + 24;

            // Skipping an unchanged position avoids a history entry and a move for nothing.
            if (!p.equals(getLocationOnScreen())) {
                /* We keep a history of the locations we move to ourselves.
                 * When a move to one of these locations is reported later,
                 * it was caused by us and the offset to the parent is left
                 * unchanged.  Any other move is taken as a user move and
                 * updates the offset.
                 */
                positions.add(0, p);

                try {
                    // The flag keeps setBounds from treating this move as a new offset, and
                    // finally clears it even if setLocation throws. Move events may still arrive
                    // after the flag is cleared, which is why the history above exists.
                    recursive = true;
                    super.setLocation(p);
                } finally {
                    recursive = false;
                }
            }
        }

        Debug.lockLeave(this, "updatePosition", "MMFrame", this);
    }


    public void componentMoved(ComponentEvent e) {
        if (parent == null)
            return;

        if (!isShowing())
            return;

        Component c = e.getComponent();

        // A parent move is followed at once and again after the timer delay. A move of this dialog
        // records the offset, rechecked the same way.
        if (c == parent) {
            updatePosition();
            posTimer.scheduleIn(250);
        } else if (c == this) {
            updateOffsets();
            offTimer.scheduleIn(250);
        }
    }

    public void componentShown(ComponentEvent e) {
        Component c = e.getComponent();

        // A shown parent takes the current relative position as offset; a shown dialog is placed
        // from the parent.
        if (c == parent) {
            updateOffsets();
        } else if (c == this) {
            updatePosition();
        }
    }

    public void componentHidden(ComponentEvent e) {
        Component c = e.getComponent();

        // Hiding the dialog drops pending moves and the history, which later reports can no longer
        // match.
        if (c == parent) {
            offTimer.cancel();
        } else if (c == this) {
            posTimer.cancel();
            positions.clear();
        }
    }

    public void componentResized(ComponentEvent e) {
    }


    /**
     * Returns the Class object associated with the class or interface with
     * the given string name.
     * @param className the fully qualified name of the class or interface.
     * @return Class the <code>Class</code> object for the class or interface
     *         with the specified name.
     * @throws NoClassDefFoundError if the named class cannot be loaded.
     */
    static Class classForName(String className) {
        // The checked exception becomes an error so lookups can sit inside expressions;
        // useClientDecorations catches Throwable.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
