/*
 * Pairs a double-precision location and size given at construction; there are no setters, and
 * neither value is checked here.
 */
package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.dataModel.DDimension;
import com.dormelio.groupware.whiteboard.dataModel.DPoint;

/**
 * A rectangle of tools in double precision: location and size.
 */
public class ToolRectangle
{
    private DPoint location;
    private DDimension size;

    public ToolRectangle(DPoint location, DDimension size)
    {
        this.location = location;
        this.size = size;
    }

    public DPoint getLocation() { return location; }
    public DDimension getSize() { return size; }
}
