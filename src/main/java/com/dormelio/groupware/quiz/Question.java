package com.dormelio.groupware.quiz;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

/**
 * A question of a quiz: its text, its answers (choices, or the one blank of a short answer) and
 * its correct response, if it has one.
 */
public class Question extends QuizPart {
  private ArrayList answers = new ArrayList();
  private Response  correct = null;
  /** Participants whose response is correct. */
  short             stats   = 0;
  
  public Question() {
  }
  
  public Question(String text) {
    setText(text);
  }
  
  public short getAnswerCount() { return((short) answers.size()); }
  
  public Answer getAnswer(short idx) { return((Answer) answers.get(idx)); }
  
  public boolean isMultipleChoice() {
    return(!answers.isEmpty() && getAnswer((short) 0).isChoice());
  }
  
  public boolean isShortAnswer() {
    return(!answers.isEmpty() && !getAnswer((short) 0).isChoice());
  }
  
  public void addAnswer(Answer a) {
    a.setParent(this);
    answers.add(a);
    renumber();
    fireQuizChange((byte) 3, (byte) 3, getIndex(), a.getIndex());
  }
  
  /**
   * Removes an answer; the correct response follows the choices that move up, and goes with the
   * answer it named (or with the last answer).
   */
  public void removeAnswer(Answer a) {
    short idx = a.getIndex();
    
    if (!answers.remove(a))
      return;
    a.setParent(null);
    renumber();
    if ((correct != null) && (answers.isEmpty() || (correct.getSelection() == idx)))
      correct = null;
    else if ((correct != null) && (correct.getSelection() > idx))
      correct = new Response((short) (correct.getSelection() - 1));
    fireQuizChange((byte) 3, (byte) 2, getIndex(), idx);
  }
  
  /**
   * Moves an answer to another place (out of range: nothing happens); the correct response
   * follows its choice.
   */
  public void moveAnswer(short from, short to) {
    if ((to < 0) || (to >= answers.size()))
      return;
    answers.add(to, answers.remove(from));
    renumber();
    if (correct != null) {
      short sel = correct.getSelection();
      
      if (sel == from)
        sel = to;
      else if ((from < sel) && (sel <= to))
        sel--;
      else if ((to <= sel) && (sel < from))
        sel++;
      if (sel >= 0)
        correct = new Response(sel);
    }
    fireQuizChange((byte) 3, (byte) 3, getIndex(), to);
  }
  
  private void renumber() {
    for (short i = 0; i < answers.size(); i++)
      getAnswer(i).setIndex(i);
  }
  
  public Response getCorrectResponse() { return(correct); }
  
  public void setCorrectResponse(Response r) {
    correct = r;
    fireQuizChange((byte) 4, getIndex());
  }
  
  /**
   * Returns the response of the participant the quiz shows, or null.
   */
  public Response getResponse() {
    Quiz      quiz = (Quiz) getParent();
    Responses r = (quiz == null) ? null : quiz.getResponsesFor(quiz.getMyName());
    
    return((r == null) ? null : r.getResponse(getIndex()));
  }
  
  /**
   * Sets (null: takes back) the response of the participant the quiz shows.
   */
  public void setResponse(Response resp) {
    Quiz      quiz = (Quiz) getParent();
    Responses r = quiz.getResponsesFor(quiz.getMyName());
    
    if (r == null) {
      r = new Responses(quiz.getMyName());
      quiz.setResponsesFor(quiz.getMyName(), r);
    }
    r.setResponse(getIndex(), resp);
    fireQuizChange((byte) 4, getIndex());
  }
  
  /**
   * Marks the shown participant's response: 0 unmarked (no correct response, or a short answer
   * that is not the correct text word for word), 1 right, 2 wrong (or none).
   */
  public int getMark() {
    Response r = getResponse();
    
    if (correct == null)
      return(0);
    if ((r != null) && correct.equals(r))
      return(1);
    
    return(((r != null) && isShortAnswer()) ? 0 : 2);
  }
  
  public short getStatsCount() { return(stats); }
  
  /**
   * Counts the correct responses, and for each choice the responses taking it.
   */
  void computeStats(Collection all) {
    short[] took = new short[answers.size()];
    
    stats = 0;
    for (Iterator i = all.iterator(); i.hasNext();) {
      Response r = ((Responses) i.next()).getResponse(getIndex());
      
      if (r == null)
        continue;
      if ((correct != null) && correct.equals(r))
        stats++;
      if ((r.getSelection() >= 0) && (r.getSelection() < took.length))
        took[r.getSelection()]++;
    }
    for (short i = 0; i < answers.size(); i++)
      getAnswer(i).stats = isShortAnswer() ? stats : took[i];
  }
  
  public void fireTextChanged() {
    fireQuizChange((byte) 4, getIndex());
  }
  
  /**
   * The question's own listeners hear the event, then it climbs to the quiz.
   */
  protected void fireQuizChange(QuizEvent e) {
    fireQuizChangeLocal(e);
    if (getParent() != null)
      super.fireQuizChange(e);
  }
  
  /**
   * Returns the element "question": its text, a "choice" (with its text) or "blank" for each
   * answer, and its "correct" response; the texts, the correct response and the counts
   * (attribute "stats") as the mask says.
   */
  Element writeXML(short mask) {
    Element e = new Element("question");
    
    if (((mask & QuizMessage.QUESTIONS) != 0) && hasText())
      e.addContent(new Element("text").setText(getText()));
    for (short i = 0; i < answers.size(); i++) {
      Answer  a = getAnswer(i);
      Element ae = new Element(a.isChoice() ? "choice" : "blank");
      
      if (((mask & QuizMessage.QUESTIONS) != 0) && a.isChoice() && a.hasText())
        ae.setText(a.getText());
      if ((mask & QuizMessage.STATS) != 0)
        ae.setAttribute("stats", Short.toString(a.stats));
      e.addContent(ae);
    }
    if (((mask & QuizMessage.CORRECT) != 0) && (correct != null)) {
      Element c = new Element("correct");
      
      correct.writeXML(c);
      e.addContent(c);
    }
    if ((mask & QuizMessage.STATS) != 0)
      e.setAttribute("stats", Short.toString(stats));
    
    return(e);
  }
  
  void readXML(String source, Element e) throws QuizException {
    setText(e.getChildText("text"));
    stats = (short) Quiz.number(source, e, "stats");
    for (Iterator i = e.getChildren().iterator(); i.hasNext();) {
      Element ae = (Element) i.next();
      Answer  a;
      
      if (ae.getName().equals("choice"))
        a = new Answer(ae.getText());
      else if (ae.getName().equals("blank"))
        a = new Answer();
      else
        continue;
      a.stats = (short) Quiz.number(source, ae, "stats");
      addAnswer(a);
    }
    if (e.getChild("correct") != null)
      correct = Response.readXML(source, e.getChild("correct"));
  }
}
