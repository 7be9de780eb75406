package com.dormelio.groupware.appshare.module;

import java.awt.Rectangle;
import java.util.EventObject;

/** The area of interest of the given id now has the given bounds (host screen coordinates). */
public class AOIChangeEvent extends EventObject
{
  private final byte id;
  private final Rectangle bounds;

  public AOIChangeEvent(Object src, byte id, Rectangle bounds)
  {
    super(src);
    this.id = id;
    this.bounds = new Rectangle(bounds);
  }

  public byte getID()
  {
    return id;
  }

  public Rectangle getBounds()
  {
    return new Rectangle(bounds);
  }
}
