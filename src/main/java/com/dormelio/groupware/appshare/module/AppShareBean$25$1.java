/*
 * Shows the dialog for managing keystroke filters and waits for it to close. The bean's filter
 * keys are cloned into a working list that the key manager panel edits, and its add and edit
 * dialogs run in order on a daemon serializer thread. The bean's filterKeystrokes and
 * hostFilterEnabled are replaced only when the dialog is not cancelled, so cancelling discards
 * every change made in the panel.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.KeyManagerPanel;
import com.dormelio.util.IntKeyedCollection;
import com.dormelio.util.SerializerThread;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

class AppShareBean$25$1 implements Runnable {
   final AppShareBean$25 outer;

   AppShareBean$25$1(AppShareBean$25 outer) {
      this.outer = outer;
   }

   public void run() {
      SerializerThread managerThread = new SerializerThread();
      ArrayList workingSet = new ArrayList(this.outer.bean.filterKeystrokes.size());
      managerThread.setDaemon(true);
      managerThread.setIdleTime(120);
      Iterator it = this.outer.bean.filterKeystrokes.iterator();

      while(it.hasNext()) {
         AppShareBean.FilterKey key = (AppShareBean.FilterKey)it.next();
         // Each key is cloned so that edits in the dialog never touch the live keys before
         // confirmation.
         workingSet.add(key.clone());
      }

      KeyManagerPanel keyManager = new AppShareBean$25$1$1(this, workingSet, managerThread);
      keyManager.setListData(workingSet);
      JCheckBox enabledBtn = new JCheckBox(this.outer.bean.i18n.getString("AppShareBean.FilterKey.enabledBtn"));
      enabledBtn.setToolTipText(this.outer.bean.i18n.getString("AppShareBean.FilterKey.enabledBtnTip"));
      enabledBtn.setSelected(this.outer.bean.hostFilterEnabled);
      JTextArea exposition = new JTextArea(this.outer.bean.i18n.getString("AppShareBean.FilterKey.expositoryText"));
      exposition.setFont(UIManager.getFont("Label.font"));
      exposition.setLineWrap(true);
      exposition.setWrapStyleWord(true);
      exposition.setEditable(false);
      // With no highlighter and no background of its own, the wrapped text area reads like a
      // multi-line label.
      exposition.setHighlighter(null);
      exposition.setBackground(null);
      JPanel content = new JPanel(new BorderLayout(0, 6));
      content.add(exposition, "North");
      content.add(keyManager, "Center");
      content.add(enabledBtn, "South");
      String title = this.outer.bean.i18n.getString("AppShareBean.FilterKey.manageTitle");
      EasyDialog dialog = new EasyDialog(this.outer.bean.getAppFrame(), title);
      dialog.setContent(content);
      dialog.addActionButton(dialog.makeButton(1), true);
      dialog.addCancelButton(dialog.makeButton(0));
      dialog.setInitialFocus(keyManager.getPrimaryComponent());
      dialog.show();
      // The serializer thread is stopped whether the dialog was confirmed or cancelled.
      managerThread.stop();
      if (dialog.wasCanceled()) {
         return;
      } else {
         this.outer.bean.hostFilterEnabled = enabledBtn.isSelected();
         // A new collection is built and assigned in one step rather than altering the collection
         // the bean already holds.
         IntKeyedCollection newFilter = new IntKeyedCollection(workingSet.size());
         newFilter.addAll(workingSet);
         this.outer.bean.filterKeystrokes = newFilter;
      }
   }
}
