/*
 * Paints rectangle tools onto a Graphics2D. It keeps a normalized Rectangle2D in the tool's UI
 * data slot and rebuilds that shape only while the tool reports its UI as invalid. draw makes sure
 * the cached shape exists and turns negative widths or heights into a positive frame. It then
 * fills the shape with the fill color, or with the outline color when no fill color is set, and
 * strokes the outline. The static fillRect helper paints a plain filled rectangle, and all its
 * callers share one static Rectangle2D and one static Color field.
 */
package com.dormelio.groupware.whiteboard.compatibility.module.ui;

import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.BoxUIInterface;
import com.dormelio.groupware.whiteboard.tools.RectangleToolModel;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * BoxUI defines a draw method for drawing Rectangles.
 */
public class BoxUI extends AbstractUI implements BoxUIInterface {
    /**
     * Holds the translucent color last built by fillRect; because it is static, every caller of
     * that method shares it.
     */
    static private Color fillRectColor;
    /**
     * rect2D is used to create a rectangle for the filRectColor.
     */
    static private Rectangle2D rect2D = new Rectangle2D.Double();

    public BoxUI() {
        super();
    }

    public void draw(java.awt.Graphics g, AbstractToolModel tool) {
        // The tool owns the cached shape; a new Rectangle2D is stored on the first draw and reused
        // after that.
        Rectangle2D rectangle = (Rectangle2D) tool.getUIData();

        if (rectangle == null) {
            tool.setUIData(rectangle = new Rectangle2D.Double());
        }

        RectangleToolModel rectangleTool = (RectangleToolModel) tool;

        if (tool.isUIInvalid()) {
            Rectangle rect = tool.getBounds();

            // Normalizes a dragged box: bounds x=50, width=-20 give x=30, w=20, so dragging up or
            // left still yields a frame with non-negative size.
            int x = ((rect.width < 0) ? rect.x + rect.width : rect.x);
            int y = ((rect.height < 0) ? rect.y + rect.height : rect.y);
            int w = ((rect.width < 0) ? -rect.width : rect.width);
            int h = ((rect.height < 0) ? -rect.height : rect.height);

            rectangle.setFrame(x, y, w, h);

            // Clearing the flag lets later draws reuse the cached frame until the model marks its
            // UI invalid again.
            tool.setUIInvalid(false);
        }

        Graphics2D g2 = (Graphics2D) g;
        ToolColor fillColor;

        // With no fill color, the outline color also fills the interior; a fill whose alpha is 0
        // skips the fill step, so only the outline is drawn.
        if (rectangleTool.getFillColor() != null) {
            fillColor = rectangleTool.getFillColor();
        } else {
            fillColor = rectangleTool.getColor();
        }

        try {
            if ((fillColor != null) && (fillColor.getAlpha() > 0)) {
                g2.setColor(fillColor.getColor());
                g2.fill(rectangle);
            }

            // The outline is drawn after the fill so it stays on top; if the stroke is not a
            // BasicStroke, the cast throws and no outline is drawn.
            g2.setColor(tool.getColor().getColor());
            g2.setStroke((BasicStroke) tool.getStroke().getStroke());
            g2.draw(rectangle);
        } catch (Throwable ex) {
        }
    }

    /**
     * This method fills the specified rect & color object to the graphics object.
     */
    public static void fillRect(java.awt.Graphics g, int x, int y, int width, int height, java.awt.Color color, int alpha) {
        Graphics2D g2 = (Graphics2D) g;

        // Alpha of 255 or more uses the given color as is; below that, a new Color with the same
        // RGB and the given alpha replaces fillRectColor.
        if (alpha < 255) {
            fillRectColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
            g2.setColor(fillRectColor);
        } else {
            g2.setColor(color);
        }

        // Reuses the single static rect2D instead of allocating a shape for each call.
        rect2D.setFrame(x, y, width, height);
        g2.fill(rect2D);
    }
}
