package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Answer;
import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.groupware.quiz.Response;

import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;

/**
 * Interface widget for one choice of a multiple-choice question. Its check box marks the correct
 * choice while the quiz is designed (mode 1) and shows it with the results (mode 2); it takes the
 * participant's choice while the quiz is taken (mode 3) and shows it after (modes 4 and 5). The
 * icon marks the correct choice, and in review (mode 5) a wrong choice taken.
 */
class MultipleChoiceLine extends AnswerLine
{
   // Set while the check box is set from the model, so the change is not written back
   private boolean reading = false;

   /**
    * Creates the line for the given row in the given mode (one of the QuizPanel modes).
    */
   public MultipleChoiceLine( QuestionPanel panel, int row, int mode )
   {
      super( panel, row );

      icon = new JLabel( QuestionPanel.blankIcon );
      icon.setOpaque( false );

      box = new JCheckBox();
      box.setOpaque( false );
      box.addItemListener( this );

      addTextComponent( mode == 1 );
      addTextComponent( mode != 1 );
      createAnswerEditor();
      createStatsComponents();
      addComponents( 0 );

      setMode( mode );
   }

   /**
    * Shows another answer (or none) in the current mode.
    */
   public void setAnswer( Answer newAnswer )
   {
      super.setAnswer( newAnswer );
      setMode( mode );
   }

   /**
    * Shows the components of the given mode.
    */
   public void setMode( int newMode )
   {
      mode = newMode;

      if (answer == null)
      {
         hideAll();
         return;
      }

      boolean stats = (mode == 2) || (mode == 5);

      icon.setVisible( stats );
      box.setVisible( true );
      box.setEnabled( (mode == 1) || (mode == 3) );
      setTextEditable( mode == 1, true );
      bar.setVisible( stats );
      counts.setVisible( stats );
      editor.setVisible( mode == 1 );

      readData();
   }

   /**
    * Shows the choice's text, whether it is checked, its icon and its statistics.
    */
   public void readData()
   {
      if (answer == null)
         return;

      Question q = (Question)answer.getParent();
      boolean correct = isChoice( q.getCorrectResponse() );
      boolean taken = isChoice( q.getResponse() );

      reading = true;
      box.setSelected( (mode == 1) || (mode == 2) ? correct : taken );
      reading = false;

      updateText( answer.getText(), null );

      if (correct)
         icon.setIcon( QuestionPanel.rightIcon );
      else if ((mode == 5) && taken)
         icon.setIcon( QuestionPanel.wrongIcon );
      else
         icon.setIcon( QuestionPanel.blankIcon );

      if ((mode == 2) || (mode == 5))
         updateStats( answer.getStatsCount(), answer.getStatsTotal() );
   }

   /**
    * Whether the response takes this choice.
    */
   private boolean isChoice( Response r )
   {
      return ((r != null) && (r.getSelection() == answer.getIndex()));
   }

   /**
    * The choice's text is written as it is edited.
    */
   public void writeData()
   {
   }

   /**
    * Checking the box makes this the correct choice (mode 1) or the participant's choice (mode
    * 3); clearing it takes that back.
    */
   public void itemStateChanged( ItemEvent e )
   {
      if (reading || (answer == null))
         return;

      Question q = (Question)answer.getParent();
      Response r = box.isSelected() ? new Response( answer.getIndex() ) : null;

      if (mode == 1)
         q.setCorrectResponse( r );
      else if (mode == 3)
         q.setResponse( r );
   }

   /**
    * The edited text becomes the choice's text.
    */
   public void textChanged( DocumentEvent e )
   {
      if ((answer != null) && (mode == 1))
         answer.setText( getText() );
   }

   /**
    * Shows the change.
    */
   public void onQuizChange( QuizEvent e )
   {
      super.onQuizChange( e );

      if (e.getAction() == 2)
         updateStats( answer.getStatsCount(), answer.getStatsTotal() );
      else
         readData();
   }
}
