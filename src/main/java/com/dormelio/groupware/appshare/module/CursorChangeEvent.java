package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/** The host shows the cursor image of the given index. */
public class CursorChangeEvent extends EventObject
{
  private final int index;

  public CursorChangeEvent(Object src, int index)
  {
    super(src);
    this.index = index;
  }

  public int getIndex()
  {
    return index;
  }
}
