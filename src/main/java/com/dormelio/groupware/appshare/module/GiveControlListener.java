/*
 * Menu action for one client: selecting it asks the bean to give control to that client's address,
 * using the revoke hot key captured when the menu was built.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.HotKey;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Action listener used by client menu items */
class GiveControlListener implements ActionListener
{
  private final GiveMenuPopupHandler handler;
  private final ClientInfo ci;
  private final HotKey revokeKey;

  GiveControlListener(GiveMenuPopupHandler handler, ClientInfo ci,
    HotKey revokeKey)
  {
    this.handler = handler;
    this.ci = ci;
    this.revokeKey = revokeKey;
  }

  public void actionPerformed(ActionEvent ev)
  {
    handler.bean.giveControl(ci.getAddress(), revokeKey, true);
  }
}
