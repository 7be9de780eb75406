package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.gui.CLabel;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.SwingComponentCellRenderer;
import com.dormelio.imps.Imps;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * AppShareHostActions can be used to perform local actions that have the
 * effect of bumping the local user out of their way. For example, minimizing
 * the main application window and moving left so that they can watch the
 * application being shared.
 */
public class AppShareHostActions
{
   /** No host actions. Leave the UI unchanged. */
   public static final int ACTION_NONE = 0x00;
   /** Top, if moving. */
   public static final int ACTION_TOP = 0x01;
   /** Bottom, if moving. */
   public static final int ACTION_BOTTOM = 0x02;
   /** Left, if moving. */
   public static final int ACTION_LEFT = 0x04;
   /** Right, if moving. */
   public static final int ACTION_RIGHT = 0x08;
   /** Alternate screen, if moving. */
   public static final int ACTION_SCREEN = 0x10;
   /** Previous location, if moving. */
   public static final int ACTION_PREV = 0x20;
   /** Switch to mini-controller. */
   public static final int ACTION_AUXCON = 0x100;
   /** Apply layout, using persistent layout name. */
   public static final int ACTION_LAYOUT = 0x200;
   /** Raise application windows when the application screen changes. */
   public static final int ACTION_RAISE = 0x400;
   /** Notify on application screen changes. */
   public static final int ACTION_NOTIFY = 0x800;

   /** If not an action, the the main window has moved back. */
   private static final int ACTION_MOVE_BACK = 0x80000000;

   /** The mask of screen position attributes. */
   private static final int ACTION_POS_MASK = 0x00F;
   /** The mask of all movement/position attributes. */
   private static final int ACTION_MOVE_MASK = 0x03F;
   
   /** The mask of all actions that will restore the main window bounds. */
   private static final int ACTION_RESTORE_BOUNDS_MASK = -0x80000000 | ACTION_SCREEN |
         ACTION_LEFT | ACTION_RIGHT | ACTION_TOP | ACTION_BOTTOM | ACTION_PREV;

   /**
    * Tried in order by restorePersistentProperties; the first entry whose layout is null or valid
    * gives the default action and layout. The last entry needs no layout, so a default is always
    * found.
    */
   private static final DefaultValue[] DEFAULT_VALUES = new DefaultValue[] {
      new DefaultValue(ACTION_RAISE | ACTION_NOTIFY | ACTION_LAYOUT, "dockLeft"),
      new DefaultValue(ACTION_RAISE | ACTION_NOTIFY | ACTION_LAYOUT | ACTION_LEFT | ACTION_TOP, "min"),
      new DefaultValue(ACTION_RAISE | ACTION_NOTIFY, null)
   };

   /**
    * Suffixes appended to the caller's prefix to form the property keys.
    */
   private static final String ACTION_PROP = ".action";
   private static final String LAYOUT_PROP = ".layout";
   private static final String PREV_BOUNDS_PROP = ".prevBounds";
   
   /** Used for internationalized text output. */
   private I18n i18n = new I18n(this);
   
   /** The interface to the host's layout manager, if available. */
   LayoutAPI layoutMgr = (LayoutAPI) Imps.findBest(LayoutAPI.class);

   /** The actions to be performed on the host. */
   private int action = ACTION_NONE;
   
   /** The layout name to apply. */
   private String useLayout = null;
   
   /** The previous bounds. */
   private Rectangle prevBounds = new Rectangle();

   /**
    * Creates a new AppShareHostActions with no actions set.
    */
   public AppShareHostActions()
   {
   }

   /**
    * Gets the current action flags.
    * 
    * @return  a bitfield of actions
    */
   public int getAction()
   {
      return action;
   }

   /**
    * Returns true if the host should raise its application windows when the
    * shared application changes to a new screen.
    * 
    * @return  <CODE>true</CODE> if application windows should be raised
    */
   public boolean isRaiseEnabled()
   {
      return (action & ACTION_RAISE) != 0;
   }

   /**
    * Returns true if the host should notify when the shared application
    * changes to a new screen.
    * 
    * @return  <CODE>true</CODE> if notify is to be performed on screen changes
    */
   public boolean isNotifyEnabled()
   {
      return (action & ACTION_NOTIFY) != 0;
   }

   /**
    * Sets whether the host should notify when the shared application changes
    * to a new screen.
    * 
    * @param notify  the new notify enable value
    */
   public void setNotify(boolean notify)
   {
      if (notify)
         action |= ACTION_NOTIFY;
      else
         action &= ~ACTION_NOTIFY;
   }

   /**
    * Flag names are joined by "+", e.g. ACTION_RAISE | ACTION_NOTIFY gives "RaiseApps+Notify";
    * "None" appears only when no bit is set.
    */
   public String toString()
   {
      StringBuffer result = new StringBuffer(256);

      if (action == ACTION_NONE)
         result.append("None");

      if ((action & ACTION_TOP) != 0)
         result.append((result.length() > 0 ? "+" : "") + "Up");

      if ((action & ACTION_BOTTOM) != 0)
         result.append((result.length() > 0 ? "+" : "") + "Down");

      if ((action & ACTION_LEFT) != 0)
         result.append((result.length() > 0 ? "+" : "") + "Left");

      if ((action & ACTION_RIGHT) != 0)
         result.append((result.length() > 0 ? "+" : "") + "Right");

      if ((action & ACTION_SCREEN) != 0)
         result.append((result.length() > 0 ? "+" : "") + "AltScreen");

      if ((action & ACTION_PREV) != 0)
         result.append((result.length() > 0 ? "+" : "") + "Prev=" + prevBounds);
      
      if ((action & ACTION_AUXCON) != 0)
         result.append((result.length() > 0 ? "+" : "") + "Mini-controller");

      if ((action & ACTION_LAYOUT) != 0)
         result.append((result.length() > 0 ? "+" : "") + "Layout(" + useLayout + ")");
      
      if ((action & ACTION_RAISE) != 0)
         result.append((result.length() > 0 ? "+" : "") + "RaiseApps");
      
      if ((action & ACTION_NOTIFY) != 0)
         result.append((result.length() > 0 ? "+" : "") + "Notify");
      
      return (getClass() + "#" + hashCode() + " actions=" + result.toString());
   }

