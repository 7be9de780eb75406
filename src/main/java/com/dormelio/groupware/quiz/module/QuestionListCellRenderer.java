package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Question;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

/**
 * Renders the questions in a quiz's question selector: number and text, with an icon for the
 * question's state when an icon selector is set.
 */
class QuestionListCellRenderer extends DefaultListCellRenderer
{
   /**
    * Chooses the icon shown beside a question.
    */
   interface IconSelector
   {
      Icon getIcon( Question q );
   }

   private IconSelector selector = null;

   public void setIconSelector( IconSelector sel )
   {
      selector = sel;
   }

   public Component getListCellRendererComponent( JList list, Object value, int index,
      boolean selected, boolean focused )
   {
      Question q = (Question)value;
      String text = "";

      if (q != null)
         text = (q.getIndex() + 1) + ". " + (q.hasText() ? q.getText().replace( '\n', ' ' ) : "");

      super.getListCellRendererComponent( list, text, index, selected, focused );
      setIcon( ((selector == null) || (q == null)) ? null : selector.getIcon( q ) );

      return (this);
   }
}


/**
 * Marks the shown participant's response to a question right, wrong or unmarked.
 */
class CorrectIconSelector implements QuestionListCellRenderer.IconSelector
{
   public Icon getIcon( Question q )
   {
      switch (q.getMark())
      {
         case 1:
            return (QuestionPanel.rightIcon);
         case 2:
            return (QuestionPanel.wrongIcon);
         default:
            return (QuestionPanel.unknownIcon);
      }
   }
}


/**
 * Marks whether the shown participant has answered a question.
 */
class AnsweredIconSelector implements QuestionListCellRenderer.IconSelector
{
   public Icon getIcon( Question q )
   {
      return ((q.getResponse() != null) ? QuestionPanel.selIcon : QuestionPanel.unselIcon);
   }
}
