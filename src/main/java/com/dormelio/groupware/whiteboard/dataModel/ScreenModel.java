/*
 * Models one whiteboard screen as a container node whose child screens and tools sit in two
 * separate node lists, with its name and size held as attribute objects and its permissions held
 * as ACL terms. The constructor chain builds the lists, the selection manager, the attributes and
 * the terms before registering the template, and later methods rely on all of them existing.
 * Changes flow out through three listener lists: ACL term changes, tool selection changes and
 * visual changes, each fired over a copy of its list. Cloning rebuilds every per-instance
 * structure and copies child tools and screens.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.ScreenName;
import com.dormelio.groupware.whiteboard.attributes.ScreenSize;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.interfaces.ToolSelectionListener;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.groupware.whiteboard.listeners.ScreenChangeListener;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;
import com.dormelio.util.I18n;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.Icon;

/**
 * A screen: its name and size (attributes), child screens and tools, the tools selected on it,
 * and the twelve ACL terms that say what the local client may do with it.
 */
public class ScreenModel
    extends WBNode
    implements Cloneable, Comparable
{
    /**
     * Built from an anonymous inner object, so I18n receives a class nested in ScreenModel; the
     * icon below is loaded once and shared by every screen.
     */
    static I18n i18n = new I18n(new Object() { });
    protected static Icon icon = i18n.getIcon("ScreenModel.icon");

    protected ScreenName screenName;
    protected ScreenSize screenSize;
    protected ACLTerm accessibleACL, copyACL, createACL, deleteACL, deleteOthersToolsACL,
        deleteOwnToolsACL, distributionACL, editBackgroundACL, printACL, saveACL, setAccessACL, visibleACL;
    /**
     * deletable is combined with the delete term in canDelete, so either one can forbid deletion;
     * editable and privateScreen are plain flags that no term here reads.
     */
    private boolean editable = true;
    private boolean privateScreen = false;
    private boolean deletable = true;
    /**
     * Each screen gets its own manager, and clone replaces it so a copy never shares this screen's
     * selection.
     */
    private SelectionManager selection;
    /**
     * Null until setToolTreeModel is called; nothing in this class builds it.
     */
    private DisplayModel toolTreeModel = null;
    /**
     * Each list refuses duplicate adds and is fired over a copy, so a listener may add or remove
     * itself during a callback without disturbing the loop.
     */
    private ArrayList aclListeners = new ArrayList(2);
    private ArrayList selectionListeners = new ArrayList(2);
    private ArrayList uiListeners = new ArrayList(2);

    public ScreenModel(WhiteboardContext context)
    {
        this(context, "Screen");
    }

    /**
     * Order matters: the node lists must exist before childList points at screenList,
     * registerAttributes fills the inherited attributeList, the terms take this screen as owner,
     * and registration comes last.
     */
    public ScreenModel(WhiteboardContext context, String templateName)
    {
        super(context, templateName);
        nodeIsContainer = true;
        screenList = new NodeList(this);
        toolList = new NodeList(this);
        // Screens are the tree children; tools are kept apart in toolList and reached through the
        // tool methods.
        childList = screenList;
        selection = new SelectionManager(context, this);
        registerAttributes();
        establishACLs();
        // Does nothing for subclasses, since the class name must end in .ScreenModel; the first
        // ScreenModel built becomes the registered template and later ones point back to it.
        registerIfClass("ScreenModel");
    }

    public ScreenModel(String name, WhiteboardContext context)
    {
        this(context);
        // Names the new screen through setScreenNameLocal, so constructing it sends no name
        // change.
        setScreenNameLocal(name);
    }

    /** The screen (or group) this screen is in; a tool's screen parent is its screen (WBNode). */
    public ScreenModel getScreenParent()
    {
        // Recurses through parents that are not screens until it meets one, and returns null at a
        // parentless node.
        return parent instanceof ScreenModel ? (ScreenModel)parent : parent == null ? null : parent.getScreenParent();
    }

    /** A screen read from a whiteboard file: its attributes; the file reader adds its children. */
    public ScreenModel(WhiteboardContext context, WBElement element, ProgressUpdate progress) throws Exception
    {
        // Starts from a fully built default screen, so the element's values overwrite defaults
        // such as DEFAULT_SIZE.
        this(context);
        elementToObject(element, progress);
    }

    public ScreenModel(WhiteboardContext context, WBInputStream istr)
    {
        this(context);
        try
        {
            streamToObject(istr);
        }
        catch (Exception e)
        {
            // A read failure is logged and rethrown unchecked, since this constructor declares no
            // checked exception; the half-read screen is never returned.
            com.dormelio.util.Debug.exception(this, "ScreenModel", e, true);
            throw new RuntimeException(e);
        }
    }

    protected void registerAttributes()
    {
        screenName = new ScreenName(context);
        screenSize = new ScreenSize(context);
        // Every new screen starts at the context's default size until set otherwise.
        screenSize.setSize(WhiteboardContext.DEFAULT_SIZE);
        screenName.setParent(this);
        screenSize.setParent(this);
        // Name goes in first, then size; clone rebuilds these two through this same method.
        attributeList.add(screenName);
        attributeList.add(screenSize);
    }

    private ACLTerm term(String name)
    {
        // Each term calls fireACLChange with itself when it reports a change, so any term's change
        // reaches this screen's ACL listeners.
        return new ACLTerm(name, this, context, true)
        {
            public void notifyChanged(Boolean allows)
            {
                fireACLChange(this);
            }
        };
    }

    private void establishACLs()
    {
        // Twelve terms, one field each; allTerms must list the same twelve for setScreenACLs to
        // cover them all.
        accessibleACL = term("accessible");
        copyACL = term("copy");
        createACL = term("create");
        deleteACL = term("delete");
        deleteOthersToolsACL = term("delete others' tools");
        deleteOwnToolsACL = term("delete own tools");
        distributionACL = term("disribution");
        editBackgroundACL = term("edit background");
        printACL = term("print");
        saveACL = term("save");
        setAccessACL = term("set access");
        visibleACL = term("visible");
    }

    /** The terms were set anew: their owners hear the results. */
    public void setScreenACLs()
    {
        // Fires once per term, twelve events in all, whether or not a term's value changed.
        for (Iterator t = allTerms(); t.hasNext(); )
            fireACLChange((ACLTerm)t.next());
    }

    private Iterator allTerms()
    {
        // A fresh list on each call, in field order, so callers cannot alter the fields through
        // it.
        ArrayList list = new ArrayList();
        list.add(accessibleACL); list.add(copyACL); list.add(createACL); list.add(deleteACL);
        list.add(deleteOthersToolsACL); list.add(deleteOwnToolsACL); list.add(distributionACL);
        list.add(editBackgroundACL); list.add(printACL); list.add(saveACL); list.add(setAccessACL);
        list.add(visibleACL);
        return list.iterator();
    }

    void fireACLChange(ACLTerm term)
    {
        for (Iterator i = new ArrayList(aclListeners).iterator(); i.hasNext(); )
            ((ACLChangeListener)i.next()).onACLChange(term);
    }

    public void addACLChangeListener(ACLChangeListener l) { if (!aclListeners.contains(l)) aclListeners.add(l); }
    public void removeACLChangeListener(ACLChangeListener l) { aclListeners.remove(l); }
    public void addToolSelectionListener(ToolSelectionListener l) { if (!selectionListeners.contains(l)) selectionListeners.add(l); }
    public void removeToolSelectionListener(ToolSelectionListener l) { selectionListeners.remove(l); }
    public void addScreenUIListener(ScreenChangeListener l) { if (!uiListeners.contains(l)) uiListeners.add(l); }
    public void removeScreenUIListener(ScreenChangeListener l) { uiListeners.remove(l); }

    /** The screen's look changed (node: what changed): the canvases showing it repaint. */
    public void fireScreenChange(Object node)
    {
        // One event object is built and handed to every UI listener in turn.
        ScreenChangeEvent event = new ScreenChangeEvent(this, node);
        for (Iterator i = new ArrayList(uiListeners).iterator(); i.hasNext(); )
            ((ScreenChangeListener)i.next()).onScreenChange(event);
    }

    /** A screen is accessible only where its root is (the root denies it without the floor). */
    public boolean isAccessible() { return accessibleACL.allows() && (getRoot() == null || getRoot() == this || getRoot().isAccessible()); }
    /**
     * These read only their own term (canDelete also the local flag) and ignore accessibility;
     * only canCreate also requires isAccessible.
     */
    public boolean isVisible() { return visibleACL.allows(); }
    public boolean canCreate() { return createACL.allows() && isAccessible(); }
    public boolean canDelete() { return deletable && deleteACL.allows(); }
    public boolean canDeleteOthersTools() { return deleteOthersToolsACL.allows(); }
    public boolean canPrint() { return printACL.allows(); }
    public boolean canSave() { return saveACL.allows(); }
    /**
     * Asks the term's canDefine rather than allows, unlike the neighbouring checks.
     */
    public boolean canSetAccess() { return setAccessACL.canDefine(); }
    public boolean canDistributeTo(short clientID) { return distributionACL.allows(); }

    public boolean isEditable() { return editable; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public boolean isPrivate() { return privateScreen; }
    public void setPrivate(boolean privateScreen) { this.privateScreen = privateScreen; }
    public void setDeletable(boolean deletable) { this.deletable = deletable; }

    public String getScreenName() { return screenName.getScreenName(); }
    public void setScreenName(String name) { screenName.setScreenName(name); }

    /** Names the screen without telling the conference (a screen not yet shared, or a tree edit). */
    public void setScreenNameLocal(String name)
    {
        // The name is changed between setting and clearing the suppression, so notification is
        // held back for this one change only.
        screenName.setAttributeNotificationSuppression();
        screenName.setScreenName(name);
        screenName.clearAttributeNotificationSuppression(false);
    }

    /** Group name and screen name, for the window title. */
    public String getTitle()
    {
        ScreenModel root = getRoot();
        // A root screen, or one with no root, gives just its name; otherwise root name Maths and
        // screen name Week 1 give Maths - Week 1.
        return root == null || root == this ? getScreenName() : root.getScreenName() + " - " + getScreenName();
    }

    public Dimension getScreenSize() { return screenSize.getSize(); }
    public void setScreenSize(Dimension size) { screenSize.setSize(size); }
    public void setScreenSize(int width, int height) { screenSize.setSize(width, height); }

    public void onAttributeChange(AbstractAttribute attribute)
    {
        // Only name changes are forwarded, and only when a controller exists; size changes end
        // here.
        if (attribute instanceof ScreenName && context != null && context.getController() != null)
            context.getController().screenNameChanged(this);
    }

    public Icon getIcon() { return icon; }
    public String getDisplayName() { return getScreenName(); }

    public ScreenModel getScreenDelegate() { return this; }

    /** Screens (groups in the navigator's list) sort by object id: the local ones first, then by who made them, and when. */
    public int compareTo(Object o)
    {
        // Compares the raw object id values; when either screen has no id yet, 0 is returned, so
        // it counts as equal to any other.
        Long mine = getObjectID(), other = ((WBNode)o).getObjectID();
        return mine == null || other == null ? 0 : mine.compareTo(other);
    }
    /**
     * Both return null on a screen with no child screens.
     */
    public ScreenModel getFirstScreen() { return getScreenCount() == 0 ? null : (ScreenModel)screenList.get(0); }
    public ScreenModel getLastScreen() { return getScreenCount() == 0 ? null : (ScreenModel)screenList.get(getScreenCount() - 1); }
    public ScreenModel getScreenAt(int index) { return (ScreenModel)screenList.get(index); }
    public int getIndex(ScreenModel screen) { return screenList.indexOf(screen); }
    public void add(ScreenModel screen) { insert(screen, -1); }
    public void insert(ScreenModel screen, int index) { super.insert(screen, index); }
    public void remove(ScreenModel screen) { super.remove(screen); }

    /**
     * Tool adds call WBNode.insert directly, with -1 for the add form, as the screen adds do.
     */
    public void add(AbstractToolModel tool) { super.insert(tool, -1); }
    public void insert(AbstractToolModel tool, int index) { super.insert(tool, index); }

    /** Tools drawn above the background. */
    public int getForegroundToolCount()
    {
        // Counts every tool except BackgroundTool instances; a screen holding only a background
        // gives 0.
        int count = 0;
        for (Iterator i = iterateTools(); i.hasNext(); )
            if (!(i.next() instanceof BackgroundTool))
                count++;
        return count;
    }

    public AbstractToolModel getFirstForegroundTool()
    {
        // Scans from the front and returns the first non-background tool, or null if there is
        // none.
        for (Iterator i = iterateTools(); i.hasNext(); )
        {
            Object tool = i.next();
            if (!(tool instanceof BackgroundTool))
                return (AbstractToolModel)tool;
        }
        return null;
    }

    public AbstractToolModel getLastForegroundTool()
    {
        // Scans from the end, so the last non-background tool is found without a full pass; null
        // if every tool is a background.
        for (int i = getToolCount() - 1; i >= 0; i--)
            if (!(getToolAt(i) instanceof BackgroundTool))
                return getToolAt(i);
        return null;
    }

    /** Tools on the screens given and all the screens below them. */
    public static int toolCount(ScreenModel screen)
    {
        // Recursive: a screen with 3 tools and two child screens holding 2 and 4 gives 9.
        int count = screen.getToolCount();
        for (Iterator i = screen.iterateScreens(); i.hasNext(); )
            count += toolCount((ScreenModel)i.next());
        return count;
    }

    // selection
    public ArrayList getSelectedToolList() { return selection.getSelectedToolList(); }
    public Iterator getSelectedToolListIterator() { return selection.iterator(); }
    public int getSelectedToolCount() { return selection.getSelectedToolCount(); }
    public boolean selectedToolListIsEmpty() { return selection.isEmpty(); }
    public void selectTool(AbstractToolModel tool) { selection.selectTool(tool); }
    public void deSelectTool(AbstractToolModel tool) { selection.deSelectTool(tool); }
    public void deSelectAllTools() { selection.deSelectAllTools(); }

    public void notifySelectionChange(AbstractToolModel tool, boolean selected)
    {
        // One call fires either onSelectTool or onDeSelectTool on every listener, chosen by
        // selected.
        for (Iterator i = new ArrayList(selectionListeners).iterator(); i.hasNext(); )
        {
            ToolSelectionListener l = (ToolSelectionListener)i.next();
            if (selected)
                l.onSelectTool(tool);
            else
                l.onDeSelectTool(tool);
        }
    }

    /** A screen, not in the tree, holding copies of the selected tools (for the clipboard). */
    public ScreenModel proxySelectedTools()
    {
        // The proxy is a new unparented screen named and sized like this one; each selected tool
        // is added as a clone, so the originals stay on this screen.
        ScreenModel proxy = new ScreenModel(getScreenName(), context);
        proxy.setScreenSize(getScreenSize());
        for (Iterator i = selection.iterator(); i.hasNext(); )
        {
            try
            {
                proxy.add((AbstractToolModel)((AbstractToolModel)i.next()).clone());
            }
            catch (CloneNotSupportedException e)
            {
                // A tool that cannot be cloned is logged and left out; the rest are still copied.
                com.dormelio.util.Debug.exception(this, "proxySelectedTools", e, true);
            }
        }
        return proxy;
    }

    public DisplayModel getToolTreeModel() { return toolTreeModel; }
    public void setToolTreeModel(DisplayModel model) { toolTreeModel = model; }

    public Object clone() throws CloneNotSupportedException
    {
        // Each per-instance list, listener set, selection manager, attribute and ACL term is
        // replaced below, so the copy shares none of them with this screen.
        ScreenModel screen = (ScreenModel)super.clone();
        // The copy gets no object id, no parent and no display peer, so it starts outside the tree
        // with no identity of its own.
        screen.setObjectID(null);
        screen.parent = null;
        screen.setDisplayPeer(null);
        screen.screenList = new NodeList(screen);
        screen.toolList = new NodeList(screen);
        screen.childList = screen.screenList;
        screen.attributeList = new ArrayList(2);
        screen.aclListeners = new ArrayList(2);
        screen.selectionListeners = new ArrayList(2);
        screen.uiListeners = new ArrayList(2);
        screen.selection = new SelectionManager(context, screen);
        // Fresh attributes start at the default size, so name and size are then copied from this
        // screen; the name is set locally, so cloning announces nothing.
        screen.registerAttributes();
        screen.setScreenNameLocal(getScreenName());
        screen.setScreenSize(getScreenSize());
        // New terms are built rather than copied, so their callbacks fire on the copy's listeners,
        // not on this screen's.
        screen.establishACLs();
        // Tools are copied before child screens, and each child's clone copies its own children in
        // turn.
        for (Iterator i = iterateTools(); i.hasNext(); )
            screen.add((WBNode)((WBNode)i.next()).clone());
        for (Iterator i = iterateScreens(); i.hasNext(); )
            screen.add((WBNode)((WBNode)i.next()).clone());
        return screen;
    }

    public boolean validate()
    {
        // Valid when the name attribute holds a name; size and children are not checked.
        return getScreenName() != null;
    }

    /** Sorts screen groups by name. */
    public int compareTo(ScreenModel other)
    {
        // Case-insensitive, so alpha sorts before Beta, and it throws if either name is null;
        // Comparable sorting calls compareTo(Object), which orders by id instead.
        return getScreenName().compareToIgnoreCase(other.getScreenName());
    }
}
