package com.dormelio.stubs.appshare;

import com.dormelio.groupware.appshare.AppShareTileDefn;
import com.dormelio.groupware.appshare.module.AppSharingHost;
import com.dormelio.groupware.appshare.module.ButtonInputEvent;
import com.dormelio.groupware.appshare.module.CursorDefinitionEvent;
import com.dormelio.groupware.appshare.module.KeyInputEvent;
import com.dormelio.groupware.appshare.module.MouseMoveEvent;
import com.dormelio.groupware.appshare.module.ScrollWheelEvent;
import com.dormelio.groupware.appshare.module.common.RobotEventInjector;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * STAND-IN for the native screen capture hosts of application sharing (the X11AppSharing,
 * appsharemac and Windows host libraries), which can't be had. It shares the desktop or a region
 * of it (capability 2) through java.awt.Robot: every SCAN_INTERVAL ms it grabs the shared area,
 * compares each 16x16 tile of the screen grid with what it sent last, encodes the changed ones in
 * the form AppShareTileDecoder reads (background, solid, a repeat of a history slot, runs or raw
 * 15-bit colours) and hands them to its tiles listeners; it defines an arrow cursor and reports
 * the pointer's moves, and reports the area of interest when the screen no longer holds the
 * region. While sharing is on, a remote controller's input goes into the screen through
 * RobotEventInjector.
 */
public class RobotAppSharingHost extends AppSharingHost implements Runnable
{
  private static final int TILE = 16;
  private static final long SCAN_INTERVAL = 100;

  /** The arrow cursor: X black, O white, the rest transparent; hot spot at the top left. */
  private static final String[] ARROW = {
    "X          ", "XX         ", "XOX        ", "XOOX       ", "XOOOX      ", "XOOOOX     ",
    "XOOOOOX    ", "XOOOOOOX   ", "XOOOOOOOX  ", "XOOOOOOOOX ", "XOOOOOXXXXX", "XOOXOOX    ",
    "XOX XOOX   ", "XX  XOOX   ", "X    XOOX  ", "     XOOX  ", "      XX   "};

  private final Robot robot;
  private RobotEventInjector injector = null;
  private volatile Thread scanner = null;
  private volatile boolean paused = false;

  /** The shared region and the part of it on the screen (the area of interest). */
  private Rectangle region = null;
  private Rectangle aoi = null;

  /** The first tile column and row of the area and the tiles sent last (null: to send). */
  private int col0;
  private int row0;
  private int cols;
  private short[][] sent = new short[0][];

  // encoding
  private short bg15 = 0;
  private int historyBytes = Short.MAX_VALUE;
  private int reduction = 2;
  private short[][] slots = new short[0][];
  private final HashMap slotOf = new HashMap();
  private int nextSlot = 0;
  private Point pointer = null;

  /**
   * @throws Exception where the screen can't be captured (no display)
   */
  public RobotAppSharingHost() throws Exception
  {
    if (GraphicsEnvironment.isHeadless())
      throw new IllegalStateException("No screen to share");
    robot = new Robot();
  }

  public int getCapabilities()
  {
    return 2;
  }

  /** The windows of other programs can't be listed here. */
  public Rectangle[] getWindowRects()
  {
    return new Rectangle[0];
  }

  public Object[] getApplicationList(Object[] prevList, String me)
  {
    return null;
  }

  public Rectangle getAppDisplayBounds(Object[] appList)
  {
    return new Rectangle();
  }

  public void showApplications(Object[] appList, boolean raise)
  {
    throw new RuntimeException("Applications can't be shared here, only a region.");
  }

  public synchronized void showRegion(Rectangle rgn)
  {
    if (rgn.isEmpty())
      throw new RuntimeException("Empty AppSharing region.");
    if (scanner != null && scanner.isAlive())
      throw new RuntimeException("AppSharing already running.");

    region = new Rectangle(rgn);
    setArea(region.intersection(screen()));
    slots = new short[historyBytes / AppShareTileDefn.HISTORY_BYTES][];
    slotOf.clear();
    nextSlot = 0;
    pointer = null;
    paused = false;

    short[] arrow = new short[ARROW.length * ARROW[0].length()];
    for (int i = 0; i < arrow.length; i++)
    {
      char c = ARROW[i / ARROW[0].length()].charAt(i % ARROW[0].length());
      arrow[i] = (short)(c == 'X' ? 0 : c == 'O' ? 0x7fff : -1);
    }
    fireCursorDefined(new CursorDefinitionEvent(this, 0, ARROW[0].length(), ARROW.length, 0, 0,
        arrow));

    scanner = new Thread(this, "RobotAppSharingHost scanner");
    scanner.setDaemon(true);
    scanner.start();
  }

