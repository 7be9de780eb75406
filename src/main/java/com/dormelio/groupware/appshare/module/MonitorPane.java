package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareTile;
import com.dormelio.groupware.appshare.AppShareTileDecoder;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * The host's preview of what it sends: it decodes the tiles the host encodes (as a viewer does)
 * and shows them scaled down, in the auxiliary panel or in a dialog.
 */
public class MonitorPane extends JPanel implements TilesEncodingListener
{
  /** Display modes: double the normal size, the normal size. */
  static final int DOUBLE = 1;
  static final int NORMAL = 2;

  /** The part of the shared area's size shown in the normal mode. */
  private static final double NORMAL_SCALE = 0.25;

  private final short bg15;
  private int displayMode = NORMAL;
  private int maxWidth = Integer.MAX_VALUE;
  private int maxHeight = Integer.MAX_VALUE;
  private Runnable resizeAction = null;

  // what is shown; guarded by this
  private Rectangle region = null;
  private AppShareTileDecoder decoder = null;
  private AppShareTile tile = new AppShareTile(0, 0, new int[256]);
  private TileImageSource src = null;
  private Image img = null;

  /**
   * @param bg15 the background colour, 15-bit
   */
  public MonitorPane(short bg15)
  {
    this.bg15 = bg15;
    setBackground(new Color(AppShareTileDecoder.expandColor(bg15)));
  }

  /** Starts showing the given shared area. */
  public synchronized void start(Rectangle rgn)
  {
    region = new Rectangle(rgn);
    decoder = new AppShareTileDecoder(-1, AppShareBean.MAX_CACHE_SIZE, bg15);
    src = new TileImageSource(region, getBackground());
    img = createImage(src);
    src.frameComplete();
    revalidate();
  }

  /** Stops showing and drops the image. */
  public synchronized void stop()
  {
    if (img != null)
      img.flush();
    region = null;
    decoder = null;
    src = null;
    img = null;
    repaint();
  }

  /** Sets DOUBLE or NORMAL size and resizes. */
  public void setDisplayMode(int mode)
  {
    displayMode = mode;
    revalidate();
    doResizeAction();
  }

  /** The preview is never larger than this. */
  public void setMaxExtents(int width, int height)
  {
    maxWidth = width;
    maxHeight = height;
    revalidate();
  }

  /** Sets what is run when the preview's size changes, or null. */
  public void setResizeAction(Runnable action)
  {
    resizeAction = action;
  }

  public void doResizeAction()
  {
    Runnable action = resizeAction;

    if (action != null)
      action.run();
  }

  /** Returns the scale the shared area is shown at. */
  private synchronized double getScale()
  {
    if (region == null || region.isEmpty())
      return NORMAL_SCALE;

    double scale = displayMode == DOUBLE ? 2 * NORMAL_SCALE : NORMAL_SCALE;
    scale = Math.min(scale, (double)maxWidth / region.width);
    return Math.min(scale, (double)maxHeight / region.height);
  }

  public Dimension getPreferredSize()
  {
    Rectangle r = region;

    if (r == null)
      return new Dimension(64, 48);

    double scale = getScale();
    return new Dimension((int)(r.width * scale + 0.5), (int)(r.height * scale + 0.5));
  }

  /** Returns a copy of the shared area as last sent, or null when not started. */
  public synchronized Image getImage()
  {
    if (img == null)
      return null;

    BufferedImage copy = new BufferedImage(region.width, region.height,
        BufferedImage.TYPE_INT_RGB);
    Graphics g = copy.getGraphics();
    g.drawImage(img, 0, 0, null);
    g.dispose();
    return copy;
  }

  protected synchronized void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    if (img == null)
      return;

    double scale = Math.min((double)getWidth() / region.width,
        (double)getHeight() / region.height);
    g.drawImage(img, 0, 0, (int)(region.width * scale + 0.5),
        (int)(region.height * scale + 0.5), this);
  }

  public void tilesEncoded(TilesEncodingEvent e)
  {
    byte[] buf = e.getEncoding();

    synchronized (this)
    {
      if (decoder == null)
        return;
      try
      {
        for (int off = 0, n; (n = decoder.decodeTileDefn(buf, off, buf.length, null, tile)) > 0;
            off += n)
          src.setTile(tile, false);
      }
      catch (RuntimeException ex)
      {
        Debug.exception(this, "tilesEncoded", ex, true);
      }
      src.frameComplete();
    }
    repaint();
  }

  public synchronized void flushBufferedTiles(TilesEncodingEvent e)
  {
    if (e.getAcknowledge() && decoder != null)
      decoder.purgeHistory();
  }
}
