package com.dormelio.groupware.profile.module;

import com.dormelio.groupware.profile.ProfileItemID;
import com.dormelio.jinx.ShortList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Lets threads wait for profile updates of a given client and item.
 */
public class UpdateQueue
{
   public static final byte WAITING = 0;
   public static final byte CREATED = 1;
   public static final byte DELETED = 2;
   public static final byte CHANGED = 3;
   public static final byte INTERRUPT = 4;
   public static final byte TIMEOUT = 5;

   /** The storage for client updates. */
   private HashMap clients = new HashMap();


   /**
    * One Waiter is shared by all threads waiting on the same client and item. result stays WAITING
    * until an update, removal or change sets it.
    */
   class Waiter
   {
      byte result = WAITING;
   }

   /**
    * Indicates that the given client waits for an update from the server on an object type.
    * @param client the client to wait on.
    * @param id the id of the profile item type to wait on.
    * @return an update status associated with the operation.
    */
   public byte waitFor(short client, ProfileItemID id)
   {
      return waitFor(client, id, -1);
   }

   /**
    * Indicates that the given client waits for an update from the server on an object type.
    * @param client the client to wait on.
    * @param id the id of the profile item type to wait on.
    * @param timeout the amount of time to await completion.
    * @return an update status associated with the operation.
    */
   public byte waitFor(short client, ProfileItemID id, long timeout)
   {
      Waiter w = null;
      byte result = WAITING;

      Short key = ShortList.get(client);
      // The clients lock is released before waiting on w. No thread ever holds the clients lock
      // while waiting, and notifiers take clients before w, so the lock order is consistent.
      synchronized(clients) {
	 HashMap c = (HashMap)clients.get(key);
	 if (c == null) {
	    c = new HashMap();
	    clients.put(key, c);
	 }

	 w = (Waiter)c.get(id);
	 if (w == null) {
	    w = new Waiter();
	    c.put(id, w);
	 }
      }
	 
      synchronized(w) {
	 long limit;
	 result = w.result;

	 // A timeout of zero or less waits with no time limit.
	 if (timeout > 0) {
	    limit = System.currentTimeMillis() + timeout;
	 }
	 else {
	    limit = Long.MAX_VALUE;
	 }

	 // The loop runs again after a spurious wakeup, and the remaining delay is recomputed from the
	 // fixed limit each time.
	 for (; result == WAITING;) {
	    try {
	       long delay = limit - System.currentTimeMillis();
	       if (delay <= 0) {
		  result = TIMEOUT;
		  // Since result is now TIMEOUT, continue ends the loop.
		  continue;
	       }

	       w.wait(delay);
	       if (w.result != WAITING) {
		  result = w.result;
	       }
	    }
	    catch (InterruptedException ix) {
	       // Interruption ends the wait with INTERRUPT. The thread's interrupt status is cleared
	       // by the exception.
	       result = INTERRUPT;
	    }
	 }
      }

      return result;
   }

   /**
    * Update an entire client's state.
    * @param client the client to change the state of.
    */
   public void update(short client)
   {
      setClientState(client, CHANGED);
   }

   /**
    * Update a specific profile item for a client's state.
    * @param client the client to update.
    * @param id the id of the item to update.
    */
   public void update(short client, ProfileItemID id)
   {
      synchronized(clients) {
	 HashMap c = (HashMap)clients.get(ShortList.get(client));
	 if (c != null) {
	    Waiter w = (Waiter)c.get(id);
	    if (w != null) {
	       synchronized(w) {
		  // Only waiters for this item are woken. The entry is removed so that a later waitFor()
		  // starts with a fresh Waiter.
		  w.result = CREATED;
		  w.notifyAll();
	       }
	       c.remove(id);
	    }
	 }
      }
   }

   /**
    * Remove the client's state.
    * @param client the client to remove the state for.
    */
   public void remove(short client)
   {
      setClientState(client, DELETED);
   }

   /**
    * Sets the state for the given client, removing it.
    * @param client the client to change the state of.
    * @param state the state to set.
    */
   private void setClientState(short client, byte state)
   {
      Short key = ShortList.get(client);
      synchronized(clients) {
	 HashMap c = (HashMap)clients.get(key);
	 if (c != null) {
	    // Every waiter on the client is woken with the same state, and the client's map is then
	    // dropped entirely.
	    for (Iterator i = c.values().iterator(); i.hasNext();) {
	       Waiter w = (Waiter)i.next();
	       synchronized(w) {
		  w.result = state;
		  w.notifyAll();
	       }
	    }
	    clients.remove(key);
	 }
      }
   }
}
