package com.dormelio.groupware.appshare.module;

/** Receives the pointer moves of a controller. */
public interface MouseMoveListener extends java.util.EventListener
{
  void mouseMoved(MouseMoveEvent e);
}
