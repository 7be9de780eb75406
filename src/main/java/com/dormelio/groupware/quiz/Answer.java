package com.dormelio.groupware.quiz;

/**
 * An answer of a question: a choice (made with its text), or the one blank of a short-answer
 * question (made without). The blank's text is the response written into it by the participant
 * the quiz shows (Quiz.setMyName).
 */
public class Answer extends QuizPart {
  private boolean choice;
  /** Participants who took this choice (a blank: who wrote the correct text). */
  short           stats = 0;
  
  public Answer() {
    choice = false;
  }
  
  public Answer(String text) {
    choice = true;
    setText(text);
  }
  
  boolean isChoice() { return(choice); }
  
  public String getText() {
    if (choice || (getParent() == null))
      return(super.getText());
    
    Response r = ((Question) getParent()).getResponse();
    
    return((r == null) ? null : r.getText());
  }
  
  public void setText(String text) {
    if (choice || (getParent() == null))
      super.setText(text);
    else
      ((Question) getParent()).setResponse((text == null) ? null : new Response(text));
  }
  
  public short getStatsCount() { return(stats); }
  
  public void fireTextChanged() {
    fireQuizChange((byte) 4, (getParent() == null) ? -1 : getParent().getIndex(), getIndex());
  }
  
  /**
   * The answer's own listeners hear the event, then it climbs to the question.
   */
  protected void fireQuizChange(QuizEvent e) {
    fireQuizChangeLocal(e);
    if (getParent() != null)
      super.fireQuizChange(e);
  }
}
