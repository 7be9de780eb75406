/*
 * Builds and paints freehand pen paths in two modes. While a gesture is in progress, the
 * six-argument makePath appends each pointer position to a GeneralPath and repaints only the area
 * around the newest segment. It also keeps running extremes in instance fields to update the pen's
 * bounds. When a stored pen is painted, draw rebuilds the path from the pen's scaled short
 * coordinates through the single-argument makePath whenever the cached path is missing or the UI
 * is invalid. Each gesture must begin with a null path so that the extremes are reset.
 */
package com.dormelio.groupware.whiteboard.compatibility.module.ui;

import com.dormelio.groupware.whiteboard.interfaces.ControllerPaneInterface;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.PenToolModel;
import com.dormelio.groupware.whiteboard.tools.PenUIInterface;
import java.awt.BasicStroke;
import java.awt.geom.GeneralPath;
import java.awt.Graphics2D;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * PenUI class is used for creating pen gestures on the whiteboard.
 */
public class PenUI extends AbstractUI implements PenUIInterface {
    /**
     * Previous gesture point, used to size the repaint region for the next segment.
     */
    private int lastX = 0;
    private int lastY = 0;
    /**
     * The extremes start at the opposite limits so the first point sets both; they are reset
     * at the start of each gesture.
     */
    private int minX = Integer.MAX_VALUE;
    private int minY = Integer.MAX_VALUE;
    private int maxX = Integer.MIN_VALUE;
    private int maxY = Integer.MIN_VALUE;
    /**
     * Reused for every bounds update instead of allocating a Rectangle for each point.
     */
    private Rectangle createRect = new Rectangle();

    public PenUI() {
        super();
    }

    public void draw(java.awt.Graphics g, AbstractToolModel tool) {
        PenToolModel penTool = (PenToolModel) tool;
        GeneralPath path = (GeneralPath) tool.getUIData();

        // A missing cached path or an invalid UI rebuilds the full path from the stored
        // coordinates.
        if ((path == null) || tool.isUIInvalid()) {
            tool.setUIData(path = makePath(penTool));
            tool.setUIInvalid(false);
        }

        Graphics2D g2 = (Graphics2D) g;

        try {
            g2.setColor(penTool.getColor().getColor());
            g2.setStroke((BasicStroke) penTool.getStroke().getStroke());
            g2.draw(path);
        } catch (Throwable ex) {
        }
    }

    /**
     * Builds the complete path from the pen's stored coordinates.
     */
    public GeneralPath makePath(PenToolModel pen) {
        // Coordinates alternate x and y, and each is scaled and offset by the pen location; stored
        // (10,4) with scale 2 and location (100,50) gives (120,58).
        short pathCoords[] = pen.getPath().getPath();
        float vecX = (float) pen.getLocation().getX();
        float vecY = (float) pen.getLocation().getY();

        // winding rule 1 is non-zero
        GeneralPath newPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, pathCoords.length);
        float scaleX = pen.getPath().getScaleX();
        float scaleY = pen.getPath().getScaleY();

        for (int i = 0; i < pathCoords.length; i += 2) {
            float x = (pathCoords[i] * scaleX) + vecX;
            float y = (pathCoords[i + 1] * scaleY) + vecY;

            // The first pair starts the path and every later pair adds a straight segment; an
            // empty coordinate array yields an empty path.
            if (i == 0) {
                newPath.moveTo(x, y);
            } else {
                newPath.lineTo(x, y);
            }
        }

        return newPath;
    }

    /**
     * makePath method used only while the pen gesture is being drawn.
     */
    public Object makePath(Object path, int x, int y, float width, PenToolModel pen, ControllerPaneInterface pane) {
        GeneralPath newPath;
        // Pad is half the stroke width rounded up, plus one pixel; width 3 gives pad 3, so
        // repaints cover the stroke's thickness.
        int pad = ((int) Math.ceil(width / 2.0) + 1);

        // A null path starts a new gesture and resets the extremes, so bounds from an earlier
        // gesture do not carry over.
        if (path == null) {
            newPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, 1024);
            newPath.moveTo(x, y);
            minX = Integer.MAX_VALUE;
            minY = Integer.MAX_VALUE;
            maxX = Integer.MIN_VALUE;
            maxY = Integer.MIN_VALUE;
            ((ControllerPane) pane).repaint(x - pad, y - pad, pad * 2, pad * 2);
        } else {
            // Continuing a gesture repaints the padded box spanning the last and new points; from
            // (10,10) to (20,15) with pad 3 it repaints x=7, y=7, 16 by 11.
            newPath = (GeneralPath) path;
            newPath.lineTo(x, y);
            ((ControllerPane) pane).repaint(Math.min(x, lastX) - pad, Math.min(y, lastY) - pad, Math.abs(x - lastX) + pad * 2, Math.abs(y - lastY) + pad * 2);
        }

        lastX = x;
        lastY = y;
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        // The bounds span all points so far; a single point gives width and height 0.
        createRect.setBounds(minX, minY, maxX - minX, maxY - minY);
        pen.setBounds(createRect);

        return newPath;
    }
}
