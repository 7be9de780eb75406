package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Spreads the selected tools evenly by their horizontal centres; the base of the other three
 * distribute actions, which work along one axis or the other.
 */
public class DistributeHCenterAction
    extends WBAbstractAction
{
    public DistributeHCenterAction(WhiteboardContext context, Object parent, ScreenModel screen)
    {
        this(context, parent, screen, "DistributeHCenterAction", false);
    }

    protected DistributeHCenterAction(WhiteboardContext context, Object parent, ScreenModel screen,
                                      String name, boolean vertical)
    {
        super(context, parent, name);
        this.vertical = vertical;
        setScreen(screen);
    }

    protected ScreenModel screen;

    /** Whether the tools are spread from top to bottom rather than from left to right. */
    private final boolean vertical;

    public void setScreen(ScreenModel screen)
    {
        this.screen = screen;
        setEnabled(screen != null && screen.getSelectedToolCount() > 1);
    }

    /** The tool's start along the axis. */
    protected double start(AbstractToolModel tool)
    {
        return vertical ? tool.getVBounds().y : tool.getVBounds().x;
    }

    /** The tool's extent along the axis. */
    protected double size(AbstractToolModel tool)
    {
        return vertical ? tool.getVBounds().height : tool.getVBounds().width;
    }

    protected double centre(AbstractToolModel tool)
    {
        return start(tool) + size(tool) / 2.0;
    }

    /** Moves the tool along the axis so that it starts at the given place. */
    protected void moveTo(AbstractToolModel tool, double place)
    {
        double x = tool.getLocation().getX(), y = tool.getLocation().getY();
        if (vertical)
            tool.setLocation(x, y + place - start(tool));
        else
            tool.setLocation(x + place - start(tool), y);
    }

    /** The selected tools in the order of their centres, or null if fewer than three. */
    protected AbstractToolModel[] sortedTools()
    {
        AbstractToolModel[] tools = (AbstractToolModel[])screen.getSelectedToolList().toArray(new AbstractToolModel[0]);
        if (tools.length < 3)
            return null;
        Arrays.sort(tools, new Comparator()
        {
            public int compare(Object a, Object b) { return Double.compare(centre((AbstractToolModel)a), centre((AbstractToolModel)b)); }
        });
        return tools;
    }

    public void actionPerformed(ActionEvent e)
    {
        AbstractToolModel[] tools = sortedTools();
        if (tools == null)
            return;
        int n = tools.length;
        // The first and last centres stay; those between are spaced evenly.
        double first = centre(tools[0]), step = (centre(tools[n - 1]) - first) / (n - 1);
        for (int i = 1; i < n - 1; i++)
            moveTo(tools[i], first + step * i - size(tools[i]) / 2.0);
    }
}
