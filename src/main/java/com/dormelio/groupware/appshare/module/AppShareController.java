package com.dormelio.groupware.appshare.module;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * What the share selection dialog reports back: the region or applications chosen, a cancel, or
 * a request for the host options.
 */
public interface AppShareController
{
  /** Shares the given screen region. */
  void selectRegion(Rectangle rgn);

  /** Shares the given applications (as the host lists them). */
  void selectApps(Object[] appsToShare);

  /** Nothing is shared. */
  void cancel();

  /** Shows the host options over the given parent. */
  void showOptions(Component parent);
}
