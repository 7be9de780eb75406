package com.dormelio.groupware.appshare.module;

import java.awt.Rectangle;
import java.util.EventObject;

/** The region selected in a region browser (screen coordinates). */
public class RegionEvent extends EventObject
{
  private final Rectangle region;

  public RegionEvent(Object src, Rectangle region)
  {
    super(src);
    this.region = new Rectangle(region);
  }

  public Rectangle getRegion()
  {
    return new Rectangle(region);
  }
}
