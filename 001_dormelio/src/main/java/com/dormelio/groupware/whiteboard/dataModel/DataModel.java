/*
 * Holds the whiteboard's tree of screen groups and builds its one default group with that group's
 * access rules. initializeScreenGroups must run first, because it creates the ScreenGroups
 * container that the lookup, add and remove methods use. A client gets a private root whose rights
 * centre on the group creator; any other side gets a public root whose create and delete rights
 * are defined by the chair. Groups are added and removed under this object's lock, the data
 * exporter is updated, and registered DataModelListeners are told in the order they were added. It
 * also listens for deletes so that a deleted tool is deselected on its screen.
 */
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
 * DataModel   -  Main interface to screens, groups, and tools contained within whiteboard for
 * display and interaction.
 *
 */
public class DataModel implements DeleteListener
{
   static final int MODEL_DEFAULT_SIZE = 5;

   /**
    * Static, and every constructor replaces it with a context-based I18n, so the most recently
    * built DataModel decides the strings for all instances.
    */
   static I18n i18n = new I18n(new Object(){});

   /**
    * Stays null until initializeScreenGroups runs; getRoot returns it as is, and getPublicScreens
    * and getGroupRoot dereference it.
    */
   ScreenGroups screenGroups  = null;

   // the view for the tree
   DisplayModel displayModel  = null;

   /**
    * Only one of these two is set by initializeScreenGroups, depending on context.isClient(); the
    * other stays null.
    */
   ScreenRoot privateRoot = null;
   ScreenRoot publicRoot  = null;

   /**
    * A plain ArrayList with no duplicate check: a listener added twice is told twice, and each
    * remove drops one occurrence.
    */
   ArrayList listenerList = new ArrayList(1);

   WhiteboardContext context  = null;

    /**
    * constructor for DataModel
    */
   public DataModel(WhiteboardContext context)
   {
      super();
      this.context = context;
      i18n = new I18n(context);
      // Registers for delete events, so onDelete receives the id of every deleted object.
      context.addDeleteListener(this);
   }

    /**
     *  initialize the screen group(s): a client gets the default private
     *  group, otherwise the default public group is created
     */
    public void initializeScreenGroups()
    {
        try
        {
            // Built before either root, because addScreenGroup adds the root to this container and
            // sets it as the root's parent.
            screenGroups = new ScreenGroups(context);
            if (context.isClient())
            {
                // create the default private group
                privateRoot = new ScreenRoot(i18n.getString("DataModel.DefaultWorkGroupName"),
                                             context);

                privateRoot.setTemplate(context);
                // The root is registered with the object manager and given its ACLs before
                // addScreenGroup hands it to the data exporter and the listeners.
                context.getObjectManager().setObjectInMap(privateRoot);
                setPrivateRootACLs(privateRoot);

                //Create a group, and add to model.
                addScreenGroup(privateRoot);

                // Creates the first screen inside the new root, with a name chosen by
                // nextScreenName.
                ActionUtilities.createScreen(ActionUtilities.nextScreenName(privateRoot),
                                             context, null, privateRoot,0,false);
                // The delegate is read only after createScreen, and it then gets the private
                // screen rules: visibility and create rights defined by the group creator.
                ScreenModel scrn =  privateRoot.getScreenDelegate();
                setPrivateScreenACLs(scrn);


                // private root and all contents are not deletable
                privateRoot.setDeletable(false);
                privateRoot.setScreenSize(0, 0);
            }
            else
            {
                // If we are not a client, then screens are created locally on the server.

                // create the default public group
                publicRoot = new ScreenRoot(i18n.getString("DataModel.DefaultClassGroupName"),
                                               context);

                publicRoot.setTemplate(context);
                context.getObjectManager().setObjectInMap(publicRoot);
                setPublicRootACLs(publicRoot);

                //Create a group, and add to model.
                addScreenGroup(publicRoot);

                ActionUtilities.createScreen(ActionUtilities.nextScreenName(publicRoot),
                                             context, null, publicRoot, 0, false);
                ScreenModel scrn =  publicRoot.getScreenDelegate();
                setPublicScreenACLs(scrn);

                publicRoot.setDeletable(false);
                publicRoot.setScreenSize(0, 0);
            }

        }
        catch (Exception ex)
        {
            // Any failure is logged and not rethrown, so the model may be left part-built, for
            // example with a root added but no screen.
            Debug.exception(this, "initializeScreenGroups", ex, true);
        }
    }

