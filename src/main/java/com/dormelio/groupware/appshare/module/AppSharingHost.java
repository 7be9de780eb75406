package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.Module;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The hosting side of application sharing on one platform: captures the shared region or
 * applications, encodes the changed tiles (see AppShareTileDecoder for their form) and tells its
 * listeners of them, of the pointer and of the area of interest; and injects the input of a
 * remote controller while sharing is on. A host also feeds the preview (monitor) listeners the
 * same tiles.
 */
public abstract class AppSharingHost
{
  /** The main window of the program, which a host keeps out of what it shares where it can. */
  protected Frame appFrame = null;

  protected I18n i18n = new I18n(this);

  private final List tilesListeners = new ArrayList();
  private final List monitorListeners = new ArrayList();
  private final List cursorMoveListeners = new ArrayList();
  private final List cursorDefListeners = new ArrayList();
  private final List cursorChangeListeners = new ArrayList();
  private final List aoiListeners = new ArrayList();
  private final List shutDownListeners = new ArrayList();

  /** Returns what the host can share: 0 nothing, 1 the full screen, 2 a region, 3 applications. */
  public abstract int getCapabilities();

  /** Returns the bounds of the windows on the screen, front to back. */
  public abstract Rectangle[] getWindowRects();

  /**
   * Returns the applications that can be shared, or the previous list if it has not changed.
   *
   * @param prevList the list last returned, or null
   * @param me the title of this program's window, left out of the list
   */
  public abstract Object[] getApplicationList(Object[] prevList, String me);

  /** Returns the bounds on the screen of the given applications' windows. */
  public abstract Rectangle getAppDisplayBounds(Object[] appList);

  /** Starts sharing the given region of the screen. */
  public abstract void showRegion(Rectangle rgn);

  /** Starts sharing the given applications, raising them if asked. */
  public abstract void showApplications(Object[] appList, boolean raise);

  /** Turns the injection of a remote controller's input on or off. */
  public abstract void setSharing(boolean on);

  /** Stops sharing and frees what sharing held. */
  public abstract void stop();

  /**
   * Stops sharing for the given reason (0 asked by the user, 1 by the server, or the reason of
   * a ShutDownEvent).
   */
  public void stop(int reason)
  {
    stop();
  }

  public abstract void pauseSending();

  public abstract void resumeSending();

  /** Empties the tile history and sends everything again, acknowledging the flush first. */
  public abstract void flush();

  /** Sends the given region again. */
  public abstract void resend(Rectangle rgn);

  public abstract void buttonInput(ButtonInputEvent e);

  public abstract void keyInput(KeyInputEvent e);

  public abstract void mouseMoved(MouseMoveEvent e);

  public abstract void scrollWheelMoved(ScrollWheelEvent e);

  public abstract void setBackgroundColor(Color colour);

  /** Sets the size of the tile history in bytes. */
  public abstract void setHistoryCount(int historyCnt);

  /** Sets the degree of colour reduction, 0 to 4. */
  public abstract void setColorReduction(int reduceMode);

  public void setAppFrame(Frame frame)
  {
    appFrame = frame;
  }

  /** Whether the host can leave the menu bar out of what it shares. */
  public boolean isExcludeMenuBarSupported()
  {
    return false;
  }

  public boolean getExcludeMenuBar()
  {
    return false;
  }

  public void setExcludeMenuBar(boolean exclude)
  {
  }

  /** Adds the host's own settings to the module's interface. */
  public void updateUI(AppShareModule.UIElementList list)
  {
  }

  /** Removes the host's own settings from the module's interface. */
  public void removeUI(Module module, ModularApp app)
  {
  }

// Listeners ------------------------------------------------------------------

