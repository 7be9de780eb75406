package com.dormelio.groupware.appshare.module.common;

import com.dormelio.util.Debug;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Injects a remote controller's input into this machine's screen through java.awt.Robot: pointer
 * moves, mouse buttons, keys and the scroll wheel. Buttons and keys still down are let go on
 * dispose.
 */
public class RobotEventInjector
{
  private Robot robot;

  /** The buttons (1-3) and key codes held down through this injector. */
  private final Set buttonsDown = new HashSet();
  private final Set keysDown = new HashSet();

  /**
   * @throws RuntimeException if input can't be injected here (no screen, or not allowed)
   */
  public RobotEventInjector()
  {
    try
    {
      robot = new Robot();
    }
    catch (AWTException ex)
    {
      throw new RuntimeException("Cannot inject input: " + ex);
    }
  }

  /**
   * Returns the key code of the key that types the given character, or 0 if there is none.
   */
  public static int remapGlyph(char glyph)
  {
    return KeyEvent.getExtendedKeyCodeForChar(glyph);
  }

  /** Presses or releases a mouse button (1 left, 2 middle, 3 right). */
  public synchronized void buttonInput(int btn, boolean down)
  {
    if (robot == null || btn < 1 || btn > 3)
      return;

    int mask = InputEvent.getMaskForButton(btn);
    if (down)
    {
      robot.mousePress(mask);
      buttonsDown.add(Integer.valueOf(btn));
    }
    else
    {
      robot.mouseRelease(mask);
      buttonsDown.remove(Integer.valueOf(btn));
    }
  }

  /**
   * Presses or releases a key, by its Java key code or, without one, by the key that types the
   * character. A key the keyboard lacks is left out.
   */
  public synchronized void keyInput(int code, char glyph, boolean down)
  {
    if (robot == null)
      return;
    if (code == KeyEvent.VK_UNDEFINED)
      code = remapGlyph(glyph);
    if (code == KeyEvent.VK_UNDEFINED)
      return;

    try
    {
      if (down)
      {
        robot.keyPress(code);
        keysDown.add(Integer.valueOf(code));
      }
      else
      {
        robot.keyRelease(code);
        keysDown.remove(Integer.valueOf(code));
      }
    }
    catch (IllegalArgumentException ex)
    {
      Debug.message(this, "keyInput", "No key for code " + code + " char 0x"
          + Integer.toHexString(glyph));
    }
  }

  /** Moves the pointer to the given screen position. */
  public synchronized void mouseMoved(int x, int y)
  {
    if (robot != null)
      robot.mouseMove(x, y);
  }

  /** Turns the scroll wheel by the given notches (positive: towards the user). */
  public synchronized void scrollWheel(int amount)
  {
    if (robot != null)
      robot.mouseWheel(amount);
  }

  /** Lets go of what is still held and stops injecting. */
  public synchronized void dispose()
  {
    if (robot == null)
      return;

    for (Iterator i = keysDown.iterator(); i.hasNext(); )
      robot.keyRelease(((Integer)i.next()).intValue());
    for (Iterator i = buttonsDown.iterator(); i.hasNext(); )
      robot.mouseRelease(InputEvent.getMaskForButton(((Integer)i.next()).intValue()));
    keysDown.clear();
    buttonsDown.clear();
    robot = null;
  }
}
