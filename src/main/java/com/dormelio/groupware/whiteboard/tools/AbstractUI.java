package com.dormelio.groupware.whiteboard.tools;

import java.awt.Graphics;

/**
 * Base of the tools' painters (one shared instance per kind of tool).
 */
public abstract class AbstractUI
{
    public abstract void draw(Graphics g, AbstractToolModel tool);
}
