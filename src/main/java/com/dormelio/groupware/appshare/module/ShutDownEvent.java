package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/** The host stopped sharing, for the given reason (passed on to AppSharingHost.stop). */
public class ShutDownEvent extends EventObject
{
  private final int reason;

  public ShutDownEvent(Object src, int reason)
  {
    super(src);
    this.reason = reason;
  }

  public int getReason()
  {
    return reason;
  }
}
