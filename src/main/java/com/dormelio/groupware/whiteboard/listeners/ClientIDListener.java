/*
 * Callback interface through which a listener learns that a client was added, removed or
 * disconnected, given as an int event code plus short client ID and address.
 */
package com.dormelio.groupware.whiteboard.listeners;

public interface ClientIDListener
{
   /**
    * The three event codes are distinct values 0, 1 and 2, passed as clientEventType.
    */
   public static final int ADD_CLIENT_TYPE = 0;

   public static final int REMOVE_CLIENT_TYPE = 1;

   public static final int DISCONNECT_CLIENT_TYPE = 2;

   /**
    * clientEventType is ADD_CLIENT_TYPE, REMOVE_CLIENT_TYPE or DISCONNECT_CLIENT_TYPE.
    */
   public void onClientID(int clientEventType, Short clientID, Short clientAddress);

}
