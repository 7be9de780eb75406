/*
 * Aligns the left edges of the selected tools and is enabled whenever at least one tool is
 * selected. With one tool selected the anchor is x 0, the screen's left edge. With several, the
 * first tool's left edge is the anchor and each later tool is shifted horizontally to it.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.util.Iterator;

import java.awt.event.ActionEvent;

public class AlignLeftAction
        extends WBAbstractAction
{
    ScreenModel screen;
    public AlignLeftAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context,housing, "AlignLeftAction");
        this.setScreen(screen);
    }
    public void setScreen(ScreenModel screen)
    {
        this.screen = screen;
        this.setEnabled(screen != null && screen.getSelectedToolList().size() > 0);
    }
    public void actionPerformed(ActionEvent e)
    {
        Iterator iter = screen.getSelectedToolList().iterator();
        double anchorLeft = 0;
        // For a single tool the iterator is not advanced, so the loop below moves that tool
        // itself.
        if (screen.getSelectedToolCount() == 1)
            anchorLeft = 0;
        else
        {
            AbstractToolModel ToolModel = (AbstractToolModel)iter.next();
            anchorLeft = ToolModel.getVBounds().x;
        }

        while (iter.hasNext())
        {
            AbstractToolModel ToolModel = (AbstractToolModel)iter.next();
            double toolLeft = ToolModel.getVBounds().x;
            // E.g. with anchor 40, a tool whose bounds start at 100 has its location x reduced by
            // 60; tools already on the anchor are left untouched.
            if (anchorLeft != toolLeft)
                ToolModel.setLocation(
                        ToolModel.getLocation().getX() + anchorLeft - toolLeft,
                        ToolModel.getLocation().getY());
        }
    }
}
