/*
 * Supplies a participant table column whose cell icon reflects each client's AppShare access,
 * hosting and control properties. The constructor fills a 32-entry icon table indexed by those
 * flag bits, derives yellow- and red-marked variants of each base icon with image filters, and
 * records the widest icon. addListeners must run first: it stores the ClientList that getValue and
 * the click handlers read, and subscribes the repaint listener to the same five properties that
 * needsRepaint accepts. Chair clicks toggle access for one client or, through a single committed
 * change set, for a group or the whole list.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.StatusImageFilter;
import com.dormelio.groupware.appshare.AppShareProtocol;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyChangeSet;
import com.dormelio.util.I18n;
import java.util.Arrays;
import java.util.Iterator;

import java.awt.Component;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

/**
 * Participant info column showing each participant's AppShare status.
 */
public final class AppShareColumn implements ParticipantInfoColumn
{
  private I18n i18n = new I18n(this);

  /**
   * Icon index bit: the participant has AppShare access.
   */
  private static final int ACCESS        = 0x010;

  /**
   * Icon index bit: the participant is hosting an application.
   */
  private static final int HOSTING       = 0x008;

  /**
   * Icon index bit: the participant has control of the shared application.
   */
  private static final int CONTROL       = 0x004;

  /**
   * Icon index offset for the red and yellow status marked variant.
   */
  private static final int RED           = 0x002;

  /**
   * Icon index offset for the yellow status marked variant.
   */
  private static final int YELLOW        = 0x001;

  /**
   * Colour and rectangle passed to the yellow StatusImageFilter; the red filter below uses the
   * same 5 by 5 size placed at y 5.
   */
  private static final int YELLOW_ARGB   = 0xffffa000;

  private static final int YELLOW_X      = 0;

  private static final int YELLOW_Y      = 0;

  private static final int YELLOW_W      = 5;

  private static final int YELLOW_H      = 5;

  private static final int RED_ARGB      = 0xffff0000;

  private static final int RED_X         = 0;

  private static final int RED_Y         = 5;

  private static final int RED_W         = 5;

  private static final int RED_H         = 5;

  private ImageIcon        hdrIcon = i18n.getIcon("AppShareColumn.hdrIcon");

  /**
   * Indexed by the ACCESS, HOSTING and CONTROL bits plus 0, 1 or 2 in the low bits for the plain,
   * yellow or red icon; 0x20 entries cover every combination, and entries at offset 3 are never
   * filled.
   */
  private ImageIcon[]      icons   = new ImageIcon[0x20];

  /**
   * Largest width of any loaded or generated icon, computed once in the constructor.
   */
  private int              width   = 0;

  /**
   * Set by addListeners and cleared by removeListeners; getValue with a client and the click
   * handlers read it.
   */
  private ClientList       clients = null;

  private Component        owner   = null;

  /**
   * Creates a new AppShareColumn object.
   *
   * @param  comp  component used to create the status icon images
   */
  public AppShareColumn(Component comp)
  {
    owner = comp;

    Arrays.fill(icons, null);

    // Base icons, no modifiers //
    icons[0] = i18n.getIcon("AppShareColumn.blankIcon");
    icons[CONTROL]
      = i18n.getIcon("AppShareColumn.ctlIcon");
    // Hosting, with or without control, has no icon unless access is also set, so no variants are
    // built for these indices.
    icons[HOSTING]
      = null;
    icons[CONTROL | HOSTING]
      = null;
    icons[ACCESS]
      = i18n.getIcon("AppShareColumn.shareIcon");
    icons[ACCESS | CONTROL]
      = i18n.getIcon("AppShareColumn.ctlShareIcon");
    icons[ACCESS | HOSTING]
      = i18n.getIcon("AppShareColumn.hostIcon");
    icons[ACCESS | CONTROL | HOSTING]
      = i18n.getIcon("AppShareColumn.ctlHostIcon");

    // Generate Red and Yellow filter icons //
    StatusImageFilter redFilter = new StatusImageFilter(RED_ARGB, RED_X, RED_Y, RED_W,
        RED_H);
    StatusImageFilter yellowFilter = new StatusImageFilter(YELLOW_ARGB, YELLOW_X,
        YELLOW_Y, YELLOW_W, YELLOW_H);

    // Steps through the base indices 0, 4, 8 up to 28; each non-null base gets a yellow variant at
    // i + 1 and, at i + 2, a variant filtered red and then yellow, so the red icon carries both
    // marks.
    for (int i = 0; i < icons.length; i += 4)
      {
        if (icons[i] != null)
          {
            ImageProducer       orig = icons[i].getImage().getSource();
            FilteredImageSource src = new FilteredImageSource(orig, yellowFilter);
            icons[i + 1] = new ImageIcon(owner.createImage(src));

            src = new FilteredImageSource(orig, redFilter);
            src = new FilteredImageSource(src, yellowFilter);
            icons[i + 2] = new ImageIcon(owner.createImage(src));
          }
      }

    // Determine Icon width //
    for (int i = 0; i < icons.length; i++)
      {
        if ((icons[i] != null) && (icons[i].getIconWidth() > width))
          width = icons[i].getIconWidth();
      }
  }

