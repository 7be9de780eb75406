/*
 * Shows a modal dialog over a screen snapshot so the user can move and resize the window onto a
 * screen region. It then returns that region as a rectangle and, on request, as an image.
 * showModal packs and shows the dialog. Opening it starts a background capture, and the Snap,
 * Cancel, Refresh and delayed-snap buttons, with their keyboard bindings, end or restart the
 * session. selectRect and the done and cancelled flags are state that the handlers set and callers
 * read after the show call returns. When the window can be undecorated, DragListener moves it and
 * resizes it by its corners; setButtonLocation keeps the four buttons on the visible part across
 * several screens.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.CompatibleColor;
import com.dormelio.compatibility.Geometry;
import com.dormelio.gui.Mnemonic;
import java.awt.Graphics2D;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Transparent window used to select a region of the screen
 *
 * @see SeeThruPane
 */

public class SelectFrame extends CDialog
{
   static final boolean IS_MAC_OS_9 = Platform.getOS() == 201;
   /**
    * True when the JVM matches "1.4.1+"; together with DRAG_BUG and ALLOW_DRAG it decides whether
    * initComponents makes the window undecorated and installs the DragListener.
    */
   private static final boolean HAS_UNDECORATED =
      Platform.checkJVMVersion("1.4.1+");
   /**
    * True for OS code 210 on a 1.5+ JVM, unless the JVM also matches the pattern in system
    * property elive.appSnap.dragFixJVM.linux (default "1.4*"). When true, the window stays
    * decorated and gets no mouse drag handling unless ALLOW_DRAG is set.
    */
   private static final boolean DRAG_BUG =
      Platform.getOS() == 210 && Platform.checkJVMVersion("1.5+")
         && !Platform.checkJVMVersion(
            System.getProperty("elive.appSnap.dragFixJVM.linux", "1.4*"));
   /**
    * Boolean.getBoolean enables this only when the system property elive.appSnap.allowDrag is the
    * string "true", ignoring case; it overrides DRAG_BUG.
    */
   private static final boolean ALLOW_DRAG =
      Boolean.getBoolean("elive.appSnap.allowDrag");

   /**
    * Number of one-second countdown ticks before a delayed snap fires; also the fallback label
    * text when the Delay10 resource is missing.
    */
   private static final int DELAY_TIME = 10;
   /**
    * Lower bounds that doDrag enforces on window width and height in every corner-resize mode;
    * plain moves are not limited.
    */
   private static final int MINIMUM_WIDTH = 64;
   private static final int MINIMUM_HEIGHT = 64;
   /**
    * Alpha on a 0-255 scale for button backgrounds under the Metal look and feel, so the snapshot
    * shows through the buttons.
    */
   private static final int BUTTON_ALPHA = 165;
   /**
    * Squared radius of 9 pixels around each content-pane corner in which a press starts a resize.
    * Comparing squares avoids a square root: a press at (6,6) gives 36+36=72 <= 81, a top-left
    * resize, while (7,7) gives 98 and becomes a move.
    */
   private static final int RESIZE_DISTANCE_SQ = 9 * 9;

   /**
    * The drag mode values double as indexes into POINT_CURSOR and DRAG_CURSOR, so their order must
    * match the entries of both arrays.
    */
   private static final int DRAG_MODE_NONE = 0;
   private static final int DRAG_MODE_MOVE = 1;
   private static final int DRAG_MODE_RESIZE_TL = 2;
   private static final int DRAG_MODE_RESIZE_TR = 3;
   private static final int DRAG_MODE_RESIZE_BL = 4;
   private static final int DRAG_MODE_RESIZE_BR = 5;
   /**
    * Cursor shown while hovering, indexed by drag mode; the move area shows a hand until a button
    * is pressed.
    */
   private static final int[] POINT_CURSOR =
   {
      Cursor.DEFAULT_CURSOR,
      Cursor.HAND_CURSOR,
      Cursor.NW_RESIZE_CURSOR,
      Cursor.NE_RESIZE_CURSOR,
      Cursor.SW_RESIZE_CURSOR,
      Cursor.SE_RESIZE_CURSOR,
   };
   /**
    * Cursor shown while the mouse button is held, indexed by drag mode; moving switches to the
    * four-way move cursor.
    */
   private static final int[] DRAG_CURSOR =
   {
      Cursor.DEFAULT_CURSOR,
      Cursor.MOVE_CURSOR,
      Cursor.NW_RESIZE_CURSOR,
      Cursor.NE_RESIZE_CURSOR,
      Cursor.SW_RESIZE_CURSOR,
      Cursor.SE_RESIZE_CURSOR,
   };
   /**
    * How many pixels a drag event may fall outside the dragged component before mouseDragged
    * ignores it: 16 when the platform code is 3 and the JRE matches "1.5+", otherwise 64.
    */
   private static final int DRAG_BOUNDS_TOLERANCE =
      Platform.getPlatform() == 3
      && Platform.checkJREVersion("1.5+") ? 16 : 64;

   /**
    * Arrow-key step in pixels: 1 normally, 16 when Alt, Ctrl or Meta is held.
    */
   private static final int BASE_KEY_MOTION = 1;
   private static final int LARGE_KEY_MOTION = 16;

   I18n i18n;

   private JPanel mainPanel;
   /**
    * Centre panel that paints the snapshot and holds the four buttons; it uses a null layout, so
    * setButtonLocation places the buttons by hand.
    */
   WbImagePanel imgPanel;
   JButton snap;
   JButton cancel;
   JButton refresh;
   JButton delaySnap;
   private boolean done;
   /**
    * Set true by cancel, by Escape without a countdown and by window close; set false by doSnap.
    * Callers read it through isCancelled after showModal returns.
    */
   private boolean cancelled;
   /**
    * When true, the refresh started on open calls doSnap as soon as the snapshot is taken; only
    * grabDesktop sets it, and each show call resets it first.
    */
   private boolean fullScreenHack;

   /**
    * Written only by getLocationOnScreen on OS code 202 with a JRE matching "1.4.1_01-40+"; the
    * first write allocates the Point and later writes reuse it.
    */
   private Point lastKnownLoc;
   /**
    * The same Rectangle instance is returned by showModal, grabDesktop and getSelectRect, so a
    * caller holding it sees every later change made by setFrameLocation, setFrameSize or a snap.
    */
   private Rectangle selectRect;

   /**
    * Size of the drawing surface set by setWbBounds. Both start at 0, so until it is called
    * WbImagePanel tints the whole panel.
    */
   private int wbHeight;
   private int wbWidth;
   /**
    * Current DRAG_MODE_* value, shared by DragListener for drag handling and by updateCursor for
    * cursor choice.
    */
   private int dragMode;
   /**
    * Translucent red (alpha 30) that WbImagePanel paints over any panel area beyond wbWidth or
    * wbHeight.
    */
   private Color outSizedColor;

   /**
    * Created only on OS code 202 with Java 1.4+. updateDisplay(false) reschedules it 150 ms ahead
    * on each button state change, so a burst of changes ends in one repaint.
    */
   private LightweightTimer btnTimer;

