package com.dormelio.groupware;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.Debug;
import java.util.Iterator;

/**
 * A utility for representing and managing any of the server managed chair
 * property lists in the presence server.
 *
 */
public class Chair
// -------------------------------------------------------------------------
{
  Connection connection = null;
  ClientList clients = null;
  /**
   * Never null after construction, and empty when there are no chairs. add and remove replace the
   * array instead of editing it.
   */
  short [] list = null;
  String prop = null;

  /**
   * Construct a new chair implementation for the specified
   * <CODE>connection</CODE> using the specified <CODE>property</CODE>.
   */
  Chair (Connection theConnection, String property) 
  {
    connection = theConnection;
    prop = property;

    // With no connection, the chair list is empty and backed by an empty client list.
    if (connection == null)
    {
      clients = new ClientList ();
      list = null;
    }
    else
    {
      clients = connection.getClientList ();
      list = (short [])clients.getProperty (prop);
    }
    if (list == null) list = new short [0];

    validate ();
  } 

  /**
   * Construct a new chair implementation for the specified
   * <CODE>connection</CODE> using the specified short[] address list
   * instead of a client property.
   */
  public Chair (Connection theConnection, Object obj)
  {
    connection = theConnection;
    prop = null;

    if (connection == null)
    {
      clients = new ClientList ();
      list = null;
    }
    else
    {
      clients = connection.getClientList ();
      // Anything that is not a short array, including null, gives an empty chair list.
      try { list = (short [])obj; }
      catch (Exception ex) { list = null; }
    }
    if (list == null) list = new short [0];
  } 


  /**
   * Is this user one of the chairs?
   */
  public boolean isMe ()
  {
    if (connection == null) return false;
    return contains (connection.getAddress ());
  }


  /**
   * Is this <CODE>addr</CODE> one of the chairs?
   */
  public boolean contains (short addr)
  {
    // The address -32767 is never treated as a chair.
    if (addr == JinxAddress.NULL_ADDRESS)
      return false;

    for (int i = 0; i < list.length; i++)
      if (addr == list[i]) return true;

    return false;
  }


  /**
   * Return the array of short integer addresses that specify the current 
   * chairs.
   */
  public short [] getAddresses ()
  {
    // This is the internal array itself, so changes to it alter this Chair.
    return list;
  }


  /**
   * Return the number of chairs.  This is a convenience method for finding
   * how many entries are in <CODE>getAddresses ()</CODE>.
   */
  public int getCount ()
  {
    return list.length;
  }


  /**
   * Return the array of ClientInfo objects that represent the current 
   * chairs.
   */
  public ClientInfo [] getClients ()
  {
    // A slot is null when its address has no entry in the client list.
    ClientInfo [] info = new ClientInfo [list.length];
    for (int i = 0; i < list.length; i++)
      info[i] = clients.get (list [i]);
    return info;
  }


  /**
   * Add a new chair.  If <CODE>addr</CODE> is already in the chair list, no 
   * action taken.
   *
   * @param addr            the address to add to the list
   */
  public void add (short addr)
  {
    if (contains (addr)) return;

    short [] newList = new short [list.length + 1];
    System.arraycopy (list, 0, newList, 0, list.length);
    newList [list.length] = addr;
    list = newList;
    // Only property-backed instances publish the change. Address-list instances change locally
    // only.
    if (prop != null) clients.setProperty (prop, list);
  }


  /**
   * Remove the specified chair from the list.  If <CODE>addr</CODE> is 
   * not in the chair list, no action taken.
   */
  public void remove (short addr)
  {
    if (!contains (addr)) return;

    // If duplicates exist, fewer entries survive than expected. Removing 5 from {3,5,5} fills one
    // of two slots, so j=1 and the list shrinks to one entry.
    short [] newList = new short [list.length - 1];
    int j = 0;
    for (int i = 0; i < list.length; i++)
      if (list[i] != addr) newList [j++] = list[i];

    // If duplicates got into the array, recreate the list with correct size
    if (j != newList.length)
    {
      Debug.error (this, "remove", 
        "Duplicates in chair list: " + addr);
      list = newList;
      newList = new short [j];
      System.arraycopy (list, 0, newList, 0, j);
    }

    list = newList;
    if (prop != null) clients.setProperty (prop, list);
  }


  /**
   * Return true if there are currently no chairs.
   */
  public boolean isEmpty ()
  {
    return list.length == 0;
  }


  /**
   * Return an iterator that can be used to iterate over all current chairs.
   */
  public Iterator iterator ()
  {
    return new Iterator()
      {
        private int idx = 0;
        public boolean hasNext () { return idx < list.length; }
        // Reads the list field on each call, and returns null for addresses missing from the
        // client list.
        public Object next () { return clients.get (list [idx++]); }
        public void remove () 
        { 
          throw new java.lang.UnsupportedOperationException ();
        }
      };
  }


  /**
   * Remove any chair entries that represent clients that are no longer
   * in the session.
   *
   * Only the server-instance of chair is maintained; client-instances are not
   * touched by this method.
   */
  private void validate ()
  {
    // Only chair lists backed by a property can be cleaned up
    if (prop == null) return;

    // If there is no connection object, this is not part of a server connection
    if (connection == null) return;

    // Only the server can fixup these problems
    if (connection.getAddress () != JinxAddress.SERVER_ADDRESS) return;

    // Remove any chairs that are not current clients
    ClientList clients = connection.getClientList ();
    // Compacts in place: shift counts dropped entries, and kept entries move down by shift. From
    // {4,9,7} with 9 gone, 7 moves to index 1 and the list becomes {4,7}.
    int shift = 0;
    for (int i = 0; i < list.length; i++)
    {
      ClientInfo ci = clients.get (list [i]);
      if (ci == null)
      {
        Debug.error (this, "validate", "Removing bogus " + prop + " entry " + list [i]);
        shift++;
      }
      else if (shift > 0) list [i - shift] = list [i];
    }

    // Fixup any bogus chair entries
    if (shift > 0)
    {
      short [] newList = new short [list.length - shift];
      System.arraycopy (list, 0, newList, 0, newList.length);
      list = newList;
      clients.setProperty (prop, list);
    }
  }

}
