/*
 * Holds a set of window actions, stored as bit flags in action plus an optional layout name in
 * useLayout, and carries them out on a host frame. apply moves, re-lays-out or switches the frame
 * to the mini-controller, and returns a SavedState that records only what it actually changed.
 * Passing that state to revert undoes those changes once, and first copies the frame's current
 * bounds into prevBounds so a later ACTION_PREV can move back there. The flags come from
 * restorePersistentProperties or from the OptionsPanel dialog opened by showDialog, and
 * savePersistentProperties writes them out. The usual order is: restore or edit the settings, call
 * apply, then call revert with the object apply returned.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.gui.CLabel;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.SwingComponentCellRenderer;
import com.dormelio.imps.Imps;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * <p>Given an existing {@link Frame}, this class is responsible for performing
 * user-specified activities on host windows.  These may include:<dl>
 * <dt>mini-controller</dt><dd>Switch to mini-controller view</dd>
 * <dt>positioning</dt><dd>Relocating window to a fixed location</dd>
 * <dt>layout switching</dt><dd>Adjusting the VCR's layout</dd>
 * <dt>restore previous</dt><dd>Moving back to a previous location</dd>
 * <dt>raise main window</dt><dd>Raising the main OpenMeeting main window</dd>
 * </p>
 *
 * <p>The positioning may be a pre-defined position (such as top-left or bottom
 * left), or an explict rectangle.  Use of these facilities remembers the
 * original window location so that it may later be restored via <var>revert</var>.
 * </p>
 */
public class AppShareHostActions
{
    /** No special action */
    public static final int ACTION_NONE = 0;
    /** Move/resize to top of screen */
    public static final int ACTION_TOP = 1;
    /** Move/resize to bottom of screen */
    public static final int ACTION_BOTTOM = 2;
    /** Move/resize to left of screen */
    public static final int ACTION_LEFT = 4;
    /** Move/resize to right of screen */
    public static final int ACTION_RIGHT = 8;
    /** Move to another screen */
    public static final int ACTION_SCREEN = 16;
    /** Move to previous location */
    public static final int ACTION_PREV = 32;
    /** Display mini-controller */
    public static final int ACTION_AUXCON = 256;
    /** Change layout */
    public static final int ACTION_LAYOUT = 512;
    /** Raise main OpenMeeting windows */
    public static final int ACTION_RAISE = 1024;
    /** Notify on new application */
    public static final int ACTION_NOTIFY = 2048;

    /** Last <var>SavedState</var> was moved */
    private static final int ACTION_MOVE_BACK = 0x80000000;
    /**
     * Flags which affect window position
     */
    private static final int ACTION_POS_MASK =
        ACTION_LEFT | ACTION_RIGHT | ACTION_TOP | ACTION_BOTTOM;
    /** Mask to all move-related flags */
    private static final int ACTION_MOVE_MASK =
        ACTION_POS_MASK | ACTION_SCREEN | ACTION_PREV;
    /** If any move-related flags are set, restore bounds */
    private static final int ACTION_RESTORE_BOUNDS_MASK =
        ACTION_MOVE_MASK | ACTION_MOVE_BACK;

    /** Default actions and desktop particpant layout names */
    private static final DefaultValue[] DEFAULT_VALUES = {
        new DefaultValue(
            ACTION_LAYOUT | ACTION_RAISE | ACTION_NOTIFY,
            "dockLeft"),
        new DefaultValue(
            ACTION_LEFT | ACTION_TOP | ACTION_LAYOUT | ACTION_RAISE | ACTION_NOTIFY,
            "min"),
        new DefaultValue(
            ACTION_RAISE | ACTION_NOTIFY,
            null)
    };

    /** Suffix used for per-host action persistent properties (in hex) */
    private static final String ACTION_PROP = ".action";
    /** Suffix used for per-host layout persistent properties */
    private static final String LAYOUT_PROP = ".layout";
    /** Suffix used for per-host previous location persistent properties */
    private static final String PREV_BOUNDS_PROP = ".prevBounds";

    /** Message formatting resources */
    private I18n i18n = new I18n(this);

    /** Layout API for use (may be <var>null</var>) */
    LayoutAPI layoutMgr = (LayoutAPI)Imps.findBest(LayoutAPI.class);

    /** Remember action requested */
    private int action = ACTION_NONE;
    /** Remember layout requested */
    private String useLayout = null;
    /** Tracks the last location, used by ACTION_PREV */
    private Rectangle prevBounds = new Rectangle();

    /**
     * Constructs an <var>AppShareHostActions</var> object.
     */
    public AppShareHostActions()
    {
    }

    /**
     * Get the action requested.
     *
     * @return  one or more of the more of the ACTION_* flags
     */
    public int getAction()
    {
        // ACTION_MOVE_BACK is only ever added to a SavedState by apply, never to this field by the
        // methods here.
        return action;
    }

    /**
     * apply itself does nothing with ACTION_RAISE or ACTION_NOTIFY; these two bits are exposed
     * through this test, isNotifyEnabled and the dialog's check boxes.
     */
    public boolean isRaiseEnabled()
    {
        return (action & ACTION_RAISE) != 0;
    }

    public boolean isNotifyEnabled()
    {
        return (action & ACTION_NOTIFY) != 0;
    }

    /**
     * Sets or clears only the notify bit and leaves the other flags, useLayout and prevBounds as
     * they were. For example, action 0x600 (LAYOUT and RAISE) with notify true becomes 0xE00.
     */
    public void setNotify(boolean notify)
    {
        if (notify) {
            action |= ACTION_NOTIFY;
        } else {
            // AND with the complement clears just bit 0x800, so clearing an already clear bit
            // changes nothing.
            action &= ~ACTION_NOTIFY;
        }
    }

    /**
     * Request debug output.
     *
     * @return  the action as a mini string
     */
    public String toString()
    {
        // Appends one name per set flag in a fixed order that differs from bit order. For example,
        // TOP|LEFT|RAISE (0x405) gives "Up+Left+RaiseApps". A "+" is put in front only once
        // something has already been appended, so the first name has none.
        StringBuffer result = new StringBuffer(256);

        // "None" appears only when action is exactly zero. Bits that match none of the tests below
        // add nothing, which can leave the list empty.
        if (action == ACTION_NONE) {
            result.append("None");
        }
        if ((action & ACTION_TOP) != 0) {
            result.append((result.length() > 0 ? "+" : "") + "Up");
        }
        if ((action & ACTION_BOTTOM) != 0) {
            result.append((result.length() > 0 ? "+" : "") + "Down");
        }
        if ((action & ACTION_LEFT) != 0) {
            result.append((result.length() > 0 ? "+" : "") + "Left");
        }
        if ((action & ACTION_RIGHT) != 0) {
            result.append((result.length() > 0 ? "+" : "") + "Right");
        }
        if ((action & ACTION_SCREEN) != 0) {
            result.append((result.length() > 0 ? "+" : "") + "AltScreen");
        }
        if ((action & ACTION_PREV) != 0) {
            // prevBounds is included only when the PREV flag is set, since that is the only action
            // that reads it.
            result.append((result.length() > 0 ? "+" : "") + "Prev=" + prevBounds);
        }
        if ((action & ACTION_AUXCON) != 0) {
            result.append((result.length() > 0 ? "+" : "") + "Mini-controller");
        }
        if ((action & ACTION_LAYOUT) != 0) {
            result.append((result.length() > 0 ? "+" : "") + "Layout(" + useLayout + ")");
        }
        if ((action & ACTION_RAISE) != 0) {
            result.append((result.length() > 0 ? "+" : "") + "RaiseApps");
        }
        if ((action & ACTION_NOTIFY) != 0) {
            result.append((result.length() > 0 ? "+" : "") + "Notify");
        }

        // The class and identity hash tell apart several instances that appear in the same debug
        // log.
        return getClass() + "#" + hashCode() + " actions=" + result.toString();
    }