   /**
    * Applies the actions to the specified ModularApp object.
    * 
    * @param   top   the top-level Frame object to be moved
    * @param   app   the application
    * @return  an object that can be passed into the revert method
    */
   public Object apply(Frame top, ModularApp app)
   {  
      // Captures the frame's bounds and state before anything changes. The action field starts at
      // zero and gains a bit only for each action actually carried out, so revert undoes just
      // those; an action that was requested but skipped leaves no bit.
      SavedState savedState = new SavedState(app, ACTION_NONE, top);
      
      // The layout in force before apply, which revert restores when ACTION_LAYOUT was recorded.
      if (layoutMgr != null)
         savedState.layout = layoutMgr.getCurrentLayout();
      
      if (AppShareDebug.HOST_ACTION.show())
      {
         Debug.message(this, "apply",
               "Applying action: " + this.toString());
      }
      
      // Nothing to do; the returned state has action 0, so revert only clears it.
      if (action == ACTION_NONE)
         return savedState;

      // Get the current window state and the effective desktop bounds.

      Rectangle dtBounds = new Rectangle();
      Insets dtInsets = new Insets(0, 0, 0, 0);
      Rectangle[] screens = Compatibility.getScreenBounds(dtBounds, dtInsets);
      // The work area is the desktop bounds less the insets. For example 0,0 1920x1080 with a
      // bottom inset of 40 becomes 0,0 1920x1040.
      dtBounds.x += dtInsets.left;
      dtBounds.y += dtInsets.top;
      dtBounds.width -= dtInsets.left + dtInsets.right;
      dtBounds.height -= dtInsets.top + dtInsets.bottom;

      if (AppShareDebug.HOST_ACTION.show())
      {
         Debug.message(this, "apply",
               "Desktop:  bounds(inset)=" + dtBounds + " insets=" +
               dtInsets);
      }
      
      // If we're switching to a mini-controller, do that, then no more.
      if ((action & ACTION_AUXCON) != 0)
      {
         // Only the mini-controller bit is recorded; no layout or move is applied, so revert only
         // has to switch back to the primary window.
         savedState.action |= ACTION_AUXCON;

         if (AppShareDebug.HOST_ACTION.show())
            Debug.message(this, "apply", "Switching to mini-controller.");

         app.showAuxiliary();

         // Switching to Auxiliary is the only action taken. Skip the rest.
         return savedState;
      }
      
      // A layout is applied only when a layout manager exists, the flag is set and a name is
      // chosen. An unknown name is logged and skipped without recording ACTION_LAYOUT, so revert
      // leaves the layout alone.
      if (layoutMgr != null && (action & ACTION_LAYOUT) != 0 && useLayout != null)
      {
         if (layoutMgr.isLayoutValid(useLayout))
         {
            // Recorded even when the wanted layout is already current, so revert still checks
            // whether the layout has to go back.
            savedState.action |= ACTION_LAYOUT;
            if (!useLayout.equals(savedState.layout))
            {
               if (AppShareDebug.HOST_ACTION.show())
               {
                  Debug.message(this, "apply", "Changing layout: " +
                        savedState.layout + " => " + useLayout);
               }
               layoutMgr.applyLayout(useLayout);
            }
         }
         else
         {
            if (AppShareDebug.HOST_ACTION.show())
            {
               Debug.message(this, "apply", "Invalid layout '" +
                     useLayout + "'.");
            }
         }
      }
      
      // Determine whether our windows can be moved
      boolean immobile = layoutMgr != null && layoutMgr.isPositionLocked(layoutMgr.getCurrentLayout());
      
      // A copy is worked on so the frame changes only through the setBounds calls below.
      Rectangle r = new Rectangle(top.getBounds());

      // If the bounds have changed, we know that we're going to need to
      // restore them.

      if (!r.equals(savedState.bounds))
         savedState.action |= ACTION_MOVE_BACK;

      // If we're supposed to move the window horizontally/vertically and we
      // have more than one monitor, determine the favored work area that'll
      // shuffle everything.

      if (!immobile)
      {
         // Needs at least two screens. With one screen this branch is skipped even when
         // ACTION_SCREEN is set, and the previous-location or edge-position branches below may run
         // instead.
         if ((action & ACTION_SCREEN) != 0 && screens.length > 1)
         {
            // If we are currently overlapping the primary screen, try to
            // change the location of the window to a secondary screen.
   
            if (r.intersects(screens[0]))
            {
               // Screen 0 is left out of the search, so the result is the other screen the window
               // overlaps most, or failing that the nearest one; the range check below falls back
               // to screen 1.
               int scrnNo = findClosestScreen(r, screens, 0);
               
               // If on the primary screen, just move to the first secondary
               // screen. Otherwise, use the found screen.
   
               if (scrnNo <= 0 || scrnNo >= screens.length)
                  scrnNo = 1;
   
               placeWinOnScreen(r, screens[scrnNo]);
   
               if (AppShareDebug.HOST_ACTION.show())
               {
                  Debug.message(this, "apply",
                        "Positioning frame " + top.getTitle() +
                        " to screen " + scrnNo + " @ " + screens[scrnNo].x +
                        "," + screens[scrnNo].y + ": " + r.x + "," + r.y +
                        " " + r.width + "x" + r.height);
               }
   
               top.setBounds(r);
               savedState.action |= ACTION_SCREEN;
            }
         }
         else if ((action & ACTION_PREV) != 0)
         {
            // If we're supposed to move to the previous location and we have
            // a previous location, place the frame there.
   
            if (!prevBounds.isEmpty())
            {
               // All screens are considered; the window moves only if the saved bounds overlap the
               // chosen screen, so a location on a screen no longer present is ignored.
               int scrnNo = findClosestScreen(prevBounds, screens, -1);
               if (prevBounds.intersects(screens[scrnNo]))
               {
                  if (AppShareDebug.HOST_ACTION.show())
                  {
                     Debug.message(this, "apply",
                        "Positioning frame " + top.getTitle() +
                        " to previous location: " + prevBounds.x + "," + prevBounds.y +
                        " " + prevBounds.width + "x" + prevBounds.height);
                  }
      
                  top.setBounds(prevBounds);
                  savedState.action |= ACTION_PREV;
               }
            }
         }
         else if ((action & ACTION_POS_MASK) != 0)
         {
            // Left wins over right and top over bottom when both are set; each edge keeps a 4
            // pixel margin. For example a work area 1920 wide from x 0 and an 800 wide window give
            // x = 4 for left and x = 1920 - 800 - 4 = 1116 for right.
            if ((action & ACTION_LEFT) != 0)
            {
               // Place on the left edge of the screen.
      
               r.x = dtBounds.x + 4;
               savedState.action |= ACTION_LEFT;
            }
            else if ((action & ACTION_RIGHT) != 0)
            {
               // Place on the right edge of the screen.
      
               r.x = dtBounds.x + dtBounds.width - r.width - 4;
               savedState.action |= ACTION_RIGHT;
            }
      
            if ((action & ACTION_TOP) != 0)
            {
               // Place at the top of the screen.
      
               r.y = dtBounds.y + 4;
               savedState.action |= ACTION_TOP;
            }
            else if ((action & ACTION_BOTTOM) != 0)
            {
               // Place at the bottom of the screen.
      
               r.y = dtBounds.y + dtBounds.height - r.height - 4;
               savedState.action |= ACTION_BOTTOM;
            }
      
            // If the desired location doesn't fit entirely within the closest
            // screen, squeeze the window onto that screen. This also takes
            // care of multi-headed desktops where the movement region has
            // become separated.

            int scrnNo = 0;
            // With one screen the search is skipped and screen 0 is used.
            if (screens.length > 1)
               scrnNo = findClosestScreen(r, screens, -1);

            // The intersection equals r only when r lies wholly inside the screen; otherwise r is
            // resized and shifted to fit.
            if (!r.intersection(screens[scrnNo]).equals(r))
               placeWinOnScreen(r, screens[scrnNo]);
            
            // If changing location, do it now.
            if (AppShareDebug.HOST_ACTION.show())
            {
               Debug.message(this, "apply",
                     "Positioning frame " + top.getTitle() +
                     " to screen " + scrnNo + " @ " + screens[scrnNo].x +
                     "," + screens[scrnNo].y + ": " + r.x + "," + r.y +
                     " " + r.width + "x" + r.height);
            }
   
            // The bounds are set whether or not any coordinate changed.
            top.setBounds(r);
         }
      }

      // Return the state of the frame before the actions were applied.

      return (savedState);
   }
   
