/*
 * Key list panel that edits a private working list of filter keys. Removals apply at once to that
 * list. Adding and editing are queued on the shared serializer thread, and their dialogs update
 * the list later.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.KeyManagerPanel;
import com.dormelio.util.SerializerThread;

import java.util.ArrayList;

class AppShareBean$25$1$1 extends KeyManagerPanel {
   private Runnable addAction;
   final AppShareBean$25$1 outer;
   private final SerializerThread managerThread;
   final ArrayList workingSet;

   AppShareBean$25$1$1(AppShareBean$25$1 outer, ArrayList workingSet, SerializerThread managerThread) {
      this.outer = outer;
      this.workingSet = workingSet;
      this.managerThread = managerThread;
      this.addAction = new AppShareBean$25$1$1$1(this);
   }

   protected boolean addNewEntry() {
      // The entry is added asynchronously by addAction.
      this.managerThread.invokeLater(this.addAction);
      // Returning false reports that nothing was added yet, since the queued action fills in the
      // entry itself.
      return false;
   }

   protected void removeEntry(int which, Object item) {
      // The entry is removed only if the index still refers to the same object. A stale index or
      // mismatched item leaves the list as it is.
      if (this.workingSet.get(which) != item) {
         return;
      } else {
         this.workingSet.remove(which);
         this.setListData(this.workingSet);
      }
   }

   protected void editEntry(Object item) {
      AppShareBean.FilterKey editKey = (AppShareBean.FilterKey)item;
      Runnable editAction = new AppShareBean$25$1$1$2(this, editKey);
      this.managerThread.invokeLater(editAction);
   }
}