    public void setPublicRootACLs(ScreenRoot root)
    {
        // The screen-level rules run first because they clear "disribution", "edit background" and
        // "visible"; root-only entries added before this call would be wiped.
        setPublicScreenACLs(root);

        //Remove contents functionality!
        root.setEditable(false);

        // public root work group is not private
        root.setPrivate(false);

        // Distribution is allowed by default on the public root, where the private root sets it to
        // false.
        root.getACLTerm("disribution").setDefaultAllow(true);
        root.getACLTerm("edit background").addAcceptEntry(
                  new ACLEntry(context,
                               ACLEntry.ALL_CLIENTS,
                               ACLEntry.ALL_GROUPS,
                               null,
                               ACLEntry.CHAIR_ROLE)
                                                         );

        // visible - deny for everyone not in the current group...chair defines
        ACLTerm visibleACL = root.getACLTerm("visible");
        // Clients outside the current group are denied visibility, and the chair role is the
        // defining entry for this term.
        visibleACL.addDenyEntry(new ACLEntry(context,
                                             ACLEntry.ALL_CLIENTS,
                                             ACLEntry.NOT_CURRENT_GROUP,
                                             null,
                                             ACLEntry.ALL_ROLES)
                                );

        visibleACL.addDefiningEntry(new ACLEntry(context,
                                                 ACLEntry.ALL_CLIENTS,
                                                 ACLEntry.ALL_GROUPS,
                                                 null,
                                                 ACLEntry.CHAIR_ROLE));

        // Called last, after every term has been filled in.
        root.setRootACLs();
    }

