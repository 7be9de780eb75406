/*
 * Creates a new filter key through the bean, lets the user configure it, and adds it to the
 * panel's working set, where it is shown selected.
 */
package com.dormelio.groupware.appshare.module;

/** Add a key to the filter set */
class AddFilterKeyAction implements Runnable
{
  private final FilterKeyManagerPanel panel;

  AddFilterKeyAction(FilterKeyManagerPanel owner)
  {
    this.panel = owner;
  }

  public void run()
  {
    AppShareBean.FilterKey neokey = panel.action.listener.bean.new FilterKey();

    if (!neokey.showConfigureDialog(panel.getPrimaryComponent()))
      return;

    if (!neokey.isValid())
      return;

    // Reached only when the dialog returned true and the key reports itself valid; otherwise the
    // working set is left untouched.
    panel.workingSet.add(neokey);
    panel.setListData(panel.workingSet);
    panel.setSelectedValue(neokey);
    panel.getPrimaryComponent().repaint();
  }
}