    /**
     * Apply the actions to a given frame.
     *
     * @param   top  window to move
     * @param   app  ModularApp to notify AuxiliaryWindow change
     * @return  a saved state for later call to <var>revert</var>
     */
    public Object apply(Frame top, ModularApp app)
    {
        // The SavedState constructor captures the frame's bounds and frame state before anything
        // changes. Its action starts at NONE, and each branch below ORs in only what it really
        // did, so revert undoes just those steps.
        SavedState savedState = new SavedState(app, ACTION_NONE, top);

        /*
         * Remember initial state
         */
        if (layoutMgr != null) {
            // Recorded before the layout branch below can switch layouts, so revert has the name
            // to switch back to.
            savedState.layout = layoutMgr.getCurrentLayout() ;
        }
        if (AppShareDebug.HOST_ACTION.show()) {
            Debug.message(this, "apply", "Applying action: " + toString());
        }

        // With no flags the state's action stays NONE, so revert only clears it and does not even
        // raise the frame.
        if (action == ACTION_NONE) {
            return savedState;
        }

        /*
         * Basic screen/screen position stuff
         */
        Rectangle dtBounds = new Rectangle();
        Insets dtInsets = new Insets(0, 0, 0, 0);
        // The call fills dtBounds and dtInsets and returns one rectangle per screen, indexed the
        // way findClosestScreen and the placement code use them.
        Rectangle[] screens = Compatibility.getScreenBounds(dtBounds, dtInsets);

        // Shrinks the desktop rectangle by the inset on each side. For example, bounds
        // 0,0,1280,1024 with a bottom inset of 40 give 0,0,1280,984, so bottom placement stays
        // clear of that strip.
        dtBounds.x += dtInsets.left;
        dtBounds.y += dtInsets.top;
        dtBounds.width -= dtInsets.left + dtInsets.right;
        dtBounds.height -= dtInsets.top + dtInsets.bottom;

        if (AppShareDebug.HOST_ACTION.show()) {
            Debug.message(this, "apply", "Desktop:  bounds(inset)=" + dtBounds +
                          " insets=" + dtInsets);
        }

        // The mini-controller takes precedence over every other flag. It returns before any layout
        // change or move, and the recorded ACTION_AUXCON makes revert call showPrimary instead of
        // restoring layout or bounds.
        if ((action & ACTION_AUXCON) != 0) {
            // Hide the other windows
            savedState.action |= ACTION_AUXCON;
            if (AppShareDebug.HOST_ACTION.show()) {
                Debug.message(this, "apply", "Switching to mini-controller.");
            }
            app.showAuxiliary();
            return savedState;
        }

        // A layout is applied only when a layout manager exists, the flag is set and a name has
        // been chosen. An invalid name is logged and skipped without being recorded, so revert
        // will not try to restore a layout for it.
        if (layoutMgr != null && (action & ACTION_LAYOUT) != 0 &&
                useLayout != null) {
            if (layoutMgr.isLayoutValid(useLayout)) {
                // Recorded even when the requested layout is already current, so revert still
                // checks whether the saved layout needs restoring.
                savedState.action |= ACTION_LAYOUT;
                if (!useLayout.equals(savedState.layout)) {
                    if (AppShareDebug.HOST_ACTION.show()) {
                        Debug.message(this, "apply", "Changing layout: " +
                                      savedState.layout + " => " + useLayout);
                    }
                    layoutMgr.applyLayout(useLayout);
                }
            } else if (AppShareDebug.HOST_ACTION.show()) {
                Debug.message(this, "apply", "Invalid layout '" + useLayout + "'.");
            }
        }
        // Evaluated after any layout switch above, so the lock of the newly applied layout decides
        // whether the frame may move. A locked layout skips all moving, while the layout change
        // stays recorded.
        boolean immobile = layoutMgr != null &&
            layoutMgr.isPositionLocked(layoutMgr.getCurrentLayout()) ;

        /*
         * Move/resize
         */
        Rectangle r = new Rectangle(top.getBounds());
        // Sets the move-back bit when the frame's bounds differ from those captured in the
        // SavedState constructor. This bit alone is enough for revert to restore bounds.
        if (!r.equals(savedState.bounds)) {
            savedState.action |= ACTION_MOVE_BACK;
        }
        // Only the first matching branch is tried: alternate screen, then previous location, then
        // fixed edge placement. With only one screen, ACTION_SCREEN fails its test and control
        // falls through to the PREV check.
        if (!immobile) {

            if ((action & ACTION_SCREEN) != 0 && screens.length > 1) {

                // Only a frame that touches screen 0 is moved. A frame already on another screen
                // stays where it is, and ACTION_SCREEN is not recorded.
                if (r.intersects(screens[0])) {
                    // Screen 0 is excluded, so the result is the other screen the frame overlaps
                    // most, or failing that the nearest one. A result of -1 or out of range falls
                    // back to screen 1.
                    int scrnNo = findClosestScreen(r, screens, 0);

                    if (scrnNo <= 0 || scrnNo >= screens.length) {
                        scrnNo = 1;
                    }
                    // Clamping rather than translating puts the frame at the edge of the target
                    // screen that is nearest to it. For example, with screen 0 at 0,0,1280,1024
                    // and screen 1 at 1280,0,1280,1024, a frame at 100,100,800,600 ends at
                    // 1280,100.
                    placeWinOnScreen(r, screens[scrnNo]);
                    if (AppShareDebug.HOST_ACTION.show()) {
                        Debug.message(this, "apply", "Positioning frame " +
                                      top.getTitle() + " to screen " + scrnNo +
                                      " @ " + screens[scrnNo].x + "," +
                                      screens[scrnNo].y + ": " +
                                      r.x + "," + r.y + " " +
                                      r.width + "x" + r.height);
                    }
                    top.setBounds(r);
                    savedState.action |= ACTION_SCREEN;
                }
            } else if ((action & ACTION_PREV) != 0) {
                // An empty prevBounds, such as the 0,0,0,0 left by restorePersistentProperties
                // when nothing was saved, means no previous location is known, and the frame stays
                // put.
                if (!prevBounds.isEmpty()) {
                    // With nothing excluded this picks the screen overlapping the remembered
                    // rectangle most. The move happens only if that screen actually intersects it,
                    // so a location that no longer lies on any display is ignored.
                    int scrnNo = findClosestScreen(prevBounds, screens, -1);

                    if (prevBounds.intersects(screens[scrnNo])) {
                        if (AppShareDebug.HOST_ACTION.show()) {
                            Debug.message(this, "apply", "Positioning frame " +
                                          top.getTitle() + " to previous location: " +
                                          prevBounds.x + "," +
                                          prevBounds.y + " " +
                                          prevBounds.width + "x" +
                                          prevBounds.height);
                        }
                        top.setBounds(prevBounds);
                        savedState.action |= ACTION_PREV;
                    }
                }
            } else if ((action & ACTION_POS_MASK) != 0) {

                // Left/right
                if ((action & ACTION_LEFT) != 0) {
                    // Left placement keeps a 4 px margin from the inset-adjusted desktop edge.
                    // LEFT wins over RIGHT if both bits are set.
                    r.x = dtBounds.x+4;
                    savedState.action |= ACTION_LEFT;
                } else if ((action & ACTION_RIGHT) != 0) {
                    // For example, with dtBounds.x 0, width 1280 and a frame 600 wide, x becomes
                    // 1280 - 600 - 4 = 676, leaving 4 px at the right edge.
                    r.x = dtBounds.x + dtBounds.width - r.width - 4;
                    savedState.action |= ACTION_RIGHT;
                }

                // Top/bottom
                if ((action & ACTION_TOP) != 0) {
                    // Top placement keeps the same 4 px margin, and TOP wins over BOTTOM if both
                    // are set. A missing vertical bit leaves r.y unchanged.
                    r.y = dtBounds.y + 4;
                    savedState.action |= ACTION_TOP;
                } else if ((action & ACTION_BOTTOM) != 0) {
                    // For example, with dtBounds.y 0, height 984 and a frame 500 tall, y becomes
                    // 984 - 500 - 4 = 480.
                    r.y = dtBounds.y + dtBounds.height - r.height - 4;
                    savedState.action |= ACTION_BOTTOM;
                }

                // Move to nearest screen, in case move a little extreme
                int scrnNo = 0;

                // The placement uses the combined desktop, so on several screens the frame may
                // straddle two. The best-overlapping screen is then chosen as the one to keep it
                // on.
                if (screens.length > 1) {
                    scrnNo = findClosestScreen(r, screens, -1);
                }
                // If the frame is not wholly inside that screen (its intersection differs from
                // itself), it is shrunk and shifted in. A frame already inside keeps the computed
                // position.
                if (!r.intersection(screens[scrnNo]).equals(r)) {
                    placeWinOnScreen(r, screens[scrnNo]);
                }
                if (AppShareDebug.HOST_ACTION.show()) {
                    Debug.message(this, "apply", "Positioning frame " +
                                  top.getTitle() + " to screen " + scrnNo +
                                  " @ " + screens[scrnNo].x + "," +
                                  screens[scrnNo].y + ": " +
                                  r.x + "," + r.y + " " +
                                  r.width + "x" + r.height);
                }
                // Unlike the other two branches, this one records its position flags even when the
                // final position came from clamping.
                top.setBounds(r);
            }
        }

        return savedState;
    }

