package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import javax.swing.ImageIcon;

/***
 * <P>This is the API that exposes predefined IMPS console layouts.</P>
 * 
 * <P>Tier: 3</P>
 * 
 * @see InitialTier
 */
public interface LayoutAPI extends ImpsAPI
{
  /***
   * Gets the list of all available layouts
   * 
   * @return the array of layout keys
   */
  String[] getLayouts();
  
  
  /***
   * Gets the currently active layout
   * 
   * @return the layout
   */
  String getCurrentLayout();
  
  
  /***
   * Checks whether this layout is one which could be applied successfully.
   * 
   * @param layoutKey the layout specification
   * 
   * @return true if the layout exists and can be applied
   */
  boolean isLayoutValid(String layoutKey);
  
  
  /***
   * Checks whether a layout should be considered as "locking" or as
   * "unlocking" the console positions for elements of the resource context.
   * 
   * @return true if the layout <i>locks</i> positions in place. 
   */
  boolean isPositionLocked(String layoutKey);
  
  
  /***
   * Checks whether a layout should be considered as "hiding all" of the
   * console contents of the main resource context.
   * 
   * @return true if the layout hides everything.
   */
  boolean isContentAreaHidden(String layoutKey);
  
  
  /***
   * Gets the orientation of the resource context toolbar associated with a
   * layout.  Returns one of {@link SwingConstants.VERTICAL}, 
   * {@link SwingConstants.HORIZONTAL}, 
   * {@link SwingConstants.NORTH}, 
   * {@link SwingConstants.SOUTH}, 
   * {@link SwingConstants.EAST}, or 
   * {@link SwingConstants.WEST}.
   * 
   * @return the orientation constant
   */
  int getToolbarOrientation(String layoutKey);
  
  
  /***
   * Gets a user-friendly name for the layout.
   * 
   * @param layoutKey the layout key
   * 
   * @return the display name for a layout
   */
  String getDisplayName(String layoutKey);
  
  
  /***
   * Gets the representative icon for a layout.
   * 
   * @param layoutKey the layout key
   * 
   * @return the icon for a layout
   */
  ImageIcon getLayoutIcon(String layoutKey);
  
  
  /***
   * Gets the tool tip for a layout.
   * 
   * @param layoutKey the layout key
   * 
   * @return the tool tip for a layout
   */
  String getToolTip(String layoutKey);
  
  
  /***
   * Establishes a new layout
   * 
   * @param layoutKey the layout to apply
   */
  void applyLayout(String layoutKey);
}
