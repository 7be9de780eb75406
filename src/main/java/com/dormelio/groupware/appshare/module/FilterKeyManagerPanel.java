/*
 * Key manager panel whose list is the caller's working set of filter keys; add and edit are queued
 * on the manager's serializer thread, while removal edits the working set directly.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.KeyManagerPanel;
import com.dormelio.util.SerializerThread;
import java.util.ArrayList;

/** Special implementation of KeyManagerPanel that uses a working set */
class FilterKeyManagerPanel extends KeyManagerPanel
{
  final ManageFilterKeysAction action;

  final ArrayList workingSet;

  private final SerializerThread managerThread;

  private Runnable addAction;

  FilterKeyManagerPanel(ManageFilterKeysAction owner, ArrayList workingSet,
    SerializerThread managerThread)
  {
    this.action = owner;
    this.workingSet = workingSet;
    this.managerThread = managerThread;
    addAction = new AddFilterKeyAction(this);
  }

  protected boolean addNewEntry()
  {
    managerThread.invokeLater(addAction);
    // Returns false because the entry is added later by AddFilterKeyAction, which refreshes the
    // list itself.
    return false;
  }

  protected void removeEntry(int which, Object item)
  {
    // Removes only when the entry at that position is the same object, so a stale index does
    // nothing.
    if (workingSet.get(which) != item)
      return;

    workingSet.remove(which);
    setListData(workingSet);
  }

  protected void editEntry(Object item)
  {
    AppShareBean.FilterKey editKey = (AppShareBean.FilterKey)item;
    Runnable editAction = new EditFilterKeyAction(this, editKey);

    managerThread.invokeLater(editAction);
  }
}
