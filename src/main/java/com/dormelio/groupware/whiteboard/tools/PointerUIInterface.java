package com.dormelio.groupware.whiteboard.tools;

import java.awt.Graphics;

/**
 * Draws a pointer tool.
 */
public interface PointerUIInterface
{
    public void draw(Graphics g, AbstractToolModel tool);
}
