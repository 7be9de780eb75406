/*
 * Menu listener that queues one reusable ManageFilterKeysAction on the bean's async helper instead
 * of running it inside actionPerformed.
 */
package com.dormelio.groupware.appshare.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Filter key manager menu action listener */
class ManageFilterKeysListener implements ActionListener
{
  final AppShareBean bean;
  private Runnable manageAction;

  ManageFilterKeysListener(AppShareBean bean)
  {
    this.bean = bean;
    this.manageAction = new ManageFilterKeysAction(this);
  }

  public void actionPerformed(ActionEvent ev)
  {
    bean.asyncHelper.invokeLater(manageAction);
  }
}