  /** Takes the area of interest and a tile grid over it, all to be sent. */
  private void setArea(Rectangle area)
  {
    aoi = area;
    col0 = area.x / TILE;
    row0 = area.y / TILE;
    cols = (area.x + area.width + TILE - 1) / TILE - col0;
    sent = new short[cols * ((area.y + area.height + TILE - 1) / TILE - row0)][];
  }

  private static Rectangle screen()
  {
    return new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
  }

  /** Scans until stopped. */
  public void run()
  {
    try
    {
      while (Thread.currentThread() == scanner)
      {
        if (!paused)
          scan();
        Thread.sleep(SCAN_INTERVAL);
      }
    }
    catch (InterruptedException ex)
    {
      // stopped
    }
    catch (Throwable t)
    {
      Debug.exception(this, "run", t, true);
      fireShutDown(4);
    }
  }

  /** Sends the tiles that changed, the pointer if it moved and the area if it changed. */
  private void scan()
  {
    PointerInfo pi = MouseInfo.getPointerInfo();
    Point p = pi == null ? null : pi.getLocation();

    synchronized (this)
    {
      if (Thread.currentThread() != scanner)
        return;

      Rectangle area = region.intersection(screen());
      if (!area.equals(aoi) && !area.isEmpty())
      {
        setArea(area);
        fireAOIChanged((byte)0, area);
      }

      Rectangle grab = new Rectangle(col0 * TILE, row0 * TILE, cols * TILE,
          sent.length / cols * TILE).intersection(screen());
      BufferedImage img = robot.createScreenCapture(grab);
      int[] argb = new int[TILE * TILE];
      int drop = Math.max(0, reduction - 2);
      int mask = (0x1f >> drop) << drop;
      mask = (mask << 10) | (mask << 5) | mask;

      // A closing window pauses at once; the tiles not visited go with a later scan
      for (int i = 0; i < sent.length && !paused; i++)
      {
        int x = (col0 + i % cols) * TILE;
        int y = (row0 + i / cols) * TILE;
        short[] tile = new short[TILE * TILE];

        Arrays.fill(argb, 0);
        Rectangle in = new Rectangle(x, y, TILE, TILE).intersection(grab);
        if (!in.isEmpty())
          img.getRGB(in.x - grab.x, in.y - grab.y, in.width, in.height, argb,
              (in.y - y) * TILE + in.x - x, TILE);
        for (int k = 0; k < tile.length; k++)
        {
          int c = argb[k];
          tile[k] = c == 0 ? bg15 : (short)((((c >> 9) & 0x7c00) | ((c >> 6) & 0x3e0)
              | ((c >> 3) & 0x1f)) & mask);
        }
        if (!Arrays.equals(tile, sent[i]))
        {
          sent[i] = tile;
          fireTilesEncoded(encode(x / TILE, y / TILE, tile));
        }
      }
    }

    if (p != null && !p.equals(pointer))
    {
      pointer = p;
      fireCursorMoved(p.x, p.y);
    }
  }

  /** Encodes one tile, storing it in the history unless it repeats a slot. */
  private byte[] encode(int col, int row, short[] tile)
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream(AppShareTileDefn.HISTORY_BYTES + 8);
    DataOutputStream out = new DataOutputStream(buf);
    boolean solid = true;
    int runs = 1;

    for (int k = 1; k < tile.length; k++)
    {
      if (tile[k] != tile[k - 1])
      {
        solid = false;
        runs++;
      }
    }
    Integer key = Integer.valueOf(Arrays.hashCode(tile));
    Integer dup = (Integer)slotOf.get(key);

