package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * Defines what a viewer shows: the host's area (in host screen coordinates), its background
 * colour (15-bit) and the size of the tile history in bytes.
 */
public class CanvasDefinitionEvent extends EventObject
{
  private final int x;
  private final int y;
  private final int width;
  private final int height;
  private final short color;
  private final int historyCount;

  public CanvasDefinitionEvent(Object src, int x, int y, int width, int height, short color,
      int historyCount)
  {
    super(src);
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.color = color;
    this.historyCount = historyCount;
  }

  public int getX()            { return x; }
  public int getY()            { return y; }
  public int getWidth()        { return width; }
  public int getHeight()       { return height; }
  public short getColor()      { return color; }
  public int getHistoryCount() { return historyCount; }
}