   /**
    * Non-null only while a delayed snap is counting down. doEscape and doDelayedSnap test it to
    * decide between stopping the countdown and their normal action.
    */
   LightweightTimer countdown;

   /** @return true if selectable area screen shots are available */
   public static boolean isAvailable()
   {
      return SeeThruPane.isAvailable();
   }

   /** Constructor */
   public SelectFrame(Frame parent)
   {
      super(parent, true);

      i18n = new I18n(this);
      mainPanel = new JPanel(new BorderLayout());
      imgPanel = new WbImagePanel(this);
      snap = new JButton();
      cancel = new JButton();
      refresh = new JButton();
      delaySnap = new JButton();
      done = false;
      cancelled = false;
      fullScreenHack = false;
      lastKnownLoc = null;
      selectRect = new Rectangle();
      wbHeight = wbWidth = 0;
      dragMode = DRAG_MODE_NONE;
      outSizedColor = CompatibleColor.makeColor(Color.red, 30);
      btnTimer = null;
      countdown = null;

      // The timer's task calls updateDisplay(true), which bypasses the timer and repaints the
      // content pane; passing false would only reschedule the timer again.
      if (Platform.getOS() == 202
         && Platform.checkJavaVersion("1.4+"))
      { btnTimer = new LightweightTimer((byte) 2,
            new Runnable()
            {
               public void run()
               {
                  updateDisplay(true);
               }
            }); }

      // Runs last because its listeners, bindings and layout use the buttons, imgPanel, i18n and
      // the flags initialised above.
      initComponents();
   }

   /** @return true if the frame was cancelled */
   public boolean isCancelled()
   {
      return cancelled;
   }

   /** show the frame */
   public Rectangle showModal()
   {
      // Resets the flags so a dialog shown again starts fresh, and packs to imgPanel's preferred
      // size from setFrameSize. The result holds a new region only if doSnap ran
      // computeSelectRect; on cancel it keeps its previous bounds, so callers must check
      // isCancelled.
      done = false;
      cancelled = false;
      fullScreenHack = false;

      pack();
      setVisible(true);
      // Stops any repaint still pending from a button state change once the window is no longer
      // needed.
      if (btnTimer != null)
         btnTimer.cancel();
      // make sure the frame is hidden once the modal loop has returned
      if (isVisible())
         setVisible(false);
      return selectRect;
   }

   /** Just grab the whole screen, don't give user a chance to reselect it */
   public Rectangle grabDesktop()
   {
      // With fullScreenHack set, the capture started on open snaps straight away. Afterwards
      // selectRect is overwritten with the snapshot bounds, so the result is the whole captured
      // area wherever the window sat.
      done = false;
      cancelled = false;
      fullScreenHack = true;

      setVisible(true);
      selectRect.setBounds(imgPanel.getSnapshot().getBounds());

      return selectRect;
   }

   /** set the initial location of the frame */
   public void setFrameLocation(int x, int y)
   {
      // Keeps selectRect's origin in step with the window, so a cancelled showModal still returns
      // the initial position.
      super.setLocation(x, y);
      selectRect.setLocation(x, y);
   }

   /** set the initial size of the frame */
   public void setFrameSize(int w, int h)
   {
      // Sizes through imgPanel's preferred size, which pack in showModal honours; the window ends
      // up larger by mainPanel's 2-pixel border and any decorations.
      imgPanel.setPreferredSize(new Dimension(w, h));
      selectRect.setSize(w, h);
   }

   /** set the size of the drawing surface */
   public void setWbBounds(int w, int h)
   {
      wbWidth = w;
      wbHeight = h;
   }

   /** @return the bounds of the selected region */
   public Rectangle getSelectRect()
   {
      return selectRect;
   }

   /** @return a snapshot of the region within the selected area */
   public Image getSelectedImage()
   {
      // Clipping to the snapshot bounds handles a selection that extends off the captured area;
      // example: snapshot (0,0,1920,1080) and selectRect (-50,10,200,100) give clip
      // (0,10,150,100).
      Rectangle clip = imgPanel.getSnapshot().getBounds().intersection(
         selectRect);

      // handle case where there is no intersection
      if (clip.isEmpty())
         return null;

      // When the selection lies wholly inside the snapshot, clip equals selectRect and this image
      // is returned as it is.
      Image img = imgPanel.getImage(clip);
      // if we can get an image that matches exactly, return it
      if (clip.equals(selectRect))
         return img;

      // get a blank image to hold the part we have and put our part in it
      Image result = createImage(selectRect.width, selectRect.height);
      Graphics g = result.getGraphics();
      // Filling with black first makes any part of the selection outside the snapshot come out
      // black rather than undefined.
      g.setColor(java.awt.Color.black);
      g.fillRect(0, 0, selectRect.width, selectRect.height);
      // Places the captured part at its offset inside the selection: in the example above it is
      // drawn at (50,0), leaving the left 50 columns black.
      g.drawImage(img, clip.x - selectRect.x, clip.y - selectRect.y, null);
      // clean up
      g.dispose();
      return result;
   }

   /**
    * Dispose of the frame together with its captured image data.
    */
   public void dispose()
   {
      // dispose image data
      try
      { disposeImage(); }
      catch (Throwable t)
      {}

      // Reached even when disposeImage throws, because that failure is swallowed above.
      super.dispose();
   }

   /**
    * Dispose of the image data associated with the screen capture.
    */
   public void disposeImage()
   {
      imgPanel.clearSnapshot();
   }

   /**
    * True on OS code 202 for JREs matching "1.4.1_01-40+" but not "1.4.2_05-141.4+". In that range
    * getBounds and getLocation report the on-screen location instead of the plain one.
    */
   private static final boolean MAC_GET_LOC_BUG =
      Platform.getOS() == 202
         && Platform.checkJREVersion("1.4.1_01-40+")
         && !Platform.checkJREVersion("1.4.2_05-141.4+");

   /**
    * Size always comes from super; only the location is replaced, and any exception from
    * getLocationOnScreen leaves super's location in place.
    */
   public Rectangle getBounds()
   {
      Rectangle bounds = super.getBounds();
      if (MAC_GET_LOC_BUG)
      {
         try
         {
            Point screenLoc = getLocationOnScreen();
            bounds.setLocation(screenLoc);
         }
         catch (Throwable t)
         {}
      }
      return bounds;
   }

   /**
    * Same substitution as getBounds; a failed on-screen query falls back to the ordinary location.
    */
   public Point getLocation()
   {
      if (MAC_GET_LOC_BUG)
      {
         try
         { return super.getLocationOnScreen(); }
         catch (Throwable t)
         {}
      }
      return super.getLocation();
   }

   /**
    * Besides returning the position, records it in lastKnownLoc on matching platforms;
    * computeSelectRect calls this only for that side effect.
    */
   public Point getLocationOnScreen()
   {
      Point p = super.getLocationOnScreen();
      // remember the last known screen location
      if (Platform.getOS() == 202
         && Platform.checkJREVersion("1.4.1_01-40+"))
      {
         if (lastKnownLoc == null)
            lastKnownLoc = new Point(p);
         else
            lastKnownLoc.setLocation(p);
      }
      return p;
   }

