/*
 * Holds a tool's drawing colour, with alpha, as an attribute that is saved to an element, streamed
 * to other whiteboards and merged from received values. Streaming and merging pass through
 * setColor, which repaints and tells the node, while loading from an element sets the colour
 * without notifying. The same class also serves as a fill colour, told apart by whether the parent
 * tool's getColor returns this instance.
 */
package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import java.awt.Color;

/**
 * The colour (with alpha) a tool draws with. A change repaints the tool.
 */
public class ToolColor
    extends AbstractAttribute
{
    private Color color = Color.black;

    public ToolColor(WhiteboardContext context)
    {
        super(context, "ToolColor");
        registerIfClass("ToolColor");
    }

    public ToolColor(WhiteboardContext context, Color color)
    {
        this(context);
        this.color = color;
    }

    public Color getColor() { return color; }
    public int getAlpha() { return color.getAlpha(); }

    public void setColor(Color color)
    {
        // An equal colour returns early, so merging or streaming an unchanged value makes no
        // repaint or node notification.
        if (color.equals(this.color))
            return;
        this.color = color;
        // Set before notifying, so while notifications are suppressed the flag survives and
        // clearAttributeNotificationSuppression can still report the change later.
        setAttributeChanged();
        notifyVisibleChange();
        notifyAttributeChange();
    }

    /** Kept in the tool's element as "color" (its fill colour as "fill"), ARGB in hex. */
    private String key()
    {
        // A tool parent whose getColor is a different attribute makes this one its fill; any other
        // parent, or none, gives "color".
        return parent instanceof com.dormelio.groupware.whiteboard.tools.AbstractToolModel
            && ((com.dormelio.groupware.whiteboard.tools.AbstractToolModel)parent).getColor() != this ? "fill" : "color";
    }

    public com.dormelio.groupware.whiteboard.xml.WBElement objectToElement(com.dormelio.groupware.whiteboard.xml.WBElement element, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress)
    {
        // getRGB packs alpha into the top byte, so half-transparent red (alpha 128) is written as
        // 80ff0000, and fully transparent black as just 0.
        element.setAttribute(key(), Integer.toHexString(color.getRGB()));
        return null;
    }

    public com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate elementToObject(com.dormelio.groupware.whiteboard.xml.WBElement element, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress)
    {
        String value = element.getAttributeValue(key());
        // Parsed as a long because eight hex digits with the top bit set exceed int range; the
        // cast keeps the same bits, so 80ff0000 returns as alpha 128 red. A missing attribute
        // keeps the current colour.
        if (value != null)
            color = new Color((int)Long.parseLong(value, 16), true);
        return this;
    }

    /** Streams its id, then the colour (ARGB). */
    public void objectToStream(com.dormelio.groupware.whiteboard.conference.WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        ostr.writeInt(color.getRGB());
    }

    public com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate streamToObject(com.dormelio.groupware.whiteboard.conference.WBInputStream istr) throws Exception
    {
        setColor(new Color(istr.readInt(), true));
        return this;
    }

    public void merge(AbstractAttribute newAttribute)
    {
        setColor(((ToolColor)newAttribute).getColor());
    }
}
