package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.attributes.ToolStroke;
import com.dormelio.groupware.whiteboard.dataModel.DDimension;
import com.dormelio.groupware.whiteboard.dataModel.DPoint;
import com.dormelio.groupware.whiteboard.dataModel.DisplayModel;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.VisibleObject;
import com.dormelio.util.I18n;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/**
 * Base of the drawing tools: bounds, colour and stroke, the shape its UI draws (UIData, rebuilt
 * when invalid), selection and place in the z-order. A tool is drawn by its UI (one per kind of
 * tool); it is created by dragging from a press point (create), and moved, resized and deleted
 * by the canvas's mouse adapter. Every change of its look repaints the screen it is on.
 */
public abstract class AbstractToolModel
    extends WBNode
    implements VisibleObject
{
    static I18n i18n = new I18n(new Object() { });
    protected Rectangle2D.Double bounds = new Rectangle2D.Double();
    protected ToolColor color;
    protected ToolStroke stroke;
    /** Draws the tool; set by each kind of tool. */
    protected AbstractUI ui = null;
    private Object uiData = null;
    private boolean uiInvalid = true;
    private boolean selected = false;
    private Rectangle editStartRect = null;
    /** Room around a tool for its selection handles. */
    static final int MARGIN = 4;

    protected AbstractToolModel(WhiteboardContext context, String name)
    {
        super(context, name);
        color = new ToolColor(context);
        stroke = new ToolStroke(context);
        color.setParent(this);
        stroke.setParent(this);
        attributeList.add(color);
        attributeList.add(stroke);
    }

    public ScreenModel findScreenParent() { return getParent() == null ? null : getScreenParent(); }
    public ToolColor getColor() { return color; }
    public ToolStroke getStroke() { return stroke; }
    public Object getUIData() { return uiData; }
    public void setUIData(Object data) { uiData = data; }
    public boolean isUIInvalid() { return uiInvalid; }
    public void setUIInvalid(boolean invalid) { uiInvalid = invalid; }
    public boolean isSelected() { return selected; }
    /** The selection marks show or go at once. */
    public void setSelected(boolean selected)
    {
        this.selected = selected;
        changed(null);
    }
    public Rectangle getEditStartRect() { return editStartRect; }
    /** Notes the bounds an edit (move, resize) starts from; null ends the edit. */
    public void setEditStartRect(Rectangle r) { editStartRect = r; }

    /**
     * The tool takes its new place (index) in the stacking order: it leaves its old place here,
     * and its board inserts it at index (as the move-tool actions do).
     */
    public void setZOrder(int index)
    {
        WBNode board = getParent();
        if (board != null)
            board.remove(this);
    }

    public void moveTool(double dx, double dy)
    {
        Rectangle old = getVBounds();
        bounds.x += dx;
        bounds.y += dy;
        uiInvalid = true;
        changed(old);
    }

    public DPoint getCentroid() { return new DPoint(bounds.getCenterX(), bounds.getCenterY()); }
    /** The bounds as they are: a line's keep its direction (a negative width or height). */
    public Rectangle getBounds()
    {
        return new Rectangle((int)Math.round(bounds.x), (int)Math.round(bounds.y), (int)Math.round(bounds.width), (int)Math.round(bounds.height));
    }

    /** The bounds, put right way round and widened by the stroke: the area the tool paints. */
    public Rectangle getVBounds()
    {
        Rectangle r = normalize(getBounds());
        int pad = (int)Math.ceil(stroke.getWidth() / 2.0) + 1;
        r.grow(pad, pad);
        return r;
    }

    public void setBounds(Rectangle r) { setRect(r.x, r.y, r.width, r.height); }

    public void setRect(double x, double y, double w, double h)
    {
        Rectangle old = getVBounds();
        bounds.setRect(x, y, w, h);
        uiInvalid = true;
        changed(old);
    }

    public DDimension getSize() { return new DDimension(bounds.width, bounds.height); }
    public void setSize(DDimension size) { setRect(bounds.x, bounds.y, size.getWidth(), size.getHeight()); }
    public DPoint getLocation() { return new DPoint(bounds.x, bounds.y); }
    public void setLocation(DPoint pt) { setRect(pt.getX(), pt.getY(), bounds.width, bounds.height); }
    public void setLocation(double x, double y) { setLocation(new DPoint(x, y)); }
    public boolean isInitialized() { return true; }

    public void render(Graphics g)
    {
        if (ui != null)
            ui.draw(g, this);
    }

    /** Sizes a tool being drawn from the press point to the current one. */
    public void create(Point press, Point current)
    {
        setBounds(normalize(new Rectangle(press.x, press.y, current.x - press.x, current.y - press.y)));
    }

    /** A tool too small to see once drawn is dropped. */
    public boolean isCreated()
    {
        return Math.abs(bounds.width) > 2 || Math.abs(bounds.height) > 2;
    }

    /** Whether a click at p hits the tool. */
    public boolean hits(Point p)
    {
        return getVBounds().contains(p);
    }

    /** Fits the tool into r (a resize). */
    public void resize(Rectangle r)
    {
        setBounds(normalize(r));
    }

    /** The screen repaints what the tool covered (old) and covers now, and hears of the change. */
    public void changed(Rectangle old)
    {
        ScreenModel screen = getParent() == null ? null : getScreenParent();
        if (screen == null)
        {
            if (context != null && context.getController() != null && context.getController().getToolCreche() == this)
            {
                if (old != null)
                    context.getController().repaint(old);
                context.getController().repaint(this);
            }
            return;
        }
        if (old != null)
            screen.fireScreenChange(grow(old));
        screen.fireScreenChange(grow(getVBounds()));
    }

    /** An area with room for the selection handles around it. */
    private static Rectangle grow(Rectangle r)
    {
        r = new Rectangle(r);
        r.grow(MARGIN, MARGIN);
        return r;
    }

    /** Deselected, taken off its screen, and the area it covered repainted. */
    public void delete()
    {
        ScreenModel screen = getParent() == null ? null : getScreenParent();
        Rectangle old = getVBounds();
        if (screen != null)
            screen.deSelectTool(this);
        super.delete();
        if (screen != null)
            screen.fireScreenChange(grow(old));
    }

    /** The tool's element also holds its bounds ("x,y,width,height"). */
    public com.dormelio.groupware.whiteboard.xml.WBElement objectToElement(com.dormelio.groupware.whiteboard.xml.WBElement parent, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress) throws Exception
    {
        com.dormelio.groupware.whiteboard.xml.WBElement element = super.objectToElement(parent, progress);
        element.setAttribute("bounds", bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height);
        return element;
    }

    public com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate elementToObject(com.dormelio.groupware.whiteboard.xml.WBElement element, com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate progress) throws Exception
    {
        super.elementToObject(element, progress);
        String[] b = element.getAttributeValue("bounds", "0,0,0,0").split(",");
        bounds.setRect(Double.parseDouble(b[0]), Double.parseDouble(b[1]), Double.parseDouble(b[2]), Double.parseDouble(b[3]));
        setUIInvalid(true);
        return this;
    }

    /** After its attributes the tool streams its bounds. */
    public void objectToStream(com.dormelio.groupware.whiteboard.conference.WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        ostr.writeDouble(bounds.x);
        ostr.writeDouble(bounds.y);
        ostr.writeDouble(bounds.width);
        ostr.writeDouble(bounds.height);
    }

    public com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate streamToObject(com.dormelio.groupware.whiteboard.conference.WBInputStream istr) throws Exception
    {
        super.streamToObject(istr);
        Rectangle old = getVBounds();
        bounds.setRect(istr.readDouble(), istr.readDouble(), istr.readDouble(), istr.readDouble());
        setUIInvalid(true);
        changed(old);
        return this;
    }

    /** The tool's name in the tool explorer. */
    public String getDisplayName()
    {
        return i18n.getString(getName() + ".name");
    }

    /** Joining a board, the tool shows in the board's tool tree, where one is open. */
    public void setParent(WBNode node)
    {
        super.setParent(node);
        if (node != null)
            createPeer();
    }

    /** Shows the tool (and a group's tools) in the tool tree of its board. */
    public void createPeer()
    {
        DisplayNode boardPeer = parent == null ? null : parent.getDisplayPeer();
        if (parent instanceof ScreenModel)
        {
            DisplayModel model = ((ScreenModel)parent).getToolTreeModel();
            boardPeer = model == null || model.getDisplayRoot().whiteboardPeer() != parent ? null : model.getDisplayRoot();
        }
        if (boardPeer == null)
            return;
        DisplayNode peer = new DisplayNode(this);
        setDisplayPeer(peer);
        int index = Math.min(Math.max(getIndex(), 0), boardPeer.getChildCount());
        if (boardPeer.getDisplayModel() != null)
            boardPeer.getDisplayModel().insertNodeInto(peer, boardPeer, index);
        else
            boardPeer.insert(peer, index);
        for (Iterator i = iterateTools(); i.hasNext(); )
            ((AbstractToolModel)i.next()).createPeer();
    }

    public static Rectangle normalize(Rectangle r)
    {
        return new Rectangle(Math.min(r.x, r.x + r.width), Math.min(r.y, r.y + r.height),
            Math.abs(r.width), Math.abs(r.height));
    }

    public Object clone() throws CloneNotSupportedException
    {
        AbstractToolModel tool = (AbstractToolModel)super.clone();
        tool.bounds = (Rectangle2D.Double)bounds.clone();
        tool.color = (ToolColor)color.clone();
        tool.stroke = (ToolStroke)stroke.clone();
        tool.color.setParent(tool);
        tool.stroke.setParent(tool);
        tool.attributeList = new java.util.ArrayList(attributeList);
        tool.attributeList.set(tool.attributeList.indexOf(color), tool.color);
        tool.attributeList.set(tool.attributeList.indexOf(stroke), tool.stroke);
        tool.setObjectID(null);
        tool.parent = null;
        tool.setDisplayPeer(null);
        tool.selected = false;
        tool.uiData = null;
        tool.uiInvalid = true;
        return tool;
    }
}
