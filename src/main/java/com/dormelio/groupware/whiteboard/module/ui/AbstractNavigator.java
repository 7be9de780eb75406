/*
 * Provides a base internal frame that shows one tree at a time inside a scroll pane. It keeps a
 * separate tree for each display model, so switching back to a model reuses its earlier tree and
 * listeners. setModel must run before the tree accessors (line style, large model, scrolls on
 * expand, getModel, equal, setMotionAdapter), since all of them use the current tree. The onTop
 * flag chooses the layer: activation and deiconify reapply it, while an iconify forces the palette
 * layer. Closing passes through vetoableChange, which asks the subclass's canClose; subclasses
 * also supply frameClosing and the key handlers.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayModel;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.HashMap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.tree.TreeModel;

abstract public class            AbstractNavigator
    extends                      JInternalFrame
    implements                   KeyListener, VetoableChangeListener
    {
    protected static I18n i18n = new I18n(new Object(){});

    private BorderLayout    navigatorLayout = new BorderLayout();
    protected JScrollPane   navigatorScroller      = null;

    /**
     * Maps each DisplayModel given to setModel to the DndTree built for it. Nothing in this class
     * removes entries, so every tree made here stays cached and registered as a viewer of its
     * model.
     */
    private HashMap         modelTrees = new HashMap();
    /**
     * Tree currently shown in the scroller; null until the first setModel, and the accessors below
     * dereference it directly.
     */
    protected DndTree       navigatorTree   = null;

    /**
     * Adapter added to the current tree when set and to every tree setModel creates afterwards;
     * setEnabled forwards to it.
     */
    private AbstractNavMouseAdapter  mouseAdapter = null;
    /**
     * Stored layer choice: true means PALETTE_LAYER, false DEFAULT_LAYER. Activation and deiconify
     * reapply it.
     */
    private boolean         onTop = false;

    protected WhiteboardContext context   = null;
    protected JPopupMenu    popup = null;

    public AbstractNavigator(WhiteboardContext newContext)
        {
        this(newContext, "Explorer");
        }

    public AbstractNavigator(WhiteboardContext newContext, String title)
        {
        // The superclass gets a placeholder title with resizable, closable, not maximizable and
        // iconifiable flags; the real title is set once jbInit has run.
        super("Explorer", true, true, false, true);
        context = newContext;
        try
            {
            // A failure while building the frame is only logged, so the constructor still returns
            // and sets the title.
            jbInit();
            }
        catch(Exception e)
            {
            Debug.exception(this, "constructor", e, true);
            }

        setTitle(title);
        // Turns on key event delivery to this component even when no KeyListener is registered on
        // it.
        enableEvents(java.awt.AWTEvent.KEY_EVENT_MASK);
        }

    private void jbInit() throws Exception {
        this.getContentPane().setLayout(navigatorLayout);
        // Routes frame events to the hooks below: activation and deiconify restore the onTop
        // layer, iconify moves to the palette layer, and closing goes to the subclass.
        this.addInternalFrameListener(
            new InternalFrameAdapter()
                {
                public void internalFrameActivated(InternalFrameEvent e)
                    {
                    super.internalFrameActivated(e);
                    // Reapplying the stored flag returns a frame that an iconify moved to the
                    // palette layer back to the default layer when onTop is false.
                    setOnTop(onTop);
                    }

                public void internalFrameDeiconified(InternalFrameEvent e)
                    {
                    super.internalFrameDeiconified(e);
                    frameDeiconified(e);
                    }

                /**
                 * Keep the frame on the palette layer after an iconify.
                 */
                public void internalFrameIconified(InternalFrameEvent e)
                    {
                    super.internalFrameIconified(e);
                    frameIconified(e);
                    }

                public void internalFrameClosing(InternalFrameEvent e)
                    {
                    super.internalFrameClosing(e);
                    frameClosing(e);
                    }
                });

        this.setBounds(0,0,200,200);
        this.setIconifiable(true);

        navigatorScroller = new JScrollPane();
        navigatorScroller.setBorder(new EmptyBorder(0,0,0,0));
        this.getContentPane().add(navigatorScroller, BorderLayout.CENTER);

        // Registers the frame as its own veto listener, so vetoableChange can refuse a close.
        this.addVetoableChangeListener(this);
        }

    public void showModel(Component parent)
        {
            WBUtils.validateSwing();

        if(parent != null && parent instanceof Component)
            {
            // Adds the frame to the desktop pane of the context's bean on the default layer;
            // setOnTop(true) then lifts it to the palette layer. A null parent adds nothing.
            JDesktopPane desktop = Utils.getDesktopPane(context.getBean());
            desktop.add(this, JLayeredPane.DEFAULT_LAYER);
            setOnTop(true);
            }
        }

    public void registerPopup(JPopupMenu newPopup)
        {
        popup = newPopup;
        }

    public void setVisible(boolean state)
        {
            WBUtils.validateSwing();

        // Hiding the frame also hides any registered popup.
        if(!state && popup != null)
            popup.setVisible(false);

        // An iconified frame is restored first whether it is being shown or hidden; a vetoed
        // restore is only logged.
        if(isIcon)
            {
            try
                {
                this.setIcon(false);
                }
            catch(PropertyVetoException e)
                {
                Debug.exception(this, "setVisible", e, true);
                }
            }

        if(state && context != null)
            {
            //keep the explorer from spilling outside of the application frame...
            Rectangle parent = context.getBean().getAppFrame().getBounds();
            Rectangle frame = getBounds();
            Point loc = new Point(Math.max(0, frame.x), Math.max(0, frame.y));
            // Example: app frame 800 wide, frame at x 700 and 200 wide: overflow is 100, so x
            // becomes 600. The overflow uses the unclamped x, while loc starts from x clamped at
            // 0.
            if(frame.x + frame.width > parent.width)
                loc.x -= (frame.x + frame.width - parent.width);
            if(frame.y + frame.height > parent.height)
                loc.y -= (frame.y + frame.height - parent.height);
            setLocation(loc);
            }
        super.setVisible(state);
        }

    public String getLineStyle()
        {
        // Returns null if no line style client property has been set.
        return (String)navigatorTree.getClientProperty("JTree.lineStyle");
        }

    /**
    Change the look and feel of the JTree.
    @param      newStyle    The line style which can be:
                            "Angled" | "None" | "Horizontal"
    */
    public void setLineStyle(String newStyle)
        {
        try
            {
            // The style takes effect only under a look and feel that reads this client property.
            navigatorTree.putClientProperty("JTree.lineStyle", newStyle);
            }
        catch(Exception e)
            {
            Debug.exception(this, "setLineStyle", e, true);
            }
        }

    public boolean getLargeModel()
        {
        return navigatorTree.isLargeModel();
        }

    public void setLargeModel(boolean large)
        {
        navigatorTree.setLargeModel(large);
        }

    public void setPalette(boolean palette)
        {
        Boolean pal = palette ? Boolean.TRUE : Boolean.FALSE;
        // The isPalette client property only affects how the look and feel draws the frame; its
        // layer is set by setOnTop.
        this.putClientProperty("JInternalFrame.isPalette", pal);
        }

    public boolean getOnTop()
        {
        return onTop;
        }

    public void setOnTop(boolean newOnTop)
        {
        onTop = newOnTop;
        // PALETTE_LAYER is above DEFAULT_LAYER in the JLayeredPane, so true keeps the frame over
        // ordinary frames.
        setLayer(onTop ? JLayeredPane.PALETTE_LAYER : JLayeredPane.DEFAULT_LAYER);
        }

    /**
     * Adds the adapter to the current tree only; trees created later by setModel receive it there.
     */
    public void setMotionAdapter(AbstractNavMouseAdapter newAdapter)
        {
        mouseAdapter = newAdapter;
        navigatorTree.addMouseMotionListener(mouseAdapter);
        navigatorTree.addMouseListener(mouseAdapter);
        }

    /**
    @return     The current model of the JTree
    */
    public TreeModel getModel()
        {
        return navigatorTree.getModel();
        }

    /**
     * Looks up or builds the tree for this model, then swaps it into the viewport. A new tree is
     * set to the model, registered as its viewer and given the current mouse adapter; a cached
     * tree keeps the listeners it already had.
     */
    public void setModel(DisplayModel newModel)
        {
        WBUtils.validateSwing();

        DndTree tree = (DndTree)modelTrees.get(newModel);

        if(tree == null)
            {
            tree = new DndTree();

            tree.setModel(newModel);
            newModel.addViewer(tree);

            if(mouseAdapter != null)
                {
                tree.addMouseListener(mouseAdapter);
                tree.addMouseMotionListener(mouseAdapter);
                }

            modelTrees.put(newModel, tree);
            }

        // Removes the old tree from the viewport first, so only the new tree remains as its view.
        if(navigatorTree != null)
            navigatorScroller.getViewport().remove(navigatorTree);

        navigatorScroller.getViewport().add((Component)tree, null);
        // The viewport extent follows the new tree's preferred size.
        navigatorScroller.getViewport().setExtentSize(
            tree.getPreferredSize());
        navigatorTree = tree;
        // invalidate only marks the layout stale; the new tree is laid out on the next validation.
        navigatorScroller.invalidate();
        }

    /**
    Compares the given model to the JTree's model and returns true if they
        are the same and false otherwise.
    @param      model       The TreeModel to compare to the JTree's
    */
    public boolean equal(TreeModel model)
        {
        boolean retVal = false;

        if(model != null && model instanceof TreeModel)
            {
            // Compares by identity, so an equal but distinct model yields false; a null model
            // yields false before the tree is touched.
            if(model == navigatorTree.getModel())
                retVal = true;
            }
        return retVal;
        }

    /**
    Determines whether this tree automatically scrolls to fully reveal an expanded
        subtree.
    @return         boolean     If true, the subtree is scrolled to be fully visible.
                                If false, only the top node in the subtree is scrolled
                                to ensure it is visible.
    */
    public boolean getScrollsOnExpand()
        {
        return navigatorTree.getScrollsOnExpand();
        }

    /**
    Sets whether this tree automatically scrolls to fully reveal an expanded
        subtree.
    @param      scrolls     If true, the subtree is scrolled to be fully visible.
                            If false, only the top node in the subtree is scrolled to
                            ensure it is visible.
    */
    public void setScrollsOnExpand(boolean scrolls)
        {
        navigatorTree.setScrollsOnExpand(scrolls);
        }

    /**
    Invoked when the frame is iconified. Moves the source internal frame
        to the palette layer.
    @param      e       The internal frame event.
    */
    final void frameIconified(InternalFrameEvent e)
        {
        if(e.getSource() instanceof JInternalFrame)
            {
            JInternalFrame frame = (JInternalFrame)e.getSource();
            // The layer changes while onTop stays as it was, which lets deiconify or activation
            // restore the earlier layer.
            frame.setLayer(JLayeredPane.PALETTE_LAYER);
            }
        }

    final void frameDeiconified(InternalFrameEvent e)
        {
        setOnTop(onTop);
        }

    /**
     * Subclass hook called from the frame listener's closing event.
     */
    abstract void frameClosing(InternalFrameEvent e);

    public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException
        {
        // Only the closed property is checked; any other vetoable change, such as icon or
        // selection, passes.
        if(e.getPropertyName().equals(JInternalFrame.IS_CLOSED_PROPERTY))
            {
            // Throwing the veto leaves the frame open when the subclass's canClose returns false.
            if(!canClose())
                throw new PropertyVetoException("no close", e);
            }
        }

    abstract boolean canClose();

    /**
    @param      enabled     If true, the mouse adapter is enabled, if false
                            it is disabled
    */
    public void setEnabled(boolean enabled)
        {
            // super.setEnabled is not called, so only the mouse adapter's enabled flag changes;
            // without an adapter the call does nothing.
            WBUtils.validateSwing();

        if(mouseAdapter != null)
            mouseAdapter.setEnabled(enabled);
        }

    /**
     * Subclasses supply all three KeyListener methods.
     */
    public abstract void keyPressed(KeyEvent e);

    public abstract void keyReleased(KeyEvent e);

    public abstract void keyTyped(KeyEvent e);
    }
