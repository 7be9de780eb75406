package com.dormelio.groupware.player.module;

import com.dormelio.gui.MediaBorder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The playback slider for the player module
 */
public class PlaybackSlider extends JComponent implements ChangeListener {

  /**
   * The thumb height (from top to bottom)
   */
  private static final int THUMB_HEIGHT = 14;

  /**
   * Half the thumb height
   */
  private static final int HALF_THUMB_HEIGHT = THUMB_HEIGHT / 2;

  /**
   * The thumb width (from left to right)
   */
  private static final int THUMB_WIDTH = 16;

  /**
   * Half the thumb width
   */
  private static final int HALF_THUMB_WIDTH = THUMB_WIDTH / 2;

  /**
   * Builds a handler to manage dragging of the slider's thumb
   *
   */
  private static class DragHandler extends MouseMotionAdapter {

    /**
     * The coordinate delta between the mouse and the thumb
     */
    private int delta = 0;

    private final PlaybackSlider slider;

    /**
     * Constructs a new Handler.
     *
     * @param slider the slider being dragged
     * @param delta the coordinate delta between the mouse and the thumb
     *
     */
    public DragHandler(PlaybackSlider slider, int delta)
    {
      super();
      this.slider = slider;
      this.delta = delta;
    }

    /*
     * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
     */
    public void mouseDragged(MouseEvent e)
    {
      // Removing the grab offset gives the thumb centre x, which timeToCoord and coordToTime treat
      // as the time position.
      int x = e.getX() - delta;
      long t = slider.coordToTime(x);
      slider.model.setDesiredTime(t);
    }
  }

  /**
   * Listens for mouse press, release and click events and initiates drag and
   * jump actions.
   */
  private static class MouseHandler extends MouseAdapter {

    private final PlaybackSlider slider;

    private MouseHandler(PlaybackSlider slider)
    {
      this.slider = slider;
    }

    /*
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed(MouseEvent e)
    {
      Rectangle thumb = slider.computeThumbRect();
      if (thumb.contains(e.getPoint()))
      {
        // The offset between the press point and the thumb centre is kept so the thumb does not
        // jump to centre under the cursor when dragging starts.
        slider.dragHandler = new DragHandler(slider, e.getX()
            - slider.timeToCoord(slider.model.getDesiredTime()));
        slider.addMouseMotionListener(slider.dragHandler);
        slider.model.setAdjusting(true);
      }
    }

    /*
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased(MouseEvent e)
    {
      // Only a press that began on the thumb installs a drag handler, so other releases leave the
      // adjusting state alone.
      if (slider.dragHandler != null)
      {
        slider.removeMouseMotionListener(slider.dragHandler);
        slider.dragHandler = null;
        slider.model.setAdjusting(false);
      }
    }

    /*
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent e)
    {
      Rectangle chnl = slider.computeChannelRect();
      // Clicks inside the channel jump the desired time to the clicked x; clicks above or below it
      // are ignored.
      if (chnl.contains(e.getPoint()))
        slider.model.setDesiredTime(slider.coordToTime(e.getX()));
    }
  }

  /**
   * The model giving current values for rendering and receiving adjustments
   */
  private PlaybackSliderModel model = null;

  /**
   * Time slider's filled channel color
   */
  private Color chnlFilled = new Color(40, 40, 200);

  /**
   * Time slider's empty channel color
   */
  private Color chnlEmpty = new Color(180, 180, 180);

  /**
   * The slider's channel border
   */
  private MediaBorder chnlBorder = new MediaBorder();

  /**
   * Time slider's thumb color
   */
  private Color thmbColor = new Color(110, 110, 110);

  /**
   * Time slider's thumb shadowed color
   */
  private Color thmbShadow = new Color(20, 20, 20);

  /**
   * Time slider's thumb hilite color
   */
  private Color thmbHilite = new Color(235, 235, 235);

  /**
   * Playback versus desired delta color
   */
  private Color deltaColor = new Color(255, 205, 0);

  /**
   * For dragging
   */
  private DragHandler dragHandler = null;

  /**
   * Holds the x coordinate for the last playing time drawn
   */
  private long lastPlayingX = -1;

  /**
   * Holds the x coordinate for the last buffered time drawn
   */
  private long lastBufferX = -1;

  /**
   * Holds the x coordinate for the last desired time drawn
   */
  private long lastThumbX = -1;

