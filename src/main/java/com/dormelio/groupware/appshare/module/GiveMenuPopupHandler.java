/*
 * Rebuilds the Give Control submenu each time the popup is about to show, with one item per
 * eligible member of the local group, and enables the revoke item from the bean's shared state.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.PopupGestureHandler;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.HotKey;
import java.util.Iterator;

import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** Customized popup gesture handler for the Give Control menu */
class GiveMenuPopupHandler extends PopupGestureHandler
{
  final AppShareBean bean;

  GiveMenuPopupHandler(AppShareBean bean, JPopupMenu menu)
  {
    super(menu);
    this.bean = bean;
  }

  protected boolean prepareToShow(MouseEvent me)
  {
    bean.auxGiveMenu.removeAll();
    bean.auxGiveMenu.setEnabled(false);

    // Items are offered only when isHosting is true and isShared is false.
    if (bean.isHosting() && !bean.isShared()) {
      HotKey revokeKey;

      if (bean.appMod != null)
        revokeKey = bean.appMod.getRevokeKey();
      else
        revokeKey = null;

      int count = 0;

      for (Iterator it = bean.getClientList().getMyGroup().iterator();
        it.hasNext();) {
        ClientInfo ci = (ClientInfo)it.next();

        // The local client and invisible clients get no entry.
        if (ci.isMe() || !ci.isVisible())
          continue;

        // At most 50 clients are listed; the 51st eligible client ends the loop.
        if (++count > 50)
          break;

        JMenuItem item = new CMenuItem(ci.getDisplayName());
        item.addActionListener(new GiveControlListener(this, ci, revokeKey));

        bean.auxGiveMenu.add(item);
        // The submenu stays disabled unless at least one item was added.
        bean.auxGiveMenu.setEnabled(true);
      }
    }

    bean.auxRevokeItem.setEnabled(bean.isShared());

    return true;
  }
}
