package com.dormelio.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * This is similar to the PropertyChangeSupport class with the following
 * changes:
 * </p><p>
 * 1) Listeners for a single property are kept in a map keyed by the
 * property name.
 * </p><p>
 * 2) The listener lists are replaced by new copies whenever a listener is
 * added or removed, so firing an event iterates over a snapshot of the
 * lists and does not hold the lock while the listeners are called.
 * Listeners added or removed during a fire sequence do not affect it.
 */
public class CPropertyChangeSupport
{
   //***************************************************************************
   //*
   //*  Variables
   //*
   //***************************************************************************

   /** A mutual exclusion lock used to make list access thread safe. */
   private Object lock = new Object();

   /** The source object passed to the events at dispatch time. */
   private Object src = null;

   /** The main list of listeners for all events. */
   private ArrayList listeners = new ArrayList();

   /** The lists of listeners for single properties, keyed by property name. */
   private HashMap filteredListeners = new HashMap();


   //***************************************************************************
   //*
   //*  Methods
   //*
   //***************************************************************************

   /**
    * Instantiates a new change listener set. The event is fired
    * using the specified source.
    *
    * @param src the object reference used as the source of the events.
    */
   public CPropertyChangeSupport(Object src)
   {
      // src becomes the source of every event. If it is null, every fire throws
      // IllegalArgumentException from EventObject.
      this.src = src;
   }


   /**
    * Adds a property listener object that is notified of all events. It is
    * allowed to add the same listener more than once; however, it will
    * receive multiple events from the same data object when a change
    * occurs.
    *
    * @param lst the listener to add.
    */
   public void addPropertyChangeListener(PropertyChangeListener lst)
   {
      // Null listeners are ignored, so the lists never contain null.
      if (lst == null)
         return;

      Debug.lockEnter(this, "addPropertyChangeListener", "lock", lock);
      synchronized (lock)
      {
         // Copy-on-write: a new list replaces the field. An iterator already taken in fireEvent
         // keeps walking the old list unaffected.
         ArrayList newList = new ArrayList(listeners);
         newList.add(lst);
         listeners = newList;
      }
      Debug.lockLeave(this, "addPropertyChangeListener", "lock", lock);
   }


   /**
    * Adds a property listener object that is notified of a filtered
    * event. It is allowed to add the same listener more than once;
    * however, it will receive multiple events from the same data object
    * when a change occurs.
    *
    * @param filter the filter applied against the event name in order
    * to determine whether this change lst should be notified.
    * @param lst the listener to add.
    */
   public void addPropertyChangeListener(String filter, PropertyChangeListener lst)
   {
      if (lst == null)
         return;

      Debug.lockEnter(this, "addPropertyChangeListener", "lock", lock);
      synchronized (lock)
      {
         // A null filter is a valid map key. Events whose property name is null reach the
         // listeners registered under null.
         ArrayList origList = (ArrayList)filteredListeners.get(filter);
         if (origList == null)
            origList = new ArrayList();
         ArrayList newList = new ArrayList(origList);
         newList.add(lst);
         // Stored lists are never modified in place, only replaced, which keeps iterators from
         // fireEvent valid.
         filteredListeners.put(filter, newList);
      }
      Debug.lockLeave(this, "addPropertyChangeListener", "lock", lock);
   }


   /**
    * Removes a property listener object that was notified of all events.
    * It is allowed to remove a listener that has not been added to the
    * list.
    *
    * @param lst the listener to remove.
    */
   public void removePropertyChangeListener(PropertyChangeListener lst)
   {
      if (lst == null)
         return;

      Debug.lockEnter(this, "removePropertyChangeListener", "lock", lock);
      synchronized (lock)
      {
         ArrayList newList = new ArrayList(listeners);
         // Removes only the first equal occurrence, so a listener added twice needs two removals.
         newList.remove(lst);
         listeners = newList;
      }
      Debug.lockLeave(this, "removePropertyChangeListener", "lock", lock);
   }


   /**
    * Removes a property listener object that was notified of the
    * filtered event. It is allowed to remove a listener that has not
    * been added to the list.
    *
    * @param filter the filter applied against the event name in order
    * to determine whether this change lst should be notified.
    * @param lst the listener to remove.
    */
   public void removePropertyChangeListener(String filter, PropertyChangeListener lst)
   {
      if (lst == null)
         return;

      Debug.lockEnter(this, "removePropertyChangeListener", "lock", lock);
      synchronized (lock)
      {
         ArrayList origList = (ArrayList)filteredListeners.get(filter);
         if (origList != null)
         {
            ArrayList newList = new ArrayList(origList);
            newList.remove(lst);
            // A list emptied by removals stays in the map as an empty list.
            filteredListeners.put(filter, newList);
         }
      }
      Debug.lockLeave(this, "removePropertyChangeListener", "lock", lock);
   }


