package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/** NodeList is an ArrayList used to contain lists of WBNodes used as children
 *  of other WBNodes.  It keeps track of the nodeIndex value of each member so
 *  that the indexOf method can work correctly, and so that display peers can
 *  know which node they are within the corresponding model peer.
 *
 *  An odd feature of this class is the realIterator method, which creates an
 *  an inner iterator which hides proxies.  Proxies are added to the lists
 *  during streamToObject, and realIterator lets callers skip over them.
 */
public class NodeList
   extends ArrayList
{
   private static final boolean DEBUG_INDEX = false;

   private WBNode parent = null;
   /**
    * Every element at positions 0..maxKnownIndex has a nodeIndex equal to its position; -1 means
    * no position is known. Each method that shifts elements lowers this bound.
    */
   private int maxKnownIndex = -1;

   /** Create an empty list owned by the given node.
    * @param parent WBNode
    */
   public NodeList(WBNode parent)
   {
      super();
      this.parent = parent;
   }

   /** Create a list owned by the given node, holding the given elements.
    * @param parent WBNode
    * @param c Collection
    */
   public NodeList(WBNode parent, Collection c)
   {
      super(c);
      this.parent = parent;
   }

   /** Create an empty list owned by the given node with the given capacity.
    * @param parent WBNode
    * @param initialCapacity int
    */
   public NodeList(WBNode parent, int initialCapacity)
   {
      super(initialCapacity);
      this.parent = parent;
   }

   /** Re-implement as it turns out that indexOf will find objects, irrespective
    *  of their type, if they are EQUAL to the target.  This is unfortunate and
    *  we have to override to guarantee the correct behaviour.  Also used to
    *  maintain node indexes.
    * @param object Object  Must be a WBNode, as this is all that we care about.
    * Synchronization: Locks the object (this) while processing.
    * @return int Index of matching element, -1 if not found.
    */
   public synchronized int indexOf(Object object)
   {
      // If the thing is not a WBNode, just use the regular flavour (If it's not
      //  in the list, super.indexOf probably not succeed either!

      if (! (object instanceof WBNode))
         return super.indexOf(object);
      WBNode node = (WBNode)object;

      // If we have not yet established a maxKnownIndex (i.e., the value is >=
      //  the size of the array, set it to -1 to start over.)
      if (maxKnownIndex >= size())
         maxKnownIndex = -1;

      // If the index is not valid or the value in that location does not match
      //  the target object, then the extant nodeIndex values can not be
      //  trusted.  Clear the current index and create new ones for all elements
      //  beyond the last known index.
      if (node.nodeIndex < 0 || node.nodeIndex > maxKnownIndex || node != get(node.nodeIndex))
      {
         // Initialize the index of the target, to make sure a normal indexOf
         //  does not succeed accidentally!
         node.nodeIndex = -1;

         // Only the tail past maxKnownIndex is renumbered; positions at or below it are trusted as
         // they stand. Every element in that tail must be a WBNode, or the cast throws
         // ClassCastException.
         for (int i = maxKnownIndex + 1; i < size(); i++)
         {
            WBNode nodeAtIndex = (WBNode)get(i);
            nodeAtIndex.nodeIndex = i;
            maxKnownIndex = i;
         }
      }
      // Reached when the node sits at or below maxKnownIndex with a stale nodeIndex, or is not in
      // the list at all. The linear search then stores its position, or -1.
      if (node.nodeIndex < 0)
         node.nodeIndex = super.indexOf(node);

      // NOTE: this may still not be good enough beause even though the index we
      //  have may have been correct when we started, it might be different by
      //  the time we get to super.indexOf, if the list changes along the way.

      return node.nodeIndex;
   }

   /** Return the node that owns this node list.
    * @return WBNode
    */
   public WBNode getParent()
   {
      return parent;
   }

   /** Return an iterator which filters out all proxies.
    * @return Iterator
    */
   public Iterator realIterator()
   {
      // Each next must follow exactly one hasNext that returned true. hasNext does the advancing
      // and caches the element, and next only hands back that cached element.
      return new Iterator()
      {
         Iterator iter = iterator();
         Object object;

         public boolean hasNext()
         {
            while (iter.hasNext())
            {
               object = iter.next();
               if (! (object instanceof WBNodeProxy))
                  return true;
            }
            return false;
         }

         public Object next()
         {
            return object;
         }

         public void remove()
         {
            // Removal shifts later elements and happens outside any lock on the list, so every
            // known index is dropped under the list's lock.
            iter.remove();
            synchronized (NodeList.this)
            {
               // If we remove anything, just note it as a change with unknown
               //  location.
               maxKnownIndex = -1;
            }
         }
      };
   }

   /** Add a new node to the end of the list.  Bookkeeping requires that its
    *  nodeIndex value gets set properly.
    * @param o Object  Must be a WBNode.
    * Synchronization: Locks the object (this) while processing.
    * @return boolean
    */
   public synchronized boolean add(Object o)
   {
      // An appended node's position is size()-1, and no other element moves, so maxKnownIndex can
      // stay as it is.
      boolean ret = super.add(o);

      if (o instanceof WBNode)
      {
         ((WBNode)o).nodeIndex = super.size() - 1;
      }

      return ret;
   }

   /** Remove an object from the list.  If it was a WBNode with a known index,
    *  the maxKnownIndex is reset to just before its old location, otherwise
    *  all indexes are treated as unknown.
    * @param o Object  Can be any kind of object.  Only if its a WBNode does it
    * need any special bookkeeping treatment.
    * Synchronization: Locks the object (this) while processing.
    * @return boolean
    */
   public synchronized boolean remove(Object o)
   {
      boolean ret = super.remove(o);

      if (ret && o instanceof WBNode && ((WBNode)o).nodeIndex >= 0)
      {
         // Elements after the removed one shift down by one, so only the positions before its old
         // nodeIndex stay trusted. Example: removing a node whose nodeIndex is 3 leaves
         // maxKnownIndex at 2.
         maxKnownIndex = ((WBNode)o).nodeIndex - 1;
         ((WBNode)o).nodeIndex = -1;
      }
      else
      {
         // This branch also runs when nothing was removed, which discards all known indexes.
         maxKnownIndex = -1;
      }

      return ret;
   }

   /** Add a collection of new nodes to the end of the list.
    * @param c Collection
    * Synchronization: Locks the object (this) while processing.
    * @return boolean
    */
   public synchronized boolean addAll(Collection c)
   {
      // Appended elements lie past maxKnownIndex, so indexOf catches and renumbers any stale
      // nodeIndex they carry.
      return super.addAll(c);
   }

   /** Add a collection of new nodes to the list.  Bookkeeping requires that
    *  the maxKnownIndex be reset to the location just before the new elements.
    * @param index int
    * @param c Collection
    * Synchronization: Locks the object (this) while processing.
    * @return boolean
    */
   public synchronized boolean addAll(int index, Collection c)
   {
      // Elements from index onward shift up by c.size(). Example: inserting at 2 with
      // maxKnownIndex 5 lowers it to 1.
      boolean ret = super.addAll(index, c);

      // Reset the max know index to just before the location where we are
      //  adding the new objects.
      if (index <= maxKnownIndex)
         maxKnownIndex = index - 1;

      return ret;
   }

   /** Remove a collection of objects.  Bookkeeping requires that the
    *  maxKnownIndex be set to -1 because the indexes of objects
    *  were probably messed up by the locations from which objects
    *  have been removed.
    * @param c Collection
    * Synchronization: Locks the object (this) while processing.
    * @return boolean
    */
   public synchronized boolean removeAll(Collection c)
   {
      boolean ret = super.removeAll(c);
      maxKnownIndex = -1;

      return ret;
   }

   /** Remove all but a collection of objects.  Bookkeeping requires that the
    *  maxKnownIndex be set to -1 because the indexes of objects
    *  were probably messed up by the locations from which objects
    *  have been removed.
    * @param c Collection
    * Synchronization: Locks the object (this) while processing.
    * @return boolean
    */
   public synchronized boolean retainAll(Collection c)
   {
      boolean ret = super.retainAll(c);
      maxKnownIndex = -1;

      return ret;
   }

   /** Clear the entire contents of the list.
    * Synchronization: Locks the object (this) while processing.
    */
   public synchronized void clear()
   {
      super.clear();
      maxKnownIndex = -1;
   }

   /** Replace the object at a location in the list.
    * @param index int Location in the list where the object should go.
    * @param element Object Can be any object type.
    * Synchronization: Locks the object (this) while processing.
    * @return Object The object previously at that location.
    */
   public synchronized Object set(int index, Object element)
   {
      Object ret = super.set(index, element);

      // Nothing else moves when an element is replaced, so the known range stays valid.
      if (element instanceof WBNode)
      {
         ((WBNode)element).nodeIndex = index;
      }

      return ret;
   }

   /** Add an object to the list at a specified location.
    * @param index int Location in the list where the object should go.
    * @param element Object Can be any object type.
    * Synchronization: Locks the object (this) while processing.
    */
   public synchronized void add(int index, Object element)
   {
      super.add(index, element);

      // The inserted node gets its true position. The nodes after it shift up, which is why the
      // known range is cut back below.
      if (element instanceof WBNode)
      {
         ((WBNode)element).nodeIndex = index;
      }

      // Reset the max know index to just before the location where we are
      //  adding the new objects.
      if (index <= maxKnownIndex)
         maxKnownIndex = index - 1;
   }

   /** Remove and return the object whose position in the list is given by
    *  the index argument.
    * @param index int
    * Synchronization: Locks the object (this) while processing.
    * @return Object Object removed from the list.
    */
   public synchronized Object remove(int index)
   {
      Object ret = super.remove(index);

      // A removal beyond maxKnownIndex only shifts positions that are not trusted anyway, so the
      // bound stays as it is.
      if (index <= maxKnownIndex)
      {
         if (ret instanceof WBNode)
         {
            // If the nodeIndex didn't match the location then we have no idea
            //  how many objects are still indexed... we could be off more than
            //  one!
            if (index != ((WBNode)ret).nodeIndex)
               maxKnownIndex = -1;
            else
               maxKnownIndex = index - 1;
            ((WBNode)ret).nodeIndex = -1;
         }
         else
            maxKnownIndex = -1;
      }

      return ret;
   }

   /** Read in the contents of this list from the stream.  MUST create
    *  proxies to take the place of all the objects, streamToObject does
    *  NOT create the actual objects.
    * @throws Exception on problems.
    */
   public void streamToObject(WBInputStream istr, WBNode parent)
      throws Exception
   {
      // The layout is a 16-bit count followed by one proxy entry per element, the same layout
      // objectToStream writes. Real nodes are never created here.
      int count = WBUtils.readShort(istr, "WBNodeList reads count");
      // This calls the ArrayList clear directly, so maxKnownIndex is not reset. Each add below
      // sets the proxy's nodeIndex.
      super.clear();
      super.ensureCapacity(count);

      // Create a proxy for each object and add it to the list.
      for (int i = 0; i < count; i++)
      {
         // Each proxy gets its originator, is registered in the object map and gets its parent
         // before it is appended.
         WBNodeProxy proxy = (WBNodeProxy)parent.getContext().getNodeProxy().streamToObject(istr);
         proxy.setOriginator(istr.getOriginatorId());
         istr.getContext().getObjectManager().setObjectInMap(proxy, proxy.getObjectID(), false);
         proxy.setParent(parent);
         add(proxy);
      }
   }

   /** Write the contents of this list to the stream.
    * @throws Exception on problems.
    */
   public void objectToStream(WBOutputStream ostr)
      throws Exception
   {
      // NOTE: Send size() (which is actually a count of real AND proxy objects)
      //  although I don't think these could ever be both here.

      ostr.writeShort(size());

      for (Iterator i = iterator(); i.hasNext();)
      {
         WBNode node = (WBNode)i.next();

         if (node instanceof WBNode)
            WBNodeProxy.nodeToStream(ostr, node);
         else if (node instanceof WBNodeProxy)
            node.objectToStream(ostr);
      }
   }

   /** Convert the stream contents to a text string representation.
    * @param istr WBInputStream
    * @return String
    */
   public String streamToString(WBInputStream istr)
   {
      StringBuffer buf = new StringBuffer();

      try
      {
         // This reads the same layout as streamToObject but only renders it. A read failure ends
         // the text with the exception message instead of being thrown.
         int count = WBUtils.readShort(istr, "WBNodeList string reads count");
         for (int i = 0; i < count; i++)
         {
            buf.append(parent.getContext().getNodeProxy().streamToString(istr));
            if (i < count-1)
               buf.append(", ");
         }
      }
      catch (Exception e)
      {
         buf.append(" exception: " + e.getMessage());
      }

      return buf.toString();
   }

   /** Convert the NodeList to a text string representation.
    * @return String
    */
   public synchronized String toString()
   {
      StringBuffer buf = new StringBuffer();

      buf.append("NodeList: realSize=" + size() + ", maxKnownIndex: " + maxKnownIndex);
      for (Iterator i = iterator(); i.hasNext();)
         buf.append(", " + i.next());

      return buf.toString();
   }
}
