/*
 * Builds a popup of the screens below one node and goes to the screen the user picks. addScreens
 * walks iterateScreens recursively and adds one item per screen the user can see or can set access
 * on. It opens a screen's children only when ActionUtilities.isUIDInScreen finds the expanded
 * screen's ID in that screen, so only the branch leading to the expanded screen is listed open.
 * Each item's listener closes the popup, then asks the controller to go to the screen, or to the
 * delegate of a ScreenRoot.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A popup listing the screens below a node (a group or a screen), indented by depth; choosing one
 * goes to it. The branch of the expanded screen is listed open, others one level deep.
 */
public class GoToPanel
    extends JPopupMenu
{
    private WhiteboardContext context;

    public GoToPanel(WhiteboardContext context, String title, WBNode node)
    {
        super(title);
        this.context = context;
        setName("GoToPanel");
        this.node = node;
    }

    private WBNode node;

    /** Fills the list and shows it at x, y of from. */
    public void show(ScreenModel expandedScreen, Component from, int x, int y)
    {
        // Items from an earlier showing are dropped first, so showing the popup again doesn't
        // stack a second list.
        removeAll();
        if (node != null)
            addScreens(node, expandedScreen, 0);
        // With no items (a null node, or every screen skipped), the popup is not shown at all.
        if (getComponentCount() > 0)
            show(from, x, y);
    }

    private void addScreens(WBNode parent, ScreenModel expanded, int depth)
    {
        for (Iterator i = parent.iterateScreens(); i.hasNext(); )
        {
            final ScreenModel screen = (ScreenModel)i.next();
            // A screen is skipped only when it is both invisible and its access can't be set.
            if (!screen.isVisible() && !screen.canSetAccess())
                continue;
            JMenuItem item = new JMenuItem(screen.getScreenName(), screen.getIcon());
            // The indent grows by 12 pixels per level: a screen at depth 2 gets a 24-pixel left
            // border.
            item.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 12 * depth, 0, 0));
            item.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    close();
                    ScreenModel target = screen instanceof ScreenRoot ? ((ScreenRoot)screen).getScreenDelegate() : screen;
                    context.getController().gotoUIScreen(target.getObjectID(), false);
                }
            });
            add(item);
            if (expanded != null && com.dormelio.groupware.whiteboard.dataModel.ActionUtilities.isUIDInScreen(expanded.getObjectID(), screen))
                addScreens(screen, expanded, depth + 1);
        }
    }

    public void close()
    {
        setVisible(false);
    }
}
