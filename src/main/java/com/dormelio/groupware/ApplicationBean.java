package com.dormelio.groupware;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.JinxProtocol;
import com.dormelio.jinx.JinxProtocolChnl;
import com.dormelio.jinx.JinxProtocolProp;
import com.dormelio.util.Debug;
import java.util.Iterator;

import java.awt.Frame;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.JPanel;

/**
 * <DL>
 * <DT><B>Provides support for manipulating application data that exists in
 * one client application and is shared out for all other participants.<BR><BR>
 *
 * A class NewApp should be derived and should contain whatever functionality
 * it needs to manipulate some particular application data.  The GUI for NewApp
 * should be built on the swing class JPanel and should be added as a panel
 * such that it will be unobtrusive.  That is to say that any AWT pop-up menus
 * should be invoked by right mouse button actions and that any special key
 * board bindings that are implemented should be in the form of keyboard shortcuts
 * and thus should not affect any behavior of the main whiteboard
 *</DL>
 *
 */
public class ApplicationBean extends JPanel implements ClientListener
{
  /**
   * This is the client that the application should use when it makes
   * event updates.</P>
   *
   * **Extensions to this class should use protected access to this member only.**
   */
  protected Client client = null;



  /**
   * The list of clients in the current conference.</P>
   *
   * **Extensions to this class should use protected access to this member only.**
   */
  protected ClientList clients = new ClientList(null);

  /**
   * addChannel returns indexes into this array, and it grows by one slot per successful add.
   */
  private Channel[] channels = null;



  /**
   * Holds a reference to the Frame that contains the application.
   */
  private Frame frame = null;

  /**
   * Where the protocol instance is stored for later use when adding channels.
   */
  private JinxProtocol protocol = null;
 
  /**
   * Sole constructor
   */
  public ApplicationBean()
  {}

  /**
   * A convenience method for setting the client.
   *
   */
  public void setClient(Client theClient)
  {}

  /**
   * A convenience method for setting the client, the channel, and the
   * channel listeners.
   *
   */
  protected void setClient(Client theClient, String chnl, byte pri,
                           ChannelListener cLst, ChannelDataListener dLst
    )
  {
    // changeClient must run first because acquireChannel goes through the new client. The array is
    // created before acquiring, so a failed acquire leaves a one-slot array holding null.
    // fireChannelData then disposes events sent to that slot.
    changeClient(theClient);
    try
    {
      channels = new Channel[1];
      channels[0] = client.acquireChannel(chnl, pri, cLst, dLst);
    }
    catch (Exception ex)
    { Debug.exception(this, "ApplicationBean", ex, true); }
  }


  /**
   * A convenience method for setting the client, the protocol, and the
   * channel listeners.
   */
  protected void setClient(Client theClient, JinxProtocol proto,
                           ChannelListener cLst, ChannelDataListener dLst,
                           PropertyChangeListener pLst)
  {
    changeClient(theClient);
    setProtocol(proto, cLst, dLst, pLst);
  }

  /**
   * Setting the same client again does nothing. Otherwise the listener moves from the old list to
   * the new one. The first change detaches from the placeholder list created at construction.
   * theClient must be non-null.
   */
  protected void changeClient(Client theClient)
  {
    if (client == theClient)
      return;
    if (clients != null)
      clients.removeClientListener(this);
    client = theClient;
    clients = client.getClientList();
    if (clients != null)
      clients.addClientListener(this);
  }


  public Client getClient()
  { return client; }

  public ClientList getClientList()
  { return clients; }
  
  
  
  // setProtocol --------------------------------------------------------------

  /**
   * Set the protocol used by this application and apply it to any channels
   * already acquired.
   *
   * @param proto       The protocol to setup this application to use
   */
  public void setProtocol(JinxProtocol proto)
  {
    // Kept so that channels added later through addChannel get the same protocol.
    protocol = proto;

    if (channels != null)
      for (int i = 0; i < channels.length; i++)
        if (channels[i] != null)
          channels[i].setProtocol(proto);
  }
  
  
  
  /**
   * Higher level method for initializing this application component to use a
   * specific protocol.  This method makes a number of assumptions:<UL>
   * <LI>The protocol's channels have not been added yet, so no checks are done
   *     during the registry process
   * <LI>The protocol has at least one channel, to which the channel listeners
   *     are Registered.
   * <LI>One/all client properties will act as the trigger causing creation or
   *     destruction of the GUI component of the application
   * <LI>Local data state values are handled by some other mechanism
   * </UL>
   *
   * @param proto       The protocol to setup this application to use.
   * @param cLst        The channel listener for this application
   * @param dLst        The channel data listener for this application
   * @param pLst        The property change listener to handle custom properties
   */
  public void setProtocol(JinxProtocol proto,
                          ChannelListener cLst, ChannelDataListener dLst, PropertyChangeListener pLst)
  {
    protocol = proto;
    protocol=proto;
    if (channels != null)
      for (int i = 0; i < channels.length; i++)
        if (channels[i] != null)
          channels[i].setProtocol(proto);
    // Listeners go onto the current client list, one per protocol property with that property's
    // scope. changeClient must therefore have run beforehand.
    if (pLst != null)
      for (Iterator i = protocol.getProperties().iterator(); i.hasNext(); )
      {
        JinxProtocolProp p = (JinxProtocolProp)i.next();
        clients.addPropertyChangeListener(p.getName(), p.getScope(), pLst);
      }
    // Protocol channels are appended after any channels already held.
    for (Iterator i = protocol.getChannels().iterator(); i.hasNext(); )
    {
      JinxProtocolChnl c = (JinxProtocolChnl)i.next();
      int cx = addChannel(c.getName(),c.getPriority(), cLst, dLst);
      if (cx >= 0)
        channels[cx].setProtocol(protocol);
    }
  }

  
  
