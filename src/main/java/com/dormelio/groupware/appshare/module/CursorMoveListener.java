package com.dormelio.groupware.appshare.module;

/** Receives the position of the host's pointer. */
public interface CursorMoveListener extends java.util.EventListener
{
  void cursorMoved(CursorMoveEvent e);
}