    public void setPublicScreenACLs(ScreenModel scrn)
    {
        // Each term is emptied before entries are added. Only create and delete get new entries:
        // deny all roles, with the chair as the defining entry.
        clearACL(scrn, "accessible");
        clearACL(scrn, "copy");

        ACLTerm createACL = clearACL(scrn, "create");
        createACL.addDenyEntry(
                  new ACLEntry(context,
                               ACLEntry.ALL_CLIENTS,
                               ACLEntry.ALL_GROUPS,
                               null,
                               ACLEntry.ALL_ROLES)
                              );
        createACL.addDefiningEntry( new ACLEntry(context,
                                                 ACLEntry.ALL_CLIENTS,
                                                 ACLEntry.ALL_GROUPS,
                                                 null,
                                                 ACLEntry.CHAIR_ROLE));


        ACLTerm deleteACL = clearACL(scrn, "delete");
        deleteACL.addDenyEntry( new ACLEntry(context,
                                             ACLEntry.ALL_CLIENTS,
                                             ACLEntry.ALL_GROUPS,
                                             null,
                                             ACLEntry.ALL_ROLES)
                               );

        deleteACL.addDefiningEntry(new ACLEntry(context,
                                                ACLEntry.ALL_CLIENTS,
                                                ACLEntry.ALL_GROUPS,
                                                null,
                                                ACLEntry.CHAIR_ROLE));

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
     * Returns the emptied term so callers can add entries to it; this assumes the screen has a
     * term with that exact name.
     */
    private ACLTerm clearACL(ScreenModel screen, String aclName)
    {
        ACLTerm aclTerm = screen.getACLTerm(aclName);
        aclTerm.clearAll();
        return aclTerm;
    }

    /**
     * Unlike the public root, no terms are cleared first, so these entries are added to whatever
     * the root's terms already hold.
     */
    public void setPrivateRootACLs(ScreenRoot root)
    {
        // private root work group isn't directly editable
        root.setEditable(false);

        root.setPrivate(true);

        // One entry object is shared by the "set access" and "edit background" terms; "accessible"
        // uses the ACLTerm.GROUP_CREATOR_ENTRY constant instead.
        ACLEntry groupCreator = new ACLEntry(context,
                                             ACLEntry.ALL_CLIENTS,
                                             ACLEntry.ALL_GROUPS,
                                             null,
                                             ACLEntry.GROUP_CREATOR_ROLE);

        root.getACLTerm("set access").addDefiningEntry(groupCreator);


        root.getACLTerm("disribution").setDefaultAllow(false);

        root.getACLTerm("edit background").addDefiningEntry(groupCreator);

        root.getACLTerm("accessible").addDefiningEntry(ACLTerm.GROUP_CREATOR_ENTRY);

        root.setRootACLs();
    }

    public void setPrivateScreenACLs(ScreenModel scrn)
    {
        ACLEntry groupCreator = new ACLEntry(context,
                                             ACLEntry.ALL_CLIENTS,
                                             ACLEntry.ALL_GROUPS,
                                             null,
                                             ACLEntry.GROUP_CREATOR_ROLE);

        // Visibility is defined by the group creator; create denies all roles, with the group
        // creator as the defining entry; the other terms are emptied.
        ACLTerm term = clearACL(scrn, "visible");
        term.addDefiningEntry(groupCreator);

        ACLTerm createACL = clearACL(scrn, "create");
        createACL.addDenyEntry(
                new ACLEntry(context,
                             ACLEntry.ALL_CLIENTS,
                             ACLEntry.ALL_GROUPS,
                             null,
                             ACLEntry.ALL_ROLES));
        createACL.addDefiningEntry(
                new ACLEntry(context,
                             ACLEntry.ALL_CLIENTS,
                             ACLEntry.ALL_GROUPS,
                             null,
                             ACLEntry.GROUP_CREATOR_ROLE));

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
     *  onDelete - take action on any tool delete, so if we are currently
     *  editing that tool, cancel it.
     */
    public void onDelete(Long id)
    {

        RegisteredTemplate template = null;
        try
        {
            template = ((RegisteredTemplate) context.getObjectManager().getObjectFromMap(id));
        }
        catch(Exception ex)
        {
            // A failed lookup is logged and the event ignored.
            Debug.exception(this,"onDelete",ex,true);
            return;
        }
        // A null lookup result fails instanceof, so an id that maps to nothing is ignored, and so
        // are deleted objects that are not tools.
        if (template instanceof AbstractToolModel)
        {
            ScreenModel screen = ((AbstractToolModel)template).findScreenParent();
            // A tool not under any screen has no selection to cancel.
            if (screen != null)
            {
                screen.deSelectTool((AbstractToolModel)template);
            }
        }
    }

    public WBNode getRoot()
    {
        return screenGroups;
    }

    /**
     * Messaged when the user has altered the value for the item identified
     * by <code>path</code> to <code>newValue</code>.
     */
    public void valueForPathChanged(TreePath path, Object newValue)
    {
        // We only provide editing for ScreenModel objects, not the headers.
        Object obj = ((DisplayNode)path.getLastPathComponent()).getUserObject();

        // Only screens are renamed. A non-String value is ignored, and so is any screen that is
        // not editable, which includes both default roots because their ACL setup calls
        // setEditable(false).
        if (obj instanceof ScreenModel)
        {
            ScreenModel screen = (ScreenModel)obj;
            if (newValue instanceof String && screen.isEditable())
            {
              screen.setScreenNameLocal((String)newValue);
            }
        }
    }



    public ScreenRoot getPrivateScreens()
    {
        return privateRoot;
    }

    public ScreenRoot getPublicScreens()
    {
        // On a client publicRoot is null, so the groups are scanned for a root that is neither
        // private nor deletable. Those are the same markers the server puts on its public root
        // (setPrivate(false), setDeletable(false)). The first match is returned, or null if none
        // matches.
        if (publicRoot != null) return publicRoot;
        //iterate through all groups to find one that is public
        for(Iterator iter = screenGroups.iterateScreens(); iter.hasNext();)
        {
            ScreenModel screen = ((ScreenModel)iter.next());
            if (!screen.isPrivate() && screen instanceof ScreenRoot && !screen.canDelete())
                return (ScreenRoot)screen;
        }

        return null;
    }

    public ScreenRoot getGroupRoot(Short groupId)
    {
        // groupId must not be null. NULL_GROUP maps straight to the publicRoot field, which is
        // null on a client; otherwise the first root whose group id equals the short value wins.
        if (groupId.equals(ACLEntry.NULL_GROUP)) return publicRoot;

        for(Iterator iter = screenGroups.iterateScreens(); iter.hasNext();)
        {
           // The cast assumes every element that iterateScreens yields is a ScreenRoot.
           ScreenRoot root = (ScreenRoot)iter.next();
           if (root.getGroupID() == groupId.shortValue()) return root;
        }
        return null;
    }

    public void addDataModelListener(DataModelListener l)
    {
        listenerList.add(l);
    }

    public void removeDataModelListener(DataModelListener l)
    {
        listenerList.remove(l);
    }

    public void fireNodeAdded(
        final WBNode addedNode
        , final WBNode parentNode)
    {
        // Iterates the live list, so a listener that adds or removes listeners during this
        // callback makes the ArrayList iterator throw ConcurrentModificationException.
        Iterator iter = listenerList.iterator();
        while (iter.hasNext())
        {
            DataModelListener listener = (DataModelListener)iter.next();
            listener.nodeAdded(addedNode, parentNode);
        }
    }

    public void fireNodeRemoved(
        final WBNode removedNode
        , final int removedIndex
        , final WBNode parentNode)
    {
        Iterator iter = listenerList.iterator();
        while (iter.hasNext())
        {
            DataModelListener listener = (DataModelListener)iter.next();
            listener.nodeRemoved(removedNode, removedIndex, parentNode);
        }
    }
     /**
     * Adds to the screen groups elements in the model
     * @param model - model to be added
     */
   public void addScreenGroup(final ScreenRoot model)
   {
      // The debug lock tracing surrounds the synchronized block, so it records entering and
      // leaving this object's monitor.
      Debug.lockEnter(this, "DataModel.addScreenGroup", "DataModel", context.getDataModel());
      synchronized (this)
      {
         // The node is added, marked in conference and parented before the exporter and listeners
         // see it, so they get a fully attached group.
         screenGroups.add(model);
         model.setInConference(true);
         model.setParent(screenGroups);

         // add to data exporter
         context.getDataExporter().addToConference(model);

         fireNodeAdded(model, screenGroups);
      }
      Debug.lockLeave(this, "DataModel.addScreenGroup", "DataModel", context.getDataModel());
   }


     /**
     * remove a screen group from the groups in the screen group
     * @param model
     */
   public void removeScreenGroup(final ScreenRoot model)
   {
      Debug.lockEnter(this, "DataModel.removeScreenGroup", "DataModel", context.getDataModel());
      synchronized (this)
      {
   			// remove from data exporter
         context.getDataExporter().removeFromConference(model);

         // The tree node is removed only when a display model has been set and the group has a
         // display peer.
         if (displayModel != null && model.getDisplayPeer() != null)
         {
            displayModel.removeNodeFromParent(model.getDisplayPeer());
         }

         // The index is read before removal, so listeners get the position the group held; after
         // remove it is no longer in the container.
         int index = screenGroups.getIndex(model);

         screenGroups.remove(model);
         // Detached from parent and peer only after the display node is gone, so
         // removeNodeFromParent still gets the peer.
         model.setParent(null);
         model.removePeer();

         fireNodeRemoved(model, index, screenGroups);
      }
      Debug.lockLeave(this, "DataModel.removeScreenGroup", "DataModel", context.getDataModel());
   }

   /**
    * @return display model associated with this model
    */
   public DisplayModel getDisplayModel()
   {
      return displayModel;
   }

   /**
    *
    * @param displayModel set the display model for the data model.
    */
   public void setDisplayModel(DisplayModel displayModel)
   {
      // Null is ignored, so once a display model is set it cannot be cleared through this method.
      if (displayModel ==  null)
         return;
      this.displayModel = displayModel;
   }

  
    /**
     * remove a screen model from the list
     * of screens in the screen group
     */
   public void removeScreenModel(final ScreenModel model)
   {
      Debug.lockEnter(this, "DataModel.removeScreenModel", "DataModel", context.getDataModel());
      synchronized (this)
      {
         // The model must have a parent. Unlike removeScreenGroup, this does not update the
         // exporter or the display, and it does not notify listeners.
         model.getParent().remove(model);
      }
      Debug.lockLeave(this, "DataModel.removeScreenModel", "DataModel", context.getDataModel());
   }

}