  /**
   * Add a new channel to this application instance.  The index of the channel
   * is returned so that the channel can be retrieved with getChannel(int).
   *
   * @param name        The name of the new channel
   * @param priority    The priority of the new channel
   * @param cLst        A channel listener to attach to the channel
   * @param dLst        A channel data listener to attach to the channel
   *
   * @return            The index of the new channel, or -1 on failure
   */
  public int addChannel(String name, byte priority, ChannelListener cLst,
                        ChannelDataListener dLst)
  {
    try
    {
      // The larger array is built and filled before it replaces channels. A failed acquire
      // therefore leaves the existing channels untouched and returns -1. With 2 channels, the new
      // one lands at index 2 in an array of length 3.
      int chnl;
      Channel newChannels[];
  
      if (channels != null)
      {
        chnl = channels.length;
        newChannels = new Channel[channels.length + 1];
        System.arraycopy(channels, 0, newChannels, 0, channels.length);
      }
      else
      {                          
        chnl = 0;
        newChannels = new Channel[1];
      }
      newChannels[chnl] = client.acquireChannel(name, priority, cLst, dLst);
      
      // If no protocol is known yet, a later setProtocol call applies it to this channel.
      if (protocol != null)
        newChannels[chnl].setProtocol(protocol);
  
      channels = newChannels;
      return chnl;
    }
    catch (Exception ex)
    {
      Debug.exception(this, "addChannel", ex, true);
      return -1;
    }
  }

  public void setAppFrame(Frame top)
  { frame = top; }

  public Frame getAppFrame()
  { return frame; }

  /**
   * Convenience reference when only one data channel is associated with the
   * application.  If multiple channels are used this convenience method is
   * not reliable.
   *
   */
  public Channel getChannel()
  { return channels[0]; }

  /**
   * A channel reference for use when multiple channels are used to implement
   * an application.
   *
   * @param which       The index of the channel requested
   *
   * @return            The reference to the selected channel
   */
  public Channel getChannel(int which)
  { return channels[which]; }


  /**
   * The shorter overloads default to channel 0, caught exceptions and urgency 0.
   */
  public void fireChannelData(ChannelDataEvent anEvent)
  {
    fireChannelData(0, anEvent, true, Channel.NORMAL_DATA);
  }

  public void fireChannelData(int which, ChannelDataEvent anEvent)
  {
    fireChannelData(which, anEvent, true, Channel.NORMAL_DATA);
  }

  /**
   * Handles a convenience utility method for firing off a ChannelDataEvent to
   * the registered interested Listener class.  The advantage of this method
   * is that it can catch any exceptions generated while delivering the event.
   *
   * @param e                The event object that will be fired off
   * @param catchExceptions  Whether exceptions from delivery are caught
   */
  public void fireChannelData(ChannelDataEvent e, boolean catchExceptions)
  {
    fireChannelData(0, e, catchExceptions, Channel.NORMAL_DATA);
  }

  public void fireChannelData(int which, ChannelDataEvent e, boolean catchExceptions)
  {
    fireChannelData(which, e, catchExceptions, Channel.NORMAL_DATA);
  }
  
  public void fireChannelData(int which, ChannelDataEvent e, boolean catchExceptions, byte urgency)
  {
    if (channels[which] != null)
    {
      // When catchExceptions is false, delivery exceptions reach the caller and the event is not
      // disposed here.
      if (catchExceptions)
      {
        try
        { channels[which].onChannelData(e, urgency); }
        catch (IllegalStateException ex)
        {
          // An IllegalStateException is logged only when event debugging is on, and the event is
          // disposed. Other exceptions are always logged, but the event is not disposed.
          if (GroupwareDebug.EVENTS.show()) Debug.exception(this, "fireChannelData", ex, false);
          e.dispose();
        }
        catch (Exception ex)
        { Debug.exception(this, "fireChanelData", ex, true); }
      }
      else
        channels[which].onChannelData(e, urgency);
    }
    else
    {
      if (GroupwareDebug.EVENTS.show())
        Debug.message(this, "fireChannelData", "No ChannelData listener.");
      // Nobody will take the event, so it is disposed here.
      e.dispose();
    }
  }

  //
  // CLIENT LISTENER METHODS ---------------------------------------------------
  //

  /**
   * Default handler for addClient events.  Child classes should override this
   * method if they wish to perform actions based on the adding of new clients.
   * By default, no actions are performed.
   *
   * @param event       The ClientEvent describing this event
   */
  public void onAddClient(ClientEvent event)
  {}

  /**
   * Default handler for removeClient events.  Child classes should override this
   * method if they wish to perform actions based on the removal of clients.
   * By default, no actions are performed.
   *
   * @param event       The ClientEvent describing this event
   */
  public void onRemoveClient(ClientEvent event)
  {}


  /**
   * Empty hooks for subclasses that keep settings between sessions.
   */
  public void savePersistentProperties(Properties props, String prefix)
  {}

  public void restorePersistentProperties(Properties props, String prefix)
  {}
}
