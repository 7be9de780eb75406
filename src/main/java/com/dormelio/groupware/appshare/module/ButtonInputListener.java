package com.dormelio.groupware.appshare.module;

/** Receives the mouse buttons of a controller. */
public interface ButtonInputListener extends java.util.EventListener
{
  void buttonInput(ButtonInputEvent e);
}
