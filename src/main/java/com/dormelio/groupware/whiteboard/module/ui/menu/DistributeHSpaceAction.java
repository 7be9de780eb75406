/*
 * Spreads three or more selected tools so that neighbouring gaps are equal, keeping the first and
 * last tool in place. It reuses the parent's sortedTools, which orders by centre and returns null
 * below three, and its start, size and moveTo helpers. The vertical flag passed up by
 * DistributeVSpaceAction switches the same arithmetic to y and height.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.awt.event.ActionEvent;

/**
 * Spreads the selected tools evenly by their gaps from left to right.
 */
public class DistributeHSpaceAction
    extends DistributeHCenterAction
{
    public DistributeHSpaceAction(WhiteboardContext context, Object parent, ScreenModel screen)
    {
        this(context, parent, screen, "DistributeHSpaceAction", false);
    }

    protected DistributeHSpaceAction(WhiteboardContext context, Object parent, ScreenModel screen,
                                     String name, boolean vertical)
    {
        super(context, parent, screen, name, vertical);
    }

    public void actionPerformed(ActionEvent e)
    {
        AbstractToolModel[] tools = sortedTools();
        if (tools == null)
            return;
        int n = tools.length;
        // The first and last tools stay; those between are placed so the gaps are equal.
        double total = start(tools[n - 1]) + size(tools[n - 1]) - start(tools[0]);
        // Example: starts 0, 30 and 100 with sizes 10, 20 and 10 give total 110 - 40 = 70 and a
        // gap of 35, so the middle tool moves to 45. Overlapping tools make total negative.
        for (int i = 0; i < n; i++)
            total -= size(tools[i]);
        double next = start(tools[0]) + size(tools[0]) + total / (n - 1);
        for (int i = 1; i < n - 1; i++)
        {
            moveTo(tools[i], next);
            next += size(tools[i]) + total / (n - 1);
        }
    }
}
