package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.listeners.DeleteListener;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.tree.TreePath;

/**
 * Data model for the entire whiteboard component.
 */
public class DataModel implements DeleteListener
{
    /**
     * Replaced by every constructor, so all DataModel instances share the i18n of the most
     * recently built context.
     */
    static final int MODEL_DEFAULT_SIZE = 5;
    
    static I18n i18n = new I18n(new Object(){});

    ScreenGroups screenGroups = null;
    DisplayModel displayModel = null;
    ScreenRoot privateRoot = null;
    ScreenRoot publicRoot = null;
    ArrayList listenerList = new ArrayList(1);
    WhiteboardContext context = null;
    
    /**
     * Constructor for the Data Model
     * 
     * @param context whiteboard context
     */
    public DataModel(WhiteboardContext context)
    {
        // Registering as a delete listener is what makes onDelete run when objects are deleted in
        // this context.
        this.context = context;
        i18n = new I18n(context);
        context.addDeleteListener(this);
    }
    
    /** intialize top level structure of the data model */
    public void initializeScreenGroups()
    {
        try
        {
            screenGroups = new ScreenGroups(context);

            if (context.isClient())
            {
                privateRoot = 
                    new ScreenRoot(i18n.getString("DataModel.DefaultWorkGroupName"), context);
                privateRoot.setTemplate(context);
                context.getObjectManager().setObjectInMap(privateRoot);
                setPrivateRootACLs(privateRoot);
                addScreenGroup(privateRoot);
                // Screen ACLs are applied only after the first screen has been created and the
                // delegate fetched.
                ActionUtilities.createScreen(
                    ActionUtilities.nextScreenName(privateRoot),
                    context,
                    null,
                    privateRoot,
                    0,
                    false);
                ScreenModel scrn = privateRoot.getScreenDelegate();
                setPrivateScreenACLs(scrn);
                // getPublicScreens relies on the public root being a non-private ScreenRoot that
                // cannot be deleted. The private root is made non-deletable in the same way.
                privateRoot.setDeletable(false);
                privateRoot.setScreenSize(0,0);
            }
            else
            {
                publicRoot = 
                	new ScreenRoot(i18n.getString("DataModel.DefaultClassGroupName"), context);
                publicRoot.setTemplate(context);
                context.getObjectManager().setObjectInMap(publicRoot);
                setPublicRootACLs(publicRoot);
                addScreenGroup(publicRoot);
                ActionUtilities.createScreen(
                    ActionUtilities.nextScreenName(publicRoot),
                    context,
                    null,
                    publicRoot,
                    0,
                    false);
                ScreenModel scrn = publicRoot.getScreenDelegate();
                setPublicScreenACLs(scrn);
                publicRoot.setDeletable(false);
                publicRoot.setScreenSize(0,0);
            }
        }
        catch (Exception ex)
        { Debug.exception(this, "initializeScreenGroups", ex, true); }
    }
    
