/*
 * Draws line tools and offers a static helper that draws a line with a given stroke. draw keeps a
 * Line2D in the tool's UI data slot. While the UI is invalid, it rebuilds that line from the tool
 * bounds, with the bounds origin as one end and the origin plus width and height as the other.
 * drawLine lets callers carry an opaque line object between calls, so one Line2D can be reused.
 */
package com.dormelio.groupware.whiteboard.compatibility.module.ui;

import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.LineToolModel;
import com.dormelio.groupware.whiteboard.tools.LineUIInterface;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * LineUI is used for drawing Lines.
 */
public class LineUI extends AbstractUI implements LineUIInterface {
    public LineUI() {
        super();
    }

    public void draw(java.awt.Graphics g, AbstractToolModel tool) {
        Line2D uiData = (Line2D) tool.getUIData();

        if (uiData == null) {
            tool.setUIData(uiData = new Line2D.Double());
        }

        LineToolModel lineTool = (LineToolModel) tool;

        if (tool.isUIInvalid()) {
            Rectangle rect = lineTool.getBounds();

            // Bounds are not normalized here because a negative width or height gives the line's
            // direction; x=10, y=10, width=-5, height=20 produce a line from (10,10) to (5,30).
            uiData.setLine(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);

            tool.setUIInvalid(false);
        }

        Graphics2D g2 = (Graphics2D) g;

        try {
            g2.setColor(lineTool.getColor().getColor());
            g2.setStroke((BasicStroke) lineTool.getStroke().getStroke());
            g2.draw(uiData);
        } catch (Throwable ex) {
        }
    }

    /**
     * Draws a line with the given stroke, creating the line object if needed.
     * Returns the line object for reuse.
     */
    public static Object drawLine(Object line, Object stroke, java.awt.Graphics g, Color color, int x1, int y1, int x2, int y2) {
        Object myLine;

        // Anything other than a Line2D, including null, gets a new line; an existing Line2D is
        // moved to the new endpoints in place.
        if (!(line instanceof Line2D)) {
            myLine = new Line2D.Double(x1, y1, x2, y2);
        } else {
            myLine = (Line2D) line;
            ((Line2D) myLine).setLine(x1, y1, x2, y2);
        }

        // A stroke that is not a BasicStroke skips drawing, but the line object is still updated
        // and returned.
        if (stroke instanceof BasicStroke) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(color);
            g2.setStroke((BasicStroke) stroke);
            g2.draw((Shape) myLine);
        }

        return myLine;
    }
}
