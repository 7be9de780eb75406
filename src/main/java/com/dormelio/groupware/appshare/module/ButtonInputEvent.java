package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/** A mouse button of the controller (1 left, 2 middle, 3 right) went down or up. */
public class ButtonInputEvent extends EventObject
{
  private final int button;
  private final boolean pressed;

  public ButtonInputEvent(Object src, int button, boolean pressed)
  {
    super(src);
    this.button = button;
    this.pressed = pressed;
  }

  public int getButton()      { return button; }
  public boolean getPressed() { return pressed; }
}