   /**
    * Place the window on the screen using the following training wheels:
    * 
    * <UL>
    *  <LI> If the window is larger than the screen, it is shrunk to the
    *       screen area less the insets.
    *  <LI> If the window top-left is above/left of the screen top-left, move
    *       it to the inset top-left.
    *  <LI> If the window bottom-right is below/right of the screen bottom-right,
    *       move it to the inset bottom-right.
    * </UL> 
    * 
    * @param   win   window rectangle, resized if necessary to fit on the screen
    * @param   scrn  rectangle representing the desktop less insets
    */
   private static void placeWinOnScreen(Rectangle win, Rectangle scrn)
   {
      // Squeeze window into screen, if larger.
      
      if (win.width > scrn.width)
         win.width = scrn.width - 16;
      
      // An oversized window is shrunk to the screen width less 16 and height less 24. For example
      // 2000x1200 on a 1920x1040 screen becomes 1904x1016. Size is fixed first so the later clamps
      // can keep both edges on the screen.
      if (win.height > scrn.height)
         win.height = scrn.height - 24;

      // Ensure the window is on the screen.

      if (win.x < scrn.x)
         win.x = scrn.x;

      // The top-left is pulled in first; the right and bottom clamps after it may shift the window
      // up or left, but never past the screen's top-left because the window now fits.
      if (win.y < scrn.y)
         win.y = scrn.y;

      // Ensure the window bottom and right side both appear on the screen.

      if (win.x + win.width > scrn.x + scrn.width)
         win.x = scrn.x + scrn.width - win.width;

      if (win.y + win.height > scrn.y + scrn.height)
         win.y = scrn.y + scrn.height - win.height;
   }

   /**
    * Gets the square distance from one rectangle to another.
    * 
    * @param   r1    the first rectangle
    * @param   r2    the second rectangle
    * @return  the distance, squared
    */
   private static int rectDist2(Rectangle r1, Rectangle r2)
   {
      // Overlapping rectangles are at distance 0. End coordinates are inclusive, x + width - 1.
      // For example r1 at x 0 with width 100 and r2 at x 110 give dx = 99 - 110 = -11, adding 121;
      // the sign is lost on squaring. An axis whose ranges overlap adds 0.
      if (r1.intersects(r2))
         return (0);
      int dx, dy;
      dy = 0;
      if (r1.x + r1.width - 1 < r2.x)
      {
         //  x1end < x2start
         dx = r1.x + r1.width - 1 - r2.x;
         if (r1.y + r1.height - 1 < r2.y)
            // y1end < y2start
            dy = r1.y + r1.height - 1 - r2.y;
         else if (r1.y > r2.y + r2.height - 1)
            // y1start > y2end
            dy = r1.y - (r2.y + r2.height - 1);
      }
      else if (r1.x > r2.x + r2.width - 1)
      {
         // x1start > x2end
         dx = r1.x - (r2.x + r2.width - 1);
         if (r1.y + r1.height - 1 < r2.y)
            // y1end < y2start
            dy = r1.y + r1.height - 1 - r2.y;
         else if (r1.y > r2.y + r2.height - 1)
            // y1start > y2end
            dy = r1.y - (r2.y + r2.height - 1);
      }
      else
      {
         // Projections intersect
         dx = 0;
         if (r1.y + r1.height - 1 < r2.y)
            // y1end < y2start
            dy = r1.y + r1.height - 1 - r2.y;
         else if (r1.y > r2.y + r2.height - 1)
            // y1start > y2end
            dy = r1.y - (r2.y + r2.height - 1);
      }
      return (dx * dx + dy * dy);
   }

   /**
    * Finds the index of the closest screen to the supplied rectangle.
    * 
    * @param   r          the rectangle
    * @param   screens    the array of work areas on each screen.
    * @param   excluding  index of screen to exclude
    * @return  the index of the 'closest' screen
    */
   private int findClosestScreen(Rectangle r, Rectangle[] screens, int excluding)
   {
      // First pass: the screen with the largest overlap area wins, ties going to the lower index.
      // Only if nothing overlaps does the second pass pick the screen at the smallest squared
      // distance. The result is -1 only when every screen is excluded or there are none.
      int scrnNo = -1;
      int area = 0;
      for (int ix = 0; ix < screens.length; ix++)
      {
         if (ix != excluding)
         {
            Rectangle x = r.intersection(screens[ix]);
            if (!x.isEmpty())
            {
               int curArea = x.width * x.height;
               if (curArea > area)
               {
                  area = curArea;
                  scrnNo = ix;
               }
            }
         }
      }
      if (scrnNo < 0)
      {
         // Doesn't intersect any screen. Find closest screen.
         // Calculate square distance from rectangle edge
         int d2 = Integer.MAX_VALUE;
         for (int ix = 0; ix < screens.length; ix++)
         {
            if (ix != excluding)
            {
               int curDist = rectDist2(r, screens[ix]);
               if (curDist < d2)
               {
                  scrnNo = ix;
                  d2 = curDist;
               }
            }
         }
      }
      return (scrnNo);
   }
   
   /**
    * Returns true if the specified rectangle intersects at least
    * one screen area, but perhaps not enough to be visible.
    * The resulting intersection must have a width and height at least
    * the specified threshold.
    * 
    * @param   r          the rectangle
    * @param   screens    the array of work areas on each screen.
    * @param   excluding  index of screen to exclude
    * @param   thresh     the lowest limit on intersection sides.
    * @return  true if intersection found
    */
   private boolean intersectsAnyScreen(Rectangle r, Rectangle[] screens, int excluding, int thresh)
   {
      boolean found = false;
      for (int ix = 0; ix < screens.length; ix++)
      {
         if (ix != excluding)
         {
            Rectangle x = r.intersection(screens[ix]);
            // Rectangle.intersection gives a negative width or height when there is no overlap, so
            // with a threshold of zero or more a miss never counts.
            if (x.width >= thresh && x.height >= thresh)
            {
               found = true;
               break;
            }
         }
      }
      return (found);
   }

