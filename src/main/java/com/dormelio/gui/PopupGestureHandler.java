package com.dormelio.gui;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * An input event handler that responds to mouse trigger events for activation
 * of popup menus.
 */
public class PopupGestureHandler extends MouseAdapter
{
    /**
     * Must not be null by the time a trigger event arrives, because checkPopup dereferences it
     * without a check.
     */
    JPopupMenu menu = null;

    /**
     * Creates a new instance for the given popup menu object.
     *
     * @param menu popup menu object to be managed
    */
    public PopupGestureHandler(JPopupMenu menu)
    {
        this.menu = menu;
    }

    /**
     * Gets the JPopupMenu object managed by this instance.
     *
     * @return popup menu object
    */
    public JPopupMenu getMenu()
    {
        return menu;
    }

    /**
     * Responds to mouse presses.
     *
     * @param me the dispatched event
    */
    public void mousePressed(MouseEvent me)
    {
        // Presses and releases are both checked because the popup trigger gesture arrives on a
        // different one of the two depending on the platform.
        checkPopup(me);
    }

    /**
     * Responds to mouse releases.
     *
     * @param me the dispatched event
    */
    public void mouseReleased(MouseEvent me)
    {
        checkPopup(me);
    }

    /**
     * Checks the mouse event to see if it will trigger the popup menu to
     * appear. This logic ensures that mouse event coordinates are translated
     * and adjusted to keep the popup menu within screen bounds.
     *
     * @param me the dispatched event
    */
    protected void checkPopup(MouseEvent me)
    {
        // A previous handler may have already consumed the event.

        if (me.isConsumed())
            return;

        // Consume trigger events regardless of whether they cause the
        // popup to appear.

        if (isTriggerEvent(me))
        {
            // The event is consumed before the visibility, prepareToShow and empty-menu checks.
            // Later listeners therefore never see a trigger, even when no menu appears.
            me.consume();

            // Don't bother going through the motions if the menu is already
            // visible.

            if (menu.isVisible())
                return;

            // Give the client class a final opportunity to abort the
            // operation.

            if (!prepareToShow(me))
                return;

            // Determine the initial popup position relative to the
            // source component, and then adjust the position as
            // necessary to keep the popup within screen bounds.

            Component c = determineComponent(me);
            Point loc = determineInitialPosition(me, c);

            loc = determinePopupLocation(c, loc);

            // This check runs after positioning. An empty menu returns here with the event already
            // consumed.
            if (menu.getComponentCount() < 1)
            {
                Debug.message(this, "checkPopup", "Attempted to show empty popup meu.");
                return;
            }

            menu.show(c, loc.x, loc.y);
        }
    }

    /**
     * Returns whether or not the mouse event is a trigger event. By default
     * this method uses a call to <code>Platform.isPopupTrigger()</code> to
     * allow any instance of this class to respond to the appropriate trigger
     * events on each supported platform.
     *
     * @param me event to check
     *
     * @return <code>true</code> if the event is a trigger event
    */
    protected boolean isTriggerEvent(MouseEvent me)
    {
        return Platform.isPopupTrigger(me);
    }

    /**
     * Returns the preferred size of the popup menu.
     *
     * @return the popup dimensions
    */
    protected Dimension getMenuSize()
    {
        return menu.getPreferredSize();
    }

    /**
     * Returns the component that should be used as a reference for positioning
     * the popup menu. By default, this returns the originating component,
     * <code>MouseEvent.getComponent()</code>.
     *
     * @param me the dispatched event
     *
     * @return the component to use as a reference
    */
    protected Component determineComponent(MouseEvent me)
    {
        return me.getComponent();
    }

    /**
     * Returns the initial position for the popup menu as an offset from the
     * referenced component's origin.
     *
     * @param me the dispatched event
     * @param c reference component
     *
     * @return the preferred position of the popup menu
    */
    protected Point determineInitialPosition(MouseEvent me, Component c)
    {
        Point loc = me.getPoint();

        // A subclass may return a reference component other than the event source, so the point is
        // moved into c's coordinate space.
        return SwingUtilities.convertPoint(me.getComponent(), loc, c);
    }

    /**
     * Determines the final popup menu position as an offset from the
     * referenced component's origin. This position is adjusted as necessary
     * to keep the menu entirely within the confines of the device bounds in
     * which the component lies.
     *
     * @param c reference component
     * @param loc preferred position of the menu
     *
     * @return the adjusted position of the popup menu
     *
     * @see com.dormelio.compatibility.Compatibility#getDeviceBounds
    */
    protected Point determinePopupLocation(Component c, Point loc)
    {
        Dimension dim = getMenuSize();

        // It is actually possible to end up with an empty menu if all the
        // popup items are disabled at the time of determination and they
        // remain disabled for a while.  We cannot do position
        // adjustments if the menu has zero size.

        if (dim.width > 0 && dim.height > 0)
        {
            Rectangle disp = Compatibility.getDeviceBounds(loc, c);

            // The device bounds are used in screen coordinates, so the point is compared in screen
            // space and converted back afterwards. The bounds are looked up before this
            // conversion, with the component-relative point.
            SwingUtilities.convertPointToScreen(loc, c);

            // Flip to the left of the pointer only when the menu would reach or cross the right
            // edge and more than its full width fits on the left; otherwise it stays put. Example:
            // bounds x=0, width=1024, loc.x=900, menu width 200: 1100 >= 1024 and 900 > 200, so
            // loc.x becomes 699.
            if (loc.x + dim.width >= disp.x + disp.width &&
                loc.x - disp.x > dim.width)
                loc.x = loc.x - dim.width - 1;

            // This is the same rule applied vertically. The extra -1 in both flips keeps the menu
            // edge one pixel clear of the pointer.
            if (loc.y + dim.height >= disp.y + disp.height &&
                loc.y - disp.y > dim.height)
                loc.y = loc.y - dim.height - 1;

            // The show call takes coordinates relative to c, not screen coordinates.
            SwingUtilities.convertPointFromScreen(loc, c);
        }

        return loc;
    }

    /**
     * Prepares the menu for the <code>show()</code> call. This allows
     * subclasses to abort the operation or make last-minute
     * adjustments. By default, the method does nothing and returns
     * <code>true</code> to allow the operation to occur.
     *
     * @param me the dispatched event
     *
     * @return <code>true</code> to allow the operation to occur
    */
    protected boolean prepareToShow(MouseEvent me)
    {
        return true;
    }
}
