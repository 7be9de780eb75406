package com.dormelio.groupware.video.module;

import com.dormelio.gui.CList;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JRootPane;

/**
 * This class makes sure the default button of the list's root pane is
 * clicked when the specified list is double clicked.
 */
class DefaultButtonOnDoubleClick extends MouseAdapter
{
   private final VideoBean bean;
   private final CList list;

   /**
    * Creates an instance of this class that will monitor the specified
    * list for double click events.
    *
    * @param   bean  the owning bean.
    * @param   list   the list to monitor for double click events.
    */
   DefaultButtonOnDoubleClick(final VideoBean bean, final CList list)
   {
      this.bean = bean;
      this.list = list;
   }


   /**
    * Acts only on a click count of exactly 2, so a triple click does not press the button again.
    * Nothing happens if the list has no root pane or the pane has no default button.
    */
   public void mouseClicked(final MouseEvent e)
   {
      if (e.getClickCount() == 2)
      {
         JRootPane rootPane = list.getRootPane();

         if (rootPane != null)
         {
            JButton defaultBtn = rootPane.getDefaultButton();

            if (defaultBtn != null)
            {
               defaultBtn.doClick();
            }
         }
      }
   }
}