   /**
    * Reverts the state of the specified AppShareModule object to the state
    * that existed before the apply method was called. It may be that the
    * state cannot be reverted to perfection due to user movement of the
    * main window.
    * 
    * @param   state      the object returned from the apply method
    */
   public void revert(Object state)
   {
      // Anything other than an object returned by apply is ignored.
      if (state == null)
         return;
      
      if (!(state instanceof SavedState))
         return;
      
      SavedState savedState = (SavedState) state;
      
      // If another thread is reverting, or if we have already reverted,
      // just return.
      Debug.lockEnter(this, "revert", null, savedState);
      // The reverted flag is tested and set while holding the state's monitor, so only the first
      // caller goes on; any later or concurrent call with the same state returns at once.
      try
      {
         synchronized (savedState)
         {
            if (savedState.reverted)
               return;
            savedState.reverted = true;
         }
      }
      finally
      {
         Debug.lockLeave(this, "revert", null, savedState);
      }
         
      if (AppShareDebug.HOST_ACTION.show())
      {
         Debug.message(this, "revert",
               savedState.toString());
      }

      // If no actions were applied, return now.

      if (savedState.action == ACTION_NONE)
      {
         savedState.clear();
         return;
      }
      
      // If we switched to auxiliary, revert that now.
      if ((savedState.action & ACTION_AUXCON) != 0)
      {
         if (AppShareDebug.HOST_ACTION.show())
            Debug.message(this, "revert", "Switching back to primary.");
            
            // Matches apply, which returns right after switching to the mini-controller; bounds
            // and layout are left as they are.
            savedState.app.showPrimary();
            savedState.clear();
            return;
      }

      // The window's bounds at revert time, which is where it sat during sharing, become the
      // location that ACTION_PREV moves it back to on the next apply. Nothing is saved here when
      // no action was applied or when the mini-controller was used, since both paths return above.
      prevBounds.setBounds(savedState.main.getBounds());
      
      // Revert the layout if that makes sense
      if (layoutMgr != null && (savedState.action & ACTION_LAYOUT) != 0)
      {
         // The saved layout is put back only if it is still valid and differs from the current
         // one.
         if (savedState.layout != null && layoutMgr.isLayoutValid(savedState.layout))
         {
            String current = layoutMgr.getCurrentLayout();
            if (!current.equals(savedState.layout))
            {
               if (AppShareDebug.HOST_ACTION.show())
               {
                  Debug.message(this, "revert", "Restoring layout: " +
                        savedState.layout);
               }
               layoutMgr.applyLayout(savedState.layout);
            }
         }
      }

      // We need the frame's current state to compare with the original state.

      int curFrameState = Compatibility.getFrameState(savedState.main);
      // Frame state is restored before bounds, and curFrameState is updated to match, so the
      // bounds step below sees the restored state: a window that ends up maximized keeps its
      // current bounds.
      if (curFrameState != savedState.frameState)
      {
         if (AppShareDebug.HOST_ACTION.show())
         {
            Debug.message(this, "revert",
                  "Restoring main window state: " + savedState.frameState);
         }
         
         Compatibility.setFrameState(savedState.main, savedState.frameState);
         curFrameState = savedState.frameState;
      }

      // If we changed the window position and the window is in a rectangular
      // state, restore the window's original bounds. If in a maximized state,
      // we'll just preserve the window bounds.

      if ((savedState.action & ACTION_RESTORE_BOUNDS_MASK) != 0 &&
          (curFrameState & Frame.MAXIMIZED_BOTH) == 0)
      {
         // If the new layout doesn't match the old, don't change the size
         if (layoutMgr != null && !layoutMgr.getCurrentLayout().equals(savedState.layout))
         {
            if (AppShareDebug.HOST_ACTION.show())
            {
               Debug.message(this, "revert", "not restoring main window size, layout changed: " +
                     layoutMgr.getCurrentLayout() + " expecting " + savedState.layout);
            }

            // Update size of saved bounds from current bounds, so that location
            // can still be reverted.
            Dimension dim = savedState.main.getSize();
            // When the layout now differs from the saved one, only the location is put back; the
            // saved width and height are replaced by the current size. For example saved 100,100
            // 800x600 with a current size of 1024x700 restores 100,100 1024x700.
            savedState.bounds.width = dim.width;
            savedState.bounds.height = dim.height;
         }

         // Force the bounds to be onscreen.
         Rectangle dtBounds = new Rectangle();
         Insets dtInsets = new Insets(0, 0, 0, 0);
         // Here the window is clamped to the whole desktop work area, not to a single screen; the
         // per-screen array is not used.
         Compatibility.getScreenBounds(dtBounds, dtInsets);
         dtBounds.x += dtInsets.left;
         dtBounds.y += dtInsets.top;
         dtBounds.width -= dtInsets.left + dtInsets.right;
         dtBounds.height -= dtInsets.top + dtInsets.bottom;

         // Squeeze window into screen, if larger.
         placeWinOnScreen(savedState.bounds, dtBounds);
         savedState.main.setBounds(savedState.bounds);
         if (AppShareDebug.HOST_ACTION.show())
         {
            Debug.message(this, "revert",
                  "Restoring main window bounds: " + savedState.bounds);
         }
      }
      
      // Raise the main application/window to the top.

      if (AppShareDebug.HOST_ACTION.show())
      {
         Debug.message(this, "revert",
               "Raising main window: " + savedState.main.getTitle());
      }
      
      // The main window is always brought to the front; clear then drops the frame and bounds.
      savedState.main.toFront();
      savedState.clear();
   }

   public void savePersistentProperties(Properties props, String prefix)
   {
      // Written as hex, e.g. ACTION_RAISE | ACTION_NOTIFY is stored as "c00", and read back with
      // radix 16.
      props.put(prefix + ACTION_PROP, Integer.toHexString(action));

      props.put(prefix + PREV_BOUNDS_PROP,
            prevBounds.x + "," + prevBounds.y + "," +
            prevBounds.width + "," + prevBounds.height);
      
      // With no layout chosen the key is not written, so any value already in props under that key
      // stays as it was.
      if (useLayout != null)
         props.put(prefix + LAYOUT_PROP, useLayout);
   }

