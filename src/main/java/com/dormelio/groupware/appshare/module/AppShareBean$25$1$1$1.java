/*
 * On the key manager's serializer thread, creates a new filter key through its configure dialog
 * and adds it to the working list only if the dialog is confirmed and the key is valid.
 */
package com.dormelio.groupware.appshare.module;

class AppShareBean$25$1$1$1 implements Runnable {
   private final AppShareBean$25$1$1 owner;

   AppShareBean$25$1$1$1(AppShareBean$25$1$1 owner) {
      this.owner = owner;
   }

   public void run() {
      AppShareBean.FilterKey newKey = this.owner.outer.outer.bean.new FilterKey();
      if (!newKey.showConfigureDialog(this.owner.list)) {
         return;
      } else if (!newKey.isValid()) {
         return;
      } else {
         // Only the cloned working list changes here; the bean's filter keys are replaced later,
         // when the outer dialog is confirmed.
         this.owner.workingSet.add(newKey);
         this.owner.setListData(this.owner.workingSet);
         this.owner.setSelectedValue(newKey);
         this.owner.list.repaint();
      }
   }
}
