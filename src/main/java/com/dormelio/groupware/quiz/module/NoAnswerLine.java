package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Question;

import javax.swing.JLabel;

/**
 * The last line of a question panel: shown only while the question has no answer, it says so
 * (while the quiz is designed, how to add one).
 */
class NoAnswerLine extends QuizLine
{
   // The question shown, or null
   private Question question = null;

   /**
    * Creates the line for the given row in the given mode (one of the QuizPanel modes).
    */
   public NoAnswerLine( QuestionPanel panel, int row, int mode )
   {
      super( panel, row, null );

      icon = new JLabel( QuestionPanel.blankIcon );
      icon.setOpaque( false );

      addTextComponent( false );
      addComponents( 0 );

      setMode( mode );
   }

   /**
    * Shows the line for another question (or none).
    */
   public void setQuestion( Question q )
   {
      question = q;
      setPart( q );
      setMode( mode );
   }

   /**
    * Shows the line if the question has no answer.
    */
   public void setMode( int newMode )
   {
      mode = newMode;

      boolean show = (question != null) && (question.getAnswerCount() == 0);

      icon.setVisible( show );
      setTextEditable( false, show );

      readData();
   }

   /**
    * Shows the text for the mode.
    */
   public void readData()
   {
      updateText( (mode == 1) ? QuestionPanel.newAnswer : QuestionPanel.noAnswer, null );
   }

   /**
    * Nothing to write.
    */
   public void writeData()
   {
   }
}
