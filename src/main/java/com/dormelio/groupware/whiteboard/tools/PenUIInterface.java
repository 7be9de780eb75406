package com.dormelio.groupware.whiteboard.tools;

import java.awt.Graphics;

/**
 * Draws a pen tool.
 */
public interface PenUIInterface
{
    public void draw(Graphics g, AbstractToolModel tool);
}