    /**
     * Place a given bounds rectangle inside a given screen rect.  An attempt
     * is made to keep the given <var>win</var> window screen rect to its
     * original size, reducing it if necessary such that it all fits.  The
     * window position is altered, if necessary, such that it is also contained
     * inside the screen.
     *
     * @param   win    window rectangle to position
     * @param   scrn   screen area in which to place the window
     */
    private static void placeWinOnScreen(Rectangle win, Rectangle scrn)
    //------------------------------------------------------------------------
    {
        // Size is reduced only when it is larger than the screen, and then to the screen size less
        // 16 px of width or 24 px of height. For example, a 1400 px wide frame on a 1280 px screen
        // becomes 1264 px wide.
        if (win.width > scrn.width) {
            win.width = scrn.width - 16;
        }
        if (win.height > scrn.height) {
            win.height = scrn.height - 24;
        }

        // Left and top edges are pulled in first. Because the size now fits, the right and bottom
        // correction below cannot push these edges back outside.
        if (win.x < scrn.x) {
            win.x = scrn.x;
        }
        if (win.y < scrn.y) {
            win.y = scrn.y;
        }

        // For example, on a screen spanning x 0 to 1280, a frame at x 900 that is 600 wide would
        // end at 1500, so x becomes 680.
        if (win.x + win.width > scrn.x + scrn.width) {
            win.x = scrn.x + scrn.width - win.width;
        }
        if (win.y + win.height > scrn.y + scrn.height) {
            win.y = scrn.y + scrn.height - win.height;
        }
    }

    /**
     * Calculate the squared distance between two rectangles.  This will be
     * zero if the rectangles intersect.
     *
     * @param   r1   first rectangle
     * @param   r2   second rectangle
     * @return  distance squared between two rectangles
     */
    private static int rectDist2(Rectangle r1, Rectangle r2)
    //------------------------------------------------------------------------------------
    {
        // Easy intersection tests first
        if (r1.intersects(r2)) {
            // Overlapping rectangles count as distance zero, which callers treat as a perfect
            // match.
            return 0;
        }

        // Edges count as inclusive (x + width - 1 is the last pixel column), and dx and dy are
        // signed gaps that are squared, so their sign never matters.
        int dx = 0;
        int dy = 0;

        // r1 lies wholly left of r2. The vertical gap is then measured the same way in each of the
        // three horizontal cases.
        if (r1.x + r1.width - 1 < r2.x) {
            dx = (r1.x + r1.width - 1) - r2.x;
            if (r1.y + r1.height - 1 < r2.y) {
                dy = (r1.y + r1.height - 1) - r2.y;
            } else if (r1.y > r2.y + r2.height - 1) {
                dy = (r1.y) - (r2.y + r2.height - 1);
            } else {
                dy = 0;
            }
        } else if (r1.x > r2.x + r2.width - 1) {
            // r1 lies wholly right of r2, so the gap runs from r2's last column to r1's first.
            dx = (r1.x) - (r2.x + r2.width - 1);
            if (r1.y + r1.height - 1 < r2.y) {
                dy = (r1.y + r1.height - 1) - r2.y;
            } else if (r1.y > r2.y + r2.height - 1) {
                dy = (r1.y) - (r2.y + r2.height - 1);
            } else {
                dy = 0;
            }
        } else {
            // The column ranges overlap, so only the vertical gap counts. Since the rectangles do
            // not intersect, dy is nonzero here.
            dx = 0;
            if (r1.y + r1.height - 1 < r2.y) {
                dy = (r1.y + r1.height - 1) - r2.y;
            } else if (r1.y > r2.y + r2.height - 1) {
                dy = (r1.y) - (r2.y + r2.height - 1);
            } else {
                dy = 0;
            }
        }

        // For example, r1 0,0,100,100 and r2 200,50,100,100 give dx = 99 - 200 = -101 and dy = 0,
        // so the result is 10201.
        return dx * dx + dy * dy;
    }

    /**
     * Find the closest screen to a given rectangle.  The rectangle is tested
     * against each screen.  If the rectangle actually intersects any screen,
     * the one with most intersection is used.  Otherwise, the screen with the
     * smallest distance (squared) is used.
     *
     * @param   r          the rectangle to test
     * @param   screens    all available screen rectangles
     * @param   excluding  screen index to exclude, or -1 for none
     * @return  the index of the closest screen from <var>screens</var> array
     */
    private int findClosestScreen(Rectangle r, Rectangle[] screens, int excluding)
    //------------------------------------------------------------------------
    {
        // First, intersection against screen area
        int scrnNo = -1;
        // area starts at 0 and the comparison is strict. Zero-area overlaps therefore never win,
        // and among screens tied for most overlap the lowest index wins.
        int area = 0;

        for (int ix = 0; ix < screens.length; ix++) {
            if (ix == excluding) {
                continue;
            }

            // Rectangle.intersection gives a non-positive width or height when there is no
            // overlap, which isEmpty reports.
            Rectangle x = r.intersection(screens[ix]);

            if (!x.isEmpty()) {
                int curArea = x.width * x.height;

                if (curArea > area) {
                    area = curArea;
                    scrnNo = ix;
                }
            }
        }

        // Not actually on one, use shortest squared distance
        if (scrnNo < 0) {
            // Reached only when the rectangle overlaps no screen outside the exclusion. If the
            // array is empty, or its only screen is excluded, scrnNo stays -1 and is returned as
            // such.
            int d2 = Integer.MAX_VALUE;

            for (int ix = 0; ix < screens.length; ix++) {
                if (ix == excluding) {
                    continue;
                }

                int curDist = rectDist2(r, screens[ix]);

                // The strict comparison keeps the first screen found at the smallest distance.
                if (curDist < d2) {
                    scrnNo = ix;
                    d2 = curDist;
                }
            }
        }

        return scrnNo;
    }