  public void addTilesEncodingListener(TilesEncodingListener l)     { add(tilesListeners, l); }
  public void removeTilesEncodingListener(TilesEncodingListener l)  { remove(tilesListeners, l); }
  /** Adds a preview of what is sent: it gets the same tiles as the tiles listeners. */
  public void addMonitorListener(TilesEncodingListener l)           { add(monitorListeners, l); }
  public void removeMonitorListener(TilesEncodingListener l)        { remove(monitorListeners, l); }
  public void addCursorMoveListener(CursorMoveListener l)           { add(cursorMoveListeners, l); }
  public void removeCursorMoveListener(CursorMoveListener l)        { remove(cursorMoveListeners, l); }
  public void addCursorDefinitionListener(CursorDefinitionListener l)    { add(cursorDefListeners, l); }
  public void removeCursorDefinitionListener(CursorDefinitionListener l) { remove(cursorDefListeners, l); }
  public void addCursorChangeListener(CursorChangeListener l)       { add(cursorChangeListeners, l); }
  public void removeCursorChangeListener(CursorChangeListener l)    { remove(cursorChangeListeners, l); }
  public void addAOIChangeListener(AOIChangeListener l)             { add(aoiListeners, l); }
  public void removeAOIChangeListener(AOIChangeListener l)          { remove(aoiListeners, l); }
  public void addShutDownListener(ShutDownListener l)               { add(shutDownListeners, l); }
  public void removeShutDownListener(ShutDownListener l)            { remove(shutDownListeners, l); }

  private static void add(List list, Object l)
  {
    synchronized (list)
    {
      if (!list.contains(l))
        list.add(l);
    }
  }

  private static void remove(List list, Object l)
  {
    synchronized (list)
    {
      list.remove(l);
    }
  }

  /** Returns a copy of the list to notify outside its lock. */
  private static Object[] copy(List list)
  {
    synchronized (list)
    {
      return list.toArray();
    }
  }

  /** Tells the tiles and monitor listeners of an encoded tile. */
  protected void fireTilesEncoded(byte[] encoding)
  {
    TilesEncodingEvent e = new TilesEncodingEvent(this, encoding);
    Object[] ls = copy(tilesListeners);
    Object[] ms = copy(monitorListeners);

    for (int i = 0; i < ls.length + ms.length; i++)
    {
      try
      {
        ((TilesEncodingListener)(i < ls.length ? ls[i] : ms[i - ls.length])).tilesEncoded(e);
      }
      catch (Throwable t)
      {
        Debug.exception(this, "fireTilesEncoded", t, true);
      }
    }
  }

  /** Tells the tiles and monitor listeners to drop buffered tiles, acknowledging a flush. */
  protected void fireFlushBufferedTiles(boolean acknowledge)
  {
    TilesEncodingEvent e = new TilesEncodingEvent(this, new byte[0], acknowledge);
    Object[] ls = copy(tilesListeners);
    Object[] ms = copy(monitorListeners);

    for (int i = 0; i < ls.length + ms.length; i++)
      ((TilesEncodingListener)(i < ls.length ? ls[i] : ms[i - ls.length])).flushBufferedTiles(e);
  }

  protected void fireCursorMoved(int x, int y)
  {
    CursorMoveEvent e = new CursorMoveEvent(this, x, y);
    Object[] ls = copy(cursorMoveListeners);

    for (int i = 0; i < ls.length; i++)
      ((CursorMoveListener)ls[i]).cursorMoved(e);
  }

  protected void fireCursorDefined(CursorDefinitionEvent e)
  {
    Object[] ls = copy(cursorDefListeners);

    for (int i = 0; i < ls.length; i++)
      ((CursorDefinitionListener)ls[i]).cursorDefined(e);
  }

  protected void fireAOIChanged(byte id, Rectangle bounds)
  {
    AOIChangeEvent e = new AOIChangeEvent(this, id, bounds);
    Object[] ls = copy(aoiListeners);

    for (int i = 0; i < ls.length; i++)
      ((AOIChangeListener)ls[i]).AOIChanged(e);
  }

  /** Tells the shutdown listeners that sharing stopped for the given reason. */
  protected void fireShutDown(int reason)
  {
    ShutDownEvent e = new ShutDownEvent(this, reason);
    Object[] ls = copy(shutDownListeners);

    for (int i = 0; i < ls.length; i++)
    {
      try
      {
        ((ShutDownListener)ls[i]).shutDown(e);
      }
      catch (Throwable t)
      {
        Debug.exception(this, "fireShutDown", t, true);
      }
    }
  }
}
