package com.dormelio.vclass.client;

import com.dormelio.util.Debug;
import com.dormelio.vclass.VClassFlags;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * This utility class is used by the main frame to maintain the current and
 * past layout information.  The main client frame size is changed if it
 * becomes too small for the specified layout.  Whenever the frame needs to
 * be re-layed out, previous information (such as frame size) is recalled for
 * use.
 */
public class VClassLayoutMgr {
    /** Minimum width sanity check */
    public static final int MIN_WIDTH = 200;
    /** Minimum height sanity check */
    public static final int MIN_HEIGHT = 200;

    /** The main client frame */
    private JFrame frm = null;
    /** The tool panel */
    private VClassToolPanel tools = null;
    /** The status bar at the bottom */
    private JPanel status = null;

    /** The full layout rectangle */
    private Rectangle fullLayout = null;
    /** The current layout rectangle */
    private Rectangle currLayout = null;
    /** The area for the content panes, not including desktop wrapper */
    private Rectangle content = null;
    /** The translation applied to the layout */
    private Point translation = null;
    /** Flag that is set when moved */
    private boolean moved = false;

    /**
     * Creates an instance of VClassLayoutMgr.
     *
     * @param   frame           The client frame
     * @param   toolBar         The tool bar
     * @param   statusBar       The status bar
     */
    public VClassLayoutMgr(JFrame frame, VClassToolPanel toolBar, JPanel statusBar) {
        frm = frame;
        tools = toolBar;
        status = statusBar;
    }

    /**
     * Gets the current window bounds.  The return bounds are based upon the way
     * the window should be regardless of current state.
     *
     * @return  The window bounds
     */
    public Rectangle getWindowBounds() {
        // The position is kept from the current frame. The size is the layout region plus the
        // frame's extras, which is the remembered full size while a shrunken layout is in effect.
        Rectangle insets = getInsets();
        Rectangle layer = getLayoutRegion();
        Rectangle bounds = frm.getBounds();

        bounds.width = layer.width + insets.width;
        bounds.height = layer.height + insets.height;

        return bounds;
    }

    /**
     * Gets the raw layout region without altering it for screen size.
     *
     * @return  The current layout region
     */
    public Rectangle getRawLayoutRegion() {
        // The frame must have a menu bar, since its height is read directly.
        Rectangle region = frm.getLayeredPane().getBounds();
        JMenuBar menus = frm.getJMenuBar();

        region.height -= menus.getHeight();
        region.height -= status.getHeight();

        return region;
    }

    /**
     * Gets the layout region to layout the frame in.
     *
     * @return  The current layout region for the frame
     */
    public Rectangle getLayoutRegion() {
        // fullLayout is set only while a shrunken layout is in effect, and it holds the region to
        // return to.
        if (fullLayout != null) {
            return fullLayout;
        } else {
            return getRawLayoutRegion();
        }
    }

    /**
     * Gets the desktop rectangle.
     *
     * @return  The desktop rectangle
     */
    public Rectangle getDesktopRect() {
        return layoutToDesktop(getLayoutRegion());
    }

    /**
     * Gets the raw desktop rectangle.
     *
     * @return  The raw desktop rectangle
     */
    public Rectangle getRawDesktopRect() {
        return layoutToDesktop(getRawLayoutRegion());
    }

    /**
     * Gets the rectangle for the content panes in the layout.
     *
     * @return  The current layout region for the content panes
     */
    public Rectangle getContentRect() {
        return content;
    }

    /**
     * Resizes the layout based upon current sizes.  This should be called if
     * the frame is resized but a full layout has not been executed.
     */
    public void resize() {
        if (fullLayout != null) {
            Rectangle rect = getRawLayoutRegion();

            // The ratio between the full and current layouts is kept. For example, full width 1000
            // and current width 500 with the frame now at 600 give a full width of 1200.
            // currLayout is always set together with fullLayout.
            double xScale = (float)fullLayout.width / currLayout.width;
            double yScale = (float)fullLayout.height / currLayout.height;

            Dimension size = rect.getSize();
            // The result is truncated back to int pixels.
            size.width *= xScale;
            size.height *= yScale;

            fullLayout = new Rectangle(rect.getLocation(), size);
            currLayout = new Rectangle(rect);
        }
    }

