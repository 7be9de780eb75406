/*
 * Clicks on the dialog itself validate the screen size fields and, only when they pass, commit the
 * typed screen count.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DialogClickListener extends MouseAdapter
{
   private final NewScreenDialog dialog;

   DialogClickListener(NewScreenDialog dialog)
   {
      this.dialog = dialog;
   }

   public void mouseClicked(MouseEvent e)
   {
      if (dialog.screenSizePanel.validateSizes())
      {
         dialog.processScreenCount();
      }
   }
}
