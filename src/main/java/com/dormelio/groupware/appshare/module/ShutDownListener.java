package com.dormelio.groupware.appshare.module;

/** Told when a host stops sharing of its own accord. */
public interface ShutDownListener extends java.util.EventListener
{
  void shutDown(ShutDownEvent e);
}
