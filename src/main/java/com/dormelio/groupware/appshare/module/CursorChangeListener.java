package com.dormelio.groupware.appshare.module;

/** Receives which cursor image the host shows. */
public interface CursorChangeListener extends java.util.EventListener
{
  void cursorChanged(CursorChangeEvent e);
}