    /**
     * Helper method to get the insets information for the frame's bounds
     * rectangle.  This represents the extra space that the frame consumes
     * over the layout region (menu bars, borders, etc.).
     *
     * @return  A rectangle that contains the insets for the bounds rectangle
     */
    private Rectangle getInsets() {
        Rectangle whole = frm.getBounds();
        Rectangle layered = getRawLayoutRegion();

        // This is the frame's extra size over the layout region. x and y are always zero.
        return new Rectangle(0, 0, whole.width - layered.width, whole.height - layered.height);
    }

    /**
     * Helper method to return the offset of the layered panes within the containing
     * frame.  This is used to give the origin location of the usable desktop space.
     *
     * @param   layout          The layout being processed
     *
     * @return  The desktop origin's XY location as a point
     */
    private Point getOffset(VClassLayout layout) {
        int x = 0;
        int y = 0;
        Component c = frm.getLayeredPane();
        Point p = null;
        JMenuBar menus = frm.getJMenuBar();

        // Summing parent locations gives the layered pane's position in the frame. The layered
        // pane must lie inside frm.
        while (c != frm) {
            p = c.getLocation();
            x += p.x;
            y += p.y;
            c = c.getParent();
        }
        Point offset = new Point(x, y);
        offset.translate(0, menus.getHeight());

        int delta;

        // The toolbar extent depends on its current orientation
        //
        if (tools.getOrientation() == SwingConstants.VERTICAL) {
            // The toolbar's thickness is its width when vertical and its height when horizontal.
            delta = tools.getWidth();
        } else {
            delta = tools.getHeight();
        }

        // The direction of the shift follows the layout's orientation, while the amount follows
        // the toolbar's current orientation.
        if (layout.getToolBarOrientation() == SwingConstants.VERTICAL) {
            offset.translate(delta, 0);
        } else {
            offset.translate(0, delta);
        }

        return offset;
    }

    /**
     * Helper method to return the origin of the entire content area.  This is
     * the top left corner of the whole window in pixels.
     */
    private Point getOrigin() {
        int x = 0;
        int y = 0;
        Component c = frm.getLayeredPane();
        Point origin = frm.getLocation();
        Point p = null;
        JMenuBar menus = frm.getJMenuBar();

        while (c != frm) {
            p = c.getLocation();
            x += p.x;
            y += p.y;
            c = c.getParent();
        }
        // The origin is the screen position of the desktop area's top left corner.
        origin.translate(x, y);

        origin.translate(0, menus.getHeight());
        switch (tools.getOrientation()) {
        case SwingConstants.HORIZONTAL:
            origin.translate(0, tools.getHeight());
            break;
        case SwingConstants.VERTICAL:
            origin.translate(tools.getWidth(), 0);
            break;
        }

        // The kept translation is subtracted so the origin refers to untranslated layout
        // coordinates.
        if (translation != null) {
            origin.translate(-translation.x, -translation.y);
        }

        return origin;
    }

    /**
     * Helper method to take the layout region rectangle and account for the
     * toolbar (the current toolbar) by adjusting to a minimum layout rectangle.
     *
     * @param   rect            The rectangle to adjust
     *
     * @return  The adjusted minimum rectangle for the desktop
     */
    private Rectangle layoutToDesktop(Rectangle rect) {
        Rectangle desk = rect.getBounds();

        // The toolbar's thickness is removed along its orientation. Any other orientation value
        // leaves the rectangle unchanged.
        switch (tools.getOrientation()) {
        case SwingConstants.HORIZONTAL:
            desk.height -= tools.getHeight();
            break;
        case SwingConstants.VERTICAL:
            desk.width -= tools.getWidth();
            break;
        }

        return desk;
    }

    /**
     * Helper method to take the desktop rectangle and add any current insets.
     *
     * @param   desk            The minimum desktop rectangle
     * @param   trans           Flag that is true if translation should be applied
     *
     * @return  The layout region view
     */
    private Rectangle desktopToLayout(Rectangle desk, boolean trans) {
        Rectangle rect = desk.getBounds();

        switch (tools.getOrientation()) {
        case SwingConstants.HORIZONTAL:
            rect.height += tools.getHeight();
            break;
        case SwingConstants.VERTICAL:
            rect.width += tools.getWidth();
            break;
        }

        if (trans && translation != null) {
            rect.x -= translation.x;
            rect.y -= translation.y;
        }

        return rect;
    }

