/*
 * Paints the pointer tool's image scaled into a normalized frame derived from the tool bounds.
 * Nothing is drawn for tools that are not pointer tools, are deleted, are invisible or have no
 * pointer image data. The frame is cached in the tool's UI data slot and recomputed only while the
 * UI is invalid. After drawImage completes without throwing, the pointer image attribute is told
 * it has been rendered.
 */
package com.dormelio.groupware.whiteboard.compatibility.module.ui;

import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.PointerToolModel;
import com.dormelio.groupware.whiteboard.tools.PointerUIInterface;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import com.dormelio.util.Debug;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * PointerUI class is used for Pointer Tool creation and rendering
 */
public class PointerUI extends AbstractUI implements PointerUIInterface {
    public PointerUI() {
        super();
    }

    public void draw(java.awt.Graphics g, AbstractToolModel tool) {
        // The instanceof check guards the cast below; deleted tools return before any cached state
        // is touched.
        if (!(tool instanceof PointerToolModel) || tool.isDeleted()) {
            return;
        }

        PointerToolModel pointerTool = (PointerToolModel) tool;
        Rectangle2D uiData = (Rectangle2D) tool.getUIData();

        if (uiData == null) {
            tool.setUIData(uiData = new Rectangle2D.Double());
        }

        if (tool.isUIInvalid()) {
            Rectangle rect = tool.getBounds();

            // Same normalization as the shape tools: x=40, width=-10 gives x=30, w=10.
            int x = ((rect.width < 0) ? rect.x + rect.width : rect.x);
            int y = ((rect.height < 0) ? rect.y + rect.height : rect.y);
            int w = ((rect.width < 0) ? -rect.width : rect.width);
            int h = ((rect.height < 0) ? -rect.height : rect.height);

            uiData.setFrame(x, y, w, h);

            tool.setUIInvalid(false);
        }

        Graphics2D g2 = (Graphics2D) g;

        // The frame has already been refreshed even for a hidden pointer, so it is current once
        // the pointer becomes visible again.
        if ((pointerTool.getPointerImageData() == null) || !pointerTool.isVisible() || (pointerTool.getPointerImageData() == null)) {
            return;
        }

        // don't attempt to draw image unless it exists.
        try {
            // An exception while getting the image ends the draw without a report, while errors
            // from drawImage are reported through Debug.
            java.awt.Image image = pointerTool.getPointImageAttribute().getImage();

            if (image != null) {
                try {
                    // The image is scaled into the normalized frame.
                    g2.drawImage(image, (int) uiData.getX(), (int) uiData.getY(), (int) uiData.getWidth(), (int) uiData.getHeight(), null);
                    // Runs only after drawImage returns without throwing; a null image skips both
                    // the drawing and this call.
                    pointerTool.getPointImageAttribute().imageRendered();
                } catch (Throwable ex) {
                    Debug.exception(this, "draw", ex, true);
                }
            }
        } catch (Throwable ex) {
        }
    }
}
