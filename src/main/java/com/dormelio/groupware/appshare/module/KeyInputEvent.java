package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/** A key of the controller: its character, its Java key code and whether it went down. */
public class KeyInputEvent extends EventObject
{
  private final char unicode;
  private final int keyCode;
  private final boolean pressed;

  public KeyInputEvent(Object src, char unicode, int keyCode, boolean pressed)
  {
    super(src);
    this.unicode = unicode;
    this.keyCode = keyCode;
    this.pressed = pressed;
  }

  public char getUnicode()    { return unicode; }
  public int getKeyCode()     { return keyCode; }
  public boolean getPressed() { return pressed; }
}