    /**
     * Determine whether the given rectangle intersect against any of the
     * given screens such that each intersection is a certain minimum size.
     *
     * @param   r          the rectangle to test
     * @param   screens    all available screen rectangles
     * @param   excluding  screen index to exclude, or -1 for none
     * @param   threshold  the mininum intersection size, in pixels
     */
    private boolean intersectsAnyScreen(Rectangle r, Rectangle[] screens, int excluding,
                                        int threshold)
    //------------------------------------------------------------------------
    {
        for (int ix = 0; ix < screens.length; ix++) {
            if (ix == excluding) {
                continue;
            }

            Rectangle x = r.intersection(screens[ix]);

            // Both sides of the overlap must reach the threshold. For example, with threshold 50
            // an overlap of 40 by 300 does not count, and a non-overlap has a negative or zero
            // side and fails. Returns false for an empty array.
            if (x.width >= threshold && x.height >= threshold) {
                return true;
            }
        }

        return false;
    }

    /**
     * Restores the window to previous state, if necessary.  If the move-back
     * flag is set, the top window is moved to its previous location.  If it
     * was already at its original location, then only the top-ness state is
     * restored.  If the object has already been reverted, a second call does
     * nothing.
     *
     * @param   state   the state from the last call to <var>apply</var>
     */
    public void revert(Object state)
    //------------------------------------------------------------------------
    {
        // A null or non-SavedState argument is ignored, so the return value of apply can be passed
        // back as is.
        if (state == null) {
            return;
        }
        if (!(state instanceof SavedState)) {
            return;
        }

        SavedState savedState = (SavedState)state;

        // reverted is tested and set under the state's own monitor, so of two concurrent calls
        // only one goes on. The Debug calls bracket that monitor.
        Debug.lockEnter(this, "revert", null, savedState);
        try {
            synchronized (savedState) {
                if (savedState.reverted) {
                    return;
                }
                // Marked before any work starts, so even if a later step throws, a second call
                // returns at once.
                savedState.reverted = true;
            }
        } finally {
            Debug.lockLeave(this, "revert", null, savedState);
        }

        if (AppShareDebug.HOST_ACTION.show()) {
            Debug.message(this, "revert", savedState.toString());
        }

        // no-op?
        if (savedState.action == ACTION_NONE) {
            // clear drops the references to the frame and its bounds, which are no longer needed.
            savedState.clear();
            return;
        }

        // mini-controller to primary view?
        if ((savedState.action & ACTION_AUXCON) != 0) {
            if (AppShareDebug.HOST_ACTION.show()) {
                Debug.message(this, "revert", "Switching back to primary.");
            }
            // apply changed neither layout nor bounds in mini-controller mode, so showPrimary is
            // the only thing to undo and the frame is not raised.
            savedState.app.showPrimary();
            savedState.clear();
            return;
        }

        // Always remember current location, so can later ACTION_PREV
        // back-forth between two locations
        prevBounds.setBounds(savedState.main.getBounds());

        // Restore previous layout, if necessary
        if (layoutMgr != null && (savedState.action & ACTION_LAYOUT) != 0 &&
                savedState.layout != null && layoutMgr.isLayoutValid(savedState.layout)) {
            // The saved layout is restored only when apply recorded ACTION_LAYOUT and the name is
            // still valid, and it is applied only if it differs from the current layout.
            String current = layoutMgr.getCurrentLayout();
            if (!current.equals(savedState.layout)) {
                if (AppShareDebug.HOST_ACTION.show()) {
                    Debug.message(this, "revert", "Restoring layout: " +
                            savedState.layout);
                }
                layoutMgr.applyLayout(savedState.layout);
            }
        }

        // Restore main window's previous state (minimized or maximized)

        int curFrameState = Compatibility.getFrameState(savedState.main);

        // Frame state is restored before bounds so that the maximized test below sees the restored
        // state. A frame saved as maximized in both directions is re-maximized and its bounds are
        // left alone.
        if (curFrameState != savedState.frameState) {
            if (AppShareDebug.HOST_ACTION.show()) {
                Debug.message(this, "revert", "Restoring main window state: " +
                        savedState.frameState);
            }
            Compatibility.setFrameState(savedState.main, savedState.frameState);
            curFrameState = savedState.frameState;
        }

        // Restore main window's previous bounds
        if ((savedState.action & ACTION_RESTORE_BOUNDS_MASK) != 0 &&
                (curFrameState & Compatibility.FRAME_MAXIMIZED_BOTH_STATE) == 0) {

            // If the layout now differs from the one recorded at apply time, the frame keeps its
            // current width and height and only the saved position is reused. The saved rectangle
            // is edited in place.
            if (layoutMgr != null && !layoutMgr.getCurrentLayout().equals(savedState.layout)) {
                if (AppShareDebug.HOST_ACTION.show()) {
                    Debug.message(this, "revert", "not restoring main window "
                        + "size, layout changed: "
                        + layoutMgr.getCurrentLayout()
                        + " expecting " + savedState.layout);
                }
                Dimension dim = savedState.main.getSize();
                savedState.bounds.width = dim.width;
                savedState.bounds.height = dim.height;
            }
            Rectangle dtBounds = new Rectangle();
            Insets dtInsets = new Insets(0, 0, 0, 0);

            // Same inset-adjusted desktop rectangle as in apply. Here it is the whole desktop, not
            // one screen, that the restored bounds are clamped into.
            Compatibility.getScreenBounds(dtBounds, dtInsets);

            dtBounds.x += dtInsets.left;
            dtBounds.y += dtInsets.top;
            dtBounds.width -= dtInsets.left + dtInsets.right;
            dtBounds.height -= dtInsets.top + dtInsets.bottom;

            // Keeps a restored rectangle from ending up off the visible desktop, for example after
            // the display arrangement changed.
            placeWinOnScreen(savedState.bounds, dtBounds);

            savedState.main.setBounds(savedState.bounds);

            if (AppShareDebug.HOST_ACTION.show()) {
                Debug.message(this, "revert", "Restoring main window bounds: " +
                        savedState.bounds);
            }
        }
        if (AppShareDebug.HOST_ACTION.show()) {
            Debug.message(this, "revert", "Raising main window: " +
                          savedState.main.getTitle());
        }
        // Reached for every state other than NONE and mini-controller, so the frame comes to the
        // front even when no bounds were restored.
        savedState.main.toFront();

        // reverted stays true after clear, so any later revert with this state returns before
        // touching the cleared fields.
        savedState.clear();
    }

    /**
     * Save action (and previous location) properties.
     *
     * @param   props    properties
     * @param   prefix   property name prefix
     */
    public void savePersistentProperties(Properties props, String prefix)
    {
        // Written as hex. For example, RAISE|NOTIFY (1024 + 2048) is stored as "c00", and
        // restorePersistentProperties parses it back with radix 16.
        props.put(prefix + ACTION_PROP, Integer.toHexString(action));
        // Stored as "x,y,width,height", for example "10,20,800,600", the comma-separated form that
        // restorePersistentProperties splits.
        props.put(prefix + PREV_BOUNDS_PROP,
                  prevBounds.x + "," + prevBounds.y + "," +
                  prevBounds.width + "," + prevBounds.height);
        // With no layout chosen the key is not written, so any value already in props under that
        // name stays.
        if (useLayout != null) {
            props.put(prefix + LAYOUT_PROP, useLayout);
        }
    }

