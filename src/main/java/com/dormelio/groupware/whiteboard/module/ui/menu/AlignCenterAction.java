/*
 * Aligns the vertical centres of the selected tools and keeps the action enabled only while
 * something is selected. setScreen stores the screen and sets the enabled state. actionPerformed
 * reads that screen's selection, picks an anchor centre, then moves each remaining tool up or
 * down, leaving its x unchanged.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.util.Iterator;

import java.awt.event.ActionEvent;

public class AlignCenterAction
        extends WBAbstractAction
{
    int toolcount;
    ScreenModel screen;
    public AlignCenterAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context,housing, "AlignCenterAction");
        this.setScreen(screen);
    }
    public void setScreen(ScreenModel screen)
    {
        this.screen = screen;

        this.setEnabled(screen != null && screen.getSelectedToolList().size() > 0);
    }
    public void actionPerformed(ActionEvent e)
    {
        // Callers must have a non-empty selection; setScreen enables the action only then.
        Iterator iter = screen.getSelectedToolList().iterator();
        double yVerticalCenter = 0;
        // With one tool the iterator is not advanced, so that tool itself is centred on the
        // screen. Example: a screen height of 600 gives a centre of 300.
        if (screen.getSelectedToolCount() == 1)
            yVerticalCenter = screen.getScreenSize().height / 2.0;
        else
        {
            // With several tools, the first tool's centre is the anchor, and that tool is not
            // moved.
            AbstractToolModel ToolModel = (AbstractToolModel)iter.next();
            yVerticalCenter = ToolModel.getLocation().getY() +
                              ToolModel.getSize().getHeight() / 2.0;
        }

        while (iter.hasNext())
        {
            AbstractToolModel ToolModel = (AbstractToolModel)iter.next();

            // The target top is the centre minus half the tool's height. Example: centre 300 and
            // height 100 give a top of 250; tools already there are skipped.
            if (yVerticalCenter - ToolModel.getSize().getHeight() / 2.0 != ToolModel.getLocation().getY())
                ToolModel.setLocation(
                        ToolModel.getLocation().getX(),
                        yVerticalCenter - ToolModel.getSize().getHeight() / 2.0);
        }
    }
}
