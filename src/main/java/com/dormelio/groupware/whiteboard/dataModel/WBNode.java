package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;
import com.dormelio.groupware.whiteboard.interfaces.AttributeList;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.interfaces.UniqueObjectID;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.swing.Icon;

/**
 * A node of the whiteboard tree: screen groups, screens, tools. A container keeps its child
 * screens and its tools in two lists (childList is the one its tree shows); every node has an
 * object id, a revision, ACL terms, attributes and, while a tree shows it, a display peer.
 */
public abstract class WBNode
    extends RegisteredTemplate
    implements ACLList, AttributeList, UniqueObjectID
{
    protected boolean nodeIsContainer = false;
    protected NodeList screenList = null;
    protected NodeList toolList = null;
    protected NodeList childList = null;
    protected WBNode parent = null;
    /** Index in the parent's list, kept by NodeList. */
    int nodeIndex = -1;
    private Long objectID = null;
    private short revision = 0;
    private boolean deleted = false;
    private boolean inConference = false;
    private DisplayNode displayPeer = null;
    private HashMap aclMap = new HashMap(5);
    protected ArrayList attributeList = new ArrayList(2);

    protected WBNode(WhiteboardContext context)
    {
        this(context, null);
    }

    protected WBNode(WhiteboardContext context, String name)
    {
        super(context, name);
    }

    public Long getObjectID() { return objectID; }
    public void setObjectID(Long id) { objectID = id; }
    public short getRevision() { return revision; }
    public void setRevision(short revision) { this.revision = revision; }
    public boolean isDeleted() { return deleted; }
    public boolean isContainer() { return nodeIsContainer; }
    public boolean isConferenceNode() { return inConference; }
    /** A node is in the conference with its parent, so its screens and tools follow it. */
    public void setInConference(boolean in)
    {
        inConference = in;
        for (Iterator i = iterateScreens(); i.hasNext(); )
            ((WBNode)i.next()).setInConference(in);
        for (Iterator i = iterateTools(); i.hasNext(); )
            ((WBNode)i.next()).setInConference(in);
    }

    public WBNode getParent() { return parent; }
    public void setParent(WBNode node) { parent = node; }
    /** The node whose board (screen or tool group) holds this one. */
    public WBNode getBoardParent() { return getParent(); }

    /** The screen group (ScreenRoot) this node is in, or null. */
    public ScreenRoot getRoot()
    {
        ScreenRoot root = this instanceof ScreenRoot ? (ScreenRoot)this : null;
        for (WBNode node = getParent(); node != null; node = node.getParent())
            if (node instanceof ScreenRoot)
                root = (ScreenRoot)node;
        return root;
    }

    /** The nearest screen at or above this node. */
    public ScreenModel getScreenParent()
    {
        WBNode node = this;
        while (node != null && !(node instanceof ScreenModel))
            node = node.getParent();
        return (ScreenModel)node;
    }

    public Iterator iterateScreens() { return screenList == null ? Collections.EMPTY_LIST.iterator() : screenList.realIterator(); }
    public Iterator iterateTools() { return toolList == null ? Collections.EMPTY_LIST.iterator() : toolList.realIterator(); }
    public Iterator iterateContainer() { return childList == null ? Collections.EMPTY_LIST.iterator() : childList.iterator(); }
    public int getScreenCount() { return screenList == null ? 0 : screenList.size(); }
    public int getToolCount() { return toolList == null ? 0 : toolList.size(); }
    public AbstractToolModel getToolAt(int index) { return (AbstractToolModel)toolList.get(index); }
    public int getChildCount() { return childList == null ? 0 : childList.size(); }
    public WBNode getChildAt(int index) { return (WBNode)childList.get(index); }
    public int getIndex(WBNode node) { return childList == null ? -1 : childList.indexOf(node); }
    /** This node's place among its parent's children (or tools). */
    public int getIndex()
    {
        if (parent == null)
            return -1;
        NodeList list = this instanceof AbstractToolModel ? parent.toolList : parent.childList;
        return list == null ? -1 : list.indexOf(this);
    }
    public boolean getAllowsChildren() { return nodeIsContainer; }
    public boolean isLeaf() { return getChildCount() == 0; }

    public void add(WBNode node)
    {
        insert(node, -1);
    }

    /** Adds a screen to the child screens or a tool to the tools (its screen repaints), at index (-1: at the end). */
    public void insert(WBNode node, int index)
    {
        NodeList list = node instanceof AbstractToolModel ? toolList : screenList;
        if (list == null)
            return;
        if (index < 0 || index > list.size())
            list.add(node);
        else
            list.add(index, node);
        node.setParent(this);
        node.setInConference(inConference);
        if (node.getObjectID() == null && context != null)
            context.getObjectManager().setObjectInMap(node);
        if (displayPeer != null && !(node instanceof AbstractToolModel))
            node.createPeer();
        if (!(node instanceof AbstractToolModel) && context != null && context.getDataModel() != null)
            context.getDataModel().fireNodeAdded(node, this);
        else if (node instanceof AbstractToolModel && node.getScreenParent() != null)
            node.getScreenParent().fireScreenChange(node);
    }

    public void remove(WBNode node)
    {
        NodeList list = node instanceof AbstractToolModel ? toolList : screenList;
        int index = list == null ? -1 : list.indexOf(node);
        if (index < 0 || !list.remove(node))
            return;
        node.removePeer();
        ScreenModel screen = node instanceof AbstractToolModel ? node.getScreenParent() : null;
        node.setParent(null);
        if (!(node instanceof AbstractToolModel) && context != null && context.getDataModel() != null)
            context.getDataModel().fireNodeRemoved(node, index, this);
        else if (screen != null)
            screen.fireScreenChange(node);
    }

    /** Takes this node out of its parent and the object map; listeners hear of the deletion. */
    public void delete()
    {
        if (deleted)
            return;
        deleted = true;
        if (parent != null)
            parent.remove(this);
        if (context != null && objectID != null)
        {
            context.getObjectManager().removeObjectFromMap(objectID);
            context.fireDeletion(objectID);
        }
    }

    public DisplayNode getDisplayPeer() { return displayPeer; }
    public void setDisplayPeer(DisplayNode peer) { displayPeer = peer; }

    /** Shows this node in the tree of its parent's peer, and its child screens below it. */
    public void createPeer()
    {
        if (parent == null || parent.getDisplayPeer() == null)
            return;
        DisplayNode parentPeer = parent.getDisplayPeer();
        DisplayModel model = parentPeer.getDisplayModel();
        if (displayPeer == null)
            displayPeer = new DisplayNode(this);
        else if (displayPeer.getParent() != null && model != null)
            model.removeNodeFromParent(displayPeer);
        int index = Math.min(Math.max(parent.getIndex(this), 0), parentPeer.getChildCount());
        if (model != null)
            model.insertNodeInto(displayPeer, parentPeer, index);
        else
            parentPeer.insert(displayPeer, index);
        createChildPeers(iterateScreens());
    }

    protected void createChildPeers(Iterator children)
    {
        while (children.hasNext())
            ((WBNode)children.next()).createPeer();
    }

    public void removePeer()
    {
        if (displayPeer == null)
            return;
        DisplayModel model = displayPeer.getDisplayModel();
        if (displayPeer.getParent() != null)
        {
            if (model != null)
                model.removeNodeFromParent(displayPeer);
            else
                displayPeer.removeFromParent();
        }
        for (Iterator i = iterateScreens(); i.hasNext(); )
            ((WBNode)i.next()).removePeer();
        displayPeer = null;
    }

    public Icon getIcon() { return null; }
    public String getDisplayName() { return getName(); }

    // ACLList
    public ACLTerm getACLTerm(String name) { return (ACLTerm)aclMap.get(name); }
    public void addACLTerm(ACLTerm term) { aclMap.put(term.getName(), term); }
    public void removeACLTerm(String name) { aclMap.remove(name); }
    public ACLList getACLParent() { return parent; }

    // AttributeList
    public List getAttributeList() { return attributeList; }

    public AbstractAttribute getAttribute(Short attributeID)
    {
        for (Iterator i = attributeList.iterator(); i.hasNext(); )
        {
            AbstractAttribute attribute = (AbstractAttribute)i.next();
            if (attributeID.equals(attribute.getRegisteredID()))
                return attribute;
        }
        return null;
    }

    public void onAttributeChange(AbstractAttribute attribute)
    {
    }

    /** The node writes its attributes after the template id. */
    public void objectToStream(WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        for (Iterator i = attributeList.iterator(); i.hasNext(); )
            ((AbstractAttribute)i.next()).objectToStream(ostr);
    }

    /** Reads what objectToStream wrote after the node's template id: each attribute after its own id. */
    public RegisteredTemplate streamToObject(com.dormelio.groupware.whiteboard.conference.WBInputStream istr) throws Exception
    {
        for (Iterator i = attributeList.iterator(); i.hasNext(); )
        {
            istr.readShort();
            ((AbstractAttribute)i.next()).streamToObject(istr);
        }
        return this;
    }

    /** Reads the node's attributes from its element. */
    public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress) throws Exception
    {
        for (Iterator i = attributeList.iterator(); i.hasNext(); )
            ((AbstractAttribute)i.next()).elementToObject(element, progress);
        return this;
    }

    /**
     * An element named after the node, holding its attributes and its tools; the caller adds it to
     * parentElement (the file writer walks the child screens itself).
     */
    public WBElement objectToElement(WBElement parentElement, ProgressUpdate progress) throws Exception
    {
        WBElement element = new WBElement(getName());
        for (Iterator i = attributeList.iterator(); i.hasNext(); )
            ((AbstractAttribute)i.next()).objectToElement(element, progress);
        for (Iterator i = iterateTools(); i.hasNext(); )
        {
            WBElement tool = ((WBNode)i.next()).objectToElement(element, progress);
            if (tool != null)
                element.addContent(tool);
        }
        return element;
    }

    public String toString()
    {
        return getDisplayName();
    }
}