   /**
    * Fires the actually event dispatching to the list of listeners
    * in this support object.
    *
    * @param ev the event to pass on to all the listeners.
    */
   private void fireEvent(PropertyChangeEvent ev)
   {
      Iterator global = null;
      Iterator filtered = null;
      Debug.lockEnter(this, "fireEvent", "lock", lock);
      synchronized (lock)
      {
         // Only the list reference is fetched under the lock. Listeners run after the lock is
         // released, so they may add or remove listeners without blocking, and without changing
         // this dispatch.
         global = listeners.iterator();
         ArrayList l = (ArrayList)filteredListeners.get(ev.getPropertyName());
         filtered = (l == null ? null : l.iterator());
      }
      Debug.lockLeave(this, "fireEvent", "lock", lock);

      // Listeners for all properties are notified before the filtered ones for this property.
      while(global.hasNext())
      {
         // A listener that throws is logged, and the remaining listeners still receive the event.
         try
         {
            PropertyChangeListener lst = (PropertyChangeListener)global.next();
            lst.propertyChange(ev);
         }
         catch(Throwable t)
         {
            Debug.exception(this, "fireEvent", t, true);
         }
      }

      while(filtered != null && filtered.hasNext())
      {
         try
         {
            PropertyChangeListener lst = (PropertyChangeListener)filtered.next();
            lst.propertyChange(ev);
         }
         catch(Throwable t)
         {
            Debug.exception(this, "fireEvent", t, true);
         }
      }
   }


   /**
    * Fires the actual change event to all of the listeners for the
    * given type of property. No event is sent when the values are equal.
    *
    * @param name the code name of the property that changed.
    * @param oldVal the old value of the property.
    * @param newVal the new value of the property.
    */
   public void firePropertyChange(String name, long oldVal, long newVal)
   {
      if (oldVal == newVal)
         return;
      fireEvent(new PropertyChangeEvent(src, name, new Long(oldVal), new Long(newVal)));
   }


   /**
    * Fires the actual change event to all of the listeners for the
    * given type of property. No event is sent when the values are equal.
    *
    * @param name the code name of the property that changed.
    * @param oldVal the old value of the property.
    * @param newVal the new value of the property.
    */
   public void firePropertyChange(String name, int oldVal, int newVal)
   {
      if (oldVal == newVal)
         return;
      fireEvent(new PropertyChangeEvent(src, name, new Integer(oldVal), new Integer(newVal)));
   }


   /**
    * Fires the actual change event to all of the listeners for the
    * given type of property. No event is sent when the values are equal.
    *
    * @param name the code name of the property that changed.
    * @param oldVal the old value of the property, sent as Boolean.TRUE
    * or Boolean.FALSE.
    * @param newVal the new value of the property, sent as Boolean.TRUE
    * or Boolean.FALSE.
    */
   public void firePropertyChange(String name, boolean oldVal, boolean newVal)
   {
      if (oldVal == newVal)
         return;
      // The shared Boolean constants avoid allocating a wrapper per event.
      fireEvent(new PropertyChangeEvent(src, name, oldVal ? Boolean.TRUE : Boolean.FALSE,
         newVal ? Boolean.TRUE : Boolean.FALSE));
   }


   /**
    * Fires the actual change event to all of the listeners for the
    * given type of property. The event is sent unless both values are
    * non-null and equal.
    *
    * @param name the code name of the property that changed.
    * @param oldVal the old value of the property.
    * @param newVal the new value of the property.
    */
   public void firePropertyChange(String name, Object oldVal, Object newVal)
   {
      // If either value is null the event always fires, even when both are null.
      if (oldVal != null && newVal != null && oldVal.equals(newVal))
         return;
      fireEvent(new PropertyChangeEvent(src, name, oldVal, newVal));
   }


   /**
    * Fires the given change event to all of the listeners for its
    * property. The event is sent unless both its values are non-null
    * and equal.
    *
    * @param ev the event to distribute to all callers interested in
    * property changes.
    */
   public void firePropertyChange(PropertyChangeEvent ev)
   {
      Object oldVal = ev.getOldValue();
      Object newVal = ev.getNewValue();
      // Same rule as the Object variant, applied to a prebuilt event.
      if (oldVal != null && newVal != null && oldVal.equals(newVal))
         return;
      fireEvent(ev);
   }
}
