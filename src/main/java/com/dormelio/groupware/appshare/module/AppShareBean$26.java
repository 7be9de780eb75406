/*
 * Rebuilds the popup menu's give submenu each time the popup is about to show. When hosting and
 * not shared, it adds one item for each visible group member other than this client, and each item
 * is bound to that client and the current revoke hotkey. The revoke item is enabled only while
 * sharing is active.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.PopupGestureHandler;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.HotKey;

import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class AppShareBean$26 extends PopupGestureHandler {
   final AppShareBean bean;

   AppShareBean$26(AppShareBean bean, JPopupMenu popup) {
      super(popup);
      this.bean = bean;
   }

   protected boolean prepareToShow(MouseEvent event) {
      this.bean.auxGiveMenu.removeAll();
      // The submenu starts disabled and becomes enabled only when an item is added, so an empty
      // submenu stays greyed out.
      this.bean.auxGiveMenu.setEnabled(false);
      if (this.bean.isHosting() && !this.bean.isShared()) {
         HotKey revokeKey = null;
         if (this.bean.appMod != null) {
            // revokeKey stays null when there is no appMod.
            revokeKey = this.bean.appMod.getRevokeKey();
         }

         int count = 0;
         Iterator it = this.bean.clients.getMyGroup().iterator();

         while(it.hasNext()) {
            ClientInfo client = (ClientInfo)it.next();
            if (!client.isMe() && client.isVisible()) {
               // This caps the submenu at 50 clients. The 51st eligible client ends the loop
               // before any item is created for it.
               if (++count > 50) {
                  break;
               }

               JMenuItem item = new CMenuItem(client.getDisplayName());
               item.addActionListener(new AppShareBean$26$1(this, client, revokeKey));
               this.bean.auxGiveMenu.add(item);
               this.bean.auxGiveMenu.setEnabled(true);
            }
         }
      }

      this.bean.auxRevokeItem.setEnabled(this.bean.isShared());
      // Returning true always lets the popup appear.
      return true;
   }
}
