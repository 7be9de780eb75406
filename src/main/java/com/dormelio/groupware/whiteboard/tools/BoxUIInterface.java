package com.dormelio.groupware.whiteboard.tools;

import java.awt.Graphics;

/**
 * Draws a box tool.
 */
public interface BoxUIInterface
{
    public void draw(Graphics g, AbstractToolModel tool);
}
