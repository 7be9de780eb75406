/*
 * Builds the root of the whiteboard node tree from a WBElement document, and throws on any attempt
 * to stream it or turn it back into an element. The element constructor first moves the
 * "_MediaCache" child into the context's media cache. elementToObject then walks the remaining
 * children, and processElement recursively turns each one into a node through the template
 * registry, attaching it under its parent. An error in one top-level child is logged and the
 * others still load. Unreferenced media is pruned once loading ends, whether it succeeded or not.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Iterator;

public class WhiteboardModel extends ScreenModel implements Cloneable
{
   public WhiteboardModel(WhiteboardContext context)
   {
      super(context, "Whiteboard Root");
      setName("Whiteboard");
      // Every constructor chains here, so each model starts with ALL_ENTRY accepted in its visible
      // ACL.
      visibleACL.addAcceptEntry(ACLTerm.ALL_ENTRY);
   }

   public WhiteboardModel(WhiteboardContext context, WBElement element,
         ProgressUpdate progress)
   {
      this(context);
      try
      {
         // The media child is loaded and removed before elementToObject runs, so the child walk
         // never hands "_MediaCache" to the template registry.
         WBElement mediaElement = (WBElement)element.getChild("_MediaCache");
         if (mediaElement != null)
         {
            context.getMediaCache().elementToMediaCache(mediaElement, progress);
            element.removeChild("_MediaCache");
         }
         elementToObject(element, progress);
      }
      catch (Exception e)
      {
         Debug.exception(this, "WhiteboardModel", e, true);
      }
      finally
      {
         // Sits in finally, so the cache is pruned even when loading throws.
         context.getMediaCache().pruneUnreferenced();
      }
   }

   public WhiteboardModel(WhiteboardContext context, DataInputStream istr)
   {
      this(context);
      try
      {
         // streamToObject always throws, so this constructor only logs and leaves the model as the
         // plain constructor built it.
         streamToObject(istr);
      }
      catch (Exception e)
      {
         Debug.exception(this, "WhiteboardModel", e, true);
      }
   }

   public RegisteredTemplate streamToObject(DataInputStream istr)
         throws Exception
   {
      throw new Exception("WhiteboardModel should not be streamed out.");
   }

   @Override
   public RegisteredTemplate elementToObject(WBElement element,
         ProgressUpdate progress) throws Exception
   {
      super.elementToObject(element, progress);

      // Each top-level child is tried on its own, and a MediaFullException is swallowed without
      // logging. For example, if B, a child of top-level A, fails: A stays attached, A's children
      // after B are skipped, and the next top-level child D still loads.
      Iterator iter = element.getChildren().iterator();
      while (iter.hasNext())
      {
         WBElement nextEl = (WBElement)iter.next();
         try
         {
            processElement(nextEl, this, progress);
         }
         catch (Exception e)
         {
          // Do not spew for media full errors
            if (! (e instanceof MediaFullException))
            {
               Debug.exception(this, "elementToObject", e, true);
            }
         }
      }

      return this;
   }

   public String streamToString(DataInputStream istr)
   {
      throw new RuntimeException("WhiteboardModel should not be streamed in.");
   }

   public void objectToStream(DataOutputStream ostr) throws Exception
   {
      throw new Exception("WhiteboardModel should not be streamed in.");
   }

   public WBElement objectToElement(WBElement parent) throws Exception
   {
      throw new Exception("WhiteboardModel should not be sent to JDOM.");
   }

   /** Recurse down through the WBElement tree and build the component tree. */
   private WBNode processElement(WBElement element, WBNode node,
         ProgressUpdate progress) throws Exception
   {
      // Progress takes the element's instance count as an absolute value before its node is built.
      if (progress != null)
      {
         progress.setValue(element.getInstanceCount());
      }

      // Element names are lower-cased before lookup, so "Line" and "line" reach the same factory
      // entry.
      RegisteredTemplate newNode = context.getTemplateRegistry()
            .templateFactory(element.getName().toLowerCase(), element, progress);

      if (newNode instanceof WhiteboardModel)
      {
         throw new Exception("Whiteboard element cannot be recursive.");
      }
      else if (newNode != null && !(newNode instanceof WBNode))
      {
         throw new RuntimeException(
               "WhiteboardModel.processElement: new Element is not a WBNode: "
                     + newNode);
      }
      // A null node is not attached, but its children are still built with a null parent, so they
      // are created yet never linked into the tree.
      if (node != null && newNode != null)
      {
         node.add((WBNode)newNode);
      }

      // Children are copied to an array and walked depth-first, each attached under newNode.
      WBElement[] elements = new WBElement[element.getChildren().size()];
      elements = (WBElement[])element.getChildren().toArray(elements);
      for (int i = 0; i < elements.length; i++)
      {
         processElement(elements[i], (WBNode)newNode, progress);
      }

      return (WBNode)newNode;
   }
}
