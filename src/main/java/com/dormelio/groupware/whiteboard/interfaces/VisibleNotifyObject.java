package com.dormelio.groupware.whiteboard.interfaces;

/**
 * Used to notify a class of visible and sizing updates.
 */
public interface VisibleNotifyObject
{
   /**
    * Call this thing when it needs to notify list that the visible attributes
    * change.
    */
   public void notifyVisibleChange();

   /**
    * Call this thing when it needs to notify list that the sizing /location has
    * been modified.
    */
   public void notifySizingChange();
}
