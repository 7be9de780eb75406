package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/** The host's pointer is at the given position of the host's screen. */
public class CursorMoveEvent extends EventObject
{
  private final short x;
  private final short y;

  public CursorMoveEvent(Object src, int x, int y)
  {
    super(src);
    this.x = (short)x;
    this.y = (short)y;
  }

  public short getX()
  {
    return x;
  }

  public short getY()
  {
    return y;
  }
}
