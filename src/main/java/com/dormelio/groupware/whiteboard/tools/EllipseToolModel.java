package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.compatibility.module.ui.EllipseUI;
import java.awt.Color;

/**
 * The ellipse tool: an outline in the tool's colour, filled with the fill colour
 * (clear at first).
 */
public class EllipseToolModel
    extends AbstractToolModel
{
    static final EllipseUI ellipseUI = new EllipseUI();
    protected ToolColor fillColor;

    public EllipseToolModel(WhiteboardContext context)
    {
        super(context, "EllipseToolModel");
        ui = ellipseUI;
        fillColor = new ToolColor(context, new Color(255, 255, 255, 0));
        fillColor.setParent(this);
        attributeList.add(fillColor);
        registerIfClass("EllipseToolModel");
    }

    /** A tool read from a whiteboard file (its attributes and bounds; the reader adds its children). */
    public EllipseToolModel(WhiteboardContext context, com.dormelio.groupware.whiteboard.xml.WBElement element, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress) throws Exception
    {
        this(context);
        elementToObject(element, progress);
    }

    public ToolColor getFillColor() { return fillColor; }

    public Object clone() throws CloneNotSupportedException
    {
        EllipseToolModel tool = (EllipseToolModel)super.clone();
        tool.fillColor = new ToolColor(context, fillColor.getColor());
        tool.fillColor.setParent(tool);
        tool.attributeList.set(attributeList.indexOf(fillColor), tool.fillColor);
        return tool;
    }
}
