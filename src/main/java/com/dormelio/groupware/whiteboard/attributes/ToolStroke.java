/*
 * Holds a tool's line width as an attribute, rebuilding the stroke with round caps and joins each
 * time. Saving writes only the width, and loading from an element sets it without notifying.
 * Streamed and merged widths go through setWidth, which tells the node. When the parent is a tool,
 * setWidth hands that tool its view bounds taken before the change, instead of asking the screen
 * to repaint.
 */
package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.ToolDefinitions;
import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * The line a tool draws with (its width). A change repaints the tool.
 */
public class ToolStroke
    extends AbstractAttribute
{
    /**
     * Caps and joins are round here and in every rebuild, so the width is the only part that needs
     * saving or streaming.
     */
    private BasicStroke stroke = new BasicStroke(ToolDefinitions.STROKE_WIDTH_DEFAULT, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    public ToolStroke(WhiteboardContext context)
    {
        super(context, "ToolStroke");
        registerIfClass("ToolStroke");
    }

    public Stroke getStroke() { return stroke; }
    public float getWidth() { return stroke.getLineWidth(); }

    public void setWidth(float width)
    {
        // An equal width returns early, so merging or streaming the same width makes no
        // notification.
        if (width == stroke.getLineWidth())
            return;
        AbstractToolModel tool = parent instanceof AbstractToolModel ? (AbstractToolModel)parent : null;
        // Read before the stroke is replaced, so it holds the bounds at the previous width; with
        // no tool parent it stays null and is unused.
        java.awt.Rectangle old = tool == null ? null : tool.getVBounds();
        stroke = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        // Set before notifying, so a suppressed change is still reported once
        // clearAttributeNotificationSuppression runs with notify.
        setAttributeChanged();
        if (tool != null)
            tool.changed(old);
        else
            notifyVisibleChange();
        notifyAttributeChange();
    }

    /** Kept in the tool's element as "stroke" (the width). */
    public com.dormelio.groupware.whiteboard.xml.WBElement objectToElement(com.dormelio.groupware.whiteboard.xml.WBElement element, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress)
    {
        element.setAttribute("stroke", String.valueOf(stroke.getLineWidth()));
        return null;
    }

    public com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate elementToObject(com.dormelio.groupware.whiteboard.xml.WBElement element, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress)
    {
        String value = element.getAttributeValue("stroke");
        if (value != null)
            stroke = new BasicStroke(Float.parseFloat(value), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        return this;
    }

    /** Streams its id, then the width. */
    public void objectToStream(com.dormelio.groupware.whiteboard.conference.WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        // The width must follow the id in this order, as streamToObject reads exactly this one
        // float.
        ostr.writeFloat(stroke.getLineWidth());
    }

    public com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate streamToObject(com.dormelio.groupware.whiteboard.conference.WBInputStream istr) throws Exception
    {
        setWidth(istr.readFloat());
        return this;
    }

    public void merge(AbstractAttribute newAttribute)
    {
        setWidth(((ToolStroke)newAttribute).getWidth());
    }
}
