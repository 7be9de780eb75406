package com.dormelio.groupware.appshare.module;

/** Receives the scroll wheel of a controller. */
public interface ScrollWheelListener extends java.util.EventListener
{
  void scrollWheelMoved(ScrollWheelEvent e);
}
