package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Answer;
import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.groupware.quiz.Response;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;

/** Interface widget for viewing and editing the answer to a short-answer
 * (a.k.a. "fill in the blank" or essay) question.
 */

class ShortAnswerLine
  extends AnswerLine
{

  //Guards against re-entrant updates
  boolean recursive = false;

  
  /** Constructor.
   * @param panel The actual QuizPanel this component is displayed in
   * @param row The line latitude of this component, in unscrolled view
   * @param mode The operating mode, one of the QuizPanel modes
   */
  public ShortAnswerLine(QuestionPanel panel, int row, int mode)
  {
    super(panel, row);

    //There's no "answer prefix" for a short-answer question!
    icon = new JLabel(QuestionPanel.blankIcon);
    icon.setOpaque(false);

    // The checkbox exists but is never shown for a short-answer line.
    box = new JCheckBox();
    box.setOpaque(false);
    box.setVisible(false);

    setTextColors(QuizLine.LTYELLOW, QuizLine.LTYELLOW);
    // The two flags are always opposite, so exactly one of the two text components gets true for
    // any mode.
    addTextComponent(mode != 1 && mode != 3);
    addTextComponent(mode == 1 || mode == 3);
    createAnswerEditor();
    createStatsComponents();
    addComponents(0);

    setMode(mode);
  }


  //Release resources
  public void dispose()
  {
    super.dispose();

    if (answer != null)
      answer.removeQuizListener(this);
    disposeAnswerEditor();
    removeComponents();
  }


  /** Set the encapsulated Answer.
   * @param newAnswer An Answer object or null
   */
  public void setAnswer(Answer newAnswer)
  {
    super.setAnswer(newAnswer);
    // Reapplies the current mode so visibility and text follow the new answer. A null answer hides
    // everything.
    setMode(mode);
  }


  /** Get the effective actual correct answer to this question.
   * @return The correct string or a blank if one isn't defined
   */
  private String getCorrect()
  {
    // Never returns null, so callers can call equals on the result directly.
    if (answer == null)
      return "";

    Question question = (Question)answer.getParent();
    Response response = question.getCorrectResponse();
    if (response == null)
      return "";
    
    String resp = response.getText();
    if (resp == null)
      return "";

    return resp;
  }


  /** Return the response to this answer.
   * @return The recorded response or a blank if there is none
   */
  private String getResponse()
  {
    if (answer == null)
      return "";

    String resp = answer.getText();
    if (resp == null)
      return "";

    return resp;
  }

  /** Set the question's mode.
   * @param newMode An interface mode, one of the constants defined in QuizPanel
   */
  public void setMode(int newMode)
  {
    //Don't carry forward "lost" components..
    mode = newMode;
    // The mode is stored before the null check so a later setAnswer can reapply it.
    if (answer == null) {
      hideAll();
      return;
    }

    //Otherwise show components as appropriate for the chosen mode..
    switch (newMode) {

    // Editing, and showing, the correct answer. This mode assumes that the
    // user is editing the question, instead of the answer...
    case 1:
      icon.setVisible(false);
      setTextEditable(true, true);
      bar.setVisible(false);
      counts.setVisible(false);
      editor.setVisible(true);
      break;

    // Showing results of a closed quiz. Shows the correct response from the
    // question itself instead of a student answer
    case 2:
      icon.setVisible(false);
      setTextEditable(false, true);
      bar.setVisible(true);
      counts.setVisible(true);
      editor.setVisible(false);
      break;

    // Taking a quiz, the response is editable
    case 3:
      icon.setVisible(false);
      setTextEditable(true, true);
      bar.setVisible(false);
      counts.setVisible(false);
      editor.setVisible(false);
      break;

    // Viewing a handed-in quiz, the response is read-only
    case 4:
      icon.setVisible(false);
      setTextEditable(false, true);
      bar.setVisible(false);
      counts.setVisible(false);
      editor.setVisible(false);
      break;

    // Marking a student's response against the correct answer
    case 5:
      icon.setVisible(true);
      setTextEditable(false, true);
      box.setVisible(false);
      bar.setVisible(true);
      counts.setVisible(true);
      editor.setVisible(false);
      break;

    default:
        break;
    }

    readData();
  }


  /** Return if a component values should be updated.
   * @param prev The previous value of the component
   * @param curr The current value
   * @return True if they're different
   */
  private boolean needsUpdate(String prev, String curr)
  {
    if (prev == null)
      prev = "";
    if (curr == null)
      curr = "";
    return !prev.equals(curr);
  }


  /** Read data from the object model and display it.
   */
  public void readData()
  {
    if (answer == null)
      return;

    //Update data items...
    switch (mode) {
    case 1: //Show correct answer, assume it can be edited
    case 2: //Show correct answer, assume it can't be edited
      updateText(getCorrect(), null);
      break;
    case 3: //Show responses
    case 4:
      updateText(getResponse(), null);
      break;
    case 5: {
      String response = getResponse();
      String correct = getCorrect();

      updateText(response, correct);

      // Matching is exact and case-sensitive. Any non-matching text gets the unknown icon, never
      // the right one.
      if (response.equals(""))
        icon.setIcon(QuestionPanel.blankIcon);
      else if (correct.equals(response))
        icon.setIcon(QuestionPanel.rightIcon);
      else
        icon.setIcon(QuestionPanel.unknownIcon);
      break;
    }
    }

    //Show statistics...
    if ((mode == 2) || (mode == 5)) {
      updateStats(answer.getStatsCount(), answer.getStatsTotal());
    }
  }


  /** Get data from the editor and write it to the object model.
   */
  public void writeData()
  {
  }


  /** Text listener method.
   * @param e The event describing the text modification
   */
  public void textChanged(DocumentEvent e)
  {
    if (answer == null)
      return;
    // Writing to the model fires quiz events, and reading back into the text fires document
    // events. This flag stops that loop in both directions.
    if (recursive)
      return;

    recursive = true;
    String txt = getText();
    String prev;

    // Mode 3 compares against the stored answer text, which may be null. Other modes compare
    // against getCorrect, which never is.
    if (mode == 3)
      prev = answer.getText();
    else
      prev = getCorrect();

    // Unchanged text returns early. The flag must be cleared here or every later edit and quiz
    // event would be ignored.
    if ((txt != null) && txt.equals(prev)) {
      recursive = false;
      return;
    }

    //Flush changes back to the model..
    if (mode == 3) {
      // An emptied field clears the stored value to null rather than saving "".
      if ((txt == null) || txt.equals(""))
        answer.setText(null);
      else
        answer.setText(txt);
    }
    else if (mode == 1) {
      // Mode 1 edits the question's correct response, not the answer. Modes other than 1 and 3
      // never write back.
      Question q = (Question)answer.getParent();

      if ((txt == null) || txt.equals(""))
        q.setCorrectResponse(null);
      else
        q.setCorrectResponse(new Response(txt));
    }

    recursive = false;
  }


  /** Quiz listener method.
   * @param e The event describing the model changes
   */
  public void onQuizChange(QuizEvent e)
  {
    if (answer == null)
      return;
    if (recursive)
      return;

    recursive = true;
    super.onQuizChange(e);

    //Deal with stats vs. "realtime" changes...
    if (e.getAction() == 2)
      updateStats(answer.getStatsCount(), answer.getStatsTotal());
    else
      readData();

    recursive = false;
  }
}