   public void restorePersistentProperties(Properties props, String prefix)
   {
      int dftAction = ACTION_NONE;
      String dftLayout = null;
      for (int ix = 0; ix < DEFAULT_VALUES.length; ix++)
      {
         if (DEFAULT_VALUES[ix].layout == null ||
             (layoutMgr != null && layoutMgr.isLayoutValid(DEFAULT_VALUES[ix].layout)))
         {
            dftAction = DEFAULT_VALUES[ix].action;
            dftLayout = DEFAULT_VALUES[ix].layout;
            break;
         }
      }
      
      action = dftAction;

      // Empty bounds make ACTION_PREV do nothing in apply until a stored value is read.
      prevBounds.setBounds(0, 0, 0, 0);
      
      String val = props.getProperty(prefix + ACTION_PROP);
      try
      {
         // A missing key gives a null value whose trim throws, and a malformed value throws on
         // parsing; either way the exception is swallowed and the default action stays. For
         // example "c00" parses to ACTION_RAISE | ACTION_NOTIFY.
         action = Integer.parseInt(val.trim(), 16);
      }
      catch (Throwable t)
      {
      }

      val = props.getProperty(prefix + PREV_BOUNDS_PROP);
      try
      {
         // Parse comma-separated numbers.
         StringTokenizer parser = new StringTokenizer(val, ",", false);
         // All four numbers are parsed before setBounds runs, so fewer than four tokens or a bad
         // number leaves the empty bounds from the reset above; tokens after the fourth are
         // ignored.
         prevBounds.setBounds(Integer.parseInt(parser.nextToken()),
               Integer.parseInt(parser.nextToken()),
               Integer.parseInt(parser.nextToken()),
               Integer.parseInt(parser.nextToken()));
      }
      catch (Throwable t)
      {
      }
      
      // A stored layout overrides the default; the default, which may be null, is used only when
      // the key is absent.
      useLayout = props.getProperty(prefix + LAYOUT_PROP, dftLayout);
   }
   
