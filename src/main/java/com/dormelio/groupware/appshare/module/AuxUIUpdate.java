/*
 * Applies an aux availability change to the bean's UI: when aux is unavailable it hides the
 * preview aux panel and, if the preview tool is selected, shows the preview dialog; in both cases
 * it refreshes the module UI and resizes the monitor.
 */
package com.dormelio.groupware.appshare.module;

/** Change in control details pane visibility */
class AuxUIUpdate implements Runnable
{
  private final AuxControllerListener listener;
  private final boolean auxAvail;

  AuxUIUpdate(AuxControllerListener owner, boolean auxAvail)
  {
    this.listener = owner;
    this.auxAvail = auxAvail;
  }

  public void run()
  {
    if (!auxAvail) {
      listener.bean.hidePreviewAuxPanel();

      if (listener.bean.previewTool.isSelected())
        listener.bean.showPreviewDialog();
    }

    listener.bean.appMod.updateUI();

    // The monitor pane may be null, so the resize is skipped then.
    MonitorPane m = listener.bean.monitor;

    if (m != null)
      m.doResizeAction();
  }
}
