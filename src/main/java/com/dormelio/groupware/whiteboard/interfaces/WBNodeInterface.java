/*
 * Declares tree operations for WBNode: indexed child access, child count, index lookup, parent get
 * and set, and child removal.
 */
package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.dataModel.WBNode;

/**
 * Tree node methods for whiteboard nodes.
 */
public interface WBNodeInterface
{
   public WBNode getChildAt(int index);

   public int getChildCount();

   public int getIndex(WBNode node);

   public WBNode getParent();

   public void setParent(WBNode node);

   public void remove(WBNode node);
}
