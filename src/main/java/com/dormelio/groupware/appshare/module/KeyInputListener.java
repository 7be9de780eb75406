package com.dormelio.groupware.appshare.module;

/** Receives the keys of a controller. */
public interface KeyInputListener extends java.util.EventListener
{
  void keyInput(KeyInputEvent e);
}
