package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.ScreenName;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.util.Enumeration;

import javax.swing.Icon;

/** A node that is used at the root of each hierarchically independant set of
 *  screens.  This ScreenRoot node holds all the objects that are actual nodes
 *  within a hierarchy.  Because its the parent of these nodes, it needs to
 *  know about a few of their attributes.  The groupId is written out with the
 *  object's stream contents.  It also has a nextScreenSequence counter used
 *  to number the screens within a group.
 */
public class ScreenRoot
   extends ScreenModel
   implements Cloneable
{
   static I18n i18n = new I18n(new Object() { });

   // Different hierarchies are identified by the root node.  It is a 16 bit
   //  value, so just declare it to be short in this code.
   short groupId = 0;

   /**
    * Sequence numbers handed to screens in this group start at 1. The counter is stored as a short
    * on the stream.
    */
   short nextScreenSequence = 1;

   public ScreenRoot(WhiteboardContext context)
   {
      this(context, "ScreenRoot");
   }

   public ScreenRoot(final String screenName, WhiteboardContext context)
   {
      this(context);

      setScreenNameLocal(screenName);
   }

   /** ScreenRoot constructor.
    * @param templateName String The name of the registered template class.
    */
   public ScreenRoot(WhiteboardContext context, String templateName)
   {
      super(context, templateName);

      registerIfClass("ScreenRoot");

      // Screen size (0,0) is invalid and indicts this is not a screen.
      this.setScreenSize(0,0);

      // The root ACLs start from the screen ACLs. The chair may then delete, and the accessibility
      // ACL gets deny entries for the not-accessible and recorder terms.
      setRootACLs();
   }

   public void setRootACLs()
   {
      setScreenACLs();
      deleteACL.addAcceptEntry(ACLTerm.CHAIR_ENTRY);
      accessibleACL.addDenyEntry(ACLTerm.NOT_ACCESSIBLE_ENTRY);
      accessibleACL.addDenyEntry(ACLTerm.RECORDER_ENTRY);
   }

   /**
    * Create a ScreenRoot and read its contents from the stream.
    */
   public ScreenRoot(WhiteboardContext context, WBInputStream istr)
   {
      this(context);
      try
      {
         streamToObject(istr);
      }
      catch (Exception e)
      {  // should never happen
         Debug.exception(this, "ScreenRoot", e, true);
         throw new RuntimeException(e);
      }
   }

   /** Return a clone of this template.
    * @return Object
    * @exception CloneNotSupportedException
    */
   public Object clone()
      throws CloneNotSupportedException
   {
      ScreenRoot screenRoot = (ScreenRoot)super.clone();
      // The clone registers under ScreenRoot just as the constructors do.
      screenRoot.registerIfClass("ScreenRoot");

      return screenRoot;
   }

   protected void registerAttributes()
   {
      super.registerAttributes();
   }

   /**
    * A root is not a screen, so its size always stays (0,0).
    */
   public void setScreenSize(Dimension size)
   {
      setScreenSize(0, 0);
   }

   /** A root is not a screen, so its size always stays (0,0).
    * @param width int
    * @param height int
    */
   public void setScreenSize(int width, int height)
   {
      super.setScreenSize(0, 0);
   }

   /** Return the child ScreenModel ignoring any proxies as children.
    * @return ScreenModel
    */
   public ScreenModel getScreenDelegate()
   {
      // Falls back to the root itself when there are no children or when the first child is still
      // a proxy.
      return getChildCount() == 0 || getChildAt(0) instanceof WBNodeProxy
             ? this : (ScreenModel)getChildAt(0);
   }

   /** Override ScreenModel.setScreenName to make sure the peer is updated if necessary.
    * @param name String
    */
   public void setScreenName(String name)
   {
      // The peer is rebuilt only if one already existed, because a rename can change the root's
      // sorted position among its siblings.
      boolean oldPeer = getDisplayPeer() != null;
      super.setScreenName(name);
      if (oldPeer)
         createPeer();
   }

   /** Permit screen attributes to be processed.
    * @param attribute AbstractAttribute
    */
   public void onAttributeChange(AbstractAttribute attribute)
   {
      super.onAttributeChange(attribute);
      // A rename that arrives as an attribute change rebuilds the peer in the same way.
      if (attribute instanceof ScreenName && getDisplayPeer() != null)
         createPeer();
   }

   /** Return the next screen number for the group and increment the count.
    * @return int
    */
   public int getNextScreenSequence()
   {
      // Returns the current value, then increments it, so the first call returns 1. The short
      // wraps to -32768 after 32767.
      return nextScreenSequence++;
   }

   /** Construct a display peer from this template.  Due to possible screen
    *  name changes also potentially affecting sorted order, this method must
    *  remove the old nodes from the DisplayModel and insert the new nodes in
    *  the proper sorted location.
    */
   public void createPeer()
   {
      // Without a parent there is no place for the root in the display tree.
      if (getParent() == null)
         return;

      DisplayNode parentDisplayNode = getParent().getDisplayPeer();

      // If the parent does not have a peer, we can't have a peer either.
      if (parentDisplayNode != null && (isVisible() || canSetAccess()))
      {
         // Find the parent model for constructing the new peers.
         DisplayModel target = parentDisplayNode.getDisplayModel();

         ViewerExpansions expansions = null;

         // If we have a peer already, then we'll need to make sure that we
         //  get moved to the proper location in the sorted order of the peers.
         if (getDisplayPeer() == null)
            setDisplayPeer(new DisplayNode(this));
         else
         {
            // Remember what parts of our subtree are expanded, we have to
            //  remove the top level peer.
            expansions = new ViewerExpansions(getDisplayPeer());
            // The same DisplayNode is reused. Detaching it and inserting it again is how it moves
            // to its new sorted position.
            target.removeNodeFromParent(getDisplayPeer());
         }

         // Try to update the peer with the correct insert location.
         insertGroupInDisplay(target);

         // To create the child peers, we want to just do the entire set of
         //  children.
         createChildPeers(iterateScreens());

         // Restore the old expansion state.  If we know about it.
         if (expansions != null)
            expansions.applyExpansions();
      }
   }

   /** Insert this node into the properly sorted location for its parent in the
    *  DisplayModel, if we can determine where that is.
    * @param target DisplayModel
    */
   void insertGroupInDisplay(DisplayModel target)
   {
      // The loop increment runs only when the loop continues, so insertionPoint ends at the first
      // sibling that compares greater, or at the child count. Equal roots go after the existing
      // ones. Example: greater than two siblings and less than the third gives 2. Every child's
      // user object must be a ScreenRoot.
      if (target != null)
      {
         // Find the right spot for the new group.
         int insertionPoint = 0;
         DisplayNode parent = target.getDisplayRoot();
         for (Enumeration e = parent.children(); e.hasMoreElements(); insertionPoint++)
         {
            DisplayNode testNode = (DisplayNode)e.nextElement();
            ScreenRoot testRoot = (ScreenRoot)testNode.getUserObject();

            // Done as soon as we find something bigger than we are, or we run
            //  off the end of the list.
            int comparison = compareTo(testRoot);
            if (comparison < 0)
               break;
         }

         // Insert the new group in the display.
         target.insertNodeInto(getDisplayPeer(), target.getDisplayRoot(), insertionPoint);
      }
   }

   /** Return the icon to use to represent this object.
    * @return Icon
    */
   public Icon getIcon()
   {
      return icon;
   }

   /** Return the name to display for this object.
    * @return String
    */
   public String getDisplayName()
   {
      return getScreenName();
   }

   /** Return a short to use as the group number of this screen hierarchy when
    *  sending the hierarchy over the wire.
    * @return short
    */
   public short getGroupID()
   {
      return groupId;
   }

   /** Set the short to use as the group number of this screen hierarchy when
    *  sending the hierarchy over the wire.
    * @param gid short
    */
   public void setGroupID(short gid)
   {
      groupId = gid;
   }

   /** Write this object's stream contents.
    * @param ostr WBOutputStream
    */
   public void objectToStream(WBOutputStream ostr)
      throws Exception
   {
      super.objectToStream(ostr);

      // Writes groupId and then nextScreenSequence after the ScreenModel fields. streamToObject
      // and streamToString must read them back in the same order.
      ostr.writeShort(groupId);
      ostr.writeShort(nextScreenSequence);
   }

   /** Read this objects stream contents.
    * @param istr WBInputStream
    */
   public RegisteredTemplate streamToObject(WBInputStream istr)
      throws Exception
   {
      super.streamToObject(istr);

      groupId = WBUtils.readShort(istr, "ScreenRoot reads GroupId");
      nextScreenSequence = WBUtils.readShort(istr, "ScreenRoot reads nextScreenSequence");

      return this;
   }

   /** Convert the stream contents to a String representation.
    * @param istr WBInputStream
    * @return String
    */
   public String streamToString(WBInputStream istr)
   {
      StringBuffer buf = new StringBuffer(super.streamToString(istr));

      try
      {
         // The values are read into locals so that rendering leaves the object's own fields
         // unchanged.
         short groupId = WBUtils.readShort(istr, "ScreenRoot reads GroupId");
         short nextScreenSequence = WBUtils.readShort(istr, "ScreenRoot reads nextScreenSequence");
         buf.append("  GroupId: " + groupId + ", nextScreenSequence: " + nextScreenSequence);
      }
      catch (Exception ex)
      {
         buf.append("Exception reading groupId: " + ex.getMessage());
      }

      return buf.toString();
   }

   public boolean validate()
   {
      return super.validate();
   }
}
