package com.dormelio.groupware.appshare.module;

/** Told when the region selected in a region browser changes. */
public interface RegionListener extends java.util.EventListener
{
  void regionChanged(RegionEvent e);
}
