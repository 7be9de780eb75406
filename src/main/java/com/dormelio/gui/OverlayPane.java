package com.dormelio.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

/**
 * Overlay panel that sets all child components at the same location in
 * a set panel.  Components are 'layered', which allows for things like
 * a glass pane above the actual panel components.  The layering is
 * managed by an overlay layout.
 *
 * @see javax.swing.OverlayLayout
 * @see javax.swing.JLayeredPane
 */
public class OverlayPane extends JPanel
{
    /**
     * The overlay level to use for the main panel.
     */
    private static final Object LAYER = JLayeredPane.DEFAULT_LAYER;

    /**
     * The layered pane that keeps things properly identified.
     */
    private JLayeredPane layer = new JLayeredPane();

    /**
     * Layout changes have been fixed (initially, that is)?
     */
    private boolean layoutFixed = true;

    /**
     * Create an overlay pane instance.
     */
    public OverlayPane()
    {
        // JPanel's constructor calls the overridden setLayout before this class's field
        // initializers run. At that point layoutFixed is still false, so only a null layout
        // passes. Any other value here would throw, and the layer field is not yet assigned.
        super(null);   // custom layout manager (none)
        // The superclass setter is used because the override now rejects every layout.
        super.setLayout(new BorderLayout());
        // OverlayLayout gives every child the same bounds, which stacks them.
        layer.setLayout(new OverlayLayout(layer));
        // The superclass add is used because the overrides would send the layered pane into
        // itself.
        super.add(layer, BorderLayout.CENTER);
    }

    //////////////////////////
    // Panel method overrides
    //////////////////////////

    /**
     * Override default layout manager setter and prevent changes.  The layout
     * on this panel should be fixed.
     *
     * @param layout - layout manager to use for this panel (ignored)
     */
    public void setLayout(LayoutManager layout)
    {
        // A null layout is only accepted before the fields are initialized.
        if (layoutFixed || layout != null)
            throw new RuntimeException("Cannot set layout on " + this);

        super.setLayout(layout);
    }

    /**
     * Add the specified component at the default position.
     *
     * @param    comp component to add
     */
    public Component add(Component comp)
    {
        // Every add goes into the single default layer of the inner pane. Position 0 puts the new
        // component in front of the others.
        addOverlay(comp, LAYER, 0);

        return comp;
    }

    /**
     * Add the specified component at the specified position.
     *
     * @param    comp - component to add
     * @param    index - position in layered pane
     */
    public Component add(Component comp,
                         int index)
    {
        addOverlay(comp, LAYER, index);

        return comp;
    }

    /**
     * Add the specified component at the default position with the specified
     * constraints.  Note that the constraints parameter is ignored.
     *
     * @param    comp - component to add
     * @param    constraints - not used
     */
    public void add(Component comp,
                    Object constraints)
    {
        // Constraints are dropped, since the overlay layout has no use for them.
        addOverlay(comp, LAYER, 0);
    }

    /**
     * Add the specified component at the specified position with the specified
     * constraints.  Note that the constraints parameter is ignored.
     *
     * @param    comp - component to add
     * @param    constraints - not used
     * @param    index - position in layered pane
     */
    public void add(Component comp,
                    Object constraints,
                    int index)
    {
        addOverlay(comp, LAYER, index);
    }

    /////////////
    // Overlay API
    /////////////

    /**
     * Return the number of overlay components contained in this container.
     *
     * @return    the number of components contained in this panel
     */
    public int getOverlayCount()
    {
        return layer.getComponentCount();
    }

    /**
     * Return the 'layer' overlay component.
     *
     * @param i index position of the component desired
     */
    public Component getOverlayComponent(int i)
    {
        return layer.getComponent(i);
    }

    /**
     * Return all of the sub-components in this layered pane.
     *
     * @return an array of current components contained in this
     *         layer
     */
    public Component[] getOverlayComponents()
    {
        return layer.getComponents();
    }

    /**
     * Return the component 'closest' to the 'front' of the overlays.
     *
     * @return component at the 'front' layer
     *
     * @see #getOverlayLevel(Component c)
     */
    public Component getFront()
    {
        // An empty pane throws here. Index 0 is frontmost because all children share one layer.
        return layer.getComponent(0);
    }

    /**
     * Return the component 'closest' to the 'back' of the overlays.
     *
     * @return component at the 'back' layer
     *
     * @see #getOverlayLevel(Component c)
     */
    public Component getBack()
    {
        // An empty pane throws here, since the index becomes -1.
        return layer.getComponent(layer.getComponentCount() - 1);
    }

    /**
     * Return the overlay level of the specified component.
     * Smaller numbers are 'closer' to the front.
     *
     * @param    c - component to query for rank
     *
     * @return    the overlay level
     */
    public int getOverlayLevel(Component c)
    {
        // Positions are counted within the single shared layer.
        return layer.getPosition(c);
    }

    /**
     * Move the specified component to the 'front' level of the overlays.
     *
     * @param    c - overlay to move to front
     */
    public void moveToFront(Component c)
    {
        layer.moveToFront(c);
    }

    /**
     * Move the specified component to the 'back' level of the overlays.
     *
     * @param    c - overlay to move to the back
     */
    public void moveToBack(Component c)
    {
        layer.moveToBack(c);
    }

    /**
     * Set the overlay level for the specified component. Smaller numbers
     * are 'closer' to the front.
     *
     * @param    c - component to set level on
     * @param    level - desired level in overlay stack
     */
    public void setPosition(Component c,
                            int level)
    {
        layer.setPosition(c, level);
    }

    /**
     * Add the specifed component to the specified overlay layer.
     *
     * @param component component to add
     * @param layer     layer to add it to
     * @param position  position within overlays
     */
    protected void addOverlay(Component component, Object layer, int position)
    {
        // The layer parameter hides the field, so the layered pane must be reached through this.
        this.layer.add(component, layer, position);
    }

    /**
     * Return the current layout manager used by the overlay pane.
     *
     * @return LayoutManager
     */
    protected LayoutManager getOverlayLayout()
    {
        return layer.getLayout();
    }

    /**
     * Set the layout manager for the overlay pane.
     *
     * @param layout new layout manager.
     */
    protected void setOverlayLayout(LayoutManager layout)
    {
        // Replacing the overlay layout means children are no longer stacked at the same bounds.
        layer.setLayout(layout);
    }

    /**
     * Return the layered pane component.
     *
     * @return JLayeredPane
     */
    protected JLayeredPane getLayeredPane()
    {
        return layer;
    }

}
