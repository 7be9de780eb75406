package com.dormelio.vclass.client;

import com.dormelio.gui.RollOverBehavior;
import com.dormelio.platform.Platform;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.HashMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MenuComponent;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A panel that can be used to host a vertical tool bar.
 */
public class VClassToolPanel extends JPanel implements SwingConstants
{
    // tool size for all tools
    private static final int TOOL_SIZE = 28;

    /**
     * The setFocusable lookup happens at most once for all toolbars; the flag is set even if the
     * lookup fails.
     */
    private static Method setFocusableMethod = null;
    private static boolean setFocusableReflected = false;

    /**
     * Built lazily on first Aqua paint and shared by all toolbars.
     */
    private static Color aquaBackground = null;

    private I18n i18n = null;
    private JToolBar toolBar = new _ToolBar();
    private JToolBar siteBar = new _ToolBar();
    private JButton siteBtn = null;
    private ImageIcon siteIcon = null;
    /**
     * Remembers each button's first preferred size, so repeated orientation changes clamp from the
     * original size rather than an already clamped one.
     */
    private HashMap sizes = new HashMap();

    /**
     * Construct the vertical tool panel.
     */
    public VClassToolPanel(I18n branding)
    {
        i18n = branding;
        setLayout(new BorderLayout(0, 0));

        toolBar.setFloatable(false);
        toolBar.setOrientation(VERTICAL);
        siteBar.setFloatable(false);
        siteBar.setOrientation(VERTICAL);

        // super.add is required because this class overrides add to route components into toolBar.
        super.add(toolBar, BorderLayout.CENTER);
        super.add(siteBar, BorderLayout.SOUTH);

        // create and add the site button
        siteIcon = i18n.getIcon("VClass.webSiteIcon");
        siteBtn = new JButton(siteIcon);
        siteBtn.setToolTipText(i18n.getString("VClass.webSiteTip"));
        siteBtn.setPreferredSize(new Dimension(TOOL_SIZE, TOOL_SIZE));
        siteBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                siteBtn_actionPerformed(e);
            }
        });
        siteBar.add(siteBtn);
    }

    /**
     * Set the requested orientation for the tool panel.
     *
     * @param orientation the requested orientation.
     */
    public void setOrientation(int orientation)
    {
        Object myConstraint = BorderLayout.NORTH;     // default is horizontal
        Object siteBarConstraint = BorderLayout.EAST; // default is horizontal
        Border brdr = null;

        // check for orientation change
        if (getOrientation() == orientation) return;

        // set what the layout constraints will be for this component and the
        // site bar belong too
        String lafID = UIManager.getLookAndFeel().getID();
        // Any value other than HORIZONTAL or VERTICAL keeps the horizontal constraints and no
        // border. JToolBar.setOrientation then throws after the panel has already been moved in
        // its parent.
        switch (orientation)
        {
            case SwingConstants.HORIZONTAL:
                myConstraint = BorderLayout.NORTH;
                siteBarConstraint = BorderLayout.EAST;
                if (lafID.equals("Aqua"))
                {
                    brdr = BorderFactory.createMatteBorder(0,0,1,0,new Color(159,159,159));
                }
                else
                {
                    // The negative insets push the etched border 2px out on three sides, so only
                    // the edge facing the content stays visible: the bottom here and the right
                    // edge in the vertical case. In Aqua, a 1px gray matte line takes its place.
                    brdr = BorderFactory.createCompoundBorder(
                            BorderFactory.createEmptyBorder(-2,-2,0,-2),
                                BorderFactory.createEtchedBorder());
                }
                break;

            case SwingConstants.VERTICAL:
                myConstraint = BorderLayout.WEST;
                siteBarConstraint = BorderLayout.SOUTH;
				if (lafID.equals("Aqua"))
                {
					brdr = BorderFactory.createMatteBorder(0,0,0,1,new Color(159,159,159));
				}
                else
                {
                    brdr = BorderFactory.createCompoundBorder(
                            BorderFactory.createEmptyBorder(-2,-2,-2,0),
                                BorderFactory.createEtchedBorder());
                }
                break;
        }

        // Re-adding with a BorderLayout constraint assumes the parent uses BorderLayout.
        Container parent = getParent();
        if (parent != null)
        {
            parent.remove(this);
            parent.add(this, myConstraint);
        }

        super.remove(siteBar);
        super.add(siteBar, siteBarConstraint);

        setBorder(brdr);
        toolBar.setOrientation(orientation);
        siteBar.setOrientation(orientation);

        // fix the sizing of the button components for the new orientation
        for (int i = 0; i < toolBar.getComponentCount(); i++)
        {
            // Buttons are re-clamped for the new orientation; the sizes map supplies their
            // original dimensions.
            Component c = toolBar.getComponentAtIndex(i);
            if (c instanceof AbstractButton)
            {
                setSize(c);
            }
        }

        if (parent != null) parent.validate();
        revalidate();
        repaint();
    }

    /**
     * Get the current orientation of the tool panel.
     *
     * @return the current orientation of the tool panel.
     */
    public int getOrientation()
    {
        // toolBar's orientation is the single source of truth; nothing else stores it.
        return toolBar.getOrientation();
    }

    /**
     * Adds an action to the tool bar.
     *
     * @param a the action to add
     */
    public void add(Action a)
    {
        // Buttons created from an Action skip setSize here and get TOOL_SIZE only at the next
        // orientation change.
        toolBar.add(a);
    }

    /**
     * Adds an component to the tool bar.
     *
     * @param c the component to add.
     *
     * @return the component specifed
     */
    public Component add(Component c)
    {
        // Sizing happens before insertion so the component already fits the current orientation.
        setSize(c);
        return toolBar.add(c);
    }

    /**
     * Adds a component to the tool bar.
     *
     * @param c the component to add.
     * @param constraint a layout constraint.
     */
    public void add(Component c, Object constraint)
    {
        setSize(c);
        toolBar.add(c, constraint);
    }

    /**
     * Adds a component to the tool bar at the index specified.
     *
     * @param c the component to add.
     * @param constraint a layout constraint.
     * @param idx the index into the toolbar to place the component.
     */
    public void add(Component c, Object constraint, int idx)
    {
        setSize(c);
        toolBar.add(c, constraint, idx);
    }

    /**
     * Adds a component to a tool bar at an index specified.
     *
     * @param c the component to add.
     * @param idx the index specified.
     *
     * @return the component added.
     */
    public Component add(Component c, int idx)
    {
        setSize(c);
        return toolBar.add(c, idx);
    }

    /**
     * Adds a popup menu to the tool.
     *
     * @param p the popup menu to add.
     */
    public void add(PopupMenu p)
    {
        toolBar.add(p);
    }

    /**
     * Adds a component to a the toolbar.
     *
     * @param nm the name of a component
     * @param c the component to add.
     *
     * @return the addede component.
     */
    public Component add(String nm, Component c)
    {
        setSize(c);
        return toolBar.add(nm, c);
    }

    /**
     * Removes a component from the toolbar.
     *
     * @param c the component to remove.
     */
    public void remove(Component c)
    {
        // Removal only touches toolBar; the site button in siteBar cannot be removed this way.
        toolBar.remove(c);
    }

    /**
     * Removes a menu component from the toolbar.
     *
     * @param p a menu component to be removed.
     */
    public void remove(MenuComponent p)
    {
        toolBar.remove(p);
    }

    /**
     * Removes a component at the index specified.
     *
     * @param idx the index to remove a component.
     */
    public void removeAt(int idx)
    {
        toolBar.remove(idx);
    }

    /**
     * Adds a separator.
     */
    public void addSeparator()
    {
        // An index of -1 appends at the end.
        addSeparator(-1);
    }

    /**
     * Return the current tool count.
     *
     * @return the current tool count.
     */
    public int getToolCount()
    {
        return toolBar.getComponentCount();
    }

    /**
     * Adds a separator of an index specified.
     *
     * @param idx the index to add the separator.
     */
    public void addSeparator(int idx)
    {
        JToolBar.Separator s = new JToolBar.Separator();

        // seperator orientation opposite of of toolbar orientation
        if ( getOrientation() == SwingConstants.VERTICAL )
        {
            s.setOrientation(SwingConstants.HORIZONTAL);
        }
        else
        {
            s.setOrientation(SwingConstants.VERTICAL);
        }
        // This routes through add(Component, int); setSize does nothing for separators.
        add(s, idx);
    }

    void siteBtn_actionPerformed(ActionEvent e)
    {
        try
        {
            BrowserUtil.gotoURL(i18n.getString("VClass.webSiteURL"));
        }
        catch(IOException ex)
        {
            Debug.exception(this, "siteBtn_actionPerformed", ex, true);
        }
    }

    /**
     * Fixes the cross-axis dimension at TOOL_SIZE and keeps the original along-axis one. A 40x24
     * button becomes 28x24 when vertical and 40x28 when horizontal. Min, preferred and max are all
     * set, so the layout cannot stretch or shrink it.
     */
    private void setSize(Component c)
    {
        if (c instanceof AbstractButton)
        {
            AbstractButton btn = (AbstractButton)c;
            Dimension orig = null;

            if (!sizes.containsKey(btn))
            {
                orig = new Dimension(btn.getPreferredSize());
                sizes.put(btn,orig);
            }
            else
            {
                orig = (Dimension)sizes.get(btn);
            }

            int w = orig.width;
            int h = orig.height;

            if (getOrientation() == SwingConstants.VERTICAL)
            {
                w = TOOL_SIZE;
            }
            else
            {
                h = TOOL_SIZE;
            }
            btn.setPreferredSize(new Dimension(w,h));
            btn.setMaximumSize(new Dimension(w,h));
            btn.setMinimumSize(new Dimension(w,h));
        }
        else if (c instanceof JToolBar.Separator)
        {
        }
    }

	private class _ToolBar extends JToolBar implements ContainerListener
	{
        public _ToolBar()
        {
            addContainerListener(this);
        }

        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            // Under Aqua, a translucent white layer is painted over the normal background.
            if (UIManager.getLookAndFeel().getID().equals("Aqua"))
            {
                if (aquaBackground == null)
                {
                    try
                    {
                        // translucent white background, built reflectively
                        Constructor init = Color.class.getConstructor(new Class[]{int.class,
                                                                                  int.class,
                                                                                  int.class,
                                                                                  int.class});
                        // The alpha of 120 out of 255 makes the fill partly transparent. If
                        // construction fails the color stays null, the fill is skipped, and it is
                        // retried on each paint.
                        aquaBackground = (Color) init.newInstance(new Object[]
                                {
                                    new Integer(255),
                                    new Integer(255),
                                    new Integer(255),
                                    new Integer(120)
                                });
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (aquaBackground != null)
                {
                    Dimension s = getSize();
                    g.setColor(aquaBackground);
                    g.fillRect(0, 0, s.width, s.height);
                }
            }
        }

        public void componentAdded(ContainerEvent e)
        {
            Component comp = e.getChild();
            if (comp instanceof AbstractButton)
            {
                // Rollover styling is skipped only when the look and feel is Windows and the OS is
                // reported as 208.
                if (!UIManager.getLookAndFeel().getID().equals("Windows") ||
                        Platform.getOS() != Platform.WIN_VISTA)
                {
                    ((AbstractButton) comp).setOpaque(false);
                    RollOverBehavior.install((AbstractButton) comp);
                }
            }

            // disable tab transversal in the component if in 1.4
            // or above
            if(Platform.checkJavaVersion("1.4+"))
            {
                // The lookup result is cached statically; a failed lookup leaves the method null
                // and is not retried.
                if(!setFocusableReflected)
                {
                    setFocusableReflected = true;
                    // get the base class in the correct format
                    try
                    {
                        setFocusableMethod = Component.class.getMethod("setFocusable", new Class[]{
                                    boolean.class
                                });
                    }
                    catch(Exception ex)
                    {
                        // fail gracefully
                    }
                }

                // reflection failures are ignored
                if(setFocusableMethod != null)
                {
                    try
                    {
                        // Makes each tool non-focusable so Tab traversal skips toolbar buttons.
                        setFocusableMethod.invoke(comp,new Object[]{new Boolean(false)});
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }

        /**
         * Nothing is undone on removal; opacity and rollover changes stay on the component.
         */
        public void componentRemoved(ContainerEvent e)
        {
        }
	};

}
