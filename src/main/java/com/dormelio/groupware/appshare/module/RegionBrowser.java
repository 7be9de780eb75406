package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.CompatibleColor;
import com.dormelio.compatibility.imageLoading.ScreenSnapshot;
import com.dormelio.groupware.appshare.AppShareDebug;
import java.awt.Graphics2D;
import com.dormelio.util.Debug;
import com.dormelio.util.WorkerThread;
import java.util.ArrayList;
import java.util.Iterator;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This component provides the View window for an AppShare
 * Sender window.  The user can view their current screen, shrunk
 * down to fit within the window, and can select a rectangular
 * region from it.
 */
public class RegionBrowser
    extends JComponent
    implements MouseMotionListener, MouseListener
{
    /**
     * Action event ID for a mouse double click.
     */
    public static final int DOUBLE_CLICK_ID = 1;
    /**
     * Action event command for a mouse double click. The modifier bits
     * in the action event indicate the modifier keys held when the
     * double click occurred.
     */
    public static final String DOUBLE_CLICK_CMD = "double-click";

    /**
     * The resize data for determining where the mouse pointer is
     * and what it would do if dragged. Edge values in the mode
     * are disjoint so they can be checked by ANDing.
     */
    private static final int SLOP = 1;
    /**
     * The four edge values are separate bits, so a corner mode is the OR of its two edges (NE = 3,
     * NW = 5, SE = 10, SW = 9). OUT and DISABLED sit above all edge combinations.
     */
    private static final int MODE_IN = 0;
    private static final int MODE_N = 1;
    private static final int MODE_E = 2;
    private static final int MODE_NE = (MODE_N|MODE_E);
    private static final int MODE_W = 4;
    private static final int MODE_NW = (MODE_N|MODE_W);
    private static final int MODE_S = 8;
    private static final int MODE_SE = (MODE_S|MODE_E);
    private static final int MODE_SW = MODE_S|MODE_W;
    private static final int MODE_OUT = 16;
    private static final int MODE_DISABLED = 32;
    /**
     * Modes are used directly as indexes into cursors, so the array must be one longer than the
     * largest mode value (DISABLED = 32, giving 33 slots). Slots for combinations that are never
     * produced stay null.
     */
    private static final int N_MODES = MODE_DISABLED + 1;
    private static final Point ORIGIN = new Point(0, 0);
    private static final int REFRESH_INTERVAL = 1000 * 15;
    private Cursor[] cursors = new Cursor[N_MODES];
    private Rectangle[] aWindow = new Rectangle[0];
    private Rectangle[] sWindow = new Rectangle[0];
    private Rectangle aRegion = null;
    private Rectangle sRegion = null;
    Rectangle aScreen = null;
    Rectangle sScreen = null;
    private float scale = 0;
    private Color inBackground = Color.cyan;
    private Color outBackground = inBackground.darker();
    private Color inEdgeColor = Color.blue;
    private Color outEdgeColor = inEdgeColor.darker();
    private Color inFillColor = Color.white;
    private Color outFillColor = inFillColor.darker();
    private Color inSelectAlpha = CompatibleColor.makeColor(
        192, 192, 255, 64);
    private Color outSelectAlpha = CompatibleColor.makeColor(
        Color.gray, 92);
    private ArrayList listeners = new ArrayList();
    private int mode = MODE_OUT;
    private int savedMode = mode;
    private Point last = null;
    private Point anchor = null;
    private Toolkit toolkit = Toolkit.getDefaultToolkit();
    private ArrayList actionListeners = new ArrayList();
    ScreenSnapshot screenShot = new ScreenSnapshot();
    Image scaledImage = null;
    long scaledImageTime = 0L;
    int scaledImageWidth = 0;
    int scaledImageHeight = 0;
    Thread scalerThread = null;
    Thread snapThread = null;
    volatile boolean snapStale = false;
    private boolean forceSnap = false;
    ZoomPanel zoomer = new ZoomPanel(this, 16, 16);

    /**
     * Creates a new RegionBrowser object.
     */
    public RegionBrowser()
    {
        aScreen = new Rectangle(ORIGIN, toolkit.getScreenSize());

        // Prefers one fifth of the screen, for a scale of 0.2.
        setPreferredSize(
            new Dimension(aScreen.width / 5, aScreen.height / 5));

        cursors[MODE_IN] = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
        cursors[MODE_NE] = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
        cursors[MODE_NW] = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
        cursors[MODE_SE] = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
        cursors[MODE_SW] = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
        cursors[MODE_N] = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        cursors[MODE_S] = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
        cursors[MODE_E] = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
        cursors[MODE_W] = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
        cursors[MODE_OUT] = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        cursors[MODE_DISABLED] = Cursor.getPredefinedCursor(
            Cursor.DEFAULT_CURSOR);

        setCursor(cursors[mode]);

        add(zoomer);

        addMouseMotionListener(this);
        addMouseListener(this);
    }

    /**
     * Frees resources held by this object
     */
    public void dispose()
    {
        Debug.lockEnter(this, "dispose", null, this);
        // Clearing snapThread under the lock makes a running snapshot worker return at its next
        // check instead of looping.
        synchronized (this)
        {
            snapStale = false;
            snapThread = null;
        }
        Debug.lockLeave(this, "dispose", null, this);

        screenShot.clear();

        if (scaledImage != null)
        {
            scaledImage.flush();
        }

        scaledImage = null;
    }

    /**
     * Turn the zoom display on or off.
     *
     * @param zoom True if zooming display should be on
     */
    public void setZoom(boolean zoom)
    {
        zoomer.setVisible(zoom);
    }

    /**
     * Sets the size of the square zoom display. A size of zero or less
     * hides it.
     *
     * @param dim Width and height of the zoom display
     */
    public void setZoomSize(int dim)
    {
        zoomer.setSize(dim, dim);
        zoomer.setVisible(dim > 0);
    }

    /**
     * Returns whether the zoom display is on.
     *
     * @return True if the zoom display is visible
     */
    public boolean isZooming()
    {
        return zoomer.isVisible();
    }

    /**
     * Zoom display for screen shots.
     */
    static class ZoomPanel
        extends JPanel
    {
        // Region of the original bounds that is mapped to our actual
        // visible bounds.
        private Rectangle origBounds;

        // Bounds of the image we're drawing (may be smaller than
        // original bounds).
        private Rectangle imgBounds;

        // Position within the panel to draw the image
        private int drawX;
        private int drawY;

        // The image we're drawing.
        private Image img;
        private Color lineColour;

        private final RegionBrowser owner;

        /**
         * Create new zoom panel for the specified browser
         *
         * @param w Width of visible zoom panel
         * @param h Height of visible zoom panel
         */
        ZoomPanel(RegionBrowser browser, int w, int h)
        {
            owner = browser;
            lineColour = CompatibleColor.makeColor(Color.black, 128);
            origBounds = new Rectangle();
            imgBounds = new Rectangle();
            drawY = drawX = 0;
            img = null;

            setSize(w, h);
            setPreferredSize(new Dimension(w, h));
            setMaximumSize(new Dimension(w, h));
            setMinimumSize(new Dimension(w, h));
            // origBounds is the area of the real screen shown at full size in this panel. The
            // snapshot is drawn unscaled, so it has the panel's width and height.
            origBounds.setBounds(0, 0, w, h);
        }

        protected void finalize()
            throws Throwable
        {
            dispose();

            super.finalize();
        }

        void dispose()
        {
            if (img != null)
            {
                img.flush();
            }

            img = null;
            imgBounds.setBounds(0, 0, 0, 0);
        }

        public void setBounds(int x, int y, int w, int h)
        {
            // Keeps origBounds centred on the screen point under the panel's centre. A resize
            // changes both size and position, while a move changes only the position.
            Rectangle           bounds  = getBounds();

            // If it's a resize, keep the center constant.
            if((w != bounds.width) || (h != bounds.height))
            {
                setPreferredSize(new Dimension(w, h));
                setMaximumSize(new Dimension(w, h));
                setMinimumSize(new Dimension(w, h));

                // Example: a 16x16 panel at (100,50) has its centre at (108,58), and that point is
                // unscaled to find the screen area.
                Point   centre = new Point(x + w / 2, y + h / 2);
                Point   orig = owner.getUnscaled(centre, null);
                origBounds.setBounds(orig.x - w / 2, orig.y - h / 2, w, h);
                repaint();
            }
            // If it's a move, keep the size constant.
            else if ((x != bounds.x) || (y != bounds.y))
            {
                Point   centre = new Point(x + w / 2, y + h / 2);
                Point   orig = owner.getUnscaled(centre, null);
                origBounds.setLocation(
                    orig.x - w / 2, orig.y - h / 2);
                repaint();
            }

            super.setBounds(x, y, w, h);
        }

        /**
         * Centres the zoom panel on the given mouse location. Nothing
         * happens if the position hasn't changed.
         *
         * @param   orig    Location in original coordinates
         * @param   scaled  Location in scaled coordinates
         */
        void centerOn(Point orig, Point scaled)
        {
            // Example: 16x16 and a pointer at screen point (500,300) gives origBounds at
            // (492,292). Nothing repaints while the pointer stays on the same screen pixel.
            int x = orig.x - origBounds.width / 2;
            int y = orig.y - origBounds.height / 2;

            if ((x != origBounds.x) || (y != origBounds.y))
            {
                origBounds.setLocation(x, y);
                // super.setBounds skips the override, which would recompute origBounds from the
                // panel centre after it was just set exactly.
                super.setBounds(
                    scaled.x - origBounds.width / 2,
                    scaled.y - origBounds.height / 2,
                    origBounds.width, origBounds.height);
                repaint();
            }
        }

        public void paintComponent(Graphics g)
        {
            if (!isShowing())
            {
                return;
            }

            /* Clear the existing paint on the screen.
             */
            Rectangle bounds = getBounds();
            bounds.y = bounds.x = 0;

            Insets ins = getInsets();

            bounds.x += ins.left;
            bounds.y += ins.top;
            bounds.width -= ins.left + ins.right;
            bounds.height -= ins.top + ins.bottom;

            g.clearRect(bounds.x, bounds.y, bounds.width, bounds.height);

            if (owner.screenShot.hasSnapshot())
            {
                // A new piece of the snapshot is fetched only when the shown area has moved or no
                // image is cached.
                if ((img == null) || !imgBounds.equals(origBounds))
                {
                    try
                    {
                        drawY = drawX = 0;

                        // Images bounded, paint the image.
                        Rectangle area = owner.screenShot.getBounds();
                        // Only the part of the area that lies inside the snapshot is fetched. A
                        // zoom area wholly off the snapshot leaves img as it was.
                        Rectangle clipped = area.intersection(origBounds);

                        if (!clipped.isEmpty())
                        {
                            // Only the part of the zoom area that lies
                            // within the snapshot is fetched.
                            img = owner.screenShot.getImage(clipped);
                            imgBounds.setBounds(clipped);

                            // When the area sticks out past the snapshot's left or top, the image
                            // is shifted right or down by the overhang. Example: origBounds x -5
                            // and snapshot x 0 give drawX 5.
                            if (origBounds.x < clipped.x)
                            {
                                drawX = clipped.x - origBounds.x;
                            }

                            if (origBounds.y < clipped.y)
                            {
                                drawY = clipped.y - origBounds.y;
                            }
                        }
                    }
                    catch (Throwable t)
                    {
                        // Get rid of any old cached image.
                        img = null;
                        // After a failure the cache is emptied, so the next paint tries the fetch
                        // again.
                        imgBounds.setBounds(0, 0, 0, 0);
                        Debug.exception(this, "paintComponent", t, true,
                            "Getting image for " + origBounds +
                                " from " + owner.screenShot);
                    }
                }

                if (img != null)
                {
                    g.drawImage(img, drawX, drawY, null);
                    img.flush();
                }
            }

            // Draw the region outline
            if (owner.aRegion == null)
            {
                return;
            }

            Rectangle r = new Rectangle(owner.aRegion);

            if (intersectsEdge(origBounds, r))
            {
                // The region is moved into panel coordinates. Because the zoom is 1:1, only a
                // translation is needed.
                r.translate(-origBounds.x, -origBounds.y);
                g.setColor(lineColour);
                g.drawRect(r.x, r.y, r.width, r.height);
                // The second, larger rectangle surrounds the first, giving an outline two pixels
                // thick.
                g.drawRect(r.x - 1, r.y - 1, r.width + 2, r.height + 2);
            }
        }

        /**
         * Returns true if the specified area intersects an edge of the
         * specified rectangle boundary.
         *
         * @param   area    Visible boundary
         * @param   bounds  Rectangle boundary
         * @return  True if any edge of the rectangle is within the area
         */
        private boolean intersectsEdge(Rectangle area, Rectangle bounds)
        {
            // An empty area shows nothing, so there is no outline to draw.
            if (area.isEmpty())
            {
                return false;
            }

            // After an overlap test, this is true when the left or right column, or the top or
            // bottom row, of the rectangle falls within the area's span. An area wholly inside the
            // rectangle gets no outline. Example: area (0,0,16,16) and rectangle
            // (-100,-100,300,300) give false.
            if (area.intersects(bounds))
            {
                int areaRight = area.x + area.width - 1;
                int areaBottom = area.y + area.height - 1;
                int edgeRight = bounds.x + bounds.width - 1;
                int edgeBottom = bounds.y + bounds.height - 1;

                if ((bounds.x >= area.x) && (bounds.x <= areaRight))
                {
                    return true;
                }
                else if ((edgeRight >= area.x) && (edgeRight <= areaRight))
                {
                    return true;
                }
                else if ((bounds.y >= area.y) && (bounds.y <= areaBottom))
                {
                    return true;
                }
                else if ((edgeBottom >= area.y) && (edgeBottom <= areaBottom))
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Sets whether this component is enabled or not. If disabled, mouse
     * input is ignored and the default cursor is shown.
     *
     * @param   enable  Flag indicating if component should be enabled
     */
    public void setEnabled(boolean enable)
    {
        super.setEnabled(enable);

        // The mode is saved on disable and restored on enable, so the cursor returns to what it
        // showed before.
        if (enable)
        {
            mode = savedMode;
        }
        else
        {
            savedMode = (mode == MODE_DISABLED) ? savedMode : mode;
            mode = MODE_DISABLED;
        }

        setCursor(cursors[mode]);
    }

    /**
     * Adds a RegionListener.
     *
     * @param   l   The RegionListener.
     */
    public void addRegionListener(RegionListener l)
    {
        Debug.lockEnter(this, "addRegionListener", null, this);
        synchronized (this)
        {
            // Duplicates are ignored. Both add and remove replace the list with a modified copy
            // under the lock, so fireRegionChanged can iterate the current list without holding
            // it.
            if (!listeners.contains(l))
            {
                ArrayList newList = (ArrayList)listeners.clone();
                newList.add(l);
                listeners = newList;
            }
        }
        Debug.lockLeave(this, "addRegionListener", null, this);
    }

    /**
     * Removes a RegionListener.
     *
     * @param   l   The RegionListener.
     */
    public void removeRegionListener(RegionListener l)
    {
        Debug.lockEnter(this, "addRegionListener", null, this);
        synchronized (this)
        {
            ArrayList newList = (ArrayList)listeners.clone();
            newList.remove(l);
            listeners = newList;
        }
        Debug.lockLeave(this, "addRegionListener", null, this);
    }

    //  The listener notification
    private void fireRegionChanged()
    {
        RegionEvent e = new RegionEvent(this, aRegion);

        // Iterates whichever list was current when the loop started. A listener added or removed
        // during notification takes effect from the next event.
        for (Iterator i = listeners.iterator(); i.hasNext(); )
        {
            RegionListener l = (RegionListener)i.next();

            // A failing listener is logged and does not stop the others from being notified.
            try
            {
                l.regionChanged(e);
            }
            catch (Exception ex)
            {
                Debug.exception(this, "fireRegionChanged", ex, true);
            }
        }
    }

    /**
     * Add an action listener to be notified when the user double
     * clicks in the component.
     *
     * @param l     The action listener to add
     */
    public void addActionListener(ActionListener l)
    {
        Debug.lockEnter(this, "addActionListener", null, this);
        synchronized (this)
        {
            if (!actionListeners.contains(l))
            {
                ArrayList newList = (ArrayList)actionListeners.clone();
                newList.add(l);
                actionListeners = newList;
            }
        }
        Debug.lockLeave(this, "addActionListener", null, this);
    }

    /**
     * Remove an action listener from this component.
     *
     * @param l     The action listener to remove
     */
    public void removeActionListener(ActionListener l)
    {
        Debug.lockEnter(this, "removeActionListener", null, this);
        synchronized (this)
        {
            ArrayList newList = (ArrayList)actionListeners.clone();
            newList.remove(l);
            actionListeners = newList;
        }
        Debug.lockLeave(this, "removeActionListener", null, this);
    }

    // The action listener notification
    private void fireActionPerformed(int id, String cmd, int mods)
    {
        ActionEvent e = new ActionEvent(this, id, cmd, mods);

        // Same copy-on-write iteration and per-listener error handling as for region listeners.
        for (Iterator i = actionListeners.iterator(); i.hasNext(); )
        {
            ActionListener l = (ActionListener)i.next();

            try
            {
                l.actionPerformed(e);
            }
            catch (Exception ex)
            {
                Debug.exception(this, "fireActionPerformed", ex, true);
            }
        }
    }

    /**
     * Returns the region encompassing the selected area.
     *
     * @return  The region rectangle.
     */
    public Rectangle getRegion()
    {
        return aRegion;
    }

    /**
     * Sets the region encompassing the selected area to the specified
     * rectangle.
     *
     * @param   rgn     The region rectangle.
     */
    public void setRegion(Rectangle rgn)
    {
        // The region is copied so that clipping does not alter the caller's rectangle.
        aRegion = new Rectangle(rgn);
        clip(aRegion, aScreen);
        sRegion = getScaled(aRegion, sRegion);
        fireRegionChanged();
        repaint();
    }

    /**
     * Sets the window rectangles used to paint the image of the
     * sender's windows as they appear on their screen.
     *
     * @param   wins    The window rectangles.
     */
    public void setWindows(Rectangle[] wins)
    {
        aWindow = wins;

        // sWindow is replaced only when the count or any scaled rectangle differs. This keeps
        // sWindow the same length as aWindow, which rescale relies on when it rewrites sWindow[i]
        // in place.
        boolean changed = (sWindow == null) || (sWindow.length != wins.length);
        Rectangle[] tmpWindow = new Rectangle[aWindow.length];

        for (int i = 0; i < aWindow.length; i++)
        {
            // Before the first paint the scale is 0, so these scale to empty rectangles. rescale
            // rescales them once a real factor is known.
            tmpWindow[i] = getScaled(aWindow[i], null);

            if (!changed)
            {
                changed = !tmpWindow[i].equals(sWindow[i]);
            }
        }

        if (changed)
        {
            sWindow = tmpWindow;
        }

        /* Because this might be called before our paint (and thereby, before
         * we attach to a display), catch any exceptions because the size
         * might be all 0's.
         *
         * Do this after figuring out the scaled window sizes in case this
         * is called before we've ever shown, in which case we should rescale.
         */
        boolean showing = isShowing();

        // Being on screen but outside the desktop bounds counts as not showing. Any failure while
        // finding the location also counts as not showing.
        if (showing)
        {
            try
            {
                Point where = getLocationOnScreen();
                Dimension size = getSize();
                Rectangle bounds = new Rectangle(where, size);
                Rectangle desktop = Compatibility.getDesktopBounds();

                showing = bounds.intersects(desktop);
            }
            catch (Throwable t)
            {
                showing = false;
            }
        }

        if (!showing)
        {
            // If we're not showing, we'll set a flag to take the snapshot
            // when we do eventually show (since we just potentially scaled
            // up the window list for the first time).
            forceSnap = true;
            // forceSnap makes the next call that finds the component visible take a snapshot even
            // when nothing changed.
            return;
        }

        // Even with an unchanged window list, a snapshot older than REFRESH_INTERVAL (15 000 ms,
        // i.e. 15 seconds) is retaken.
        long dt = System.currentTimeMillis() - screenShot.getSnapTime();

        if (changed || (dt > REFRESH_INTERVAL) || forceSnap)
        {
            forceSnap = false;

            Debug.lockEnter(this, "setWindows", null, this);
            synchronized (this)
            {
                // Only one snapshot worker runs at a time. If one is busy, a window change is
                // recorded so that it takes one more snapshot, and an unchanged list adds no work.
                if ((snapThread != null) && snapThread.isAlive())
                {
                    snapStale |= changed;
                }
                else
                {
                    snapStale = false;
                    snapThread = new WorkerThread(
                        "Region Browser SnapShot Thread")
                        {
                            private Runnable repainter = new Runnable()
                                {
                                    public void run()
                                    {
                                        repaint();
                                        zoomer.repaint();
                                    }
                                };

                            public void run()
                            {
                                // Takes at least one snapshot, then repeats only while snapStale
                                // was set during the previous pass. The check and the clearing
                                // happen under the same lock that setWindows uses to set
                                // snapStale.
                                while (true)
                                {
                                    screenShot.takeSnapshot(aScreen);
                                    Debug.swingInvokeLater(repainter);

                                    Debug.lockEnter(this, "run", null, RegionBrowser.this);
                                    try
                                    {
                                        synchronized (RegionBrowser.this)
                                        {
                                            // dispose, or a later worker, clears or replaces
                                            // snapThread. This thread then stops without touching
                                            // state that now belongs to another thread.
                                            if (snapThread != this)
                                            {
                                                return;
                                            }

                                            // Clearing snapThread here, under the lock, lets the
                                            // next setWindows call start a fresh worker instead of
                                            // only marking this one stale.
                                            if (!snapStale)
                                            {
                                                snapThread = null;
                                                return;
                                            }

                                            snapStale = false;
                                        }
                                    }
                                    finally
                                    {
                                        Debug.lockLeave(this, "run", null, RegionBrowser.this);
                                    }
                                }
                            }
                        };

                    snapThread.setDaemon(true);
                    snapThread.start();
                }
            }
            Debug.lockLeave(this, "setWindows", null, this);

            repaint();
        }
    }

    /**
     * Paints the visual elements of the component.
     *
     * @param   g   The graphics canvas on which to paint
     */
    public void paintComponent(Graphics g)
    {
        Dimension size = getSize();

        if ((size.height < 1) || (size.width < 1))
        {
            return;
        }

        Rectangle r = new Rectangle(0, 0, 0, 0);
        Graphics g2 = (Graphics2D) g;
        boolean wireframe = false;

        // The size check above makes the factor positive, so the first call always differs from
        // the initial scale of 0 and sets sScreen before it is used below.
        rescale();

        /* Clear the existing paint on the screen.
         */
        g2.setColor(getBackground());
        g2.fillRect(0, 0, size.width, size.height);

        // Wireframe drawing is used only until a snapshot exists. After that the scaled screen
        // image is shown instead of window outlines.
        if (wireframe || !screenShot.hasSnapshot())
        {
            g2.setColor(outBackground);
            g2.fillRect(0, 0, sScreen.width, sScreen.height);
            wireframe = true;
        }
        else
        {
            /* If the scaled image has changed in any way but doesn't exist
             * anymore, spawn a thread to get it (if another thread isn't
             * already doing that).
             */
            if (((scaledImage == null) ||
                (scaledImageTime != screenShot.getSnapTime()) ||
                (scaledImageWidth != sScreen.width) ||
                (scaledImageHeight != sScreen.height)) &&
                ((scalerThread == null) || !scalerThread.isAlive()))
            {
                // A new scaler starts only when the cached image is missing or was made from
                // another snapshot or size, and no scaler is already running. Meanwhile the older
                // image keeps being drawn.
                scalerThread = new WorkerThread(
                    "RegionBrowser Scaling Thread")
                    {
                        public void run()
                        {
                            try
                            {
                                // The previous image is flushed on the event thread, after it may
                                // have been drawn for the last time.
                                final Image tmpImage = scaledImage;

                                if (tmpImage != null)
                                {
                                    Debug.swingInvokeLater(new Runnable()
                                        {
                                            public void run()
                                            {
                                                tmpImage.flush();
                                            }
                                        });
                                }

                                // The time and size are recorded before scaling. If scaling
                                // throws, scaledImage is null, so the next paint tries again.
                                scaledImageTime = screenShot.getSnapTime();
                                scaledImageWidth = sScreen.width;
                                scaledImageHeight = sScreen.height;
                                scaledImage = screenShot.getScaledImage(aScreen,
                                    scaledImageWidth, scaledImageHeight,
                                    AppShareDebug.REGION_SCALE.show());
                                repaint();
                            }
                            catch (Throwable t)
                            {
                                Debug.message(this, "run (for RegionBrowser.paintComponent)",
                                    Debug.getStackTrace(t));

                                scaledImage = null;
                            }
                            finally
                            {
                                // Cleared in finally so that a failed or finished scaler never
                                // blocks the next one.
                                scalerThread = null;
                            }
                        }
                    };

                scalerThread.setDaemon(true);
                scalerThread.start();
            }

            // Display the currently available (likely most recent if a new
            // one is currently be scaled).
            if (scaledImage != null)
            {
                g2.drawImage(scaledImage, 0, 0, null);
            }
        }

        if (wireframe && (sRegion != null))
        {
            g2.setColor(inBackground);
            g2.fillRect(sRegion.x, sRegion.y, sRegion.width, sRegion.height);
        }

        // A local copy of the array reference, so a concurrent setWindows replacing sWindow does
        // not change the list mid-loop.
        Rectangle[] paintList = sWindow;

        // Walk the window list from the end towards the start.
        for (int i = paintList.length - 1; i >= 0; i--)
        {
            r.setBounds(paintList[i]);
            clip(r, sScreen);

            if(r.width <= 0 || r.height <= 0)
            {
                continue;
            }

            // Window outlines are only painted in wireframe mode
            if (!wireframe)
            {
                boolean obscured = false;

                for (int j = i - 1; j >= 0; j--)
                {
                    if (paintList[j].intersection(r).equals(r))
                    {
                        obscured = true;
                        break;
                    }
                }

                continue;
            }

            if (sRegion == null)
            {
                paintOut(g2, r);
            }
            else if (sRegion.intersects(r))
            {
                paintOut(g2, r);
                paintIn(g2, sRegion.intersection(r));
            }
            else
            {
                paintOut(g2, r);
            }
        }

        // Draw the selection area
        if (sRegion != null && !sRegion.isEmpty() && sRegion.intersects(sScreen))
        {
            if (!wireframe)
            {
                g2.setColor(outSelectAlpha);

                // The screen outside the selection is dimmed with four bands. Left and right take
                // the full height, while top and bottom take only the region's width, so no area
                // is dimmed twice. Example: screen 256x204, region (50,40,100,60) gives left
                // 50x204, right 106x204, top 100x40 and bottom 100x104.
                if (sRegion.x > 0)
                {
                    g2.fillRect(0, 0, sRegion.x, sScreen.height);
                }

                if (sRegion.x + sRegion.width < sScreen.width)
                {
                    g2.fillRect(sRegion.x + sRegion.width, 0,
                        sScreen.width - sRegion.x - sRegion.width, sScreen.height);
                }

                if (sRegion.y > 0)
                {
                    g2.fillRect(sRegion.x, 0, sRegion.width, sRegion.y);
                }

                if (sRegion.y + sRegion.height < sScreen.height)
                {
                    g2.fillRect(sRegion.x, sRegion.y + sRegion.height,
                        sRegion.width, sScreen.height - sRegion.y - sRegion.height);
                }

                g2.setColor(inSelectAlpha);
                g2.fillRect(sRegion.x, sRegion.y, sRegion.width, sRegion.height);
            }

            g2.setColor(getForeground());
            g2.drawRect(sRegion.x, sRegion.y, sRegion.width, sRegion.height);
        }
    }

    private void paintIn(Graphics g, Rectangle r)
    {
        g.setColor(inFillColor);
        g.fillRect(r.x, r.y, r.width, r.height);
        g.setColor(inEdgeColor);
        g.drawRect(r.x, r.y, r.width, r.height);
    }

    private void paintOut(Graphics g, Rectangle r)
    {
        g.setColor(outFillColor);
        g.fillRect(r.x, r.y, r.width, r.height);
        g.setColor(outEdgeColor);
        g.drawRect(r.x, r.y, r.width, r.height);
    }

    /*
     * Determine how the local screen should be scaled to fit in this
     * panel.  This is done uniformly (scale in all directions equally)
     * and aims to maximize the size of the scaled screen.
     */
    private void rescale()
    {
        // Uses the smaller of the two factors so the whole screen fits. Example: screen 1280x1024
        // in a 256x256 panel gives 0.2 and 0.25, so 0.2 and a scaled screen of 256x204.
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = getSize();
        float xFactor = (float)size.width / scr.width;
        float yFactor = (float)size.height / scr.height;
        float factor;

        /*
         * Use the smaller factor so the whole screen fits.
         */
        if (xFactor < yFactor)
        {
            factor = xFactor;
        }
        else
        {
            factor = yFactor;
        }

        // Only rescale if the 'actual' scale factor changed
        if (factor != scale)
        {
            // Everything scaled is recomputed from the unscaled rectangles only when the factor
            // changes. Those stay the source of truth, so repeated rescaling does not build up
            // rounding.
            scale = factor;
            aScreen = new Rectangle(ORIGIN, scr);
            sScreen = getScaled(aScreen, sScreen);
            sRegion = getScaled(aRegion, sRegion);

            for (int i = 0; i < aWindow.length; i++)
            {
                sWindow[i] = getScaled(aWindow[i], sWindow[i]);
            }
        }
    }

    /*
     * Scales the in rectangle to the scaled rectangle and returns the
     * modified out rectangle (or a new out rectangle if it was null).
     */
    private Rectangle getScaled(Rectangle in, Rectangle out)
    {
        if (in == null)
        {
            return null;
        }
        else if (out == null)
        {
            out = new Rectangle();
        }

        out.setBounds(getScaled(in.x), getScaled(in.y),
            getScaled(in.width), getScaled(in.height));

        return out;
    }

    /*
     * Scales the in rectangle to the unscaled rectangle and returns the
     * modified out rectangle (or a new out rectangle if it was null).
     */
    private Rectangle getUnscaled(Rectangle in, Rectangle out)
    {
        if (in == null)
        {
            return null;
        }
        else if (out == null)
        {
            out = new Rectangle();
        }

        out.setBounds(getUnscaled(in.x), getUnscaled(in.y),
            getUnscaled(in.width), getUnscaled(in.height));

        return out;
    }

    /*
     * Scales the in point to the scaled point and returns the modified out point
     * (or a new out point if it was null).
     */
    private Point getScaled(Point in, Point out)
    {
        if (in == null)
        {
            return null;
        }
        else if (out == null)
        {
            out = new Point(in);
        }

        out.x = getScaled(in.x);
        out.y = getScaled(in.y);

        return out;
    }

    /*
     * Scales the in point to the unscaled point and returns the modified out point
     * (or a new out point if it was null).
     */
    private Point getUnscaled(Point in, Point out)
    {
        if (in == null)
        {
            return null;
        }
        else if (out == null)
        {
            out = new Point(in);
        }

        out.x = getUnscaled(in.x);
        out.y = getUnscaled(in.y);

        return out;
    }

    /*
     * Returns the scaled equivalent of the unscaled d.
     */
    private int getScaled(int d)
    {
        // The cast truncates toward zero. With scale 0.25, 1023 becomes 255, and scaling back
        // gives 1020, so a round trip can lose up to 1/scale - 1 pixels.
        return (int)(d * scale);
    }

    /*
     * Returns the unscaled equivalent of the scaled d.
     */
    private int getUnscaled(int d)
    {
        return (int)(d / scale);
    }

    private Point getCorner(Rectangle rect, int which)
    {
        switch (which)
        {
            case MODE_NE:
                // Right and bottom corners use x + width and y + height, one past the last pixel,
                // matching how Rectangle stores its extent. Other modes return null.
                return new Point(rect.x + rect.width, rect.y);

            case MODE_NW:
                return new Point(rect.x, rect.y);

            case MODE_SE:
                return new Point(rect.x + rect.width, rect.y + rect.height);

            case MODE_SW:
                return new Point(rect.x, rect.y + rect.height);

            default:
                return null;
        }
    }

    /*
     * Clips the first rectangle (in place) so that it lies within the second.
     * The rectangle isn't allowed to have negative width/height.
     */
    private boolean clip(Rectangle in, Rectangle clip)
    {
        // This is the overlap of the two rectangles. Example: in (-10,5,50,20) with clip
        // (0,0,100,100) becomes (0,5,40,20).
        int x1 = Math.max(in.x, clip.x);
        int x2 = Math.min(in.x + in.width, clip.x + clip.width);
        int y1 = Math.max(in.y, clip.y);
        int y2 = Math.min(in.y + in.height, clip.y + clip.height);
        int w = x2 - x1;
        int h = y2 - y1;
        boolean clipped = (in.x != x1) || (in.y != y1) || (in.width != w) ||
            (in.height != h);

        if (clipped)
        {
            // With no overlap, the rectangle collapses to zero size at the clip origin rather than
            // keeping a negative width or height.
            if ((w >= 0) && (h >= 0))
            {
                in.x = x1;
                in.y = y1;
                in.width = w;
                in.height = h;
            }
            else
            {
                in.x = clip.x;
                in.y = clip.y;
                in.width = 0;
                in.height = 0;
            }
        }

        return clipped;
    }

    /**
     * Updates the cursor to show what a drag would do at the pointer
     * position, and moves the zoom display along.
     */
    public void mouseMoved(MouseEvent e)
    {
        int newMode;

        if (sRegion == null)
        {
            newMode = MODE_OUT;
        }
        else
        {
            newMode = MODE_IN;

            // East and west are tested with else-if, as are south and north below, so a mode never
            // holds both horizontal bits or both vertical bits. The result is always one of the
            // cursor slots filled in the constructor.
            if (Math.abs(e.getX() - (sRegion.x + sRegion.width)) <= SLOP)
            {
                newMode += MODE_E;
            }
            else if (Math.abs(e.getX() - sRegion.x) <= SLOP)
            {
                newMode += MODE_W;
            }

            if (Math.abs(e.getY() - (sRegion.y + sRegion.height)) <= SLOP)
            {
                newMode += MODE_S;
            }
            else if (Math.abs(e.getY() - sRegion.y) <= SLOP)
            {
                newMode += MODE_N;
            }

            // A pointer that is near no edge keeps MODE_IN only while it is inside the region.
            // Otherwise a drag starts a new region.
            if ((newMode == MODE_IN) && !sRegion.contains(e.getPoint()))
            {
                newMode = MODE_OUT;
            }
        }

        // While disabled, the computed mode is kept in savedMode rather than shown. Re-enabling
        // then restores the cursor for where the pointer is now.
        if (mode == MODE_DISABLED)
        {
            savedMode = newMode;
        }
        else if (newMode != mode)
        {
            mode = newMode;
            setCursor(cursors[mode]);
        }

        if (zoomer.isVisible())
        {
            zoomer.centerOn(getUnscaled(e.getPoint(), null), e.getPoint());
        }
    }

    /**
     * Moves, resizes or creates the region according to the current mode.
     */
    public void mouseDragged(MouseEvent e)
    {
        if (mode == MODE_DISABLED)
        {
            return;
        }

        Point pt = e.getPoint();
        Point uPt = getUnscaled(pt, null);
        boolean changed = false;

        // A drag point outside the scaled screen is ignored, and last is not updated. A move
        // resumes from the last point inside the screen.
        if (!sScreen.contains(pt))
        {
            return;
        }
        else if (aRegion == null)
        {
            // A drag that starts with no region creates an empty one at the press point. The mode
            // is MODE_OUT then, so the new region is built from an anchor below.
            sRegion = new Rectangle(last, new Dimension(0, 0));
            aRegion = getUnscaled(sRegion, aRegion);
            fireRegionChanged();
        }

        // The move is the scaled pointer delta converted to screen pixels. The region is then
        // pushed back so that it stays wholly within the screen; its size never changes.
        if (mode == MODE_IN)
        {
            int dx = getUnscaled(pt.x - last.x);
            int dy = getUnscaled(pt.y - last.y);

            aRegion.translate(dx, dy);

            if (aRegion.x < 0)
            {
                aRegion.x = 0;
            }

            if (aRegion.y < 0)
            {
                aRegion.y = 0;
            }

            if (aRegion.x + aRegion.width > aScreen.width)
            {
                aRegion.x = aScreen.width - aRegion.width;
            }

            if (aRegion.y + aRegion.height > aScreen.height)
            {
                aRegion.y = aScreen.height - aRegion.height;
            }
        }
        // If dragging the north or south borders,
        // allow only y changes.
        else if ((mode == MODE_S) || (mode == MODE_N))
        {
            // The anchor is the fixed opposite side, taken once per drag in screen coordinates.
            // mousePressed and mouseReleased reset it to null.
            if (anchor == null)
            {
                if (mode == MODE_S)
                {
                    anchor = getCorner(aRegion, MODE_NW);
                }
                else
                {
                    anchor = getCorner(aRegion, MODE_SW);
                }
            }

            // min and abs let the pointer cross the anchor. The region then flips to the other
            // side instead of getting a negative height.
            int y = Math.min(anchor.y, uPt.y);
            int h = Math.abs(anchor.y - uPt.y);

            aRegion.setBounds(aRegion.x, y, aRegion.width, h);
        }
        // If dragging the east or west borders,
        // allow only x changes.
        else if ((mode == MODE_E) || (mode == MODE_W))
        {
            if (anchor == null)
            {
                if (mode == MODE_E)
                {
                    anchor = getCorner(aRegion, MODE_NW);
                }
                else
                {
                    anchor = getCorner(aRegion, MODE_NE);
                }
            }

            int x = Math.min(anchor.x, uPt.x);
            int w = Math.abs(anchor.x - uPt.x);

            aRegion.setBounds(x, aRegion.y, w, aRegion.height);
        }
        else
        {
            if (anchor == null)
            {
                switch (mode)
                {
                    case MODE_NE:
                        anchor = getCorner(aRegion, MODE_SW);

                        break;

                    case MODE_NW:
                        anchor = getCorner(aRegion, MODE_SE);

                        break;

                    case MODE_SE:
                        anchor = getCorner(aRegion, MODE_NW);

                        break;

                    case MODE_SW:
                        anchor = getCorner(aRegion, MODE_NE);

                        break;

                    // Creating a new region anchors at the press point.
                    case MODE_OUT:
                        anchor = getUnscaled(last, null);

                        break;
                }
            }

            int x = Math.min(anchor.x, uPt.x);
            int y = Math.min(anchor.y, uPt.y);
            int w = Math.abs(anchor.x - uPt.x);
            int h = Math.abs(anchor.y - uPt.y);

            aRegion.setBounds(x, y, w, h);
        }

        // Clipping keeps the region inside the screen, and sRegion is always rebuilt from aRegion
        // so the two stay consistent.
        clip(aRegion, aScreen);
        sRegion = getScaled(aRegion, sRegion);
        fireRegionChanged();
        // Updated only after a drag step is handled, so the next MODE_IN delta is measured from
        // this point.
        last = pt;
        repaint();

        if (zoomer.isVisible())
        {
            zoomer.centerOn(uPt, pt);
        }
    }

    /**
     * Remembers where a drag starts.
     */
    public void mousePressed(MouseEvent e)
    {
        if (mode == MODE_DISABLED)
        {
            return;
        }

        // Records the drag start and clears any anchor left over from the previous drag.
        last = e.getPoint();
        anchor = null;
    }

    /**
     * Ends the current drag.
     */
    public void mouseReleased(MouseEvent e)
    {
        if (mode == MODE_DISABLED)
        {
            return;
        }

        last = null;
        anchor = null;
    }

    /**
     * Ignore.
     */
    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * Ignore.
     */
    public void mouseEntered(MouseEvent e)
    {
    }

    /**
     * If the mouse was clicked once within a window, resets the
     * region rectangle to encompass that window (allowing the user a
     * quick way to select a window to watch).  If the user hold SHIFT
     * while doing so, the window's rectangle is added to the region
     * rectangle instead.  A double click notifies the action listeners.
     *
     * @param   e   The mouse event.
     */
    public void mouseClicked(MouseEvent e)
    {
        Point pt = e.getPoint();
        int numClicks = e.getClickCount();

        if (mode == MODE_DISABLED)
        {
            return;
        }

        if (numClicks == 1)
        {
            // The first window in list order that contains the point is chosen. sWindow and
            // aWindow share indexes, so i selects the matching screen rectangle.
            Rectangle[] winList = sWindow;

            for (int i = 0; i < winList.length; i++)
            {
                if (winList[i].contains(pt))
                {
                    // Shift adds the window to the region. Without a region, or without Shift, the
                    // region becomes the window itself.
                    if (e.isShiftDown() && (aRegion != null))
                    {
                        aRegion = aRegion.union(aWindow[i]);
                        clip(aRegion, aScreen);
                        sRegion = getScaled(aRegion, sRegion);
                    }
                    else
                    {
                        aRegion = new Rectangle(aWindow[i]);
                        clip(aRegion, aScreen);
                        sRegion = getScaled(aRegion, sRegion);
                    }

                    // Refreshes the mode and cursor for the pointer against the new region.
                    mouseMoved(e);
                    fireRegionChanged();
                    repaint();

                    break;
                }
            }
        }
        else if (numClicks == 2)
        {
            // Mouse modifier bits are copied into the matching ActionEvent bits. Click counts
            // above two do nothing.
            int mouseMods = e.getModifiers();
            int actionMods = 0;

            if ((mouseMods & MouseEvent.SHIFT_MASK) != 0)
            {
                actionMods |= ActionEvent.SHIFT_MASK;
            }

            if ((mouseMods & MouseEvent.ALT_MASK) != 0)
            {
                actionMods |= ActionEvent.ALT_MASK;
            }

            if ((mouseMods & MouseEvent.CTRL_MASK) != 0)
            {
                actionMods |= ActionEvent.CTRL_MASK;
            }

            if ((mouseMods & MouseEvent.META_MASK) != 0)
            {
                actionMods |= ActionEvent.META_MASK;
            }

            fireActionPerformed(DOUBLE_CLICK_ID, DOUBLE_CLICK_CMD,
                actionMods);
        }
    }
}