    /**
     * Performs the layout on the main frame.
     *
     * @param   layout          The layout
     */
    public void execute(VClassLayout layout) {
        Rectangle frmRegion = frm.getBounds();
        Rectangle rawLayout = getRawLayoutRegion();
        Rectangle layoutRegion = getLayoutRegion();
        Rectangle insets = getInsets();
        boolean tooSmall = false;
        Point origin = getOrigin();

        // A frame below 200 by 200 is only grown to that minimum. The layout itself is not run in
        // this call.
        if (rawLayout.width < MIN_WIDTH) {
            rawLayout.width = MIN_WIDTH;
            tooSmall = true;
        }

        if (rawLayout.height < MIN_HEIGHT) {
            rawLayout.height = MIN_HEIGHT;
            tooSmall = true;
        }

        if (tooSmall) {
            frmRegion.height = rawLayout.height + insets.height;
            frmRegion.width = rawLayout.width + insets.width;
            frm.setBounds(frmRegion);
            frm.validate();
            return;
        }

        // The orientation must be set before layoutToDesktop and getOffset run, since both read
        // the toolbar's current orientation.
        if (layout.getToolBarOrientation() != tools.getOrientation()) {
            tools.setOrientation(layout.getToolBarOrientation());
        }

        // Perform the actual layout and recalculate the new layout region.
        //
        Rectangle desktopRegion = layoutToDesktop(layoutRegion);
        Rectangle resizeRegion = layout.execute(origin, desktopRegion, getOffset(layout));
        content = layout.getContentArea();

        // When a translation is kept from a previous layout but the window
        // was not moved and the new region starts at the origin, drop the
        // translation and lay out again.
        //
        if (translation != null && !moved && resizeRegion.x == 0 && resizeRegion.y == 0) {
            translation = null;
            execute(layout);
            return;
        }

        // Compare the new layout with the raw region and resize the frame
        // if they differ.
        //
        Rectangle newLayout = desktopToLayout(resizeRegion, false);

        if (VClassFlags.LAYOUT.show()) {
            Debug.message(this, "execute", "raw=" + rawLayout + ", new=" +
                          newLayout + ", layout=" + layoutRegion);
        }

        if (!newLayout.equals(rawLayout)) {
            Rectangle bounds = frm.getBounds();

            // The conversion is redone with the translation, so x and y now say how far to move
            // the frame.
            newLayout = desktopToLayout(resizeRegion, true);

            // Remember the full layout so that it can be restored later.
            //
            if (fullLayout == null) {
                fullLayout = rawLayout;
                currLayout = newLayout;
                translation = layout.getTranslation();
            } else {
                // A size matching the remembered region clears all state. The layout is placed at
                // 0,0, so the frame is not moved.
                if (newLayout.getSize().equals(layoutRegion.getSize())) {
                    // Back to the old layout - reset the full layout
                    newLayout = new Rectangle(new Point(0, 0), fullLayout.getSize());
                    fullLayout = null;
                    currLayout = null;
                    translation = null;
                } else {
                    currLayout = newLayout;
                    translation = layout.getTranslation();
                }
            }

            if (layout.isMoveable()) {
                bounds.x += newLayout.x;
                bounds.y += newLayout.y;
                // moved keeps the translation from being dropped by the next execute.
                moved = newLayout.x != 0 || newLayout.y != 0;
            } else {
                moved = false;
            }

            bounds.width = newLayout.width + insets.width;
            bounds.height = newLayout.height + insets.height;
            // The frame is unmaximized before its new bounds are set.
            unmaximize();
            frm.setBounds(bounds);
            frm.validate();
        }
    }

    /**
     * Helper method to unmaximize the frame.  The state is set through
     * reflection so the code still runs where the method is not available.
     */
    private void unmaximize() {
        // setExtendedState(int) is looked up at runtime. Any failure is ignored and the frame
        // state is left as it was.
        Class cls = frm.getClass();

        try {
            Class[] setStateSig = {int.class};
            // 0 is the normal, unmaximized frame state.
            Object[] setStateArgs = {new Integer(0)};

            Method setStateMethod = cls.getMethod("setExtendedState", setStateSig);

            setStateMethod.invoke(frm, setStateArgs);
        } catch (Throwable ex) {
            // Ignored when the method is not available
        }
    }
}
