package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Iterator;

/**
 * The background of a screen: a container (a kind of group, so that the file writer finds its
 * images) of the images drawn below every other tool.
 */
public class BackgroundTool
    extends GroupToolModel
{
    public BackgroundTool(WhiteboardContext context)
    {
        super(context, "BackgroundTool");
        registerIfClass("BackgroundTool");
    }

    /** A tool read from a whiteboard file (its attributes and bounds; the reader adds its children). */
    public BackgroundTool(WhiteboardContext context, com.dormelio.groupware.whiteboard.xml.WBElement element, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress) throws Exception
    {
        this(context);
        elementToObject(element, progress);
    }

    public void add(ImageToolModel image)
    {
        insert(image, -1);
    }

    /** The extent of its images, measured from the screen's origin. */
    public Dimension getIntSize()
    {
        Dimension size = new Dimension();
        for (Iterator i = iterateTools(); i.hasNext(); )
        {
            java.awt.Rectangle r = ((AbstractToolModel)i.next()).getBounds();
            size.width = Math.max(size.width, r.x + r.width);
            size.height = Math.max(size.height, r.y + r.height);
        }
        return size;
    }

    public void render(Graphics g)
    {
        for (Iterator i = iterateTools(); i.hasNext(); )
            ((AbstractToolModel)i.next()).render(g);
    }
}
