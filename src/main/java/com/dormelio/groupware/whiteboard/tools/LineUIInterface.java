package com.dormelio.groupware.whiteboard.tools;

import java.awt.Graphics;

/**
 * Draws a line tool.
 */
public interface LineUIInterface
{
    public void draw(Graphics g, AbstractToolModel tool);
}
