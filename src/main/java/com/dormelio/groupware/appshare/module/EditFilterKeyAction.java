/*
 * Shows the configure dialog for a key already in the working set, edited in place, then repaints
 * the panel; the dialog's return value is ignored.
 */
package com.dormelio.groupware.appshare.module;

/** Edit the properties of an existing filter key */
class EditFilterKeyAction implements Runnable
{
  private final FilterKeyManagerPanel panel;
  private final AppShareBean.FilterKey editKey;

  EditFilterKeyAction(FilterKeyManagerPanel owner, AppShareBean.FilterKey key)
  {
    this.panel = owner;
    this.editKey = key;
  }

  public void run()
  {
    editKey.showConfigureDialog(panel.getPrimaryComponent());
    panel.getPrimaryComponent().repaint();
  }
}