    /**
     * Restore action (and previous location) saved via
     * <var>savePersistentProperties</var>.
     *
     * @param   props    properties
     * @param   prefix   property name prefix
     */
    public void restorePersistentProperties(Properties props, String prefix)
    {
        // The first DEFAULT_VALUES entry whose layout is null or valid wins. With no layout
        // manager only the last entry qualifies, giving RAISE|NOTIFY and no layout. If the manager
        // accepts "dockLeft", the first entry applies.
        int dftAction = ACTION_NONE;
        String dftLayout = null;
        for (int ix = 0; ix < DEFAULT_VALUES.length; ix++) {
            if (DEFAULT_VALUES[ix].layout == null ||
                (layoutMgr != null && layoutMgr.isLayoutValid(DEFAULT_VALUES[ix].layout))) {
                dftAction = DEFAULT_VALUES[ix].action;
                dftLayout = DEFAULT_VALUES[ix].layout;
                break;
            }
        }
        // Resets action and clears prevBounds before reading, so a missing or bad value falls back
        // to the default rather than keeping an earlier one.
        action = dftAction;
        prevBounds.setBounds(0, 0, 0, 0);

        // Get persistent action
        String val = props.getProperty(prefix + ACTION_PROP);

        try {
            // A missing key yields null, and the resulting exception is caught like a non-hex
            // value, keeping the default. For example, "c00" parses to RAISE|NOTIFY.
            action = Integer.parseInt(val.trim(), 16);
        } catch (Throwable t) {
            // keep default
        }

        // Get persistent previous location
        val = props.getProperty(prefix + PREV_BOUNDS_PROP);
        try {
            // All four numbers are parsed before setBounds runs. A short or malformed value
            // therefore leaves prevBounds at 0,0,0,0, which apply treats as nothing remembered.
            StringTokenizer parser = new StringTokenizer(val, ",", false);
            prevBounds.setBounds(
                Integer.parseInt(parser.nextToken()),
                Integer.parseInt(parser.nextToken()),
                Integer.parseInt(parser.nextToken()),
                Integer.parseInt(parser.nextToken()));
        } catch (Throwable t) {
            // Ignored
        }

        // Falls back to the default entry's layout when the key is absent. The name is not checked
        // here; apply checks it with isLayoutValid before use.
        useLayout = props.getProperty(prefix + LAYOUT_PROP, dftLayout);
    }

