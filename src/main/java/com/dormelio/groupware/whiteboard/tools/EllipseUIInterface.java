package com.dormelio.groupware.whiteboard.tools;

import java.awt.Graphics;

/**
 * Draws a ellipse tool.
 */
public interface EllipseUIInterface
{
    public void draw(Graphics g, AbstractToolModel tool);
}