  /**
   * Constructs a new time slider.
   */
  public PlaybackSlider()
  {
    super();

    model = new DefaultPlaybackSliderModel();
    model.addChangeListener(this);
    addMouseListener(new MouseHandler(this));
  }

  /**
   * Sets all attributes associated with the new model
   *
   * @param m the new time slider model
   */
  public void setModel(PlaybackSliderModel m)
  {
    // The old model is detached so its changes no longer repaint this slider.
    model.removeChangeListener(this);
    model = m;
    model.addChangeListener(this);
  }

  /**
   * Retrieves the current model
   *
   * @return the current time slider model
   */
  public PlaybackSliderModel getModel()
  {
    return (model);
  }

  /**
   * Repaint the control in response to a model state change.
   *
   * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
   */
  public void stateChanged(ChangeEvent e)
  {
    boolean draw = false;
    // Repaint only when some drawn x moves; many time updates map to the same pixel.
    draw = (timeToCoord(model.getPlayingTime()) != lastPlayingX);
    draw |= (timeToCoord(model.getDesiredTime()) != lastThumbX);
    draw |= (timeToCoord(model.getBufferedTime()) != lastBufferX);
    if (draw)
      repaint();
  }

  /*
   * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
   */
  protected void paintComponent(Graphics g)
  {
    Rectangle rect = computeChannelRect();
    int buf = timeToCoord(model.getBufferedTime());
    int play = timeToCoord(model.getPlayingTime());
    int want = timeToCoord(model.getDesiredTime());

    drawChannel(g, rect, buf);
    // The delta line is drawn only while desired time is ahead of playing time.
    if (play < want)
    {
      g.setColor(deltaColor);
      g.drawLine(play, rect.y + 3, want, rect.y + 3);
    }
    drawThumb(g);

    // These positions are what stateChanged compares against to decide whether to repaint.
    lastPlayingX = play;
    lastThumbX = want;
    lastBufferX = buf;
  }

  /**
   * Computes the rectangle (in component coordinates) for the slider channel.
   *
   * @return the rectangle enclosing the slider channel
   *
   * @see Component#getBounds
   */
  private Rectangle computeChannelRect()
  {
    int lMin = 0;
    int len = 0;
    int wMin = 0;
    int wid = 0;

    Rectangle bounds = getBounds();

    lMin = 0;
    len = bounds.width;
    wMin = 0;
    wid = bounds.height;

    // The channel is inset 7 px on each side. A component 14 px wide or narrower gives an empty
    // rectangle.
    lMin += 7;
    len -= 14;
    if (len <= 0)
      return (new Rectangle(0, 0));

    // The channel is 7 px tall and centred vertically; a height of 20 gives y = 7.
    wMin += wid / 2 - 3;
    wid = 7;

    /*
     * Return the result
     */
    return (new Rectangle(lMin, wMin, len, wid));
  }

  /**
   * Computes the thumb rectangle (in component coordinates) for the slider.
   *
   * @return the rectangle enclosing the slider thumb
   *
   */
  private Rectangle computeThumbRect()
  {
    Rectangle bounds = getBounds();
    // The thumb is centred on the x of the desired time.
    int x = timeToCoord(model.getDesiredTime()) - HALF_THUMB_WIDTH;
    int y = bounds.height / 2 - HALF_THUMB_HEIGHT;

    /*
     * Return the thumb rectangle
     */
    return (new Rectangle(x, y, THUMB_WIDTH, THUMB_HEIGHT));
  }

  /**
   * Converts time to the corresponding slider coordinate value.
   *
   * @param t the time to convert
   *
   * @return the corresponding slider coordinate
   *
   */
  private int timeToCoord(long t)
  {
    int x = 0;
    long tMax = model.getDuration();
    Rectangle bounds = getBounds();

    if (tMax > 0)
    {
      // Times are clamped to [0, duration] and scaled over width minus 16. With width 216,
      // duration 60000 and t 30000, x = 100 + 8 = 108. A duration of zero or less maps every time
      // to x = 8.
      int xMax = (bounds.width - THUMB_WIDTH);
      if (t < 0)
        t = 0;
      else if (t > tMax)
        t = tMax;
      x += (int)((t * xMax) / tMax);
    }

    x += HALF_THUMB_WIDTH;

    return (x);
  }

