package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.QuizEvent;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;

/**
 * Interface widget for the text of a question: edited while the quiz is designed (mode 1), shown
 * otherwise, with the share of correct responses in the results (modes 2 and 5).
 */
class QuestionLine extends QuizLine
{
   // The question shown, or null
   private Question question = null;

   /**
    * Creates the line for the given row in the given mode (one of the QuizPanel modes).
    */
   public QuestionLine( QuestionPanel panel, int row, int mode )
   {
      super( panel, row, null );

      icon = new JLabel( QuestionPanel.questionIcon );
      icon.setOpaque( false );

      addTextComponent( mode == 1 );
      addTextComponent( mode != 1 );
      createStatsComponents();
      addComponents( 0 );

      setMode( mode );
   }

   /**
    * Shows another question (or none), listening to it.
    */
   public void setQuestion( Question q )
   {
      if (question != null)
         question.removeQuizListener( this );

      question = q;
      setPart( q );

      if (question != null)
         question.addQuizListener( this );

      setMode( mode );
   }

   /**
    * Shows the components of the given mode.
    */
   public void setMode( int newMode )
   {
      mode = newMode;

      if (question == null)
      {
         hideAll();
         return;
      }

      boolean stats = (mode == 2) || (mode == 5);

      icon.setVisible( true );
      setTextEditable( mode == 1, true );
      bar.setVisible( stats );
      counts.setVisible( stats );

      readData();
   }

   /**
    * Shows the question's text and statistics.
    */
   public void readData()
   {
      if (question == null)
         return;

      updateText( question.getText(), null );

      if ((mode == 2) || (mode == 5))
         updateStats( question.getStatsCount(), question.getStatsTotal() );
   }

   /**
    * The question's text is written as it is edited.
    */
   public void writeData()
   {
   }

   /**
    * The edited text becomes the question's text.
    */
   public void textChanged( DocumentEvent e )
   {
      if ((question != null) && (mode == 1))
         question.setText( getText() );
   }

   /**
    * Shows the change.
    */
   public void onQuizChange( QuizEvent e )
   {
      readData();
   }
}
