/*
 * Static painting helpers: one outlines a tool's normalized bounds in blue with a filled square at
 * each corner, and the other draws a dashed rectangle; each puts back the graphics color or stroke
 * it changed, so later painting is unaffected.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * Paints the marks of selected tools and the outline of a drag.
 */
public class ToolSelectionEntry
{
    static final int HANDLE = 6;
    /**
     * One pixel wide, drawn as 3 pixels on and 3 pixels off, starting at the pattern's beginning.
     */
    static final Stroke DASHED = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
        new float[] {3, 3}, 0);

    /** The tool's bounds with a handle at each corner. */
    public static void paintSelectionRect(Graphics2D g, AbstractToolModel tool)
    {
        Rectangle r = AbstractToolModel.normalize(tool.getBounds());
        Color old = g.getColor();
        g.setColor(Color.blue);
        g.drawRect(r.x, r.y, r.width, r.height);
        // Half the handle size centers each 6-pixel square on its corner: a corner at x = 10 gives
        // a square from 7 to 13.
        int h = HANDLE / 2;
        g.fillRect(r.x - h, r.y - h, HANDLE, HANDLE);
        g.fillRect(r.x + r.width - h, r.y - h, HANDLE, HANDLE);
        g.fillRect(r.x - h, r.y + r.height - h, HANDLE, HANDLE);
        g.fillRect(r.x + r.width - h, r.y + r.height - h, HANDLE, HANDLE);
        g.setColor(old);
    }

    public static void paintDragOutline(Graphics2D g, Rectangle r)
    {
        Stroke old = g.getStroke();
        g.setStroke(DASHED);
        g.drawRect(r.x, r.y, r.width, r.height);
        g.setStroke(old);
    }
}
