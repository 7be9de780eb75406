package com.dormelio.groupware;

import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyChangeSet;
import java.util.Iterator;

import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

/**
 * Default information that makes up a column which displays the
 * boolean value of a shared client property.
 *
 */
public class AccessInfoColumn implements ParticipantInfoColumn 
{ 
  private String description = null;
  private ImageIcon header = null;
  private String accessProp = null;
  private String activeProp = null;
  private ImageIcon grpIcon = null;
  private ImageIcon offIcon = null;
  private ImageIcon activeOffIcon = null;
  private ImageIcon onIcon = null;
  private ImageIcon activeIcon = null;
  private ClientList clients = null;

  /**
   * Construct a new access info column.
   *
   * @param desc             the user visible string describing this column
   * @param hdr              the icon to use as the header for this column
   * @param access           the shared client property that indicates the
   *                           boolean value of this column
   * @param active           a second property that indicates if this
   *                           column is "active"
   */
  public AccessInfoColumn(String desc, ImageIcon hdr, String access, String active) 
  {
    description = desc;
    header = hdr;
    accessProp = access;
    activeProp = active;
  }

  /** 
   * Set the client icons to be displayed for true/false and active/nonactive states. 
   * These icons must all have the same heights and widths. If the active/non-active 
   * icons are not set the standard icons are always shown.
   *
   * @param off           the icon to display when the property is false but not active
   * @param on            the icon to display when the property is true but not active
   * @param active        the icon to display when the property is true and active
   * @param activeOff     the icon to display when the property is false and active
   * @param grp           the icon to use for client group records
   */
  public void setIcons(ImageIcon off, ImageIcon on, ImageIcon active, ImageIcon activeOff, ImageIcon grp)
  {
    offIcon = off;
    onIcon = on;
    activeIcon = active;
    grpIcon = grp;
    activeOffIcon = activeOff;
  } 
 
  public String getDescription()
  {  
    return description;
  }

  public ImageIcon getHeaderIcon()
  {  
    return header;
  }

  /**
   * Must agree with getValue: a Boolean when no on icon is set, otherwise an icon.
   */
  public Class getValueClass()
  {  
    if (onIcon == null)
      return Boolean.class;
    else
      return ImageIcon.class;
  }

  /**
   * Group rows (ci null) always get grpIcon, which stays null until setIcons supplies one. Without
   * an on icon, an individual row shows the property object as stored, which is null if it was
   * never set.
   */
  public Object getValue(ClientInfo ci, ClientGroup cg)
  {  
    if (ci != null) //this is an individual
    {
      if (onIcon == null)
        return (Boolean)ci.getProperty(accessProp);
      else
      {
        // A client without the access property counts as false.
        boolean access = ci.getProperty(accessProp, false);  
        if (access)
        {
          // The active variant is used only when both its icon and activeProp exist. Otherwise the
          // plain on/off icon is shown even for active clients.
          if (activeIcon != null && activeProp != null)
          {
            boolean active = ci.getProperty(activeProp, false);
            if (active)
              return activeIcon;
          }
          return onIcon;
        }
        else
        {
          if (activeOffIcon != null && activeProp != null)
          {
            boolean active = ci.getProperty(activeProp, false);
            if (active)
              return activeOffIcon;
          }                
          return offIcon;
        }
      }
    }
    return grpIcon; 
  }

  public int getColumnWidth()
  {  
    return 20;
  }

  /**
   * Only changes to the access or active property need a repaint. prop must be non-null, since
   * equals is called on it.
   */
  public boolean needsRepaint(String prop)
  {
  if (prop.equals(accessProp))
    return true;
  else  
    if (activeProp != null && prop.equals(activeProp))
      return true;
    else
      return false;
  }

  /**
   * The click handlers read this stored list, so addListeners must have been called before any
   * click is handled.
   */
  public void addListeners(ClientList clients, PropertyChangeListener lst)
  {  
    this.clients = clients;
    clients.addClientPropertyChangeListener(accessProp, lst);
    if (activeProp != null)
      clients.addClientPropertyChangeListener(activeProp, lst);
  }
    
