/*
 * Handles the empty viewport area below the name table's rows: a press moves keyboard focus to the
 * table and a click clears its row selection.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ScreenNameViewportMouseListener extends MouseAdapter
{
   private final NewScreenDialog dialog;
   
   ScreenNameViewportMouseListener(NewScreenDialog dialog)
   {
      this.dialog = dialog;
   }

   /* (non-Javadoc)
    * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
    */
   public void mousePressed(MouseEvent e)
   {
      dialog.screenNameTable.requestFocus();
   }

   /* (non-Javadoc)
    * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
    */
   public void mouseClicked(MouseEvent e)
   {
      dialog.screenNameTable.clearSelection();
   }
}