    /**
     * Show the options dialog, based on <var>EasyDialog</var>.
     *
     * @param   parent   anchoring component
     * @param   mod      module for altering quality
     */
    public void showDialog(java.awt.Component parent, AppShareModule mod)
    //------------------------------------------------------------------------
    {
        // The panel's constructor reads this object's current flags into its controls.
        final OptionsPanel opts = new OptionsPanel(this, mod);
        JButton ok = new JButton(i18n.getString("AppShareHostActions.okBtn"));
        JButton cancel = new JButton(i18n.getString("AppShareHostActions.cancelBtn"));
        final EasyDialog dlog =
            new EasyDialog(parent, i18n.getString("AppShareHostActions.optionsTitle"));

        dlog.setContent(opts);
        dlog.addActionButton(ok, true);
        dlog.addCancelButton(cancel);

        // OK hides the dialog only when save returns true. A false return, after an invalid layout
        // selection, keeps it open so the choice can be corrected.
        ok.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev)
                //------------------------------------------------------------------------
                {
                    if (opts.save()) {
                        dlog.setVisible(false);
                    }
                }
            });
        // Cancel hides without calling save, so the flags and the module's quality stay as they
        // were.
        cancel.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev)
                //------------------------------------------------------------------------
                {
                    dlog.setVisible(false);
                }
            });

        // pack sizes the dialog to the panel before it is shown, and dispose runs once show
        // returns.
        dlog.pack();
        dlog.show();
        dlog.dispose();
    }

    /**
     * Indicate whether multiple screens/displays are available.
     *
     * @return  <var>true</var> if more than one screen is available
     */
    private static boolean checkScreens()
    //---------------------------------------------------------------------------------------
    {
        // Uses the one-argument form of getScreenBounds. The panel calls this once when built, so
        // displays attached while it is open are not reflected.
        Rectangle[] screens = Compatibility.getScreenBounds(null);

        return (screens.length > 1);
    }

    //--------------------------
    // Private Types and Classes
    //--------------------------

    private static class DefaultValue
    {
        /**
         * Flags that restorePersistentProperties uses when this entry is chosen and no saved
         * action overrides them.
         */
        int action;
        /**
         * Layout this entry needs. null means the entry needs no layout manager and is always
         * chosen when reached.
         */
        String layout;
        DefaultValue(int act, String lout) {
            action = act;
            layout = lout;
        }
    }

    /**
     * Panel that edits the host actions
     */
    static class OptionsPanel extends JPanel
    {
        /**
         * Five localized labels. A label's index is the quality level read from and written to the
         * module, 0 to 4.
         */
        private final String[] OPTIMIZE_SETTINGS;

        // Instance Variables
        AppShareModule appMod = null;
        /**
         * Cached from checkScreens. It gates screenBtn in the listeners, load and the initial
         * enabling.
         */
        boolean multiHeaded;
        JPanel windowPanel;
        JPanel optionsPanel;
        JRadioButton miniBtn;
        JRadioButton mainBtn;
        ButtonGroup windowBtnGrp;
        JCheckBox layoutBtn;
        JComboBox layoutSelector;
        /**
         * Runs parallel to layoutSelector's items: item i in the combo box is layoutNames[i]. It
         * stays null without a layout manager, which keeps the layout controls disabled.
         */
        String[] layoutNames;
        JRadioButton locationBtn;
        JCheckBox moveBtn;
        JComboBox locationSelector;
        JRadioButton prevBtn;
        JRadioButton screenBtn;
        ButtonGroup windowLocGrp;
        JCheckBox raiseBtn;
        JCheckBox notifyBtn;
        JComboBox optimizeBox;
        /**
         * The settings object that load reads from and save writes to directly, including its
         * private fields.
         */
        final AppShareHostActions host;

        /** Construct an OptionsPanel */
        OptionsPanel(AppShareHostActions actions, AppShareModule mod)
        {
            super(new BorderLayout());

            host = actions;

            OPTIMIZE_SETTINGS = new String[] {
                host.i18n.getString("AppShareHostActions.optQuality0"),
                host.i18n.getString("AppShareHostActions.optQuality1"),
                host.i18n.getString("AppShareHostActions.optQuality2"),
                host.i18n.getString("AppShareHostActions.optQuality3"),
                host.i18n.getString("AppShareHostActions.optQuality4"),
            };

            //--------------------------------
            // Create components and listeners
            //--------------------------------

            appMod = mod;
            // Queried once, before any listener that reads multiHeaded is added.
            multiHeaded = checkScreens();
            windowPanel = new JPanel();
            optionsPanel = new JPanel();
            miniBtn = new JRadioButton(host.i18n.getString("AppShareHostActions.miniBtn"));
            mainBtn = new JRadioButton(host.i18n.getString("AppShareHostActions.mainBtn"));
            windowBtnGrp = new ButtonGroup();
            layoutBtn = new JCheckBox(host.i18n.getString("AppShareHostActions.layoutBtn"));
            layoutSelector = null;
            layoutNames = null;
            locationBtn = new JRadioButton(host.i18n.getString("AppShareHostActions.locationBtn"));
            moveBtn = new JCheckBox(host.i18n.getString("AppShareHostActions.moveBtn"));
            locationSelector = new JComboBox();
            prevBtn = new JRadioButton(host.i18n.getString("AppShareHostActions.prevBtn"));
            screenBtn = new JRadioButton(host.i18n.getString("AppShareHostActions.screenBtn"));
            windowLocGrp = new ButtonGroup();
            raiseBtn = new JCheckBox(host.i18n.getString("AppShareHostActions.raiseBtn"));
            notifyBtn = new JCheckBox(host.i18n.getString("AppShareHostActions.notifyBtn"));
            optimizeBox = new JComboBox(OPTIMIZE_SETTINGS);

            // Preferred and minimum widths are capped at the parent's width less 4 px, so long
            // names or icons do not widen the panel. For example, a preferred width of 400 in a
            // 300 px parent becomes 296. Height is unchanged, and without a parent the normal
            // sizes apply.
            layoutSelector = new JComboBox() {
                public Dimension getPreferredSize()
                //------------------------------------------------------------------------
                {
                    Dimension d = super.getPreferredSize();
                    Container p = getParent();

                    if (p != null) {
                        Dimension pd = p.getSize();

                        if (pd != null) {
                            d.width = Math.min(d.width, pd.width - 4);
                        }
                    }

                    return d;
                }
                public Dimension getMinimumSize()
                //------------------------------------------------------------------------
                {
                    Dimension d = super.getMinimumSize();
                    Container p = getParent();

                    if (p != null) {
                        Dimension pd = p.getSize();

                        if (pd != null) {
                            d.width = Math.min(d.width, pd.width - 4);
                        }
                    }

                    return d;
                }};
            layoutSelector.setEditable(false);
            // Items are JLabel components carrying an icon and tooltip, so a renderer that can
            // show components is installed. This is also why the key manager casts each item to
            // JLabel.
            layoutSelector.setRenderer(new SwingComponentCellRenderer());
            layoutSelector.setToolTipText(actions.i18n.getString("AppShareHostActions.layoutSelectTip"));

            JComboBox.KeySelectionManager keySelectMgr =
                new JComboBox.KeySelectionManager()
                {
                    // Searches forward from the item after the current one, wrapping at the end,
                    // for a label whose first character matches case-insensitively. For example,
                    // with items Dock, Grid, Demo and Dock selected, typing "d" selects Demo.
                    // Returns -1 when nothing matches; with no selection (-1) the search starts at
                    // 0.
                    public int selectionForKey(char c, ComboBoxModel mdl)
                    //------------------------------------------------------------------------
                    {
                        int start = 1 + layoutSelector.getSelectedIndex();

                        // When the last item is selected the search wraps and starts at the first
                        // item.
                        if (start >= mdl.getSize()) {
                            start = 0;
                        }

                        int idx = start;

                        do {
                            JLabel lbl = (JLabel)mdl.getElementAt(idx);
                            String lblText = lbl.getText();

                            if (lblText != null &&
                                    Character.toUpperCase(c) == Character.toUpperCase(lblText.charAt(0))) {
                                return idx;
                            }
                            if (++idx >= mdl.getSize()) {
                                idx = 0;
                            }
                        } while (idx != start);
                        return -1;
                    }
                };

            layoutSelector.setKeySelectionManager(keySelectMgr);

            miniBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.miniTip"));
            mainBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.mainTip"));
            layoutBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.layoutTip"));
            moveBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.moveTip"));
            locationSelector.setEditable(false);
            locationSelector.setToolTipText(actions.i18n.getString("AppShareHostActions.locationTip"));
            screenBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.screenTip"));
            prevBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.prevTip"));
            locationBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.locTip"));
            raiseBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.raiseTip"));
            notifyBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.notifyTip"));
            
            //----------------
            // Bundle together
            //----------------
            // Buttons
            windowBtnGrp.add(miniBtn);
            // Mini and main are mutually exclusive, and so are the three placement choices: fixed
            // location, previous location and other screen.
            windowBtnGrp.add(mainBtn);
            windowLocGrp.add(locationBtn);
            windowLocGrp.add(prevBtn);
            windowLocGrp.add(screenBtn);
            // Window Panel
            windowPanel.setLayout(new GridBagLayout());
            windowPanel.setBorder(BorderFactory.createCompoundBorder(
                                      BorderFactory.createTitledBorder(actions.i18n.getString("AppShareHostActions.windowBox")),
                                      BorderFactory.createEmptyBorder(0, 10, 10, 10)));
            add(windowPanel, BorderLayout.CENTER);
            // Option Panel
            optionsPanel.setLayout(new GridBagLayout());
            optionsPanel.setBorder(BorderFactory.createCompoundBorder(
                                       BorderFactory.createTitledBorder(actions.i18n.getString("AppShareHostActions.otherBox")),
                                       BorderFactory.createEmptyBorder(0, 10, 10, 10)));
            add(optionsPanel, BorderLayout.SOUTH);

            //--------------
            // Add component
            //--------------
            GridBagConstraints    gbc = new GridBagConstraints();
            // Window mode options
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(0, 0, 0, 0);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            windowPanel.add(miniBtn, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(4, 0, 0, 0);
            gbc.fill = GridBagConstraints.NONE;
            windowPanel.add(mainBtn, gbc);

            gbc.gridwidth = GridBagConstraints.REMAINDER;
            // Left insets of 20 and 40 px indent each control under the one it depends on: layout
            // and move under main mode, then the selector and placement choices under those.
            gbc.insets = new Insets(4, 20, 0, 0);
            windowPanel.add(layoutBtn, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(4, 40, 0, 0);
            windowPanel.add(layoutSelector, gbc);

            // Window location options
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(4, 20, 0, 0);
            windowPanel.add(moveBtn, gbc);
            // The location radio button and its combo box share one row in this sub-panel, and the
            // combo box takes the spare width (weightx 1).
            JPanel p = new JPanel(new GridBagLayout());
            GridBagConstraints    gbc2 = new GridBagConstraints();
            gbc2.anchor = GridBagConstraints.WEST;
            gbc2.fill = GridBagConstraints.HORIZONTAL;
            gbc2.gridwidth = GridBagConstraints.RELATIVE;
            gbc2.insets = new Insets(0, 0, 0, 0);
            gbc2.weightx = 0;
            p.add(locationBtn, gbc2);
            gbc2.gridwidth = GridBagConstraints.REMAINDER;
            gbc2.insets = new Insets(0, 3, 0, 0);
            gbc2.weightx = 1;
            p.add(locationSelector, gbc2);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(4, 40, 0, 0);
            windowPanel.add(p, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(4, 40, 0, 0);
            windowPanel.add(prevBtn, gbc);
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            gbc.insets = new Insets(4, 40, 0, 0);
            windowPanel.add(screenBtn, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            // Horizontal glue takes the remaining width so the controls in the rows above stay
            // aligned to the left.
            windowPanel.add(Box.createHorizontalGlue(), gbc);

            // Other options
            gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(0, 0, 0, 0);
            optionsPanel.add(raiseBtn, gbc);
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            gbc.insets = new Insets(4, 0, 0, 0);
            optionsPanel.add(notifyBtn, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            optionsPanel.add(Box.createHorizontalGlue(), gbc);

            JLabel optLabel = new JLabel(actions.i18n.getString("AppShareHostActions.optLabel"));
            optLabel.setLabelFor(optimizeBox);
            gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            optionsPanel.add(optLabel, gbc);
            // The quality label and combo box sit side by side, and glue again absorbs the rest of
            // the row.
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            gbc.insets = new Insets(4, 8, 0, 0);
            optionsPanel.add(optimizeBox, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            optionsPanel.add(Box.createHorizontalGlue(), gbc);
            //----------------
            // Initial Disable
            //----------------
            miniBtn.setEnabled(true);
            // These initial enable states are overridden by load() at the end of the constructor.
            screenBtn.setEnabled(multiHeaded);

            // Quality can only be edited when a module was passed in, since load and save read and
            // write it through appMod.
            optimizeBox.setEnabled(appMod != null);
            if (actions.layoutMgr != null) {
                layoutNames = actions.layoutMgr.getLayouts();
                // Builds one label item per layout name in the same order, keeping index i of the
                // combo box equal to layoutNames[i].
                for (int ix = 0; ix < layoutNames.length; ix++) {
                    JLabel item = new CLabel(actions.layoutMgr.getDisplayName(layoutNames[ix]));
                    item.setBorder(BorderFactory.createEmptyBorder(1, 6, 2, 0));
                    ImageIcon   icn = actions.layoutMgr.getLayoutIcon(layoutNames[ix]);
                    if (icn != null) {
                        item.setIcon(icn);
                    }
                    String      tip = null;
                    // Any Throwable, including a linkage error, is caught, so one failing tooltip
                    // lookup does not stop the rest of the list from being built.
                    try {
                        tip = actions.layoutMgr.getToolTip(layoutNames[ix]);
                    } catch (Throwable t) {
                        // Using broken older layout API -- so, no tip
                        tip = null;
                    }
                    if (tip != null) {
                        item.setToolTipText(tip);
                    }
                    layoutSelector.addItem(item);
                }
                layoutBtn.setEnabled(true);
                layoutSelector.setEnabled(true);
            } else {
                layoutBtn.setEnabled(false);
                layoutSelector.setEnabled(false);
            }
            // Populate
            locationSelector.addItem(actions.i18n.getString("AppShareHostActions.topLeft"));
            // The order matters: indices 0 to 7 run clockwise from top-left (top-left, top,
            // top-right, right, bottom-right, bottom, bottom-left, left), and load and save map
            // flags to exactly these indices.
            locationSelector.addItem(actions.i18n.getString("AppShareHostActions.top"));
            locationSelector.addItem(actions.i18n.getString("AppShareHostActions.topRight"));
            locationSelector.addItem(actions.i18n.getString("AppShareHostActions.right"));
            locationSelector.addItem(actions.i18n.getString("AppShareHostActions.bottomRight"));
            locationSelector.addItem(actions.i18n.getString("AppShareHostActions.bottom"));
            locationSelector.addItem(actions.i18n.getString("AppShareHostActions.bottomLeft"));
            locationSelector.addItem(actions.i18n.getString("AppShareHostActions.left"));

            //----------
            // Listeners
            //----------

            miniBtn.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent ev)
                //------------------------------------------------------------------------
                {
                    // Only enabling changes, so the placement selections are kept and come back
                    // when main mode is chosen again.
                    layoutBtn.setEnabled(false);
                    layoutSelector.setEnabled(false);
                    moveBtn.setEnabled(false);
                    locationBtn.setEnabled(false);
                    locationSelector.setEnabled(false);
                    prevBtn.setEnabled(false);
                    screenBtn.setEnabled(false);
                }
            });

            mainBtn.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent ev)
                //------------------------------------------------------------------------
                {
                    // The check box selections are read first, then controls are re-enabled.
                    // Layout controls need layouts to exist, move stays enabled unless the
                    // selected layout is position-locked (the same lock apply tests), placement
                    // choices need move to be selected, and screen also needs several screens.
                    boolean restoreLayoutSelector = layoutBtn.isSelected();
                    boolean enableLocationBtns = moveBtn.isSelected();
                    layoutBtn.setEnabled(layoutNames != null);
                    layoutSelector.setEnabled(layoutBtn.isSelected());
                    moveBtn.setEnabled(true);
                    if (restoreLayoutSelector && layoutNames != null) {
                        int cur = layoutSelector.getSelectedIndex();
                        if (cur >= 0 && cur < layoutNames.length) {
                            moveBtn.setEnabled(!host.layoutMgr.isPositionLocked(layoutNames[cur]));
                        }
                    }
                    locationBtn.setEnabled(enableLocationBtns);
                    locationSelector.setEnabled(enableLocationBtns && locationBtn.isSelected());
                    prevBtn.setEnabled(enableLocationBtns);
                    screenBtn.setEnabled(multiHeaded && enableLocationBtns);
                }
            });

            layoutBtn.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent ev)
                //------------------------------------------------------------------------
                {
                    // Re-evaluates the lock only while the layout box is checked. Unchecking it
                    // enables move again whatever the selected layout is.
                    layoutSelector.setEnabled(layoutBtn.isSelected());
                    moveBtn.setEnabled(true);
                    if (layoutBtn.isSelected() && layoutNames != null) {
                        int cur = layoutSelector.getSelectedIndex();
                        if (cur >= 0 && cur < layoutNames.length) {
                            moveBtn.setEnabled(!host.layoutMgr.isPositionLocked(layoutNames[cur]));
                        }
                    }
                }
            });

            layoutSelector.addItemListener(
                new ItemListener() {
                    public void itemStateChanged(ItemEvent e)
                //------------------------------------------------------------------------
                {
                    // The move check box follows the lock of the newly selected layout. Only its
                    // enabled state changes; its selection stays.
                    int cur = layoutSelector.getSelectedIndex();
                    if (cur >= 0 && cur < layoutNames.length) {
                        moveBtn.setEnabled(!host.layoutMgr.isPositionLocked(layoutNames[cur]));
                    }
                }
            });
            
            moveBtn.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent ev)
                //------------------------------------------------------------------------
                {
                    // The placement choices follow the move check box. The selector is enabled
                    // only if the location radio button is also the chosen placement.
                    boolean on = moveBtn.isSelected();
                    locationBtn.setEnabled(on);
                    locationSelector.setEnabled(on && locationBtn.isSelected());
                    prevBtn.setEnabled(on);
                    screenBtn.setEnabled(multiHeaded && on);
                }
            });

            locationBtn.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent ev)
                //------------------------------------------------------------------------
                {
                    // Because the three placement buttons share one group, choosing another one
                    // turns this off and the two listeners below disable the selector.
                    locationSelector.setEnabled(locationBtn.isSelected());
                }
            });

            prevBtn.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent ev)
                //------------------------------------------------------------------------
                {
                    // Choosing previous location disables the fixed-location selector, which has
                    // no meaning for it.
                    locationSelector.setEnabled(!prevBtn.isSelected());
                }
            });

            screenBtn.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent ev)
                //------------------------------------------------------------------------
                {
                    // Choosing another screen disables the fixed-location selector, since apply
                    // ignores edge bits when moving between screens.
                    locationSelector.setEnabled(!screenBtn.isSelected());
                }
            });
            // Called last, so every item and listener already exists when the controls are filled
            // from host.
            load();
        }

        /**
         * Load component state from <var>host</var>.
         */
        void load()
        //------------------------------------------------------------------------
        {
            // Everything is first reset to mini-controller defaults with placement disabled. The
            // code below then enables only what the saved flags call for.
            miniBtn.setSelected(true);

            layoutBtn.setSelected(false);
            moveBtn.setSelected(false);
            locationBtn.setSelected(true);
            layoutBtn.setEnabled(false);
            layoutSelector.setEnabled(false);
            // Selects the first layout if any exist, so later index checks see a valid selection.
            if (layoutSelector.getItemCount() > 0)
                layoutSelector.setSelectedIndex(0);
            moveBtn.setEnabled(false);
            locationBtn.setEnabled(false);
            locationSelector.setEnabled(false);
            locationSelector.setSelectedIndex(0);
            prevBtn.setEnabled(false);
            screenBtn.setEnabled(false);

            raiseBtn.setSelected((host.action & ACTION_RAISE) != 0);
            notifyBtn.setSelected((host.action & ACTION_NOTIFY) != 0);

            if ( appMod != null ) {
                // A level outside the five labels selects index 2. For example, -1 or 7 both
                // become 2.
                int         optLevel = appMod.getQuality();
                if ( optLevel < 0 || optLevel >= optimizeBox.getItemCount() ) {
                    optLevel = 2;
                }
                optimizeBox.setSelectedIndex(optLevel);
            }

            // In mini-controller mode the reset state above is already correct, so it returns with
            // all placement controls disabled.
            if ((host.action & ACTION_AUXCON) != 0) {
                miniBtn.setSelected(true);
                return;
            }

            // Otherwise, in main OM window mode
            mainBtn.setSelected(true);
            layoutBtn.setEnabled(layoutNames != null);

            if (layoutNames != null) {
                if ((host.action & ACTION_LAYOUT) != 0) {
                    layoutBtn.setSelected(true);
                    layoutSelector.setEnabled(true);
                    int cur = -1;

                    // If the saved name is not in the list, cur stays -1 and the selection stays
                    // at the first layout.
                    for (int ix = 0; ix < layoutNames.length; ix++) {
                        if (layoutNames[ix].equals(host.useLayout)) {
                            cur = ix;
                        }
                    }

                    if (cur >= 0) {
                        layoutSelector.setSelectedIndex(cur);
                    }
                }
            }

            // The same lock test as the listeners: a locked layout disables moving, and with no
            // valid selection moving stays allowed.
            int which = layoutSelector.getSelectedIndex();
            if (which >= 0 && which < layoutNames.length) {
                moveBtn.setEnabled(!host.layoutMgr.isPositionLocked(layoutNames[which]));
            } else {
                moveBtn.setEnabled(true);
            }
            // Any move-related flag selects the move check box and enables the placement choices.
            // The screen choice is enabled only with several screens.
            if ((host.action & ACTION_MOVE_MASK) != 0) {

                // window move is enabled at all?
                moveBtn.setSelected(true);
                locationBtn.setEnabled(true);
                prevBtn.setEnabled(true);
                screenBtn.setEnabled(multiHeaded);

                // restore previous, screen?
                if (multiHeaded && ((host.action & ACTION_SCREEN) != 0)) {
                    // A saved ACTION_SCREEN on a single screen falls through to the previous or
                    // fixed-location cases. With no edge bit set, the selector keeps index 0.
                    screenBtn.setSelected(true);
                } else if ((host.action & ACTION_PREV) != 0) {
                    prevBtn.setSelected(true);
                } else {

                    // Some sort of location
                    locationBtn.setSelected(true);
                    locationSelector.setEnabled(true);
                    // Edge bits map to selector indices. For example, TOP|RIGHT selects 2,
                    // BOTTOM|LEFT selects 6, and LEFT alone selects 7.
                    if ((host.action & ACTION_TOP) != 0) {
                        if ((host.action & ACTION_RIGHT) != 0) {
                            locationSelector.setSelectedIndex(2);
                        } else if ((host.action & ACTION_LEFT) != 0) {
                            locationSelector.setSelectedIndex(0);
                        } else {
                            locationSelector.setSelectedIndex(1);
                        }
                    } else if ((host.action & ACTION_BOTTOM) != 0) {
                        if ((host.action & ACTION_RIGHT) != 0) {
                            locationSelector.setSelectedIndex(4);
                        } else if ((host.action & ACTION_LEFT) != 0) {
                            locationSelector.setSelectedIndex(6);
                        } else {
                            locationSelector.setSelectedIndex(5);
                        }
                    } else if ((host.action & ACTION_LEFT) != 0) {
                        locationSelector.setSelectedIndex(7);
                    } else if ((host.action & ACTION_RIGHT) != 0) {
                        locationSelector.setSelectedIndex(3);
                    }
                }
            }
        }

        /**
         * Save component state to <var>host</var>.
         */
        boolean save()
        //------------------------------------------------------------------------
        {
            // action is rebuilt from scratch on every save. useLayout keeps its old name when the
            // layout box is unchecked; only the flag is dropped.
            host.action = ACTION_NONE;

            // Notification actions
            if (raiseBtn.isSelected()) {
                host.action |= ACTION_RAISE;
            }
            if (notifyBtn.isSelected()) {
                host.action |= ACTION_NOTIFY;
            }

            if ( appMod != null ) {
                int         optLevel = optimizeBox.getSelectedIndex();
                // Only levels 0 to 4 are passed on. An index of -1, meaning nothing is selected,
                // leaves the module's quality unchanged.
                if ( optLevel >= 0 && optLevel <= 4 ) {
                    appMod.setQuality(optLevel);
                }
            }

            // Window actions
            if (miniBtn.isSelected()) {
                // Returning here drops any layout and move choices, matching apply, which ignores
                // them in mini-controller mode.
                host.action |= ACTION_AUXCON;
                return true;
            }

            // Otherwise, in main OM window mode

            if (layoutBtn.isSelected() && layoutNames != null) {
                int which = layoutSelector.getSelectedIndex();

                // The error is shown asynchronously and false keeps the dialog open. The raise,
                // notify and quality choices above have already been written by then.
                if (which < 0 || which >= layoutNames.length) {
                    ModalDialog.showMessageDialogAsync(
                        -1, this,
                        host.i18n.getString("AppShareHostActions.badLayoutMsg"),
                        host.i18n.getString("AppShareHostActions.badLayoutTitle"),
                        JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                host.action |= ACTION_LAYOUT;
                // Stored by name, not index, so the choice survives a change in the order of
                // layouts.
                host.useLayout = layoutNames[which];
            }

            // The isEnabled checks make disabled controls add nothing, for example when move is
            // unchecked or the chosen layout locks position. Screen takes precedence over previous
            // location, which takes precedence over a fixed location.
            if (screenBtn.isEnabled() && screenBtn.isSelected()) {
                host.action |= ACTION_SCREEN;
            } else if (prevBtn.isEnabled() && prevBtn.isSelected()) {
                host.action |= ACTION_PREV;
            } else if (moveBtn.isEnabled() && moveBtn.isSelected()) {
                // The cases mirror the order the items were added in. The default covers index 0
                // (top-left) and also -1.
                switch (locationSelector.getSelectedIndex()) {
                case 1:  // top
                    host.action |= ACTION_TOP;
                    break;
                case 2:  // top right
                    host.action |= ACTION_TOP;
                    host.action |= ACTION_RIGHT;
                    break;
                case 3:  // right
                    host.action |= ACTION_RIGHT;
                    break;
                case 4:  // bottom right
                    host.action |= ACTION_BOTTOM;
                    host.action |= ACTION_RIGHT;
                    break;
                case 5:  // bottom
                    host.action |= ACTION_BOTTOM;
                    break;
                case 6:  // bottom left
                    host.action |= ACTION_BOTTOM;
                    host.action |= ACTION_LEFT;
                    break;
                case 7:  // left
                    host.action |= ACTION_LEFT;
                    break;
                default: // top left
                    host.action |= ACTION_TOP;
                    host.action |= ACTION_LEFT;
                    break;
                }
            }

            return true;
        }
    };

    /**
     * Maintains the last window state recorded for <var>revert</var>.
     */
    private class SavedState
    {
        /** the ModularApp */
        ModularApp app;
        /** set to true when revert() is done */
        boolean reverted = false;
        /** Actions actually applied for particular window */
        int action;
        /** Saved main OpenMeeting (or frame, dialog, etc.) window */
        Frame main;
        /** Bounds to restore */
        Rectangle bounds;
        /** Frame state bits */
        int frameState;
        /** Saved layout */
        String layout;

        /**
         * Constructs a SavedState object.
         */
        SavedState(ModularApp app, int action, Frame main)
        //------------------------------------------------------------------------
        {
            // Created by apply with action NONE; apply then ORs in each step it actually performs.
            this.app = app;
            this.action = action;
            this.main = main;
            // Component.getBounds returns a new Rectangle, so revert can edit this copy in place
            // without affecting the frame.
            bounds = main.getBounds();
            // Kept so revert can return the frame to its former minimized or maximized state.
            frameState = Compatibility.getFrameState(main);
            layout = null;
        }

        /**
         * Release potentially important but no longer needed references to
         * objects in this state.
         */
        void clear()
        //------------------------------------------------------------------------
        {
            // app and layout are kept; only the frame reference, bounds, frame state and action
            // are reset.
            main = null;
            bounds = null;
            frameState = 0;
            action = 0;
        }

        /**
         * Debug.
         */
        public String toString()
        //------------------------------------------------------------------------
        {
            // Used by revert's debug output before anything is restored, while main is still set.
            return "" + action +
                " main=" + main.getTitle() +
                " state=" + frameState +
                " bounds=" + bounds +
		" layout=" + layout;
        }
    }
}