    /**
     * setPublicScreenACLs clears every term, so the root-only entries below must be added after it
     * or they would be wiped.
     */
    public void setPublicRootACLs(ScreenRoot root)
    {
        // Start from the public screen ACLs.
        setPublicScreenACLs(root);
        // Public root is not editable...
        root.setEditable(false);
        // ...and is public.
        root.setPrivate(false);
        // Distribution is allowed by default.
        root.getACLTerm("disribution").setDefaultAllow(true);
        // The chair may edit the background.
        root.getACLTerm("edit background").addAcceptEntry(
            new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE));
        // Hidden from clients outside the current group; the chair defines visibility.
        ACLEntry visibleEntry = 
            new ACLEntry(context, 
                ACLEntry.ALL_CLIENTS, 
                ACLEntry.NOT_CURRENT_GROUP, 
                null, 
                ACLEntry.ALL_ROLES);
        ACLTerm visibleACL = root.getACLTerm("visible");
        visibleACL.addDenyEntry(visibleEntry);
        visibleACL.addDefiningEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE));
        // Called only after every term has been set up.
        root.setRootACLs();
    }

    /**
     * Create and delete deny all roles and are defined by the chair. Every other listed term is
     * emptied, so calling this again resets the screen to these rules.
     */
    public void setPublicScreenACLs(ScreenModel scrn)
    {
        clearACL(scrn, "accessible");
        clearACL(scrn, "copy");
        // Only the chair may create or delete.
        ACLTerm createACL = clearACL(scrn, "create");
        createACL.addDenyEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.ALL_ROLES));
        createACL.addDefiningEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE));
        ACLTerm deleteACL = clearACL(scrn, "delete");
        deleteACL.addDenyEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.ALL_ROLES));
        deleteACL.addDefiningEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE));
        clearACL(scrn, "delete others' tools");
        clearACL(scrn, "delete own tools");
        clearACL(scrn, "disribution");
        clearACL(scrn, "edit background");
        clearACL(scrn, "print");
        clearACL(scrn, "save");
        clearACL(scrn, "set access");
        clearACL(scrn, "visible");

        scrn.setScreenACLs();
    }

    /**
     * Returns the emptied term so callers can add entries to it straight away.
     */
    private ACLTerm clearACL(ScreenModel screen, String aclName)
    {
        ACLTerm aclTerm = screen.getACLTerm(aclName);
        aclTerm.clearAll();
        return aclTerm;
    }

    /**
     * Unlike the public root, no term is cleared first, so these entries are added to whatever the
     * terms already hold. The same groupCreator entry is shared by two terms.
     */
    public void setPrivateRootACLs(ScreenRoot root)
    {
        root.setEditable(false);
        root.setPrivate(true);
        ACLEntry groupCreator = new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.GROUP_CREATOR_ROLE);
        root.getACLTerm("set access").addDefiningEntry(groupCreator);
        root.getACLTerm("disribution").setDefaultAllow(false);
        root.getACLTerm("edit background").addDefiningEntry(groupCreator);
        root.getACLTerm("accessible").addDefiningEntry(ACLTerm.GROUP_CREATOR_ENTRY);
        root.setRootACLs();
    }

    /**
     * Visible and create are defined by the group creator, and create is denied to every other
     * role. The remaining terms are emptied.
     */
    public void setPrivateScreenACLs(ScreenModel scrn)
    {
        ACLEntry groupCreator = new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.GROUP_CREATOR_ROLE);
        ACLTerm term = clearACL(scrn, "visible");
        term.addDefiningEntry(groupCreator);
        // Only the group creator may create.
        ACLTerm createACL = clearACL(scrn, "create");
        createACL.addDenyEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.ALL_ROLES));
        createACL.addDefiningEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.GROUP_CREATOR_ROLE));
        clearACL(scrn, "accessible");
        clearACL(scrn, "copy");
        clearACL(scrn, "delete others' tools");
        clearACL(scrn, "delete own tools");
        clearACL(scrn, "disribution");
        clearACL(scrn, "edit background");
        clearACL(scrn, "print");
        clearACL(scrn, "save");
        clearACL(scrn, "set access");
        scrn.setScreenACLs();
    }

    /**
     * Remove a deleted tool from its screen's selection.
     * 
     * @param id Object id of the deleted object.
     */
    public void onDelete(Long id)
    {
        RegisteredTemplate node = null;
        try
        {
            node = (RegisteredTemplate)context.getObjectManager().getObjectFromMap(id);
        }
        catch (Exception ex)
        { 
            Debug.exception(this, "onDelete", ex, true); 
            return;
        }
        if (node instanceof AbstractToolModel)
        {
            ScreenModel screen = ((AbstractToolModel)node).findScreenParent();
            if (screen != null)
            {
                screen.deSelectTool((AbstractToolModel)node);
            }
        }
    }

    /** get the root node of this data model */
    public WBNode getRoot()
    {
        return screenGroups;
    }

    /**
    * Used by the GUI tree to notify the model that a user has requested
    * a name change (or some other value change)
    * 
    * @param path Tree path
    * @param newValue New value for the tree node
    */
   public void valueForPathChanged(TreePath path, Object newValue)
   {
       // The last path component must be a DisplayNode. Only a String value applied to an editable
       // screen renames it, and roots are set non-editable, so root names never change here.
       DisplayNode displayNode = (DisplayNode)path.getLastPathComponent();
       Object obj = displayNode.getUserObject();

       if (obj instanceof ScreenModel)
       {
           ScreenModel screen = (ScreenModel)obj;

           if (newValue instanceof String &&
               screen.isEditable())
           {
               screen.setScreenNameLocal((String)newValue);
           }
       }
   }


    /**
     * Get the private screen group model.
     * 
     * @return Private screen group model object or null if the private screen does not exist.
     */
    public ScreenRoot getPrivateScreens()
    {
       // Set only on a client, so this is null otherwise.
       return privateRoot;
    }


    /**
     * Get the public screen group model.
     * 
     * @return Public screen group model object or null if the public screen does not exist.
     */
    public ScreenRoot getPublicScreens()
    {
        // On a client publicRoot is never set, so the public root is looked for among the
        // top-level groups.
        if (publicRoot != null)
        {
            return publicRoot;
        }
        for (Iterator iter = screenGroups.iterateScreens(); iter.hasNext(); )
        {
            ScreenModel screen = (ScreenModel)iter.next();
            if (!screen.isPrivate() && screen instanceof ScreenRoot && !screen.canDelete())
            {
                return (ScreenRoot)screen;
            }
        }
        return null;
    }

    /**
     * Get the screen group model with the specified group ID.
     * 
     * @return Screen group model object or null if group ID is not known to this conference.
     */
    public ScreenRoot getGroupRoot(Short groupId)
    {
        // groupId must not be null. NULL_GROUP maps to the publicRoot field, which is null on a
        // client.
        if (groupId.equals(ACLEntry.NULL_GROUP))
        {
            return publicRoot;
        }
        for (Iterator iter = screenGroups.iterateScreens(); iter.hasNext(); )
        {
            // Every top-level child is assumed to be a ScreenRoot.
            ScreenRoot root = (ScreenRoot)iter.next();
            if (root.getGroupID() == groupId.shortValue())
            {
               return root;
            }
        }
        return null;
    }


    /**
     * Add the specified model listener
     * 
     * @param l model listener to add
     */
    public void addDataModelListener(DataModelListener l)
    {
        // Listeners are not de-duplicated: adding one twice makes it receive each event twice, and
        // remove takes out one occurrence.
        listenerList.add(l);
    }

    /**
     * Remove the specified model listener
     * 
     * @param l model listener to remove
     */
    public void removeDataModelListener(DataModelListener l)
    {
        listenerList.remove(l);
    }

    /**
     * Fire a 'node added' event for the specified node and parent
     * 
     * @param addedNode Node that has been added
     * @param parentNode Parent node
     */
    public void fireNodeAdded(WBNode addedNode, WBNode parentNode)
    {
        // Listeners are called in registration order on the caller's thread. When called from
        // addScreenGroup or removeScreenGroup, the DataModel lock is held.
        for (Iterator iter = listenerList.iterator(); iter.hasNext(); )
        {
            DataModelListener listener = (DataModelListener)iter.next();
            listener.nodeAdded(addedNode, parentNode);
        }
    }

    /**
     * Fire a 'node removed' event for the specified node and parent
     * 
     * @param removedNode Node that has been removed
     * @param removedIndex parent based index of the child being removed
     * @param parentNode Parent node
     */
    public void fireNodeRemoved(WBNode removedNode, int removedIndex, WBNode parentNode)
    {
        for (Iterator iter = listenerList.iterator(); iter.hasNext(); )
        {
            DataModelListener listener = (DataModelListener)iter.next();
            listener.nodeRemoved(removedNode, removedIndex, parentNode);
        }
    }
    /**
     * Add a screen group to the data model. This will cause the Data Model to fire a new node
     * added event.
     * 
     * @param model Model to add to the screen groups
     */
    public void addScreenGroup(ScreenRoot model)
    {
        // The debug lock trace brackets the synchronized block so lock use is logged around it.
        Debug.lockEnter(this, "DataModel.addScreenGroup", "DataModel",
            context.getDataModel());
        synchronized(this)
        {
            // The group is linked into the tree and exported before listeners hear of it, so they
            // see a fully attached node.
            screenGroups.add(model);
            model.setInConference(true);
            model.setParent(screenGroups);
            context.getDataExporter().addToConference(model);
            fireNodeAdded(model, screenGroups);
        }
        Debug.lockLeave(this, "DataModel.addScreenGroup", "DataModel",
            context.getDataModel());
    }

    /**
     * Remove a screen group from the data model. This will cause the Data Model to fire a
     * node removed event.
     * 
     * @param model Model to remove from the screen groups list
     */
    public void removeScreenGroup(ScreenRoot model)
    {
        Debug.lockEnter(this, "DataModel.removeScreenGroup", "DataModel",
            context.getDataModel());
        synchronized(this)
        {
            // The index is taken before remove(), because fireNodeRemoved needs the child's old
            // position, which getIndex can no longer give afterwards.
            context.getDataExporter().removeFromConference(model);
            // The display node is removed while the peer is still attached; removePeer below
            // detaches it.
            if (displayModel != null && model.getDisplayPeer() != null)
            {
                displayModel.removeNodeFromParent(model.getDisplayPeer());
            }
            int index = screenGroups.getIndex(model);
            screenGroups.remove(model);
            model.setParent(null);
            model.removePeer();
            fireNodeRemoved(model, index, screenGroups);
        }
        Debug.lockLeave(this, "DataModel.removeScreenGroup", "DataModel",
            context.getDataModel());
    }

    /**
     * get the display model
     * 
     * @return display model
     */
    public DisplayModel getDisplayModel()
    {
        return displayModel;
    }
    
    /**
     * Set the display model; a null model is ignored.
     * 
     * @param displayModel new display model
     */
    public void setDisplayModel(DisplayModel displayModel)
    {
        // Once a display model is set it cannot be cleared through this method.
        if (displayModel == null)
        {
            return;
        }
        this.displayModel = displayModel;
    }
    
    /**
     * remove <code>model</code> from its parent
     */
    public void removeScreenModel(ScreenModel model)
    {
       // The model must have a parent. Unlike removeScreenGroup, no listener event is fired here.
       Debug.lockEnter(this, "DataModel.removeScreenModel", "DataModel",
            context.getDataModel());
       synchronized(this)
       {
           model.getParent().remove(model);
       }
       Debug.lockLeave(this, "DataModel.removeScreenModel", "DataModel",
            context.getDataModel());
    }

}
