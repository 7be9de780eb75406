package com.dormelio.groupware.whiteboard.listeners;

/**
 * Listener for deletion events.
 */
public interface DeleteListener
{
   /**
    * Receives the object ID of the object that was deleted.
    */
   public void onDelete(Long objectID);
}