    try
    {
      if (solid && tile[0] == bg15)
        header(out, AppShareTileDefn.BACKGROUND, col, row);
      else if (solid)
      {
        header(out, AppShareTileDefn.SOLID, col, row);
        out.writeShort(tile[0]);
      }
      else if (dup != null && Arrays.equals(slots[dup.intValue()], tile))
      {
        header(out, AppShareTileDefn.DUPLICATE, col, row);
        out.writeShort(dup.intValue());
      }
      else
      {
        int slot = -1;
        if (slots.length > 0)
        {
          slot = nextSlot;
          nextSlot = (nextSlot + 1) % slots.length;
          if (slots[slot] != null)
            slotOf.remove(Integer.valueOf(Arrays.hashCode(slots[slot])));
          slots[slot] = tile;
          slotOf.put(key, Integer.valueOf(slot));
        }
        if (runs * 3 + 1 < TILE * TILE * 2)
        {
          header(out, AppShareTileDefn.RUNS, col, row);
          out.writeShort(slot);
          out.writeByte(runs);
          for (int k = 0, n = 1; k < tile.length; k++, n++)
          {
            if (k + 1 == tile.length || tile[k + 1] != tile[k])
            {
              out.writeByte(n);
              out.writeShort(tile[k]);
              n = 0;
            }
          }
        }
        else
        {
          header(out, AppShareTileDefn.RAW, col, row);
          out.writeShort(slot);
          for (int k = 0; k < tile.length; k++)
            out.writeShort(tile[k]);
        }
      }
    }
    catch (IOException ex)
    {
      throw new IllegalStateException(ex.toString());
    }
    return buf.toByteArray();
  }

  private static void header(DataOutputStream out, int type, int col, int row)
      throws IOException
  {
    out.writeByte(type);
    out.writeShort(col);
    out.writeShort(row);
  }

  public void stop()
  {
    Thread t;

    synchronized (this)
    {
      t = scanner;
      scanner = null;
    }
    setSharing(false);
    if (t != null && t != Thread.currentThread())
    {
      t.interrupt();
      try
      {
        t.join(5000);
      }
      catch (InterruptedException ex)
      {
        // go on
      }
    }
  }

  public void pauseSending()
  {
    paused = true;
  }

  public void resumeSending()
  {
    paused = false;
  }

  public void flush()
  {
    synchronized (this)
    {
      Arrays.fill(slots, null);
      slotOf.clear();
      nextSlot = 0;
      Arrays.fill(sent, null);
      fireFlushBufferedTiles(true);
    }
  }

  public synchronized void resend(Rectangle rgn)
  {
    for (int i = 0; i < sent.length; i++)
    {
      if (rgn.intersects(new Rectangle((col0 + i % cols) * TILE, (row0 + i / cols) * TILE,
          TILE, TILE)))
        sent[i] = null;
    }
  }

  public void setSharing(boolean on)
  {
    synchronized (robot)
    {
      if (on && injector == null)
        injector = new RobotEventInjector();
      else if (!on && injector != null)
      {
        injector.dispose();
        injector = null;
      }
    }
  }

  /** Returns the injector while sharing is on and the pointer is in the shared area, else null. */
  private RobotEventInjector injectorAt(Point p)
  {
    synchronized (robot)
    {
      Rectangle area = aoi;
      return p != null && area != null && area.contains(p) ? injector : null;
    }
  }

  private RobotEventInjector injectorAtPointer()
  {
    PointerInfo pi = MouseInfo.getPointerInfo();
    return injectorAt(pi == null ? null : pi.getLocation());
  }

  public void mouseMoved(MouseMoveEvent e)
  {
    RobotEventInjector inj = injectorAt(new Point(e.getX(), e.getY()));

    if (inj != null)
      inj.mouseMoved(e.getX(), e.getY());
  }

  public void buttonInput(ButtonInputEvent e)
  {
    RobotEventInjector inj = injectorAtPointer();

    if (inj != null)
      inj.buttonInput(e.getButton(), e.getPressed());
  }

  public void keyInput(KeyInputEvent e)
  {
    RobotEventInjector inj = injectorAtPointer();

    if (inj != null)
      inj.keyInput(e.getKeyCode(), e.getUnicode(), e.getPressed());
  }

  public void scrollWheelMoved(ScrollWheelEvent e)
  {
    RobotEventInjector inj = injectorAtPointer();

    if (inj != null)
      inj.scrollWheel(e.getAmount());
  }

  public void setBackgroundColor(Color c)
  {
    bg15 = (short)(((c.getRed() >> 3) << 10) | ((c.getGreen() >> 3) << 5) | (c.getBlue() >> 3));
  }

  public void setHistoryCount(int historyCnt)
  {
    historyBytes = historyCnt;
  }

  /** Levels 3 and 4 drop one and two bits of each colour channel. */
  public void setColorReduction(int reduceMode)
  {
    reduction = reduceMode;
  }
}
