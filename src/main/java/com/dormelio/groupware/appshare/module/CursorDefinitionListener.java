package com.dormelio.groupware.appshare.module;

/** Receives the definition of a cursor image of the host. */
public interface CursorDefinitionListener extends java.util.EventListener
{
  void cursorDefined(CursorDefinitionEvent e);
}