  /** {@inheritDoc} */
  public String getDescription()
  {
    return i18n.getString("AppShareColumn.description");
  }

  /** {@inheritDoc} */
  public ImageIcon getHeaderIcon()
  {
    return hdrIcon;
  }

  /** {@inheritDoc} */
  public Class getValueClass()
  {
    // Loads the ImageIcon class on first use and caches it in a static field shared by all
    // columns.
    return (imageIconClass == null) ? (imageIconClass = classForName(
          "javax.swing.ImageIcon")) : imageIconClass;
  }

  /** {@inheritDoc} */
  public Object getValue(ClientInfo client, ClientGroup grp)
  {
    int idx = 0;
    boolean          access;
    boolean          host;
    boolean          ctl;

    // A null client stands for the header row.
    if (client == null)
      {
        return hdrIcon;
      }

    access = client.getProperty("AppShare.access",
        false);
    host   = client.getProperty("AppShare.host",
        false);
    ctl    = client.getProperty("AppShare.control",
        false);

    ClientInfo me = clients.getMyClient();

    // Flags add their bits, e.g. access and control give 0x10 + 0x04 = 20, the ctlShareIcon entry.
    if (access) idx += ACCESS;

    if (host) idx += HOSTING;

    if (ctl) idx += CONTROL;

    // Status marks apply only to clients in the local client's group: the larger of the client's
    // and the list's up-to-date values, minus one, is added, so a result of 1 picks the yellow
    // variant and 2 the red, e.g. 20 + 1 = 21.
    if ((me != null) && (me.getGroupID() == client.getGroupID()))
      {
        byte upToDate  = client.getProperty("AppSharing.upToDate",
            AppShareProtocol.UP_TO_DATE_OK);
        byte hostUpToDate = clients.getProperty("AppSharing.hostUpToDate",
            AppShareProtocol.UP_TO_DATE_OK);

        if (upToDate > hostUpToDate)
          idx += (upToDate - 1);
        else
          idx += (hostUpToDate - 1);
      }

    return icons[idx];
  }

  /** {@inheritDoc} */
  public int getColumnWidth()
  {
    return width;
  }

  /** {@inheritDoc} */
  public void addListeners(ClientList clist, PropertyChangeListener l)
  {
    clients = clist;
    // Per-client properties use the client listener methods; the host up-to-date value is a
    // property of the list itself.
    clist.addClientPropertyChangeListener("AppShare.host", l);
    clist.addClientPropertyChangeListener("AppShare.control", l);
    clist.addClientPropertyChangeListener("AppShare.access", l);
    clist.addClientPropertyChangeListener("AppSharing.upToDate", l);
    clist.addPropertyChangeListener("AppSharing.hostUpToDate", l);
  }

