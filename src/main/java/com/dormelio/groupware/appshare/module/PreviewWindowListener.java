package com.dormelio.groupware.appshare.module;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Window close listener that also sets tool toggle on close */
class PreviewWindowListener extends WindowAdapter
{
  private final AppShareBean bean;

  PreviewWindowListener(AppShareBean bean)
  {
    this.bean = bean;
  }

  public void windowClosed(WindowEvent ev)
  {
    // Closing the window deselects the preview tool so the toggle matches what is on screen.
    bean.previewTool.setSelected(false);
    bean.appMod.updateUI();
  }
}
