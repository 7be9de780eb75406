package com.dormelio.groupware.calculator.module;

import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.JComboBox;

/**
 * An editable combo box that keeps the texts entered in it, latest first, to be picked again.
 * Only the user's entries fire actions; the texts put in by addInputHistory fire none.
 */
public class HistoryInputField extends JComboBox
{
   /** The most texts kept. */
   private static final int LIMIT = 10;

   private boolean updating = false;

   /** Whether an action fired in the event being handled; cleared once that event is done. */
   private boolean fired = false;

   public HistoryInputField()
   {
      setEditable(true);
   }

   /**
    * Puts the text at the top of the history and shows it in the field; a blank text empties
    * the field.
    */
   public void addInputHistory(String text)
   {
      updating = true;
      try
      {
         if((text == null) || (text.trim().length() == 0))
         {
            setSelectedItem(null);
            return;
         }
         removeItem(text);
         insertItemAt(text,0);
         while(getItemCount() > LIMIT)
         {
            removeItemAt(LIMIT);
         }
         setSelectedIndex(0);
      }
      finally
      {
         updating = false;
      }
   }

   /**
    * Colours the text being edited too (the bean shows a formula that does not parse in red).
    */
   public void setForeground(Color color)
   {
      super.setForeground(color);
      if(getEditor() != null)
      {
         getEditor().getEditorComponent().setForeground(color);
      }
   }

   /**
    * One entry fires one action: Swing's editable combo fires for the edited text's selection and
    * again for the edit (on Enter, or when the editor loses focus), both in the same event.
    */
   protected void fireActionEvent()
   {
      if(!updating && !fired)
      {
         fired = true;
         EventQueue.invokeLater(() -> fired = false);
         super.fireActionEvent();
      }
   }
}
