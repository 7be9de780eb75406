/*
 * A click in the name table sets pending changes only when it lands in the name column; any other
 * click clears them and disables Apply.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ScreenNameTableMouseListener extends MouseAdapter
{
   private final NewScreenDialog dialog;

   ScreenNameTableMouseListener(NewScreenDialog dialog)
   {
      this.dialog = dialog;
   }

      public void mouseClicked(MouseEvent e)
      {
         // column 1 holds the screen names
         dialog.setHaveChanges((dialog.screenNameTable.columnAtPoint(e.getPoint()) ==
                 1));
      }
}
