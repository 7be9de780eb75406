package com.dormelio.groupware.whiteboard.tools;

import java.awt.Graphics;

/**
 * Draws a image tool.
 */
public interface ImageUIInterface
{
    public void draw(Graphics g, AbstractToolModel tool);
}
