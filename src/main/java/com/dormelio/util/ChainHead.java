package com.dormelio.util;

import java.util.Iterator;

/**
 * This is the common part of chained structures.  It provides the basic
 * methods for getting items in and out of these structures and keeps
 * the pool size limit shared by all of them.
 */
public abstract class ChainHead
{
   //***************************************************************************
   //*
   //*  Variables
   //*
   //***************************************************************************

   //
   // Constants
   //
   /**
    * A special shared instance used as a marker while scavenging a list
    * of chained objects.
    */
   protected static final Chained SCAVENGE_MARKER = new Chained();


   /** The maximum number of items to keep in any pool. */
   private static int poolSize = 2048;



   //***************************************************************************
   //*
   //*  Inner Classes
   //*
   //***************************************************************************

   //
   // This iterator exposes the internal structure of the chain to
   // clients of the ChainHead. It facilitates access to all elements
   // and allows the list to be updated in a consistent fashion.
   //
   class ChainedIterator implements Iterator
   {
      private Chained head = null;
      private Chained prev = null;
      private Chained curr = null;
      private Chained next = null;

      /**
       * Rewinds onto a new chain. The first next() returns its first element.
       */
      void reset(Chained list)
      {
         head = list;
         prev = null;
         curr = null;
         next = list;
      }


      /**
       * After the first element is removed, head differs from the list given to reset(). Callers
       * must take the new head from here.
       */
      Chained getHead()
      {
         return(head);
      }


      public boolean hasNext()
      {
         return(next != null);
      }


      /**
       * Past the end this returns null instead of throwing NoSuchElementException.
       */
      public Object next()
      {
         prev = curr;
         curr = next;
         if (curr != null)
            next = curr.poNext;
         else
            next = null;
         return(curr);
      }


      /**
       * Only valid after next() returned a non-null element. Unlinks it and steps back to prev, so
       * the following next() returns the element after the removed one. The removed element's
       * poNext is left untouched.
       */
      public void remove()
      {
         if (prev == null)
            head = curr.poNext;
         else
            prev.poNext = curr.poNext;
         curr = prev;
         if (curr != null)
            next = prev.poNext;
         else
            next = head;
      }
   }



   //***************************************************************************
   //*
   //*  Methods
   //*
   //***************************************************************************

   /**
    * Starts a scavenge of the chained items.  Clients of this method must
    * invoke endScavenge() whether or not the scavenge completed.
    *
    * @return an iterator over the chained items.
    */
   public abstract Iterator beginScavenge();


   /**
    * Ends a scavenge started with beginScavenge().
    */
   public abstract void endScavenge();


   /**
    * This method adds an item to the structure.
    *
    * @param elem the chain item to be inserted.
    */
   public abstract void insert(Chained elem);


   /**
    * This method removes an item from the structure.
    *
    * @return the removed chained item.
    */
   public abstract Chained remove();


   /**
    * Gets the size limit of item pools.
    *
    * @return the maximum number of items to keep in any pool.
    */
   public static int getPoolSize()
   {
      return(poolSize);
   }


   /**
    * Sets the size limit of item pools.
    *
    * @param limit the maximum number of items to keep in any pool.
    */
   public static void setPoolSize(int limit)
   {
      // No range check is made on the limit.
      poolSize = limit;
   }
}
