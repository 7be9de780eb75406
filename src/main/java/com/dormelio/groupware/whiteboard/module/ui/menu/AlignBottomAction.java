/*
 * Aligns the bottom edges of the selected tools and is enabled whenever at least one tool is
 * selected. A single selected tool is moved so its bottom meets the screen height. With several,
 * the first tool's bottom is the anchor and the rest are moved to it.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.util.Iterator;

import java.awt.event.ActionEvent;

public class AlignBottomAction
        extends WBAbstractAction

{
    ScreenModel screen;
    public AlignBottomAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context,housing, "AlignBottomAction");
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
        double anchorBottom = 0;
        if (screen.getSelectedToolCount() == 1)
        {
            anchorBottom = screen.getScreenSize().height;
            // A fresh iterator is taken here so the lone tool is moved itself rather than being
            // used up as the anchor.
            iter = screen.getSelectedToolListIterator();
        }
        else
        {
            AbstractToolModel ToolModel = (AbstractToolModel)iter.next();
            anchorBottom = ToolModel.getVBounds().y + ToolModel.getVBounds().height;
        }

        while (iter.hasNext())
        {
            AbstractToolModel ToolModel = (AbstractToolModel)iter.next();
            double toolBottom = ToolModel.getVBounds().y + ToolModel.getVBounds().height;
            // The offset is worked out from the virtual bounds but added to the location; e.g.
            // anchor 200 and bounds y 50, height 100 give a bottom of 150, so the tool moves down
            // by 50.
            if (anchorBottom != toolBottom)
                ToolModel.setLocation(
                        ToolModel.getLocation().getX(),
                        ToolModel.getLocation().getY() + anchorBottom - toolBottom);
        }
    }
}
