package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Spreads the selected tools evenly by their gaps from left to right.
 */
public class DistributeHSpaceAction
    extends WBAbstractAction
{
    public DistributeHSpaceAction(WhiteboardContext context, Object parent, ScreenModel screen)
    {
        super(context, parent, "DistributeHSpaceAction");
        setScreen(screen);
    }

    protected ScreenModel screen;

    public void setScreen(ScreenModel screen)
    {
        this.screen = screen;
        setEnabled(screen != null && screen.getSelectedToolCount() > 1);
    }

    private static double centre(AbstractToolModel tool)
    {
        return tool.getVBounds().x + tool.getVBounds().width / 2.0;
    }

    public void actionPerformed(ActionEvent e)
    {
        AbstractToolModel[] tools = (AbstractToolModel[])screen.getSelectedToolList().toArray(new AbstractToolModel[0]);
        int n = tools.length;
        if (n < 3)
            return;
        Arrays.sort(tools, new Comparator()
        {
            public int compare(Object a, Object b) { return Double.compare(centre((AbstractToolModel)a), centre((AbstractToolModel)b)); }
        });
        // The first and last tools stay; those between are placed so the gaps are equal.
        double total = tools[n - 1].getVBounds().x + tools[n - 1].getVBounds().width - tools[0].getVBounds().x;
        for (int i = 0; i < n; i++)
            total -= tools[i].getVBounds().width;
        double next = tools[0].getVBounds().x + tools[0].getVBounds().width + total / (n - 1);
        for (int i = 1; i < n - 1; i++)
        {
            AbstractToolModel tool = tools[i];
            double pos = tool.getLocation().getX() + next - tool.getVBounds().x;
            next += tool.getVBounds().width + total / (n - 1);
            tool.setLocation(pos, tool.getLocation().getY());
        }
    }
}