  /**
   * Converts a slider coordinate value to the corresponding time.
   *
   * @param x the slider coordinate to convert
   * 
   * @return the corresponding time
   * 
   */
  private long coordToTime(int x)
  {
    long t = 0;
    long tMax = model.getDuration();
    Rectangle bounds = getBounds();
    // x is shifted left by half the thumb and clamped to [0, width - 16]. With width 216 and x
    // 108, t is half the duration. A width of 16 or less gives 0.
    int xMax = (bounds.width - THUMB_WIDTH);

    if (xMax > 0)
    {
      x -= HALF_THUMB_WIDTH;
      if (x < 0)
        x = 0;
      else if (x > xMax)
        x = xMax;
      t = (x * tMax) / xMax;
    }

    return (t);
  }

  /**
   * Draws the playback slider's channel area.
   *
   * @param g the graphics context in which to paint
   * @param chnl the bounds of the channel area in the Graphics context
   * @param bufTo the x coordinate within the channel to which the slider is
   *        filled
   */
  private void drawChannel(Graphics g, Rectangle chnl, int bufTo)
  {
    int x2 = chnl.x + chnl.width - 1;

    // The part right of the buffered x is painted empty and the part left of it filled; fillRect
    // clips each to the area 2 px inside the channel.
    if (bufTo < (x2 - 1))
    {
      g.setColor(chnlEmpty);
      fillRect(g, chnl.x + 2, x2 - 2, chnl.y + 2, bufTo, x2, chnl.height - 4);
    }
    if (bufTo > chnl.x)
    {
      g.setColor(chnlFilled);
      fillRect(g, chnl.x + 2, x2 - 2, chnl.y + 2, chnl.x, bufTo, chnl.height - 4);
    }
    // The border is painted after the fill so it covers the fill's edges.
    chnlBorder.paintBorder(this, g, chnl.x, chnl.y, chnl.width, chnl.height);
  }

  /**
   * Draws the time slider's thumb area.
   * 
   * @param g     the graphics context in which to paint.
   * 
   */
  private void drawThumb(Graphics g)
  {
    Rectangle thumb = computeThumbRect();
    int x1 = thumb.x;
    int x2 = x1 + thumb.width - 1;
    int y1 = thumb.y;
    int y2 = y1 + thumb.height - 1;

    // Draw the hilights and shadows on each part of the thumb slider.

    g.setColor(thmbHilite);
    g.drawLine(x1, y1, x2, y1);
    g.drawLine(x1, y1, x1, y2);
    g.drawLine(x1 + 4, y2 - 2, x1 + 7, y2 - 2);
    g.drawLine(x1 + 7, y1 + 3, x1 + 7, y2 - 2);
    g.drawLine(x1 + 9, y2 - 2, x2 - 3, y2 - 2);
    g.drawLine(x2 - 3, y1 + 3, x2 - 3, y2 - 2);

    g.setColor(thmbShadow);
    g.drawLine(x1 + 3, y1 + 2, x2 - 3, y1 + 2);
    g.drawLine(x1 + 3, y1 + 2, x1 + 3, y2 - 2);
    g.drawLine(x1 + 8, y1 + 2, x1 + 8, y2 - 2);
    g.drawLine(x1 + 1, y2, x2, y2);
    g.drawLine(x2, y1 + 1, x2, y2);

    g.setColor(thmbColor);
    g.drawLine(x1 + 1, y1 + 1, x2 - 1, y1 + 1);
    g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2 - 2);
    g.drawLine(x1 + 2, y1 + 1, x1 + 2, y2 - 2);
    g.drawLine(x2 - 2, y1 + 1, x2 - 2, y2 - 1);
    g.drawLine(x2 - 1, y1 + 1, x2 - 1, y2 - 1);
    g.drawLine(x1 + 1, y2 - 1, x2 - 1, y2 - 1);
  }

  /**
   * Fills a rectangle clipping as necessary
   */
  private void fillRect(Graphics g, int x1, int x2, int y, int clipLo,
      int clipHi, int height)
  {
    // The span is clamped to [clipLo, clipHi]. If nothing is left, nothing is drawn.
    if (x1 < clipLo)
      x1 = clipLo;
    if (x2 > clipHi)
      x2 = clipHi;
    if (x1 > x2)
      return;
    g.fillRect(x1, y, x2 - x1 + 1, height);
  }
}