  /** {@inheritDoc} */
  public void removeListeners(ClientList clist, PropertyChangeListener l)
  {
    clist.removeClientPropertyChangeListener("AppShare.host", l);
    clist.removeClientPropertyChangeListener("AppShare.control", l);
    clist.removeClientPropertyChangeListener("AppShare.access", l);
    clist.removeClientPropertyChangeListener("AppSharing.upToDate", l);
    clist.removePropertyChangeListener("AppSharing.hostUpToDate", l);
    clients = null;
  }

  /** {@inheritDoc} */
  public boolean needsRepaint(String prop)
  {
    // Accepts exactly the five properties registered in addListeners.
    if (prop.equals("AppShare.access"))
      return true;

    if (prop.equals("AppShare.host"))
      return true;

    if (prop.equals("AppShare.control"))
      return true;

    if (prop.equals("AppSharing.upToDate"))
      return true;

    if (prop.equals("AppSharing.hostUpToDate"))
      return true;

    return false;
  }

  /** {@inheritDoc} */
  public void handleClick(ClientInfo client, boolean isChair)
  {
    boolean access;

    // Only the chair may act; the client's access flag is flipped.
    if (!isChair)
      return;

    access = client.getProperty("AppShare.access",
        false);
    client.setProperty("AppShare.access",
      !access);
  }

  /** {@inheritDoc} */
  public void handleGroupClick(ClientGroup cg, boolean isChair)
  {
    if (!isChair)
      return;

    // Becomes true if any visible, non-chair member lacks access, and every such member is then
    // set to this value: a group where A has access and B does not is granted access as a whole,
    // while a group where all have it is revoked.
    boolean               off   = false;
    Iterator              i;
    ClientInfo            ci;
    PropertyChangeSet     changeSet;

    Chair                 chair = ChairProtocol.getChair(clients);

    // Determine whether to grant or revoke access
    for (i = cg.iterator(); i.hasNext();)
      {
        ci = (ClientInfo) i.next();

        // Chair members are skipped in both passes, so their access is never changed here.
        if (chair.contains(ci.getAddress()))
          continue;

        if (ci.isVisible())
          {
            off |= !ci.getProperty("AppShare.access",
                false);
          }
      }

    // All updates go into one change set that is committed once after the loop.
    changeSet = clients.getConnection().getPropertyChangeSet();

    for (i = cg.iterator(); i.hasNext();)
      {
        ci = (ClientInfo) i.next();

        if (chair.contains(ci.getAddress()))
          continue;

        if (ci.isVisible())
          {
            ci.setProperty(changeSet, "AppShare.access",
              off);
          }
      }

    changeSet.commit();
  }

  /** {@inheritDoc} */
  public void handleHeaderClick(boolean isChair)
  {
    if (!isChair)
      return;

    // Same grant-or-revoke rule as handleGroupClick, applied to every client in the list instead
    // of one group.
    boolean               off   = false;
    ClientInfo            ci;
    Iterator              i;
    PropertyChangeSet     changeSet;

    Chair                 chair = ChairProtocol.getChair(clients);

    // Determine whether to grant or revoke access
    for (i = clients.iterator(); i.hasNext();)
      {
        ci = (ClientInfo) i.next();

        if (chair.contains(ci.getAddress()))
          continue;

        if (ci.isVisible())
          {
            off |= !ci.getProperty("AppShare.access",
                false);
          }
      }

    changeSet = clients.getConnection().getPropertyChangeSet();

    for (i = clients.iterator(); i.hasNext();)
      {
        ci = (ClientInfo) i.next();

        if (chair.contains(ci.getAddress()))
          continue;

        if (ci.isVisible())
          {
            ci.setProperty(changeSet, "AppShare.access",
              off);
          }
      }

    changeSet.commit();
  }

  /* Cached class object for ImageIcon */
  static Class imageIconClass;

  /* Helper function that returns a class object for a given className */
  static Class classForName(String className)
  {
    try
      {
        // A missing class is rethrown as NoClassDefFoundError carrying the original message.
        return Class.forName(className);
      }
    catch (ClassNotFoundException e)
      {
        throw new NoClassDefFoundError(e.getMessage());
      }
  }
}