  public void removeListeners(ClientList clients, PropertyChangeListener lst)
  {
    clients.removeClientPropertyChangeListener(accessProp, lst);
    if (activeProp != null)
      clients.removeClientPropertyChangeListener(activeProp, lst);
    this.clients = null;
  }

  /**
   * Handle a click on one of the client rows for this column.  Default
   * handling is to flip the boolean property (ie true->false and 
   * false->true).
   *
   * @param ci               the client who was clicked on
   * @param isChair          is the local user (me) the presentation chair?
   */
  public void handleClick(ClientInfo ci, boolean isChair)
  { 
    // Only the chair may toggle, and only when the access property is shared.
    if (!isChair)
      return;
    if (!clients.isPropertyShared(accessProp))  //Chair only shared properties
      return;
    boolean current = ci.getProperty(accessProp, false);
    ci.setProperty(accessProp, !current);
  }

  /**
   * Handle a click on a group row for this column.  Default
   * handling is to turn the property on for all visible non-chair
   * members if any of them have it off, and to turn it off for all of
   * them if all have it on.  All properties are
   * set as a group using the clients property change set.
   *
   * @param cg               the client group who was clicked on
   * @param isChair          is the local user (me) the presentation chair?
   */
  public void handleGroupClick(ClientGroup cg, boolean isChair)
  { 
    if (!isChair)
      return;
    if (!clients.isPropertyShared(accessProp))  //Chair only shared properties
      return;

    // If all participants have this property, then set it off.
    // If any have it off, set it on.
    boolean off = false;
    // Chair members are skipped both when tallying and when setting, so their own value is never
    // changed by a group click. Invisible clients are skipped too.
    Chair chair = ChairProtocol.getChair(clients);
    Iterator i = cg.iterator();
    while (i.hasNext())
    {
      ClientInfo ci = (ClientInfo)i.next();
      if (chair.contains(ci.getAddress())) continue;
      if (ci.isVisible())
        off |= !ci.getProperty(accessProp, false);
    }

    // Despite its name, "off" holds the value to apply. If A is on and B is off, off becomes true
    // and both are set on. If all are on, it stays false and all are set off. Every change goes
    // into one change set, sent together by the commit.
    PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();
    i = cg.iterator();
    while (i.hasNext())
    {
      ClientInfo ci = (ClientInfo)i.next();
      if (chair.contains(ci.getAddress())) continue;
      if (ci.isVisible())
        ci.setProperty(changeSet, accessProp, off);        
    }
    changeSet.commit();
  }

  /**
   * Handle a click on a header row for this column.  Default
   * handling is the same as for a group click: all false properties
   * are turned on, and if all are on, all are turned off.
   * All properties are set as a group using the clients property 
   * change set.
   *
   * @param isChair          is the local user (me) the presentation chair?
   */
  public void handleHeaderClick(boolean isChair)
  { 
    if (!isChair)
      return;
    if (!clients.isPropertyShared(accessProp))  //Chair only shared properties
      return;

    // Same rule as a group click, but applied to every client in the list.
    boolean off = false;
    Chair chair = ChairProtocol.getChair(clients);
    Iterator i = clients.iterator();
    while (i.hasNext())
    {
      ClientInfo ci = (ClientInfo)i.next();
      if (chair.contains(ci.getAddress())) continue;
      if (ci.isVisible())
        off |= !ci.getProperty(accessProp, false);
    }
    PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();
    i = clients.iterator();
    while (i.hasNext())
    {
      ClientInfo ci = (ClientInfo)i.next();
      if (chair.contains(ci.getAddress())) continue;
      if (ci.isVisible())
        ci.setProperty(changeSet, accessProp, off);        
    }
    changeSet.commit();
  }


  protected ClientList getClientList()
  {
    return clients;
  }

  protected String getAccessProp()
  {
    return accessProp;
  }

  protected String getActiveProp()
  {
    return activeProp;
  }
  
}
