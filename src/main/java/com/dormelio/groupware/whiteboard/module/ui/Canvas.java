/*
 * Draws one whiteboard screen. paintComponent fills the background and scales the graphics when
 * auto scaling is on. It then draws each visible tool that meets the clip, the selection outlines,
 * the drag rectangle and the controller's tool creche. Last, it hands the canvas to the context
 * bean's paintToStream; paintStream repeats the drawing without scaling. noteScreen swaps the
 * screen being listened to, keeping the data exporter's viewed screens in step and notifying
 * screen-goto listeners. The screen's change events come back through onScreenChange, which
 * updates the title or repaints only the changed bounds, and repaint requests are mapped to scaled
 * pixels when auto scaling is on.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.CGraphics;
import com.dormelio.compatibility.CompatibleUIUtilities;
import com.dormelio.groupware.imps.StreamableComponent;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.GeometryUtils;
import com.dormelio.groupware.whiteboard.dataModel.ScreenChangeEvent;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ToolSelectionEntry;
import com.dormelio.groupware.whiteboard.interfaces.VisibleObject;
import com.dormelio.groupware.whiteboard.listeners.ScreenChangeListener;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.awt.Graphics2D;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import java.util.HashSet;
import java.util.Iterator;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class            Canvas
    extends             JPanel
    implements          ScreenChangeListener, StreamableComponent
    {
    /**
     * Pixels added on every side of a repaint area after scaling.
     */
    private static final int ANTI_ALIAS_OVERPAINT = 1;

    private WhiteboardContext    context = null;
    /**
     * Drag rectangle in canvas coordinates, drawn only while showSelectionRectangle is true.
     */
    private Rectangle       selectionRectangle = new Rectangle();
    private boolean         showSelectionRectangle = false;
    /**
     * When true, painting applies the context's scale factors, repaint areas are scaled to match,
     * and setSize takes the controller's view size instead of the screen size.
     */
    private boolean         autoScale = false;
    private boolean         paintingStream = false;

    /**
     * Screen-goto listeners. Every access locks on the set itself, so adds and removes wait for
     * any firing in progress.
     */
    private HashSet         screenGotoListeners = new HashSet();
    /**
     * Screen being shown and listened to; null until the first noteScreen, and while it is null
     * painting draws only the background.
     */
    private ScreenModel     screen = null;


    public Canvas()
        {
        // A canvas without a context can paint only its background; noteScreen reads the context
        // at once.
        this(null);
        }

    public Canvas(WhiteboardContext context)
        {
        this.context = context;

        try
            {
            jbInit();
            }
        catch(Exception e)
            {
            Debug.exception(this, "constructor", e, true);
            }
        }

    private void jbInit() throws Exception {
        this.setBackground(Color.white);
        this.setEnabled(true);
        this.setBorder(new LineBorder(Color.lightGray, 1));

        this.setMinimumSize(WhiteboardContext.DEFAULT_SIZE);
        this.setPreferredSize(WhiteboardContext.DEFAULT_SIZE);

        enableEvents(AWTEvent.KEY_EVENT_MASK);
        }

    /**
    Overrides <code>JComponent.paintComponent</code>.
    */
    protected void paintComponent(Graphics g)
        {
        // Painting uses a copy of g, so the rendering hints and scale transform do not carry over
        // to the border or children painted afterwards. The copy is disposed on both exits.
        Graphics pg = g.create();

        Graphics2D g2 = CGraphics.setRenderingHints(pg);

        // The background is filled before any scale transform is applied.
        super.paintComponent(g2);

        if(screen == null) { pg.dispose(); return; }

        // Scaling applies only to this on-screen paint; paintStream always draws in the screen's
        // own coordinates.
        if(autoScale)
        {
            // On J2SE 1.4 or later, apply the interpolation hints.
            if (Platform.checkJREVersion("1.4.0+"))
                CompatibleUIUtilities.setInterpolationHints(g2);

            // The transform is skipped when both factors are exactly 1.
            if(context.getScaleX() != 1 || context.getScaleY() != 1) {
                CompatibleUIUtilities.scaleTransform(context.getScaleX(),
                    context.getScaleY(), g2);
            }
        }

        paintInternal(g2);

        pg.dispose();

        // Runs after pg has been disposed and passes the canvas itself, not this graphics.
        context.getBean().paintToStream(this);
        }

    /**
     * Draws the same content onto the caller's graphics without scaling. It makes no copy of g and
     * never disposes it, so g stays with the caller.
     */
    public void paintStream(Graphics g)
    {
        Graphics2D g2 = CGraphics.setRenderingHints(g);

        super.paintComponent(g2);

        if(screen == null)
            return;

        paintInternal(g2);
    }

    /**
     * Each object is drawn inside its own try, so a failing tool is skipped and the rest still
     * draw. Only a failure outside those, such as while getting the iterator, is logged.
     */
    private void paintInternal(Graphics2D g2)
    {
        try
        {
            Iterator ink =
                screen.iterateTools();

            while(ink.hasNext())
            {
                Object obj = ink.next();

                try
                {
                    if (obj instanceof VisibleObject)
                    {
                        VisibleObject vObj = (VisibleObject)obj;

                        // A null clip means no clipping, so every visible object is drawn;
                        // otherwise only objects whose bounds meet the clip are rendered.
                        if (g2.getClipBounds() == null ||
                            GeometryUtils.intersects(g2.getClipBounds(),
                            vObj.getVBounds()))
                        {
                            ((VisibleObject)obj).render(g2);
                        }
                    }
                }
                catch(Exception e){}
            }

            /* reset the canvas stroke before painting the selection outlines */
            CGraphics.resetCanvasStroke(g2);

            // Selection outlines are drawn after all tools, so they appear on top of them.
            if(!screen.selectedToolListIsEmpty())
            {
                Iterator iter =
                    screen.getSelectedToolListIterator();

                while(iter.hasNext())
                {
                    try
                    {
                        ToolSelectionEntry.paintSelectionRect(g2,
                            (AbstractToolModel)iter.next());
                    }
                    catch(Exception e){}
                }
            }

            if(showSelectionRectangle)
            {
                try
                {
                    ToolSelectionEntry.paintDragOutline(g2, selectionRectangle);
                }
                catch(Exception e){}
            }

            // The controller's tool creche, when present, is drawn last, above selections and the
            // drag outline.
            if (context.getController().getToolCreche() != null)
            {
                try
                {
                    context.getController().getToolCreche()
                        .render(g2);
                }
                catch(Exception e3){}
            }
        }
        catch(Exception e)
        {
            Debug.exception(this, "paint", e, true);
        }
    }

    public void repaint(Rectangle rect)
        {
        // Goes through the four-int overload, so Rectangle repaints get the same scaling.
        repaint(rect.x, rect.y, rect.width, rect.height);
        }

    public void repaint(long maxDelay, int x, int y, int width, int height)
        {
        // The int and Rectangle overloads all end here; areas with zero or negative width or
        // height are dropped.
        if((width <= 0) || (height <= 0))
            {
            return;
            }

        try {
            if(autoScale) {
                // At scale 1 in both axes the area passes through unscaled.
                if((context.getScaleX() == 1) && (context.getScaleY() == 1)) {
                    super.repaint(0, x, y, width, height);
                }
                else {
                    // Converts screen coordinates to scaled component pixels, widened outward.
                    // Example: x 10 and width 5 at scale 1.5 give 15 and 7.5, repainted as x 14
                    // and width 10.
                    double newX = x * context.getScaleX();
                    double newWidth = width * context.getScaleX();
                    double newY = y * context.getScaleY();
                    double newHeight = height * context.getScaleY();
                    // A non-zero maxDelay is passed on only in the scaled case; the unscaled paths
                    // always request delay 0.
                    if(maxDelay == 0)
                        super.repaint(maxDelay,
                            (int)Math.floor(newX) - ANTI_ALIAS_OVERPAINT,
                            (int)Math.floor(newY) - ANTI_ALIAS_OVERPAINT,
                            (int)Math.ceil(newX + newWidth) - (int)Math.floor(newX) + 2 * ANTI_ALIAS_OVERPAINT,
                            (int)Math.ceil(newY + newHeight) - (int)Math.floor(newY) + 2 * ANTI_ALIAS_OVERPAINT);
                    else
                        super.repaint(maxDelay,
                            (int)Math.floor(newX) - ANTI_ALIAS_OVERPAINT,
                            (int)Math.floor(newY) - ANTI_ALIAS_OVERPAINT,
                            (int)Math.ceil(newX + newWidth) - (int)Math.floor(newX) + 2 * ANTI_ALIAS_OVERPAINT,
                            (int)Math.ceil(newY + newHeight) - (int)Math.floor(newY) + 2 * ANTI_ALIAS_OVERPAINT);
                }
            }
            else {
                super.repaint(0, x, y, width, height);
            }
        }
        catch(Exception e) {
            // Any failure, for instance a missing context while autoScale is on, is printed and
            // the repaint is dropped.
            e.printStackTrace();
        }
        }

    public void repaint(int x, int y, int width, int height)
        {
        // Repaints are requested with no delay.
        repaint(0, x, y, width, height);
        }

    public void repaint()
        {
        super.repaint();
        }

    /**
     * Normalises press and release into a rectangle with non-negative size whatever the drag
     * direction. Example: press (50, 40) and release (20, 70) give x 20, y 40, width 30, height
     * 30.
     */
    public void setSelectionRectangle(Point press, Point release)
        {
        // The old outline is erased first, only if it was showing, so a shrinking drag leaves no
        // trace.
        if(showSelectionRectangle)
            {
            // The area starts one pixel before the rectangle and ends two past its far edge: x 20
            // with width 30 repaints x 19 with width 33.
            repaint(
                selectionRectangle.x - 1,
                selectionRectangle.y - 1,
                selectionRectangle.width + 2 + 1,
                selectionRectangle.height + 2 + 1);
            }

        selectionRectangle.x = Math.min(press.x, release.x);
        selectionRectangle.y = Math.min(press.y, release.y);
        selectionRectangle.width = Math.max(
            release.x, press.x) - selectionRectangle.x;
        selectionRectangle.height = Math.max(
            release.y, press.y) - selectionRectangle.y;
        showSelectionRectangle = true;

        repaint(
            selectionRectangle.x - 1,
            selectionRectangle.y - 1,
            selectionRectangle.width + 2 + 1,
            selectionRectangle.height + 2 + 1);
        }

    /**
     * Hides the outline and repaints the area it covered; the rectangle's values are kept.
     */
    public void clearSelectionRectangle()
        {
        showSelectionRectangle = false;
        repaint(
            selectionRectangle.x - 1,
            selectionRectangle.y - 1,
            selectionRectangle.width + 2 + 1,
            selectionRectangle.height + 2 + 1);
        }

    /**
     * Switches the displayed screen. newScreen must not be null, because its ID and listener
     * registration are used directly. The exporter is told of the move before the listener swap.
     * Screen-goto listeners fire only after the new screen is set and the scale is reapplied.
     * The whole canvas is repainted, since a screen of the same size leaves its size unchanged.
     */
    public void noteScreen(ScreenModel newScreen)
        {
        ScreenModel oldScreen = screen;
        Long oldUID =
            (oldScreen == null
             ? null
             : oldScreen.getObjectID());
        Long newUID =
            (newScreen == null
             ? null
             : newScreen.getObjectID());
        // On the first switch oldUID is null, since there was no previous screen.
        context.getDataExporter().goneToScreen(oldUID, newUID);

        // Stops listening to the old screen and removes it from the exporter's viewed screens
        // before the new one is added.
        if(oldScreen != null)
            {
            oldScreen.removeScreenUIListener(this);
            context.getDataExporter().removeViewedScreen(
                oldScreen.getObjectID());
            }

        context.getDataExporter().addViewedScreen(
            newScreen.getObjectID());

        screen = newScreen;
        screen.addScreenUIListener(this);
        repaint();

        /* re-apply the scale for the new screen */
        context.getController().processScaleChange();

        fireScreenGotoListeners(oldScreen, newScreen);
        // Canvas-change listeners on the context run last, after the screen-goto listeners.
        context.fireCanvasChangeListeners();
        }

    public void setAutoScaleMode(boolean auto)
        {
        // Only stores the flag; the size follows on the next setSize and the picture on the next
        // paint.
        autoScale = auto;
        }

    /**
     * Takes its size from the controller's view size when autoScale is on, or else from the
     * screen's size. It returns without repainting when the preferred size already matches. Only
     * the auto-scale branch also sets the minimum size, and the other branch needs a screen.
     */
    public void setSize()
        {
        if(autoScale)
            {
            Dimension size =
                context.getController().getViewSize();

            if(size.equals(this.getPreferredSize())) return;

            this.setMinimumSize(size);
            this.setPreferredSize(size);
            repaint();
            }
        else
            {
            if(screen.getScreenSize().equals(this.getPreferredSize())) return;

            this.setPreferredSize(screen.getScreenSize());
            repaint();
            }
        }

    public ScreenModel getScreen()
        {
        return screen;
        }

    public boolean isManagingFocus()
        {
        return true;
        }

    public boolean isRequestFocusEnabled()
        {
        return true;
        }

    public void addScreenGotoListener(ScreenGotoListener l)
    {
        synchronized(screenGotoListeners)
        {
            // A listener already present is not added again.
            if(!screenGotoListeners.contains(l))
                screenGotoListeners.add(l);
        }
    }

    public void removeScreenGotoListener(ScreenGotoListener l)
    {
        synchronized(screenGotoListeners)
        {
            screenGotoListeners.remove(l);
        }
    }

    /**
     * Runs while holding the set's lock, in the HashSet's unspecified order. A throwing listener
     * is ignored, and the remaining listeners still run.
     */
    private void fireScreenGotoListeners(ScreenModel oldScreen,
        ScreenModel newScreen)
    {
        synchronized(screenGotoListeners)
        {
            Iterator iter = screenGotoListeners.iterator();

            while(iter.hasNext())
            {
                try
                {
                    ((ScreenGotoListener)iter.next()).
                        onScreenGoto(oldScreen, newScreen);
                }
                catch(Throwable t) {}
            }
        }
    }

    public void onScreenChange(ScreenChangeEvent sce)
    {
        // Events from any screen other than the one shown are logged and ignored.
        if(screen != sce.getSource())
        {
            Debug.error("Screen change event from screen: " +
                sce.getSource().getScreenName() + ", monitoring: " +
                screen.getScreenName());
            return;
        }

        // A String object is taken as the screen's new name and sent to the bean's title.
        if(sce.getObject() instanceof String)
        {
            context.getBean().
                setTitleScreenName((String)sce.getObject());
        }
        else if((sce.getObject() instanceof VisibleObject))
        {
            VisibleObject v = (VisibleObject)sce.getObject();

            // The bounds are widened by two pixels right and down: bounds at (5, 5), 10 by 10,
            // repaint (5, 5), 12 by 12.
            repaint(
                v.getVBounds().x,
                v.getVBounds().y,
                v.getVBounds().width + 2,
                v.getVBounds().height + 2);
        }
        else if(sce.getObject() instanceof Rectangle)
        {
            Rectangle paintBounds = (Rectangle)sce.getObject();

            repaint(
                paintBounds.x,
                paintBounds.y,
                paintBounds.width + 2,
                paintBounds.height + 2);
        }
        else
        {
            // Any other object, including null, repaints the whole canvas.
            repaint();
        }
    }
    }
