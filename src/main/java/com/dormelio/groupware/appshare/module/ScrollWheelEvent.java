package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/** The controller turned the scroll wheel by the given number of notches. */
public class ScrollWheelEvent extends EventObject
{
  private final int amount;

  public ScrollWheelEvent(Object src, int amount)
  {
    super(src);
    this.amount = amount;
  }

  public int getAmount()
  {
    return amount;
  }
}
