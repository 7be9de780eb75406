package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.NodeList;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The group tool: tools moved, resized and stacked as one. Its bounds are those of its tools.
 */
public class GroupToolModel
    extends AbstractToolModel
{
    public GroupToolModel(WhiteboardContext context)
    {
        this(context, "GroupToolModel");
        registerIfClass("GroupToolModel");
    }

    /** A container of tools of another kind (the background). */
    protected GroupToolModel(WhiteboardContext context, String name)
    {
        super(context, name);
        nodeIsContainer = true;
        toolList = new NodeList(this);
    }

    /** A tool read from a whiteboard file (its attributes and bounds; the reader adds its children). */
    public GroupToolModel(WhiteboardContext context, com.dormelio.groupware.whiteboard.xml.WBElement element, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress) throws Exception
    {
        this(context);
        elementToObject(element, progress);
    }

    /**
     * Puts the selected tools of the screen into a new group, in their stacking order, at the
     * place of the top-most of them; the group is selected. Fewer than two tools make no group.
     */
    public static GroupToolModel group(ScreenModel screen)
    {
        ArrayList tools = new ArrayList();
        for (Iterator i = screen.iterateTools(); i.hasNext(); )
        {
            AbstractToolModel tool = (AbstractToolModel)i.next();
            if (tool.isSelected() && !(tool instanceof BackgroundTool))
                tools.add(tool);
        }
        if (tools.size() < 2)
            return null;
        screen.deSelectAllTools();
        int index = ((AbstractToolModel)tools.get(tools.size() - 1)).getIndex() - tools.size() + 1;
        GroupToolModel group = new GroupToolModel(screen.getContext());
        for (Iterator i = tools.iterator(); i.hasNext(); )
        {
            AbstractToolModel tool = (AbstractToolModel)i.next();
            screen.remove(tool);
            group.insert(tool, -1);
        }
        group.fitBounds();
        screen.insert(group, index);
        screen.selectTool(group);
        return group;
    }

    /** Puts the group's tools back on its board in its place, selected, and drops the group. */
    public void ungroup()
    {
        WBNode board = getParent();
        ScreenModel screen = getScreenParent();
        int index = getIndex();
        ArrayList tools = new ArrayList();
        for (Iterator i = iterateTools(); i.hasNext(); )
            tools.add(i.next());
        screen.deSelectTool(this);
        board.remove(this);
        for (int i = 0; i < tools.size(); i++)
        {
            AbstractToolModel tool = (AbstractToolModel)tools.get(i);
            remove(tool);
            board.insert(tool, index + i);
            screen.selectTool(tool);
        }
        screen.fireScreenChange(screen);
    }

    /** The bounds become those of the tools. */
    public void fitBounds()
    {
        Rectangle r = null;
        for (Iterator i = iterateTools(); i.hasNext(); )
        {
            Rectangle b = normalize(((AbstractToolModel)i.next()).getBounds());
            r = r == null ? b : r.union(b);
        }
        if (r != null)
            bounds.setRect(r);
        setUIInvalid(true);
    }

    public Rectangle getVBounds()
    {
        Rectangle r = null;
        for (Iterator i = iterateTools(); i.hasNext(); )
        {
            Rectangle b = ((AbstractToolModel)i.next()).getVBounds();
            r = r == null ? b : r.union(b);
        }
        return r == null ? super.getVBounds() : r;
    }

    public void render(Graphics g)
    {
        for (Iterator i = iterateTools(); i.hasNext(); )
            ((AbstractToolModel)i.next()).render(g);
    }

    public boolean hits(Point p)
    {
        for (Iterator i = iterateTools(); i.hasNext(); )
            if (((AbstractToolModel)i.next()).hits(p))
                return true;
        return false;
    }

    public void moveTool(double dx, double dy)
    {
        for (Iterator i = iterateTools(); i.hasNext(); )
            ((AbstractToolModel)i.next()).moveTool(dx, dy);
        fitBounds();
    }

    /** Each tool keeps its place and share of the group as the group is fitted to the new bounds. */
    public void setRect(double x, double y, double w, double h)
    {
        if (getToolCount() == 0)
        {
            super.setRect(x, y, w, h);
            return;
        }
        fitBounds();
        double sx = bounds.width == 0 ? 1 : w / bounds.width;
        double sy = bounds.height == 0 ? 1 : h / bounds.height;
        for (Iterator i = iterateTools(); i.hasNext(); )
        {
            AbstractToolModel tool = (AbstractToolModel)i.next();
            Rectangle b = normalize(tool.getBounds());
            tool.resize(new Rectangle((int)Math.round(x + (b.x - bounds.x) * sx), (int)Math.round(y + (b.y - bounds.y) * sy),
                (int)Math.round(b.width * sx), (int)Math.round(b.height * sy)));
        }
        fitBounds();
    }

    public Object clone() throws CloneNotSupportedException
    {
        GroupToolModel group = (GroupToolModel)super.clone();
        group.toolList = new NodeList(group);
        for (Iterator i = iterateTools(); i.hasNext(); )
            group.insert((AbstractToolModel)((AbstractToolModel)i.next()).clone(), -1);
        return group;
    }
}
