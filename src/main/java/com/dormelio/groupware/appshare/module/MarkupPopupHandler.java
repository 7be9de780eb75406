package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.PopupGestureHandler;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/** Popup handler that enables the delayed markup item only when an image acceptor is accessible */
class MarkupPopupHandler extends PopupGestureHandler
{
  private final AppShareBean bean;

  MarkupPopupHandler(AppShareBean bean, JPopupMenu menu)
  {
    super(menu);
    this.bean = bean;
  }

  protected boolean prepareToShow(MouseEvent me)
  {
    // Checked on each popup because the acceptor may be null or become inaccessible between
    // popups.
    boolean isAvail =
      bean.imageAcceptor != null && bean.imageAcceptor.isAccessible();

    bean.delay10MarkupItem.setEnabled(isAvail);

    return true;
  }
}