   /**
    * Allows the user to select the window actions they want.
    */
   public void showDialog(Component parent, AppShareModule mod)
   {
      // save writes straight into this object, so OK closes the dialog only when save succeeds,
      // and Cancel closes it without touching the settings.
      final OptionsPanel opts = new OptionsPanel(this, mod);
      final JButton ok = new JButton(
            i18n.getString("AppShareHostActions.okBtn"));
      final JButton cancel = new JButton(
            i18n.getString("AppShareHostActions.cancelBtn"));

      final EasyDialog dlog = new EasyDialog(parent,
            i18n.getString("AppShareHostActions.optionsTitle"));
      dlog.setContent(opts);
      dlog.addActionButton(ok, true);
      dlog.addCancelButton(cancel);

      ok.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ev)
         {
            if (opts.save())
               dlog.setVisible(false);
         }
      });

      cancel.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ev)
         {
            dlog.setVisible(false);
         }
      });
      
      dlog.pack();
      dlog.show();
      dlog.dispose();
   }

   /**
    * True when more than one screen is present.
    */
   private static boolean checkScreens()
   {
      Rectangle[] screens = Compatibility.getScreenBounds(null);
      return (screens.length > 1);
   }

   /**
    * Editor for one AppShareHostActions: load copies its action bits into the controls, and save
    * rebuilds the bits from them.
    */
   static class OptionsPanel extends JPanel
   {
      private final String OPTIMIZE_SETTINGS[];

      AppShareModule appMod = null;
      boolean multiHeaded;
      JPanel windowPanel = new JPanel();
      JPanel optionsPanel = new JPanel();
      JRadioButton miniBtn;
      JRadioButton mainBtn;
      ButtonGroup windowBtnGrp = new ButtonGroup();
      JCheckBox layoutBtn;
      JComboBox layoutSelector = null;
      String[] layoutNames = null;
      JRadioButton locationBtn;
      JCheckBox moveBtn;
      JComboBox locationSelector = new JComboBox();
      JRadioButton prevBtn;
      JRadioButton screenBtn;
      ButtonGroup windowLocGrp = new ButtonGroup();
      JCheckBox raiseBtn;
      JCheckBox notifyBtn;
      JComboBox optimizeBox;
      final AppShareHostActions host;
      
      OptionsPanel(final AppShareHostActions actions, AppShareModule mod)
      {
         super(new BorderLayout());
         host = actions;

         // The index of each entry is the quality level: load selects index getQuality(), and save
         // passes the selected index, 0 to 4, to setQuality.
         OPTIMIZE_SETTINGS = new String[]
         {
            actions.i18n.getString("AppShareHostActions.optQuality0"),
            actions.i18n.getString("AppShareHostActions.optQuality1"),
            actions.i18n.getString("AppShareHostActions.optQuality2"),
            actions.i18n.getString("AppShareHostActions.optQuality3"),
            actions.i18n.getString("AppShareHostActions.optQuality4")
         };
         miniBtn = new JRadioButton(
               actions.i18n.getString("AppShareHostActions.miniBtn"));
         mainBtn = new JRadioButton(
               actions.i18n.getString("AppShareHostActions.mainBtn"));
         layoutBtn = new JCheckBox(
               actions.i18n.getString("AppShareHostActions.layoutBtn"));
         locationBtn = new JRadioButton(
               actions.i18n.getString("AppShareHostActions.locationBtn"));
         moveBtn = new JCheckBox(
               actions.i18n.getString("AppShareHostActions.moveBtn"));
         prevBtn = new JRadioButton(
               actions.i18n.getString("AppShareHostActions.prevBtn"));
         screenBtn = new JRadioButton(
               actions.i18n.getString("AppShareHostActions.screenBtn"));
         raiseBtn = new JCheckBox(
               actions.i18n.getString("AppShareHostActions.raiseBtn"));
         notifyBtn = new JCheckBox(
               actions.i18n.getString("AppShareHostActions.notifyBtn"));
         optimizeBox = new JComboBox(OPTIMIZE_SETTINGS);
         
         appMod = mod;
         // Disabling the combo also disables each item component so the items show as disabled;
         // items that are not JComponents are skipped by the catch.
         layoutSelector = new JComboBox()
            {
               public void setEnabled(boolean b)
               {
                  super.setEnabled(b);
                  for (int ix = 0; ix < getItemCount(); ix++)
                  {
                     try
                     {
                        JComponent item = (JComponent) getItemAt(ix);
                        item.setEnabled(b);
                     }
                     catch (Throwable ignored)
                     {
                     }
                  }
               }};
         layoutSelector.setEditable(false);
         layoutSelector.setRenderer(new SwingComponentCellRenderer());
         layoutSelector.setToolTipText(actions.i18n.getString(
            "AppShareHostActions.layoutSelectTip"));
         
         // Build a key selection manager to select an element if it starts with that key
         
         JComboBox.KeySelectionManager keySelectMgr = new JComboBox.KeySelectionManager()
         {
            // Returns the first item whose mnemonic matches the key, ignoring case; an item that
            // has a mnemonic is never matched by its text. Otherwise the first character of the
            // label or button text is compared, then toString for other items. Returns -1 when
            // nothing matches.
            public int selectionForKey(char aKey, ComboBoxModel model)
            {
               for (int ix = 0; ix < model.getSize(); ix++)
               {
                  Object cur = model.getElementAt(ix);
                  if (cur instanceof JLabel)
                  {
                     try
                     {
                        JLabel item = (JLabel) cur;
                        int mnemonic = item.getDisplayedMnemonic();
                        if (mnemonic > 0 && mnemonic != 0)
                        {
                           if (charEqualsIgnoreCase(aKey, (char) mnemonic))
                              return (ix);
                           continue;
                        }
                        String text = item.getText();
                        if (text != null && text.length() > 0)
                        {
                           if (charEqualsIgnoreCase(aKey, text.charAt(0)))
                              return (ix);
                           continue;
                        }
                     }
                     catch (Throwable ignored)
                     {
                     }
                  }
                  if (cur instanceof AbstractButton)
                  {
                     try
                     {
                        AbstractButton item = (AbstractButton) cur;
                        int mnemonic = item.getMnemonic();
                        if (mnemonic > 0 && mnemonic != 0)
                        {
                           if (charEqualsIgnoreCase(aKey, (char) mnemonic))
                              return (ix);
                           continue;
                        }
                        String text = item.getText();
                        if (text != null && text.length() > 0)
                        {
                           if (charEqualsIgnoreCase(aKey, text.charAt(0)))
                              return (ix);
                           continue;
                        }
                     }
                     catch (Throwable ignored)
                     {
                     }
                  }
                  try
                  {
                     String text = cur.toString();
                     if (text != null && text.length() > 0)
                     {
                        if (charEqualsIgnoreCase(aKey, text.charAt(0)))
                           return (ix);
                     }
                  }
                  catch (Throwable ignored)
                  {
                  }
               }
               return (-1);
            }

            private boolean charEqualsIgnoreCase(char a, char b)
            {
               return(Character.toLowerCase(a) == Character.toLowerCase(b));
            }
         };
         layoutSelector.setKeySelectionManager(keySelectMgr);
         
         miniBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.miniTip"));
         mainBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.mainTip"));
         layoutBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.layoutTip"));
         moveBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.moveTip"));
         locationSelector.setEditable(false);
         locationSelector.setToolTipText(actions.i18n.getString("AppShareHostActions.locationTip"));
         screenBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.screenTip"));
         prevBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.prevTip"));
         locationBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.locTip"));
         raiseBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.raiseTip"));
         notifyBtn.setToolTipText(actions.i18n.getString("AppShareHostActions.notifyTip"));

         // The screen count is read once, when the panel is built.
         multiHeaded = checkScreens();
         
         // Mini-controller and main window are exclusive, as are edge location, previous location
         // and alternate screen.
         windowBtnGrp.add(miniBtn);
         windowBtnGrp.add(mainBtn);
         windowLocGrp.add(locationBtn);
         windowLocGrp.add(prevBtn);
         windowLocGrp.add(screenBtn);

         windowPanel.setLayout(new GridBagLayout());
         windowPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(actions.i18n.getString("AppShareHostActions.windowBox")),
                  BorderFactory.createEmptyBorder(0, 10, 10, 10)));
         add(windowPanel, BorderLayout.CENTER);
         
         GridBagConstraints gbc = new GridBagConstraints();

         // Auxiliary app
         gbc.anchor = GridBagConstraints.WEST;
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.insets = new Insets(0, 0, 0, 0);
         gbc.fill = GridBagConstraints.HORIZONTAL;
         windowPanel.add(miniBtn, gbc);

         // Main app
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.insets = new Insets(4, 0, 0, 0);
         gbc.fill = GridBagConstraints.NONE;
         windowPanel.add(mainBtn, gbc);

         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.insets = new Insets(4, 20, 0, 0);
         windowPanel.add(layoutBtn, gbc);
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.insets = new Insets(4, 40, 0, 0);
         windowPanel.add(layoutSelector, gbc);

         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.insets = new Insets(4, 20, 0, 0);
         windowPanel.add(moveBtn, gbc);
         
         JPanel p = new JPanel(new GridBagLayout());
         GridBagConstraints gbc2 = new GridBagConstraints();
         gbc2.anchor = GridBagConstraints.WEST;
         gbc2.fill = GridBagConstraints.HORIZONTAL;
         gbc2.gridwidth = GridBagConstraints.RELATIVE;
         gbc2.insets = new Insets(0, 0, 0, 0);
         gbc2.weightx = 0.0;
         p.add(locationBtn, gbc2);
         gbc2.gridwidth = GridBagConstraints.REMAINDER;
         gbc2.insets = new Insets(0, 3, 0, 0);
         gbc2.weightx = 1.0;
         p.add(locationSelector, gbc2);
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.insets = new Insets(4, 40, 0, 0);
         windowPanel.add(p, gbc);
         
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.insets = new Insets(4, 40, 0, 0);
         windowPanel.add(prevBtn, gbc);

         gbc.gridwidth = GridBagConstraints.RELATIVE;
         gbc.insets = new Insets(4, 40, 0, 0);
         windowPanel.add(screenBtn, gbc);

         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 1.0;
         windowPanel.add(Box.createHorizontalGlue(), gbc);

         optionsPanel.setLayout(new GridBagLayout());
         optionsPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(actions.i18n.getString("AppShareHostActions.otherBox")),
               BorderFactory.createEmptyBorder(0, 10, 10, 10)));
         add(optionsPanel, BorderLayout.SOUTH);
         gbc = new GridBagConstraints();
         gbc.anchor = GridBagConstraints.WEST;
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.insets = new Insets(0, 0, 0, 0);
         optionsPanel.add(raiseBtn, gbc);
         gbc.gridwidth = GridBagConstraints.RELATIVE;
         gbc.insets = new Insets(4, 0, 0, 0);
         optionsPanel.add(notifyBtn, gbc);
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 1.0;
         optionsPanel.add(Box.createHorizontalGlue(), gbc);
         
         JLabel optLabel = new JLabel(actions.i18n.getString("AppShareHostActions.optLabel"));
         optLabel.setLabelFor(optimizeBox);
         gbc = new GridBagConstraints();
         gbc.anchor = GridBagConstraints.WEST;
         optionsPanel.add(optLabel, gbc);
         gbc.gridwidth = GridBagConstraints.RELATIVE;
         gbc.insets = new Insets(4, 8, 0, 0);
         optionsPanel.add(optimizeBox, gbc);
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 1.0;
         optionsPanel.add(Box.createHorizontalGlue(), gbc);
         
         miniBtn.setEnabled(true);
         screenBtn.setEnabled(multiHeaded);
         optimizeBox.setEnabled(appMod != null);
         
         // layoutNames stays null without a layout manager; the listeners and load test it to
         // decide whether the layout controls can be enabled.
         if (actions.layoutMgr != null)
         {
            layoutNames = actions.layoutMgr.getLayouts();
            
            for (int ix = 0; ix < layoutNames.length; ix++)
            {
               // Items are added in layoutNames order, so a combo index is also an index into
               // layoutNames.
               JLabel item = new CLabel(actions.layoutMgr.getDisplayName(layoutNames[ix]));
               item.setBorder(BorderFactory.createEmptyBorder(1, 6, 2, 0));
               
               ImageIcon icn = actions.layoutMgr.getLayoutIcon(layoutNames[ix]);
               if (icn != null)
                  item.setIcon(icn);
               
               String tip = null;
               try
               {
                  tip = actions.layoutMgr.getToolTip(layoutNames[ix]);
               }
               catch (Throwable t)
               {
                  tip = null;
               }
               if (tip != null)
                  item.setToolTipText(tip);
               
               layoutSelector.addItem(item);
            }
            
            layoutBtn.setEnabled(true);
            layoutSelector.setEnabled(true);
         }
         else
         {
            layoutBtn.setEnabled(false);
            layoutSelector.setEnabled(false);
         }
         
         // This order fixes the index of each position, going clockwise from top left; load and
         // save both map action bits to these indexes, e.g. top right is 2 and left is 7.
         locationSelector.addItem(actions.i18n.getString("AppShareHostActions.topLeft"));
         locationSelector.addItem(actions.i18n.getString("AppShareHostActions.top"));
         locationSelector.addItem(actions.i18n.getString("AppShareHostActions.topRight"));
         locationSelector.addItem(actions.i18n.getString("AppShareHostActions.right"));
         locationSelector.addItem(actions.i18n.getString("AppShareHostActions.bottomRight"));
         locationSelector.addItem(actions.i18n.getString("AppShareHostActions.bottom"));
         locationSelector.addItem(actions.i18n.getString("AppShareHostActions.bottomLeft"));
         locationSelector.addItem(actions.i18n.getString("AppShareHostActions.left"));
         
         // Choosing the mini-controller disables every window option, since apply ignores them in
         // that mode.
         miniBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
               if (miniBtn.isSelected())
               {
                  layoutBtn.setEnabled(false);
                  layoutSelector.setEnabled(false);
                  moveBtn.setEnabled(false);
                  locationBtn.setEnabled(false);
                  locationSelector.setEnabled(false);
                  prevBtn.setEnabled(false);
                  screenBtn.setEnabled(false);
               }
            }});

         mainBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
               if (mainBtn.isSelected())
               {
                  layoutBtn.setEnabled(layoutNames != null);
                  layoutSelector.setEnabled(layoutNames != null && layoutBtn.isSelected());
                  if (layoutNames != null)
                  {
                     int which = layoutSelector.getSelectedIndex();
                     if (which >= 0 && which < layoutNames.length)
                        moveBtn.setEnabled(!actions.layoutMgr.isPositionLocked(layoutNames[which]));
                     else
                        moveBtn.setEnabled(true);
                  }
                  else
                  {
                     moveBtn.setEnabled(true);
                  }
                  // Location controls come back only when moving is allowed for the chosen layout
                  // and the move option is selected.
                  if (moveBtn.isEnabled())
                  {
                     if (moveBtn.isSelected())
                     {
                        locationBtn.setEnabled(true);
                        locationSelector.setEnabled(locationBtn.isSelected());
                        prevBtn.setEnabled(true);
                        screenBtn.setEnabled(multiHeaded);
                     }
                  }
               }
            }});

         layoutBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
               if (layoutBtn.isSelected())
               {
                  layoutSelector.setEnabled(true);

                  // Update move and moveBtn
                  int which = layoutSelector.getSelectedIndex();
                  if (which >= 0 && which < layoutNames.length)
                     moveBtn.setEnabled(!actions.layoutMgr.isPositionLocked(layoutNames[which]));
                  else
                     moveBtn.setEnabled(true);
               }
               else
               {
                  layoutSelector.setEnabled(false);
                  moveBtn.setEnabled(true);
               }
            }});
            
         layoutSelector.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ev)
            {
               if (layoutNames == null)
                  return;
               if (ev.getItemSelectable() != layoutSelector)
                  return;
               if (ev.getStateChange() != ItemEvent.SELECTED)
                  return;

               // Update selected location and move buttons
               int which = layoutSelector.getSelectedIndex();
               // A layout whose positions are locked disables the move option, matching apply,
               // which skips all moves when the current layout is locked.
               if (which >= 0 && which < layoutNames.length)
                  moveBtn.setEnabled(!actions.layoutMgr.isPositionLocked(layoutNames[which]));
               else
                  moveBtn.setEnabled(true);
            }});

         moveBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
               boolean en = moveBtn.isSelected();
               locationBtn.setEnabled(en);
               locationSelector.setEnabled(en && locationBtn.isSelected());
               prevBtn.setEnabled(en);
               screenBtn.setEnabled(multiHeaded && en);
            }});

         locationBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
               locationSelector.setEnabled(locationBtn.isSelected());
            }});

         prevBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
               if (prevBtn.isSelected())
                  locationSelector.setEnabled(false);
            }});

         screenBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
               if (screenBtn.isSelected())
                  locationSelector.setEnabled(false);
            }});
         
         load();
      }
      
      /**
       * Every control is first reset to the mini-controller state with options disabled, then
       * selected and enabled from the host's action bits.
       */
      void load()
      {
         miniBtn.setSelected(true);
         layoutBtn.setSelected(false);
         moveBtn.setSelected(false);
         locationBtn.setSelected(true);

         layoutBtn.setEnabled(false);
         layoutSelector.setEnabled(false);
         if (layoutSelector.getItemCount() > 0)
            layoutSelector.setSelectedIndex(0);
         moveBtn.setEnabled(false);
         locationBtn.setEnabled(false);
         locationSelector.setEnabled(false);
         locationSelector.setSelectedIndex(0);
         prevBtn.setEnabled(false);
         screenBtn.setEnabled(false);
         
         raiseBtn.setSelected((host.action & ACTION_RAISE) != 0);
         notifyBtn.setSelected((host.action & ACTION_NOTIFY) != 0);
         
         if (appMod != null)
         {
            // A quality outside the list's range selects index 2.
            int optLevel = appMod.getQuality();
            if (optLevel >= 0 && optLevel < optimizeBox.getItemCount())
               optimizeBox.setSelectedIndex(optLevel);
            else
               optimizeBox.setSelectedIndex(2);
         }
         
         if ((host.action & ACTION_AUXCON) != 0)
         {
            miniBtn.setSelected(true);
         }
         else
         {
            mainBtn.setSelected(true);
            
            layoutBtn.setEnabled(layoutNames != null);

            if (layoutNames != null && (host.action & ACTION_LAYOUT) != 0)
            {
               layoutBtn.setSelected(true);
               layoutSelector.setEnabled(true);

               // Find the current layout in the layout name array
               int cur = -1;
               for (int ix = 0; ix < layoutNames.length; ix++)
               {
                  if (layoutNames[ix].equals(host.useLayout))
                     cur = ix;
               }
               
               if (cur >= 0)
                  layoutSelector.setSelectedIndex(cur);
            }

            // Set the move button state
            int which = layoutSelector.getSelectedIndex();
            if (which >= 0 && which < layoutNames.length)
               moveBtn.setEnabled(!host.layoutMgr.isPositionLocked(layoutNames[which]));
            else
               moveBtn.setEnabled(true);

            if ((host.action & ACTION_MOVE_MASK) != 0)
            {
               moveBtn.setSelected(true);
               locationBtn.setEnabled(true);
               prevBtn.setEnabled(true);
               screenBtn.setEnabled(multiHeaded);
               // Alternate screen wins over previous location, which wins over an edge position.
               // Without a second screen, an ACTION_SCREEN setting with no edge bits shows as the
               // edge location with the selector left at top left.
               if (multiHeaded && (host.action & ACTION_SCREEN) != 0)
                  screenBtn.setSelected(true);
               else if ((host.action & ACTION_PREV) != 0)
                  prevBtn.setSelected(true);
               else
               {
                  locationBtn.setSelected(true);
                  locationSelector.setEnabled(true);
                  
                  // Maps the edge bits onto the selector order; e.g. ACTION_BOTTOM | ACTION_LEFT
                  // selects 6.
                  if ((host.action & ACTION_TOP) != 0)
                  {
                     if ((host.action & ACTION_RIGHT) != 0)
                        locationSelector.setSelectedIndex(2);
                     else if ((host.action & ACTION_LEFT) != 0)
                        locationSelector.setSelectedIndex(0);
                     else
                        locationSelector.setSelectedIndex(1);
                  }
                  else if ((host.action & ACTION_BOTTOM) != 0)
                  {
                     if ((host.action & ACTION_RIGHT) != 0)
                        locationSelector.setSelectedIndex(4);
                     else if ((host.action & ACTION_LEFT) != 0)
                        locationSelector.setSelectedIndex(6);
                     else
                        locationSelector.setSelectedIndex(5);
                  }
                  else if ((host.action & ACTION_LEFT) != 0)
                     locationSelector.setSelectedIndex(7);
                  else if ((host.action & ACTION_RIGHT) != 0)
                     locationSelector.setSelectedIndex(3);
               }
            }
         }
      }
      
      boolean save()
      {
         // The action is rebuilt from zero, so bits with no matching control are dropped. If the
         // layout check below returns false, this reset, the raise and notify bits and the quality
         // are already written.
         host.action = ACTION_NONE;
         
         if (raiseBtn.isSelected())
            host.action |= ACTION_RAISE;
         if (notifyBtn.isSelected())
            host.action |= ACTION_NOTIFY;
         
         if (appMod != null)
         {
            int optLevel = optimizeBox.getSelectedIndex();
            if (optLevel >= 0 && optLevel <= 4)
               appMod.setQuality(optLevel);
         }
         
         // With the mini-controller only the raise and notify bits are kept beside it.
         if (miniBtn.isSelected())
         {
            host.action |= ACTION_AUXCON;
            return (true);
         }
         // Without the layout option useLayout keeps its old value; only the ACTION_LAYOUT bit is
         // left out.
         if (layoutBtn.isSelected() && layoutNames != null)
         {
            int which = layoutSelector.getSelectedIndex();
            if (which >= 0 && which < layoutNames.length)
            {
               host.action |= ACTION_LAYOUT;
               host.useLayout = layoutNames[which];
            }
            else
            {
               ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, this,
                  host.i18n.getString("AppShareHostActions.badLayoutMsg"),
                  host.i18n.getString("AppShareHostActions.badLayoutTitle"),
                  JOptionPane.ERROR_MESSAGE);
               return (false);
            }
         }
         // A disabled control counts as unselected. Alternate screen goes before previous
         // location, then the edge location.
         if (screenBtn.isEnabled() && screenBtn.isSelected())
            host.action |= ACTION_SCREEN;
         else if (prevBtn.isEnabled() && prevBtn.isSelected())
            host.action |= ACTION_PREV;
         else if (moveBtn.isEnabled() && moveBtn.isSelected())
         {
            // The default case covers index 0 and no selection (-1); both give top left.
            switch (locationSelector.getSelectedIndex())
            {
            case 1: // Top
               host.action |= ACTION_TOP; break;
            case 2: // Top Right
               host.action |= ACTION_TOP; host.action |= ACTION_RIGHT; break;
            case 3: // Right
               host.action |= ACTION_RIGHT; break;
            case 4: // Bottom Right
               host.action |= ACTION_BOTTOM; host.action |= ACTION_RIGHT; break;
            case 5: // Bottom
               host.action |= ACTION_BOTTOM; break;
            case 6: // Bottom Left
               host.action |= ACTION_BOTTOM; host.action |= ACTION_LEFT; break;
            case 7: // Left
               host.action |= ACTION_LEFT; break;
            default: // Top Left
               host.action |= ACTION_TOP; host.action |= ACTION_LEFT; break;
            }
         }
         
         return (true);
      }
   };
   
   /**
    * Used to remember state at the time the apply method is called. The
    * state is then applied at the time that the revert methid is called.
    */
   private class SavedState
   {
      /** The application */
      ModularApp app;

      /** Tracks whether the revert has already been done. */
      boolean reverted = false;

      /** The actions that were applied. */
      int action;

      /** The main window. */
      Frame main;

      /** The previous size and position of the main window. */
      Rectangle bounds;

      /** The main window frame state. */
      int frameState;
      
      /** The current layout before the apply. */
      String layout;
      
      /**
       * Bounds and frame state are read when the state is made, at the start of apply, before any
       * change.
       */
      SavedState(ModularApp app, int action, Frame main)
      {
         this.app = app;
         this.action = action;
         this.main = main;
         this.bounds = main.getBounds();
         this.frameState = Compatibility.getFrameState(main);
         this.layout = null;
      }

      /**
       * Drops the frame and bounds; reverted stays true, so this state cannot be reverted again.
       */
      void clear()
      {
         this.main = null;
         this.bounds = null;
         this.frameState = 0;
         this.action = ACTION_NONE;
      }

      public String toString()
      {
         return ("" + action + " main=" + main.getTitle() +
               " state=" + frameState + " bounds=" + bounds +
               " layout=" + layout);
      }
   };
   
   /**
    * One candidate default: the action bits and the layout they require, or null when no layout is
    * needed.
    */
   private static class DefaultValue
   {
      int action;
      String layout;
      DefaultValue(int a, String l)
      {
         action = a;
         layout = l;
      }
   }
}
