package com.dormelio.groupware.appshare.module;

/** Receives the definition of the area a viewer shows. */
public interface CanvasDefinitionListener extends java.util.EventListener
{
  void canvasDefined(CanvasDefinitionEvent e);
}
