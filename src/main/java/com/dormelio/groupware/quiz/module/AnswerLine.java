package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Answer;
import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.QuizEvent;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A question panel line showing one answer of the question. Its answer editor (shown while the
 * quiz is designed) moves the answer up or down, or deletes it.
 */
abstract class AnswerLine extends QuizLine
{
   // The answer shown, or null
   protected Answer answer = null;

   // The answer editor's buttons
   private JButton upBtn = null;
   private JButton downBtn = null;
   private JButton deleteBtn = null;

   /**
    * Creates a line for the supplied question panel row; it shows no answer yet.
    */
   public AnswerLine( QuestionPanel panel, int row )
   {
      super( panel, row, null );
   }

   /**
    * Shows another answer (or none), listening to it.
    *
    * @param    newAnswer   The answer, or null.
    */
   public void setAnswer( Answer newAnswer )
   {
      if (answer != null)
         answer.removeQuizListener( this );

      answer = newAnswer;
      setPart( newAnswer );

      if (answer != null)
         answer.addQuizListener( this );

      enableAnswerEditor();
   }

   /**
    * Creates the answer editor: the up, down and delete buttons.
    */
   protected void createAnswerEditor()
   {
      editor = new JPanel( new GridLayout( 1, 3 ) );
      editor.setOpaque( false );

      upBtn = createButton( QuestionPanel.upIcon, QuestionPanel.upTip );
      downBtn = createButton( QuestionPanel.downIcon, QuestionPanel.downTip );
      deleteBtn = createButton( QuestionPanel.deleteIcon, QuestionPanel.deleteTip );
   }

   private JButton createButton( ImageIcon icon, String tip )
   {
      JButton btn = new JButton( icon );

      btn.setToolTipText( tip );
      btn.setMargin( new Insets( 0, 0, 0, 0 ) );
      btn.addActionListener( this );
      editor.add( btn );

      return (btn);
   }

   /**
    * Stops listening to the answer editor's buttons.
    */
   protected void disposeAnswerEditor()
   {
      upBtn.removeActionListener( this );
      downBtn.removeActionListener( this );
      deleteBtn.removeActionListener( this );
   }

   /**
    * Up and down are enabled where the answer can move.
    */
   private void enableAnswerEditor()
   {
      if ((upBtn == null) || (answer == null))
         return;

      short count = ((Question)answer.getParent()).getAnswerCount();

      upBtn.setEnabled( answer.getIndex() > 0 );
      downBtn.setEnabled( answer.getIndex() < count - 1 );
   }

   /**
    * Moves or deletes the answer, as the editor's button says.
    */
   public void actionPerformed( ActionEvent e )
   {
      Question q = (Question)answer.getParent();
      short idx = answer.getIndex();

      if (e.getSource() == upBtn)
         q.moveAnswer( idx, (short)(idx - 1) );
      else if (e.getSource() == downBtn)
         q.moveAnswer( idx, (short)(idx + 1) );
      else if (e.getSource() == deleteBtn)
         q.removeAnswer( answer );
   }

   /**
    * Keeps the answer editor up to date; subclasses show the rest.
    */
   public void onQuizChange( QuizEvent e )
   {
      enableAnswerEditor();
   }
}
