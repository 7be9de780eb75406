package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.compatibility.module.ui.LineUI;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

/**
 * The line tool: a straight line from its location to the opposite corner of its bounds (the
 * bounds keep the drawing direction, so their width and height may be negative).
 */
public class LineToolModel
    extends AbstractToolModel
{
    static final LineUI lineUI = new LineUI();

    public LineToolModel(WhiteboardContext context)
    {
        super(context, "LineToolModel");
        ui = lineUI;
        registerIfClass("LineToolModel");
    }

    /** A tool read from a whiteboard file (its attributes and bounds; the reader adds its children). */
    public LineToolModel(WhiteboardContext context, com.dormelio.groupware.whiteboard.xml.WBElement element, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress) throws Exception
    {
        this(context);
        elementToObject(element, progress);
    }

    public void create(Point press, Point current)
    {
        setRect(press.x, press.y, current.x - press.x, current.y - press.y);
    }

    public boolean hits(Point p)
    {
        return Line2D.ptSegDist(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, p.x, p.y)
            <= stroke.getWidth() / 2 + 3;
    }

    /** Fits the line into r, keeping its direction. */
    public void resize(Rectangle r)
    {
        r = normalize(r);
        double x = bounds.width < 0 ? r.x + r.width : r.x;
        double y = bounds.height < 0 ? r.y + r.height : r.y;
        setRect(x, y, bounds.width < 0 ? -r.width : r.width, bounds.height < 0 ? -r.height : r.height);
    }

}
