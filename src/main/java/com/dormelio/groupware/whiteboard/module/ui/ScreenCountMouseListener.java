/*
 * Clicking the screen count field marks changes as pending, which re-enables Apply and the field
 * itself once the size is valid.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ScreenCountMouseListener extends MouseAdapter
{
   private final NewScreenDialog dialog;

   ScreenCountMouseListener(NewScreenDialog dialog)
   {
      this.dialog = dialog;
   }

   /* (non-Javadoc)
    * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
    */
   public void mouseClicked(MouseEvent e)
   {
      dialog.setHaveChanges(true);
   }
}