   /** create the frame's GUI elements */
   private void initComponents()
   {
      // Builds the buttons, listeners, key bindings and layout; the constructor calls it once.
      setTitle(i18n.getString("SelectFrame.Select_Area"));

      DragListener dragster = null;
      // setUndecorated is found and called through reflection, so a JVM without it throws inside
      // this try instead of at link time. Any failure leaves the window decorated with dragster
      // null, and then no mouse move or resize handling is installed.
      if (HAS_UNDECORATED && (!DRAG_BUG || ALLOW_DRAG))
      {
         try
         {
            Method undecor = getClass().getMethod("setUndecorated",
                                                  new Class[] { Boolean.TYPE });
            undecor.invoke(this, Boolean.TRUE);
            dragster = new DragListener();
         }
         catch (Throwable t)
         {
            dragster = null;
         }
      }

      Mnemonic.setTextAndMnemonic(snap, i18n.getString("SelectFrame.Snap"));
      Mnemonic.setTextAndMnemonic(cancel, i18n.getString("SelectFrame.Cancel"));
      Mnemonic.setTextAndMnemonic(refresh,
                                  i18n.getString("SelectFrame.Refresh"));
      Mnemonic.setTextAndMnemonic(delaySnap,
                                  i18n.getString("SelectFrame.DelayedSnap"));

      // All four buttons share the widest preferred width and snap's height, so the grids built in
      // setButtonLocation line up.
      Dimension ps1 = snap.getPreferredSize();
      Dimension ps2 = cancel.getPreferredSize();
      Dimension ps3 = refresh.getPreferredSize();
      Dimension ps4 = delaySnap.getPreferredSize();
      Dimension buttonSize =
         new Dimension(Math.max(ps1.width,
                                Math.max(ps2.width, Math.max(ps3.width,
                                                             ps4.width))),
                       ps1.height);

      // Under Metal the buttons keep a translucent background; under any other look and feel they
      // are made non-opaque instead.
      boolean useTransButtons =
         "Metal".equalsIgnoreCase(UIManager.getLookAndFeel().getID());

      Color transBkg = CompatibleColor.makeColor(snap.getBackground(),
                                                  BUTTON_ALPHA);
      snap.setToolTipText(i18n.getString("SelectFrame.SnapTip"));
      snap.setSize(buttonSize);
      if (useTransButtons)
         snap.setBackground(transBkg);
      else
         snap.setOpaque(false);
      snap.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doSnap();
         }
      });
      // Rollover and press changes in each button's model go through updateDisplay(false), which
      // coalesces the repaint when btnTimer exists and repaints at once otherwise.
      snap.getModel().addChangeListener(new ChangeListener()
      {
         public void stateChanged(ChangeEvent e)
         {
            updateDisplay(false);
         }
      });

      cancel.setToolTipText(i18n.getString("SelectFrame.CancelTip"));
      cancel.setSize(buttonSize);
      if (useTransButtons)
         cancel.setBackground(transBkg);
      else
         cancel.setOpaque(false);
      cancel.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doCancel();
         }
      });
      cancel.getModel().addChangeListener(new ChangeListener()
      {
         public void stateChanged(ChangeEvent e)
         {
            updateDisplay(false);
         }
      });

      refresh.setToolTipText(i18n.getString("SelectFrame.RefreshTip"));
      refresh.setSize(buttonSize);
      if (useTransButtons)
         refresh.setBackground(transBkg);
      else
         refresh.setOpaque(false);
      refresh.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doRefresh("AppSnap Refresh Button");
         }
      });
      refresh.getModel().addChangeListener(new ChangeListener()
      {
         public void stateChanged(ChangeEvent e)
         {
            updateDisplay(false);
         }
      });

      delaySnap.setToolTipText(i18n.getString("SelectFrame.DelayedSnapTip"));
      delaySnap.setSize(buttonSize);
      if (useTransButtons)
         delaySnap.setBackground(transBkg);
      else
         delaySnap.setOpaque(false);
      delaySnap.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doDelayedSnap();
         }
      });
      delaySnap.getModel().addChangeListener(new ChangeListener()
      {
         public void stateChanged(ChangeEvent e)
         {
            updateDisplay(false);
         }
      });

      // Opening the window triggers the first capture; a close that is not a snap or cancel is
      // recorded as a cancel by doClosed.
      addWindowListener(new WindowAdapter()
      {
         public void windowOpened(WindowEvent e)
         {
            doOpened();
         }

         public void windowClosed(WindowEvent e)
         {
            doClosed();
         }
      });

      // Every move or resize recomputes the button positions, so the buttons follow the visible
      // part of the window.
      addComponentListener(new ComponentListener()
      {
         public void componentHidden(ComponentEvent e)
         {}

         public void componentShown(ComponentEvent e)
         {}

         public void componentMoved(ComponentEvent e)
         {
            setButtonLocation();
         }

         public void componentResized(ComponentEvent e)
         {
            setButtonLocation();
         }
      });

      dragMode = DRAG_MODE_NONE;
      updateCursor(dragMode, false);

      // Mouse listeners go on the content pane, so getDragMode's corner tests use content-pane
      // coordinates.
      if (dragster != null)
      {
         getContentPane().addMouseListener(dragster);
         getContentPane().addMouseMotionListener(dragster);
      }

      // Arrow keys pressed while any button has focus move the whole window. Other keys return
      // before consume, so Enter, Escape and mnemonics still reach their bindings. Example:
      // Ctrl+Left moves 16 pixels left, plain Left moves 1.
      KeyListener keyMover = new KeyAdapter()
      {
         public void keyPressed(KeyEvent kev)
         {
            int dx = 0;
            int dy = 0;
            boolean alt = kev.isAltDown() || kev.isControlDown()
               || kev.isMetaDown();
            switch (kev.getKeyCode())
            {
               case KeyEvent.VK_LEFT:
                  dx -= alt ? LARGE_KEY_MOTION : BASE_KEY_MOTION;
                  break;

               case KeyEvent.VK_RIGHT:
                  dx += alt ? LARGE_KEY_MOTION : BASE_KEY_MOTION;
                  break;

               case KeyEvent.VK_UP:
                  dy -= alt ? LARGE_KEY_MOTION : BASE_KEY_MOTION;
                  break;

               case KeyEvent.VK_DOWN:
                  dy += alt ? LARGE_KEY_MOTION : BASE_KEY_MOTION;
                  break;

               default:
                  return;
            }

            kev.consume();
            if (dx != 0 || dy != 0)
            {
               // Goes through getBounds so the on-screen location correction applies before the
               // offset is added.
               Rectangle r = getBounds();
               r.x += dx;
               r.y += dy;
               setBounds(r);
            }
         }
      };

      snap.addKeyListener(keyMover);
      cancel.addKeyListener(keyMover);
      refresh.addKeyListener(keyMover);
      delaySnap.addKeyListener(keyMover);

      ActionListener escaper = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doEscape();
         }
      };
      // Escape is bound window-wide on imgPanel and either stops a running countdown or cancels.
      imgPanel.registerKeyboardAction(escaper, "escape",
                                      KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0,
                                                             false),
                                      JComponent.WHEN_IN_FOCUSED_WINDOW);
      ActionListener snapper = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doSnap();
         }
      };
      // Enter snaps from anywhere in the window; the mnemonic variants are added next.
      snap.registerKeyboardAction(snapper, "snap",
                                  KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0,
                                                         false),
                                  JComponent.WHEN_IN_FOCUSED_WINDOW);
      bindAlternateModifiers(snap, snapper, "snap");

      ActionListener canceller = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doCancel();
         }
      };
      cancel.registerKeyboardAction(canceller, "cancel",
                                    KeyStroke.getKeyStroke(KeyEvent.VK_CANCEL, 0,
                                                           false),
                                    JComponent.WHEN_IN_FOCUSED_WINDOW);
      bindAlternateModifiers(cancel, canceller, "cancel");

      ActionListener refresher = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doRefresh("AppSnap Accelerator");
         }
      };
      // Refresh and delayed snap get only the mnemonic bindings, with no fixed key of their own.
      bindAlternateModifiers(refresh, refresher, "refresh");

      ActionListener delayedSnapper = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doDelayedSnap();
         }
      };
      bindAlternateModifiers(delaySnap, delayedSnapper, "delayedSnap");

      // Null layout does not size children, which is why each button was given buttonSize
      // explicitly above.
      imgPanel.setLayout(null);
      imgPanel.add(snap);
      imgPanel.add(cancel);
      imgPanel.add(refresh);
      imgPanel.add(delaySnap);

      // The 2-pixel black border outlines the selectable area against the screen.
      mainPanel.setBorder(new LineBorder(Color.black, 2));
      mainPanel.add(imgPanel, BorderLayout.CENTER);

      getContentPane().add(mainPanel);

      imgPanel.register();
   }

   // add alternate modifiers for use strictly within this window
   private void bindAlternateModifiers(AbstractButton btn, ActionListener action,
                                       String cmd)
   {
      // Buttons without a mnemonic get no extra bindings. Otherwise the mnemonic key alone and
      // with Shift, Ctrl or Meta each fire the action anywhere in the window, so no Alt press is
      // needed.
      int mnemonicKey = btn.getMnemonic();
      if (mnemonicKey == KeyEvent.VK_UNDEFINED)
         return;

      btn.registerKeyboardAction(action, cmd,
                                 KeyStroke.getKeyStroke(mnemonicKey, 0, false),
                                 JComponent.WHEN_IN_FOCUSED_WINDOW);
      btn.registerKeyboardAction(action, cmd,
                                 KeyStroke.getKeyStroke(mnemonicKey, KeyEvent.SHIFT_MASK,
                                                        false),
                                 JComponent.WHEN_IN_FOCUSED_WINDOW);
      btn.registerKeyboardAction(action, cmd,
                                 KeyStroke.getKeyStroke(mnemonicKey, KeyEvent.CTRL_MASK,
                                                        false),
                                 JComponent.WHEN_IN_FOCUSED_WINDOW);
      btn.registerKeyboardAction(action, cmd,
                                 KeyStroke.getKeyStroke(mnemonicKey, KeyEvent.META_MASK,
                                                        false),
                                 JComponent.WHEN_IN_FOCUSED_WINDOW);
   }

   final void updateDisplay(boolean immediate)
   {
      // With a timer and a non-immediate request, each call pushes the repaint 150 ms out.
      // Otherwise the content-pane repaint is handed to Debug.swingInvokeAndWait.
      if (btnTimer != null && !immediate)
         btnTimer.scheduleIn(150);
      else
         Debug.swingInvokeAndWait(new Runnable()
         {
            public void run()
            {
               getContentPane().repaint();
            }
         });
   }

   /**
    * Corners are tested in the order top-left, top-right, bottom-left, bottom-right, and the first
    * within 9 pixels wins, so on a tiny pane the earlier corner takes overlapping points. Every
    * other point gives a move; DRAG_MODE_NONE is never returned. Example: on a 200x100 pane,
    * (195,3) is 16+9=25 from (199,0), a top-right resize.
    */
   private int getDragMode(int x, int y)
   {
      Dimension dim = getContentPane().getSize();
      int mode;
      if (distanceSq(x, y, 0, 0) <= RESIZE_DISTANCE_SQ)
         mode = DRAG_MODE_RESIZE_TL;
      else if (distanceSq(x, y, dim.width - 1, 0) <= RESIZE_DISTANCE_SQ)
         mode = DRAG_MODE_RESIZE_TR;
      else if (distanceSq(x, y, 0, dim.height - 1) <= RESIZE_DISTANCE_SQ)
         mode = DRAG_MODE_RESIZE_BL;
      else if (distanceSq(x, y, dim.width - 1, dim.height - 1)
         <= RESIZE_DISTANCE_SQ)
         mode = DRAG_MODE_RESIZE_BR;
      else
         mode = DRAG_MODE_MOVE;
      return mode;
   }

   private void updateCursor(int mode, boolean isDrag)
   {
      // Any mode outside the array range falls back to the default cursor; the cursor is set on
      // imgPanel, which covers the window's content.
      int[] cursorList = isDrag ? DRAG_CURSOR : POINT_CURSOR;
      Cursor curs = null;
      if (cursorList != null && mode >= 0 && mode < cursorList.length)
         curs = Cursor.getPredefinedCursor(cursorList[mode]);

      if (curs == null)
         curs = Cursor.getDefaultCursor();

      imgPanel.setCursor(curs);
   }

   final void doOpened()
   {
      doRefresh("AppSnap Initial Capture");
   }

   /**
    * Runs after the window is closed by any means and marks the session cancelled, so a close is
    * treated like Cancel.
    */
   final void doClosed()
   {
      disposeImage();
      cancelled = true;
      done = true;
   }

   final void doCancel()
   {
      // The snapshot is released before hiding, and done is set only after the window is hidden.
      disposeImage();
      cancelled = true;
      setVisible(false);
      done = true;
   }

   public void doEscape()
   {
      // Reading countdown into a local makes the null test and the cancel act on the same timer
      // even if a timer tick clears the field in between.
      LightweightTimer ctimer = countdown;
      if (ctimer != null)
         cancelDelayedSnap(ctimer);
      else
         doCancel();
   }

   final void doSnap()
   {
      // The region is computed before hiding because computeSelectRect returns early once the
      // window is not showing.
      computeSelectRect();
      cancelled = false;
      setVisible(false);
      done = true;
   }

   final void doDelayedSnap()
   {
      // A second press during a countdown stops it. Otherwise the other buttons are disabled, and
      // delaySnap keeps focus so that it or Escape can stop the countdown.
      LightweightTimer ctimer = countdown;
      if (ctimer != null)
         cancelDelayedSnap(ctimer);
      else
      {
         snap.setEnabled(false);
         cancel.setEnabled(false);
         refresh.setEnabled(false);

         String s = null;
         try
         {
            s = i18n.getString("SelectFrame.Delay10");
         }
         catch (Throwable t)
         {
            s = Integer.toString(DELAY_TIME);
         }
         delaySnap.setText(s);
         delaySnap.requestFocus();

         // Each one-second tick shows the Delay label for the current count, falling back to the
         // bare number, then decrements. Starting at DELAY_TIME = 10, the tenth tick brings count
         // to 0 and snaps.
         Runnable timerAction = new Runnable()
         {
            private int count = DELAY_TIME;

            public void run()
            {
               String s = null;
               try
               {
                  s = i18n.getString("SelectFrame.Delay" + count);
               }
               catch (Throwable t)
               {
                  s = Integer.toString(count);
               }
               delaySnap.setText(s);

               if (--count <= 0)
               {
                  // Re-checking the countdown field skips the snap if Escape or a second press
                  // already cleared it.
                  LightweightTimer ctimer = countdown;
                  if (ctimer != null)
                  {
                     cancelDelayedSnap(ctimer);
                     doSnap();
                  }
               }
            }
         };

         countdown = new LightweightTimer((byte) 2, timerAction);
         countdown.scheduleEvery(1000);
      }
   }

   private void cancelDelayedSnap(LightweightTimer ctimer)
   {
      // The field is cleared before the timer is cancelled, so a tick already running sees null
      // and does not snap. Then the label and mnemonic are restored and the buttons re-enabled.
      countdown = null;
      ctimer.cancel();
      Mnemonic.setTextAndMnemonic(delaySnap,
                                  i18n.getString("SelectFrame.DelayedSnap"));
      snap.setEnabled(true);
      cancel.setEnabled(true);
      refresh.setEnabled(true);
      imgPanel.repaint();
   }

   final void doRefresh(String threadName)
   {
      // Snaps straight after the capture when fullScreenHack is set, otherwise just repaints with
      // the new snapshot.
      doRefresh(threadName, fullScreenHack, true);
   }

   final void doRefresh(String threadName, final boolean snapWhenDone,
                        final boolean updateWhenDone)
   {
      // The snapshot runs on its own daemon thread, so the event thread is not blocked during
      // capture and the thread does not keep the JVM alive; doSnap and updateDisplay are then
      // called from this thread.
      Thread t = new Thread(threadName)
      {
         public void run()
         {
            // capture a fresh snapshot of the screen behind the frame
            imgPanel.takeSnapshot();

            if (snapWhenDone)
               doSnap();
            else if (updateWhenDone)
               updateDisplay(true);
         }
      };
      t.setDaemon(true);
      t.start();
   }

   final void computeSelectRect()
   {
      // A hidden window leaves selectRect unchanged.
      if (!isShowing())
         return;

      getLocationOnScreen();
      // The region comes from imgPanel's display bounds after getLocationOnScreen has refreshed
      // lastKnownLoc.
      selectRect.setBounds(imgPanel.getDisplayBounds());
   }

   /**
    * Lays out the four buttons around the centre of the panel's visible part. The desktop area,
    * reduced on multi-screen setups to the edges the panel does not overhang, gives a visible
    * rectangle; a 2x2 grid is tried, and a single column or row replaces it when that is estimated
    * to overlap less. Nothing happens while the window is hidden.
    */
   final void setButtonLocation()
   {
      if (!isVisible())
         return;

      // getScreenBounds fills desktopArea with the union of all screens and returns each screen's
      // rectangle.
      Rectangle desktopArea = new Rectangle();
      Rectangle[] screens = Compatibility.getScreenBounds(desktopArea);
      if (Platform.getPlatform() == 2 && screens.length > 0)
      {
         // keep the buttons out of the menu bar area at the top of the
         // first screen
         final int mbarHeight = 22;
         // Screen 0 is replaced by a new Rectangle before being shrunk, so the Rectangle object
         // returned in the array is not changed in place. The desktop union is then rebuilt from
         // the adjusted list.
         screens[0] = new Rectangle(screens[0]);
         screens[0].y += mbarHeight;
         screens[0].height -= mbarHeight;
         desktopArea.setBounds(screens[0]);
         for (int ix = 1; ix < screens.length; ix++)
            desktopArea.add(screens[ix]);
      }

      // panelRect is the panel in screen coordinates and p is its centre point.
      Point scrnLoc = imgPanel.getScreenLocation();
      Rectangle panelRect = new Rectangle(scrnLoc, imgPanel.getSize());
      Point p = new Point(panelRect.x + panelRect.width / 2,
                          panelRect.y + panelRect.height / 2);
      Rectangle clipRect = new Rectangle(desktopArea);
      if (screens.length > 1)
      {
         int midScreen = -1;
         int hitScreen = -1;
         int hitArea = 0;
         // Minimum usable overlap with a screen: one button height plus 2, and half the snap and
         // cancel widths plus 5. Example: two 80-pixel-wide buttons give minWidth (80+80)/2+5 =
         // 85.
         int minHeight = snap.getSize().height + 2;
         int minWidth = (snap.getSize().width + cancel.getSize().width) / 2
            + 5;
         boolean isMin = false;
         for (int ix = 0; ix < screens.length; ix++)
         {
            if (screens[ix].contains(p))
               midScreen = ix;
            Rectangle isect = screens[ix].intersection(panelRect);
            int area = isect.width * isect.height;
            // hitScreen is the screen with the largest overlap, except that the first screen
            // meeting the minimum size is taken even over a larger earlier one; after that only a
            // larger area replaces it.
            if (area > hitArea || (!isMin && isect.width >= minWidth
               && isect.height >= minHeight))
            {
               hitScreen = ix;
               hitArea = area;
               isMin = isect.width >= minWidth && isect.height >= minHeight;
            }
         }
         if (hitScreen >= 0)
         {
            Rectangle scrn = screens[hitScreen];
            Rectangle isect = scrn.intersection(panelRect);
            final int midx = isect.x + isect.width / 2;
            final int midy = isect.y + isect.height / 2;
            // Each flag marks an edge where the panel runs past the chosen screen.
            boolean offLeft = panelRect.x < scrn.x;
            boolean offRight = panelRect.x + panelRect.width > scrn.x
               + scrn.width;
            boolean offTop = panelRect.y < scrn.y;
            boolean offBottom = panelRect.y + panelRect.height > scrn.y
               + scrn.height;
            // A flag is cleared when another screen touching the panel continues past that edge
            // and covers the panel's midline with a margin of minHeight or minWidth, since the
            // buttons can then extend onto that screen.
            for (int ix = 0; ix < screens.length; ix++)
            {
               if (ix != hitScreen && screens[ix].intersects(panelRect))
               {
                  if (offLeft && screens[ix].x + screens[ix].width >= scrn.x
                     && midy - minHeight >= screens[ix].y
                     && midy + minHeight < screens[ix].y
                        + screens[ix].height)
                     offLeft = false;
                  if (offRight && screens[ix].x <= scrn.x + scrn.width
                     && midy - minHeight >= screens[ix].y
                     && midy + minHeight < screens[ix].y
                        + screens[ix].height)
                     offRight = false;
                  if (offTop && screens[ix].y + screens[ix].height >= scrn.y
                     && midx - minWidth >= screens[ix].x
                     && midx + minWidth < screens[ix].x + screens[ix].width)
                     offTop = false;
                  if (offBottom && screens[ix].y <= scrn.y + scrn.height
                     && midx - minWidth >= screens[ix].x
                     && midx + minWidth < screens[ix].x + screens[ix].width)
                     offBottom = false;
               }
            }
            // Each edge still flagged pulls clipRect in to the chosen screen's edge, so the
            // buttons are not centred on a part of the panel that no screen shows.
            if (offLeft && scrn.x > clipRect.x)
            {
               clipRect.width -= (scrn.x - clipRect.x);
               clipRect.x = scrn.x;
            }
            if (offRight && scrn.x + scrn.width < clipRect.x + clipRect.width)
               clipRect.width -= (clipRect.x + clipRect.width) - (scrn.x
                  + scrn.width);
            if (offTop && scrn.y > clipRect.y)
            {
               clipRect.height -= (scrn.y - clipRect.y);
               clipRect.y = scrn.y;
            }
            if (offBottom && scrn.y + scrn.height
               < clipRect.y + clipRect.height)
               clipRect.height -= (clipRect.y + clipRect.height) - (scrn.y
                  + scrn.height);
         }
      }

      // onScreen is the visible part of the panel; when nothing is visible, the buttons stay where
      // they are.
      Rectangle onScreen = clipRect.getBounds().intersection(panelRect);
      if (onScreen.isEmpty())
         return;

      // Centre in panel coordinates: the clip's offset into the panel (0 if the panel starts
      // inside it) plus half the visible size. Example: panel at screen x -100, 400 wide, clip
      // starting at 0, gives 100 + 300/2 = 250.
      Point center =
         new Point(Math.max(0, clipRect.x - scrnLoc.x)
            + onScreen.getSize().width / 2,
                   Math.max(0, clipRect.y - scrnLoc.y)
                      + onScreen.getSize().height / 2);

      // Gaps are a third of the space left beside the wider button of each column, limited to 0 to
      // 5 pixels. Example: 300 visible and two 80-pixel columns give (300-80-80)/3 = 46, which is
      // then limited to 5.
      int padX = (onScreen.getSize().width
         - Math.max(snap.getSize().width, delaySnap.getSize().width)
         - Math.max(cancel.getSize().width, refresh.getSize().width)) / 3;
      int padY = (onScreen.getSize().height
         - Math.max(snap.getSize().height, cancel.getSize().height)
         - Math.max(delaySnap.getSize().height, refresh.getSize().height)) / 3;

      if (padX < 0)
         padX = 0;
      if (padX > 5)
         padX = 5;
      if (padY < 0)
         padY = 0;
      if (padY > 5)
         padY = 5;

      // The grid puts snap top-left, cancel top-right, delay bottom-left and refresh bottom-right
      // of the centre. An odd gap gives its extra pixel to the right and lower side via (pad+1)/2,
      // and makePoint keeps each button inside the panel.
      Point snapLocation = makePoint(center.x - snap.getSize().width
         - (padX / 2), center.y - snap.getSize().height - (padY / 2),
                                     snap.getSize(), true, true);
      Point cancelLocation = makePoint(center.x + ((padX + 1) / 2), center.y
         - cancel.getSize().height - (padY / 2), cancel.getSize(), true, true);
      Point delayLocation = makePoint(center.x - delaySnap.getSize().width
         - (padX / 2), center.y + ((padY + 1) / 2), delaySnap.getSize(), true,
                                      true);
      Point refreshLocation =
         makePoint(center.x + ((padX + 1) / 2), center.y + ((padY + 1) / 2),
                   refresh.getSize(), true, true);

      // determine if we are overlapping corner to corner
      int overlapArea = 0;
      // Adds up the overlap area for the pairs snap-cancel, snap-delay, cancel-delay and
      // cancel-refresh after makePoint may have pushed buttons together.
      Rectangle a = new Rectangle(snapLocation, snap.getSize());
      Rectangle b = new Rectangle(cancelLocation, cancel.getSize());
      Rectangle c = a.intersection(b);
      if (!c.isEmpty())
         overlapArea += c.width * c.height;
      b.setLocation(delayLocation);
      b.setSize(delaySnap.getSize());
      c = a.intersection(b);
      if (!c.isEmpty())
         overlapArea += c.width * c.height;
      a.setLocation(cancelLocation);
      a.setSize(cancel.getSize());
      c = a.intersection(b);
      if (!c.isEmpty())
         overlapArea += c.width * c.height;
      b.setLocation(refreshLocation);
      b.setSize(refresh.getSize());
      c = a.intersection(b);
      if (!c.isEmpty())
         overlapArea += c.width * c.height;

      if (overlapArea > 0)
      {
         int vOverlap = 0;
         int hOverlap = 0;
         // Estimates the overlap of a single column. The height the stack lacks is spread over
         // three gaps, each weighted by the narrower width of its neighbouring pair; hOverlap does
         // the same for a row using widths and heights.
         int tmp2 =
            snap.getSize().height + cancel.getSize().height
               + delaySnap.getSize().height + refresh.getSize().height
               - onScreen.height;
         if (tmp2 > 0)
         {
            vOverlap = (tmp2 / 3)
               * Math.min(snap.getSize().width, cancel.getSize().width)
               + ((tmp2 + 1) / 3)
                  * Math.min(cancel.getSize().width, delaySnap.getSize().width)
               + ((tmp2 + 1) / 3)
                  * Math.min(delaySnap.getSize().width, refresh.getSize().width);
         }
         tmp2 =
            snap.getSize().width + cancel.getSize().width
               + delaySnap.getSize().width + refresh.getSize().width
               - onScreen.width;
         if (tmp2 > 0)
         {
            hOverlap =
               (tmp2 / 3)
                  * Math.min(snap.getSize().height, cancel.getSize().height)
                  + ((tmp2 + 1) / 3)
                  * Math.min(cancel.getSize().height, delaySnap.getSize().height)
                  + ((tmp2 + 1) / 3)
                  * Math.min(delaySnap.getSize().height, refresh.getSize().height);
         }
         // we have a vertical and a horizontal overlap amount. stack in the
         // direction with the least overlap, if it improves on the grid
         if (vOverlap <= hOverlap && vOverlap < overlapArea)
         {
            // stack them vertically
            padY =
               (onScreen.getSize().height - snap.getSize().height
                  - cancel.getSize().height - delaySnap.getSize().height - refresh.getSize().height)
                  / 5;
            // The column's gap is a fifth of the spare height, limited to 0 to 5. Its x positions
            // use makePoint with checkX false, so they are centred without horizontal clamping.
            if (padY < 0)
               padY = 0;
            if (padY > 5)
               padY = 5;
            snapLocation =
               makePoint(center.x - snap.getSize().width / 2, center.y
                  - snap.getSize().height - cancel.getSize().height
                  - ((padY * 3) / 2), snap.getSize(), false, true);
            cancelLocation =
               makePoint(center.x - cancel.getSize().width / 2, center.y
                  - cancel.getSize().height - (padY / 2), cancel.getSize(),
                         false, true);
            delayLocation =
               makePoint(center.x - delaySnap.getSize().width / 2,
                         center.y + ((padY + 1) / 2), delaySnap.getSize(),
                         false, true);
            refreshLocation =
               makePoint(center.x - refresh.getSize().width / 2, center.y
                  + delaySnap.getSize().height + ((padY * 3 + 1) / 2),
                         refresh.getSize(), false, true);
         }
         else if (hOverlap < vOverlap && hOverlap < overlapArea)
         {
            // stack them horizontally
            padX =
               (onScreen.getSize().width - snap.getSize().width
                  - cancel.getSize().width - delaySnap.getSize().width - refresh.getSize().width)
                  / 5;
            if (padX < 0)
               padX = 0;
            if (padX > 5)
               padX = 5;
            // In the row every button is centred vertically on cancel's height, and y is not
            // clamped.
            snapLocation =
               makePoint(center.x - snap.getSize().width - cancel.getSize().width
                  - ((padX * 3) / 2), center.y - snap.getSize().height / 2,
                         snap.getSize(), true, false);
            cancelLocation =
               makePoint(center.x - cancel.getSize().width - (padX / 2),
                         center.y - cancel.getSize().height / 2,
                         cancel.getSize(), true, false);
            delayLocation =
               makePoint(center.x + ((padX + 1) / 2),
                         center.y - cancel.getSize().height / 2,
                         delaySnap.getSize(), true, false);
            refreshLocation =
               makePoint(center.x + delaySnap.getSize().width
                  + ((padX * 3 + 1) / 2), center.y
                  - cancel.getSize().height / 2, refresh.getSize(), true, false);
         }
      }

      // A button is moved only when its position changes by more than 0.01. Repainting before and
      // after the move redraws both its old and new areas.
      if (Geometry.getDistance(snap.getLocation(), snapLocation) > 0.01)
      {
         snap.repaint();
         snap.setLocation(snapLocation);
         snap.repaint();
      }
      if (Geometry.getDistance(cancel.getLocation(), cancelLocation) > 0.01)
      {
         cancel.repaint();
         cancel.setLocation(cancelLocation);
         cancel.repaint();
      }
      if (Geometry.getDistance(delaySnap.getLocation(), delayLocation) > 0.01)
      {
         delaySnap.repaint();
         delaySnap.setLocation(delayLocation);
         delaySnap.repaint();
      }
      if (Geometry.getDistance(refresh.getLocation(), refreshLocation) > 0.01)
      {
         refresh.repaint();
         refresh.setLocation(refreshLocation);
         refresh.repaint();
      }
   }

   /**
    * Keeps a size inside imgPanel on each checked axis with a 2-pixel margin. A size that cannot
    * fit with 4 pixels to spare is centred instead, possibly at a negative offset. Example: panel
    * 100 wide, button 80 wide: x -5 becomes 2, and x 30 becomes 18 because 30+80 exceeds 98.
    */
   private Point makePoint(int x, int y, Dimension siz, boolean checkX,
                           boolean checkY)
   {
      Point pt = new Point(x, y);
      Dimension mySize = imgPanel.getSize();
      if (checkX)
      {
         if (siz.width + 4 > mySize.width)
            pt.x = mySize.width / 2 - siz.width / 2;
         else if (pt.x < 2)
            pt.x = 2;
         else if (pt.x + siz.width > mySize.width - 2)
            pt.x = mySize.width - siz.width - 2;
      }
      if (checkY)
      {
         if (siz.height + 4 > mySize.height)
            pt.y = mySize.height / 2 - siz.height / 2;
         else if (pt.y < 2)
            pt.y = 2;
         else if (pt.y + siz.height > mySize.height - 2)
            pt.y = mySize.height - siz.height - 2;
      }
      return pt;
   }

   /**
    * Squared Euclidean distance, compared against RESIZE_DISTANCE_SQ without a square root.
    */
   private static int distanceSq(int x1, int y1, int x2, int y2)
   {
      int dx = x2 - x1;
      int dy = y2 - y1;
      return dx * dx + dy * dy;
   }

   // the mouse listener used for repositioning and resizing the select window.
   class DragListener implements MouseListener, MouseMotionListener
   {
      /**
       * Screen position of the previous drag event; each drag applies only the change since then.
       */
      private int dragPosX = 0;
      private int dragPosY = 0;
      /**
       * Set only by a press inside the desktop and cleared by abortDrag; while it is null,
       * mouseDragged ignores all motion.
       */
      private Component dragComponent = null;
      private Rectangle desktop = null;
      private Point curPos = new Point();

      /**
       * Converts the press to screen coordinates. A press outside the desktop bounds leaves
       * dragComponent as it was, which is null after any release, so that drag does nothing.
       */
      private void registerDrag(Component cmp, int x, int y)
      {
         // desktop is the bounds of the Virtual desktop: all monitors taken
         // together and converted to screen coords
         desktop = Compatibility.getDesktopBounds();
         curPos.setLocation(x, y);
         SwingUtilities.convertPointToScreen(curPos, cmp);
         if (!desktop.contains(curPos))
            return;

         dragComponent = cmp;
         dragPosX = curPos.x;
         dragPosY = curPos.y;
      }

      private void abortDrag()
      {
         dragComponent = null;
         desktop = null;
         dragMode = DRAG_MODE_NONE;
         updateCursor(dragMode, true);
      }

      public void mousePressed(MouseEvent mev)
      {
         registerDrag(mev.getComponent(), mev.getX(), mev.getY());
         // The mode and cursor are set even when registerDrag refused the press, but dragging
         // still does nothing because dragComponent stays null.
         dragMode = getDragMode(mev.getX(), mev.getY());
         updateCursor(dragMode, true);
      }

      public void mouseReleased(MouseEvent mev)
      {
         // Ends the drag and returns to the hover cursor for wherever the pointer now is.
         abortDrag();
         updateCursor(getDragMode(mev.getX(), mev.getY()), false);
      }

      public void mouseEntered(MouseEvent mev)
      {
         // If button 1 is no longer held when the pointer comes back, the release happened outside
         // and the leftover drag mode is dropped.
         if (dragMode != DRAG_MODE_NONE
            && (mev.getModifiers() & InputEvent.BUTTON1_MASK) == 0)
            dragMode = DRAG_MODE_NONE;
         if (dragMode != DRAG_MODE_NONE)
            updateCursor(dragMode, true);
         else
            updateCursor(getDragMode(mev.getX(), mev.getY()), false);
      }

      public void mouseExited(MouseEvent mev)
      {
         // The panel cursor is reset only when no drag is active, so a drag that leaves the window
         // keeps its cursor.
         if (dragMode == DRAG_MODE_NONE)
            imgPanel.setCursor(Cursor.getDefaultCursor());
      }

      public void mouseClicked(MouseEvent mev)
      {
         // A double click re-centres the buttons and repaints the panel.
         if (mev.getClickCount() == 2)
         {
            setButtonLocation();
            imgPanel.repaint();
         }
      }

      public void mouseDragged(MouseEvent mev)
      {
         if (dragMode == DRAG_MODE_NONE)
            return;

         if (dragComponent == null)
            return;

         if (dragComponent != mev.getComponent())
            return;

         int x = mev.getX();
         int y = mev.getY();
         // Events slightly outside the component still count, within DRAG_BOUNDS_TOLERANCE; events
         // farther away are dropped.
         if (!dragComponent.contains(x, y))
         {
            Rectangle b = dragComponent.getBounds();
            if (x < b.x - DRAG_BOUNDS_TOLERANCE
               || y < b.y - DRAG_BOUNDS_TOLERANCE
               || x > b.x + b.width + DRAG_BOUNDS_TOLERANCE
               || y > b.y + b.height + DRAG_BOUNDS_TOLERANCE)
               return;
         }

         // Deltas are measured in screen coordinates because the component's own coordinates shift
         // as the window moves under the pointer.
         curPos.setLocation(x, y);
         SwingUtilities.convertPointToScreen(curPos, mev.getComponent());
         if (!desktop.contains(curPos))
            return;

         // Applies only the change since the previous event, then records the new position as the
         // base for the next one.
         doDrag(curPos.x - dragPosX, curPos.y - dragPosY);
         dragPosX = curPos.x;
         dragPosY = curPos.y;
         updateCursor(dragMode, true);
      }

      public void mouseMoved(MouseEvent mev)
      {
         if (dragMode != DRAG_MODE_NONE)
            updateCursor(dragMode, false);
         else
            updateCursor(getDragMode(mev.getX(), mev.getY()), false);
      }

      /**
       * Moves the window, or resizes it from the dragged corner while the opposite edges stay
       * fixed. Zero deltas and DRAG_MODE_NONE do nothing.
       */
      private void doDrag(int dx, int dy)
      {
         if (dx == 0 && dy == 0)
            return;
         Rectangle bounds = getBounds();
         switch (dragMode)
         {
            case DRAG_MODE_NONE :
               return;

            case DRAG_MODE_MOVE :
               bounds.x += dx;
               bounds.y += dy;
               break;

            case DRAG_MODE_RESIZE_TL :
               // Deltas are clamped so width and height never go below 64. Example: width 100 and
               // dx 50 would leave 50, so dx becomes 36, x moves 36 and width becomes 64. A delta
               // clamped to zero on both axes returns without a change.
               if (bounds.width - dx < MINIMUM_WIDTH)
                  dx = bounds.width - MINIMUM_WIDTH;
               if (bounds.height - dy < MINIMUM_HEIGHT)
                  dy = bounds.height - MINIMUM_HEIGHT;
               if (dx == 0 && dy == 0)
                  return;
               bounds.x += dx;
               bounds.y += dy;
               bounds.width -= dx;
               bounds.height -= dy;
               break;

            case DRAG_MODE_RESIZE_TR :
               // Right and bottom edges grow with a positive delta, so their clamp is MINIMUM
               // minus size rather than size minus MINIMUM.
               if (bounds.width + dx < MINIMUM_WIDTH)
                  dx = MINIMUM_WIDTH - bounds.width;
               if (bounds.height - dy < MINIMUM_HEIGHT)
                  dy = bounds.height - MINIMUM_HEIGHT;
               if (dx == 0 && dy == 0)
                  return;
               bounds.y += dy;
               bounds.width += dx;
               bounds.height -= dy;
               break;

            case DRAG_MODE_RESIZE_BL :
               if (bounds.width - dx < MINIMUM_WIDTH)
                  dx = bounds.width - MINIMUM_WIDTH;
               if (bounds.height + dy < MINIMUM_HEIGHT)
                  dy = MINIMUM_HEIGHT - bounds.height;
               if (dx == 0 && dy == 0)
                  return;
               bounds.x += dx;
               bounds.width -= dx;
               bounds.height += dy;
               break;

            case DRAG_MODE_RESIZE_BR :
               if (bounds.width + dx < MINIMUM_WIDTH)
                  dx = MINIMUM_WIDTH - bounds.width;
               if (bounds.height + dy < MINIMUM_HEIGHT)
                  dy = MINIMUM_HEIGHT - bounds.height;
               if (dx == 0 && dy == 0)
                  return;
               bounds.width += dx;
               bounds.height += dy;
               break;

            default :
               return;
         }

         // only allow window to be dragged with some of it within the desktop.
         if (!bounds.intersects(desktop))
         {
            abortDrag();
            return;
         }

         // Only bounds that still intersect the desktop are applied; otherwise the drag was
         // aborted above and the window keeps its last bounds.
         setBounds(bounds);
      }
   }

   // a class to draw the window
   static class WbImagePanel extends SeeThruPane
   {
      /**
       * Owning dialog, read for wbWidth, wbHeight and outSizedColor when painting.
       */
      private final SelectFrame frame;

      WbImagePanel(SelectFrame frame)
      {
         super();
         this.frame = frame;
      }

      /**
       * Paints the snapshot through the superclass, ignoring any exception it throws, then tints
       * the areas beyond the drawing-surface size. Nothing is tinted while the panel is not
       * showing.
       */
      public void paintComponent(Graphics g)
      {
         try
         {
            super.paintComponent(g);
         }
         catch (Exception e)
         {
            // nop
         }

         if (!isShowing())
            return;

         // The inner area excludes the insets, so tinting starts inside any border.
         Rectangle bounds = super.getBounds();
         Insets ins = super.getInsets();
         bounds.x = ins.left;
         bounds.y = ins.top;
         bounds.width -= ins.left + ins.right;
         bounds.height -= ins.top + ins.bottom;
         Graphics g2 = (Graphics2D) g;

         // shade the area that falls outside the drawing surface size
         if (bounds.width > frame.wbWidth)
         {
            try
            {
               g2.setColor(frame.outSizedColor);
               // The right strip stops at wbHeight so it does not overlap the bottom band.
               // Example: inner area 400x300 and surface 320x240 give a right strip of 80x240 at x
               // 320, and a full-width band of 400x60 at y 240.
               g2.fillRect(bounds.x + frame.wbWidth, bounds.y, bounds.width
                  - frame.wbWidth, Math.min(frame.wbHeight, bounds.height));
            }
            catch (Throwable e)
            {}
         }
         if (bounds.height > frame.wbHeight)
         {
            try
            {
               g2.setColor(frame.outSizedColor);
               // The bottom band spans the full width, covering the corner that the right strip
               // leaves out.
               g2.fillRect(bounds.x, bounds.y + frame.wbHeight, bounds.width,
                           bounds.height - frame.wbHeight);
            }
            catch (Throwable e)
            {}
         }
      }
   }
}
