package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.compatibility.module.ui.PenUI;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The pen tool: a free-hand line. Its points are kept relative to its location and scaled by
 * the size it was drawn at, so moving and resizing keep the stroke's shape.
 */
public class PenToolModel
    extends AbstractToolModel
{
    static final PenUI penUI = new PenUI();

    public PenToolModel(WhiteboardContext context)
    {
        super(context, "PenToolModel");
        ui = penUI;
        registerIfClass("PenToolModel");
    }

    /** A tool read from a whiteboard file (its attributes and bounds; the reader adds its children). */
    public PenToolModel(WhiteboardContext context, com.dormelio.groupware.whiteboard.xml.WBElement element, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress) throws Exception
    {
        this(context);
        elementToObject(element, progress);
    }

    private PenPath path = new PenPath();

    public PenPath getPath() { return path; }

    /** Each call adds the current point to the stroke (the press point starts it). */
    public void create(Point press, Point current)
    {
        if (path.drawn == null)
            path.drawn = new java.util.ArrayList();
        if (path.drawn.isEmpty())
            path.drawn.add(press);
        path.drawn.add(current);
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < path.drawn.size(); i++)
        {
            Point p = (Point)path.drawn.get(i);
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y);
        }
        path.points = new short[path.drawn.size() * 2];
        for (int i = 0; i < path.drawn.size(); i++)
        {
            Point p = (Point)path.drawn.get(i);
            path.points[i * 2] = (short)(p.x - minX);
            path.points[i * 2 + 1] = (short)(p.y - minY);
        }
        path.width = maxX - minX;
        path.height = maxY - minY;
        path.scaleX = path.scaleY = 1;
        setRect(minX, minY, path.width, path.height);
    }

    /** The element keeps the points ("x,y,x,y..."), the size they were drawn at and their scale. */
    public com.dormelio.groupware.whiteboard.xml.WBElement objectToElement(com.dormelio.groupware.whiteboard.xml.WBElement parent, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress) throws Exception
    {
        com.dormelio.groupware.whiteboard.xml.WBElement element = super.objectToElement(parent, progress);
        StringBuffer points = new StringBuffer();
        for (int i = 0; i < path.points.length; i++)
            points.append(i == 0 ? "" : ",").append(path.points[i]);
        element.setAttribute("points", points.toString());
        element.setAttribute("drawn", path.width + "," + path.height + "," + path.scaleX + "," + path.scaleY);
        return element;
    }

    public com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate elementToObject(com.dormelio.groupware.whiteboard.xml.WBElement element, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress) throws Exception
    {
        super.elementToObject(element, progress);
        String points = element.getAttributeValue("points", "");
        String[] p = points.length() == 0 ? new String[0] : points.split(",");
        path.points = new short[p.length];
        for (int i = 0; i < p.length; i++)
            path.points[i] = Short.parseShort(p[i]);
        String[] d = element.getAttributeValue("drawn", "0,0,1,1").split(",");
        path.width = Integer.parseInt(d[0]);
        path.height = Integer.parseInt(d[1]);
        path.scaleX = Float.parseFloat(d[2]);
        path.scaleY = Float.parseFloat(d[3]);
        return this;
    }

    /** After its bounds the pen streams its points, the size they were drawn at and their scale. */
    public void objectToStream(com.dormelio.groupware.whiteboard.conference.WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        ostr.writeInt(path.points.length);
        for (int i = 0; i < path.points.length; i++)
            ostr.writeShort(path.points[i]);
        ostr.writeInt(path.width);
        ostr.writeInt(path.height);
        ostr.writeFloat(path.scaleX);
        ostr.writeFloat(path.scaleY);
    }

    public com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate streamToObject(com.dormelio.groupware.whiteboard.conference.WBInputStream istr) throws Exception
    {
        super.streamToObject(istr);
        path.points = new short[istr.readInt()];
        for (int i = 0; i < path.points.length; i++)
            path.points[i] = istr.readShort();
        path.width = istr.readInt();
        path.height = istr.readInt();
        path.scaleX = istr.readFloat();
        path.scaleY = istr.readFloat();
        setUIInvalid(true);
        return this;
    }

    /** The stroke is scaled to the new size. */
    public void resize(Rectangle r)
    {
        r = normalize(r);
        path.drawn = null;
        if (path.width > 0)
            path.scaleX = (float)r.width / path.width;
        if (path.height > 0)
            path.scaleY = (float)r.height / path.height;
        setBounds(r);
    }

    public Object clone() throws CloneNotSupportedException
    {
        PenToolModel pen = (PenToolModel)super.clone();
        pen.path = new PenPath();
        pen.path.points = (short[])path.points.clone();
        pen.path.scaleX = path.scaleX;
        pen.path.scaleY = path.scaleY;
        pen.path.width = path.width;
        pen.path.height = path.height;
        return pen;
    }

    /** The pen's points (x,y pairs, relative to its location) and their scale. */
    public static class PenPath
    {
        private short[] points = new short[0];
        private float scaleX = 1;
        private float scaleY = 1;
        /** The size the points were drawn at. */
        private int width, height;
        /** The points while the stroke is being drawn. */
        private java.util.ArrayList drawn = null;

        public short[] getPath() { return points; }
        public float getScaleX() { return scaleX; }
        public float getScaleY() { return scaleY; }
    }
}
