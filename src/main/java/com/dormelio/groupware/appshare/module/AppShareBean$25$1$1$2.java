/*
 * Reopens the configure dialog for an existing filter key and then repaints the list, which
 * ignores the dialog's return value.
 */
package com.dormelio.groupware.appshare.module;

class AppShareBean$25$1$1$2 implements Runnable {
   private final AppShareBean$25$1$1 owner;
   private final AppShareBean.FilterKey editKey;

   AppShareBean$25$1$1$2(AppShareBean$25$1$1 owner, AppShareBean.FilterKey editKey) {
      this.owner = owner;
      this.editKey = editKey;
   }

   public void run() {
      this.editKey.showConfigureDialog(this.owner.list);
      this.owner.list.repaint();
   }
}
