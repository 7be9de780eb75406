package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.PointerImageAttribute;
import com.dormelio.groupware.whiteboard.attributes.PointerImageData;
import com.dormelio.groupware.whiteboard.compatibility.module.ui.PointerUI;
import java.awt.Point;

/**
 * The pointer tool: an image (possibly animated) placed with a click, its hot spot at the point
 * clicked.
 */
public class PointerToolModel
    extends AbstractToolModel
{
    static final PointerUI pointerUI = new PointerUI();
    /** The size a pointer is placed at. */
    static final int SIZE = 32;
    protected PointerImageAttribute pointerImage;

    public PointerToolModel(WhiteboardContext context)
    {
        super(context, "PointerToolModel");
        ui = pointerUI;
        pointerImage = new PointerImageAttribute(context);
        pointerImage.setParent(this);
        attributeList.add(pointerImage);
        registerIfClass("PointerToolModel");
    }

    /** A tool read from a whiteboard file (its attributes and bounds; the reader adds its children). */
    public PointerToolModel(WhiteboardContext context, com.dormelio.groupware.whiteboard.xml.WBElement element, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress) throws Exception
    {
        this(context);
        elementToObject(element, progress);
    }

    public boolean isVisible() { return true; }
    public PointerImageAttribute getPointImageAttribute() { return pointerImage; }
    public PointerImageData getPointerImageData() { return pointerImage.getPointerImage(); }

    /** The pointer goes where the mouse is; a drag moves it along. */
    public void create(Point press, Point current)
    {
        setRect(current.x, current.y, SIZE, SIZE);
    }

    public boolean isCreated() { return true; }

    public Object clone() throws CloneNotSupportedException
    {
        PointerToolModel tool = (PointerToolModel)super.clone();
        tool.pointerImage = (PointerImageAttribute)pointerImage.clone();
        tool.pointerImage.setParent(tool);
        tool.attributeList.set(attributeList.indexOf(pointerImage), tool.pointerImage);
        return tool;
    }
}
