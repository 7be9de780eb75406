package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

import javax.swing.Icon;

/**
 * Top level container node holding the ScreenRoot of each screen hierarchy.
 */
public class ScreenGroups
   extends WBNode
{
   WhiteboardContext context = null;

   public ScreenGroups(WhiteboardContext context)
   {
      super(context);

      this.context = context;

      // This node is the root container: the child list and the screen list are one list, and the
      // node registers itself on creation.
      nodeIsContainer = true;
      screenList = new NodeList(this);
      childList = screenList;
      context.getObjectManager().setObjectInMap(this);
   }

   /**
    * Add a ScreenRoot as a child of this group.  Adding at a particular position
    * doesn't make sense to screen groups.
    * @param index
    * @param element
    */
   public void add(int index, WBNode element)
   {
      // Anything that is not a ScreenRoot is silently dropped. The index is ignored, and roots are
      // always appended.
      if (! (element instanceof ScreenRoot))
         return;

      screenList.add(element);
      // The parent must be set before createPeer, because ScreenRoot.createPeer returns early when
      // it has no parent.
      element.setParent(this);
      ((ScreenRoot)element).createPeer();

      context.getDataModel().fireNodeAdded(element, this);
   }

   /**
    * Add a new node to the node.  At this level, only screenRoots count.
    */
   public void add(WBNode o)
   {
      add(-1, o);
   }

   /**
    * Add a node; the position relative to the other node is ignored.
    */
   public void add(WBNode newNode, Object oldNode)
   {
      add(newNode);
   }

   /**
    * Insert a child node at the appropriate index.  Involves setting the
    * appropriate parent and notifiying the implied displayModel.
    */
   public void insert(WBNode node, int childIndex)
   {
      if (node instanceof ScreenModel)
      {
         ScreenModel screen = (ScreenModel)node;
         // A screen without an object id is registered first, so it has an id before it is added.
         // add then keeps it only if it is a ScreenRoot.
         if (screen.getObjectID() == null)
         {
            context.getObjectManager().setObjectInMap(screen);
         }

         add(childIndex, screen);
      }
   }

   /**
    * Remove the node from this node and from the displayModel.
    */
   public void remove(WBNode node)
   {
      screenList.remove(node);
      node.setParent(null);
      node.removePeer();
      context.fireDeletion(node.getObjectID());
   }

   public Icon getIcon()
   {
      return (null);
   }

   public String getDisplayName()
   {
      return toString();
   }

   public String toString()
   {
      return ("ScreenGroup");
   }

   /**
    * As the top of the hierarchy this node has no parent and no display peer. setParent,
    * createPeer and removePeer all throw.
    */
   public WBNode getParent()
   {
      return (null);
   }

   public void setParent(WBNode node)
   {
      throw new RuntimeException("ScreenGroups(setParent): should not be called");
   }

   public boolean getAllowsChildren()
   {
      return (true);
   }

   public boolean isLeaf()
   {
      return (getChildCount() == 0);
   }

   public void createPeer()
   {
      throw new RuntimeException("ScreenGroups do not create peers");
   }

   public void removePeer()
   {
      throw new RuntimeException("ScreenGroups do not remove peers");
   }
}
