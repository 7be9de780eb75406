package com.dormelio.groupware;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventListener;

/**
 * Interface for dealing with requests for context menu display.
 *
 */
public interface ContextMenuListener extends EventListener
{
  /**
   * Request display of a context menu for the specified widget <CODE>
   * component</CODE> at the screen coordinates represented by the dispatched
   * <CODE>mouseEvent</CODE>.
   *
   * @param component              the widget for which this menu is requested
   * @param mouseEvent             the mouse event that triggered this request
   */
  void showContextMenu (Component component, MouseEvent mouseEvent);
}
