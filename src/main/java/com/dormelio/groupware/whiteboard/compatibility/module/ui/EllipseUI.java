/*
 * Paints ellipse tools with the same cache-and-normalize steps as rectangles, using an Ellipse2D
 * inscribed in the tool's bounds. The Ellipse2D lives in the tool's UI data slot and is created on
 * the first draw. Its frame is recomputed only while the tool reports its UI as invalid. Each draw
 * fills the interior with the fill color, or the outline color when no fill is set, and then
 * strokes the outline with the tool's stroke.
 */
package com.dormelio.groupware.whiteboard.compatibility.module.ui;

import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.EllipseToolModel;
import com.dormelio.groupware.whiteboard.tools.EllipseUIInterface;
import java.awt.BasicStroke;
import java.awt.geom.Ellipse2D;
import java.awt.Graphics2D;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * EllipseUI defines a draw() method for Ellipse tools.
 */
public class EllipseUI extends AbstractUI implements EllipseUIInterface {
    public EllipseUI() {
        super();
    }

    public void draw(java.awt.Graphics g, AbstractToolModel tool) {
        Ellipse2D uiData = (Ellipse2D) tool.getUIData();

        if (uiData == null) {
            tool.setUIData(uiData = new Ellipse2D.Double());
        }

        EllipseToolModel ellipseTool = (EllipseToolModel) tool;

        if (tool.isUIInvalid()) {
            Rectangle rect = tool.getBounds();

            // Negative widths or heights come from dragging up or left; x=100, width=-40 give
            // x=60, w=40, so the ellipse frame always has a positive size.
            int x = ((rect.width < 0) ? rect.x + rect.width : rect.x);
            int y = ((rect.height < 0) ? rect.y + rect.height : rect.y);
            int w = ((rect.width < 0) ? -rect.width : rect.width);
            int h = ((rect.height < 0) ? -rect.height : rect.height);

            uiData.setFrame(x, y, w, h);

            tool.setUIInvalid(false);
        }

        Graphics2D g2 = (Graphics2D) g;
        ToolColor fillColor;

        if (ellipseTool.getFillColor() != null) {
            fillColor = ellipseTool.getFillColor();
        } else {
            fillColor = ellipseTool.getColor();
        }

        try {
            // A null or fully transparent fill color skips the fill and leaves only the outline.
            if ((fillColor != null) && (fillColor.getAlpha() > 0)) {
                g2.setColor(fillColor.getColor());
                g2.fill(uiData);
            }

            // Any Throwable during painting, including a stroke that is not a BasicStroke, ends
            // this draw, and the remaining steps produce no output.
            g2.setColor(tool.getColor().getColor());
            g2.setStroke((BasicStroke) tool.getStroke().getStroke());
            g2.draw(uiData);
        } catch (Throwable ex) {
        }
    }
}
