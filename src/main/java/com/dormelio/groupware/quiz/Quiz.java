package com.dormelio.groupware.quiz;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.JOptionPane;

import org.jdom.Element;

/**
 * A quiz: its title (the part's text) and questions, and once it has been given, the date it was
 * given and each participant's responses by name. One participant at a time is shown (setMyName):
 * the responses the questions and answers show are theirs. The statistics count, over all the
 * participants, the correct responses to each question and the responses taking each choice.
 */
public class Quiz extends QuizPart {
  private static I18n i18n = new I18n(Quiz.class);
  
  private long          id        = 0;
  private ArrayList     questions = new ArrayList();
  private Date          given     = null;
  /** The participants' Responses by name, in the order they came. */
  private LinkedHashMap responses = new LinkedHashMap();
  private String        myName    = null;
  /** Participants counted by the statistics. */
  private short         total     = 0;
  
  public Quiz() {
  }
  
  public long getID() { return(id); }
  public void setID(long id) { this.id = id; }
  
  public Date getDateGiven() { return(given); }
  public boolean hasDateGiven() { return(given != null); }
  public void setDateGiven(Date date) { given = date; }
  
  /**
   * The title, with the date for a quiz that was given.
   */
  public String toString() {
    String title = (hasText() && !getText().equals("")) ? getText() : i18n.getString("Quiz.untitled");
    
    return((given == null) ? title : i18n.getString("Quiz.given", title, given));
  }
  
  public short getQuestionCount() { return((short) questions.size()); }
  
  public Question getQuestion(short idx) { return((Question) questions.get(idx)); }
  
  public void add(Question q) {
    q.setParent(this);
    questions.add(q);
    renumber();
    fireQuizChange((byte) 3, (byte) 1, q.getIndex(), (short) -1);
  }
  
  public void remove(Question q) {
    short idx = q.getIndex();
    
    if (!questions.remove(q))
      return;
    q.setParent(null);
    renumber();
    fireQuizChange((byte) 3, (byte) 2, idx, (short) -1);
  }
  
  /**
   * Moves a question to another place (out of range: nothing happens).
   */
  public void moveQuestion(short from, short to) {
    if ((to < 0) || (to >= questions.size()))
      return;
    questions.add(to, questions.remove(from));
    renumber();
    fireQuizChange((byte) 3, (byte) 2, from, (short) -1);
    fireQuizChange((byte) 3, (byte) 1, to, (short) -1);
  }
  
  private void renumber() {
    for (short i = 0; i < questions.size(); i++)
      getQuestion(i).setIndex(i);
  }
  
  /**
   * A quiz needs at least one question, and each question an answer.
   */
  public void validate() throws QuizException {
    if (questions.isEmpty())
      throw(new QuizInvalidException("noQuestions", null));
    for (short i = 0; i < questions.size(); i++) {
      if (getQuestion(i).getAnswerCount() == 0)
        throw(new QuizInvalidException("noAnswers", new Integer(i + 1)));
    }
  }
  
  public Responses getResponsesFor(String name) { return((Responses) responses.get(name)); }
  
  public void setResponsesFor(String name, Responses r) {
    responses.put(name, r);
    fireQuizChange((byte) 1);
  }
  
  public Iterator participantIterator() { return(new ArrayList(responses.keySet()).iterator()); }
  
  public int getParticipantCount() { return(responses.size()); }
  
  public int getCompleteCount() {
    int n = 0;
    
    for (Iterator i = responses.values().iterator(); i.hasNext();) {
      if (((Responses) i.next()).isComplete())
        n++;
    }
    
    return(n);
  }
  
  public String getMyName() { return(myName); }
  
  /**
   * Shows another participant's responses.
   */
  public void setMyName(String name) {
    myName = name;
    fireAll(new QuizEvent(this, (byte) 4));
  }
  
  public short getCorrectCount()   { return(countMarks(1)); }
  public short getIncorrectCount() { return(countMarks(2)); }
  public short getUnmarkedCount()  { return(countMarks(0)); }
  
  private short countMarks(int mark) {
    short n = 0;
    
    for (short i = 0; i < questions.size(); i++) {
      if (getQuestion(i).getMark() == mark)
        n++;
    }
    
    return(n);
  }
  
  public short getStatsTotal() { return(total); }
  
  public void computeStats() {
    total = (short) responses.size();
    for (short i = 0; i < questions.size(); i++)
      getQuestion(i).computeStats(responses.values());
    fireAll(new QuizEvent(this, (byte) 2));
  }
  
  /**
   * Takes the statistics of another copy of this quiz.
   */
  public void mergeStats(Quiz q) {
    total = q.total;
    for (short i = 0; (i < questions.size()) && (i < q.questions.size()); i++) {
      Question mine = getQuestion(i);
      Question other = q.getQuestion(i);
      
      mine.stats = other.stats;
      for (short j = 0; (j < mine.getAnswerCount()) && (j < other.getAnswerCount()); j++)
        mine.getAnswer(j).stats = other.getAnswer(j).stats;
    }
    fireAll(new QuizEvent(this, (byte) 2));
  }
  
  /**
   * Takes the correct responses of another copy of this quiz.
   */
  public void mergeCorrectResponses(Quiz q) {
    for (short i = 0; (i < questions.size()) && (i < q.questions.size()); i++)
      getQuestion(i).setCorrectResponse(q.getQuestion(i).getCorrectResponse());
    fireAll(new QuizEvent(this, (byte) 4));
  }
  
  /**
   * Tells the listeners of every part, then the quiz's own.
   */
  private void fireAll(QuizEvent e) {
    for (short i = 0; i < questions.size(); i++) {
      Question q = getQuestion(i);
      
      q.fireQuizChangeLocal(e);
      for (short j = 0; j < q.getAnswerCount(); j++)
        q.getAnswer(j).fireQuizChangeLocal(e);
    }
    fireQuizChangeLocal(e);
  }
  
  public void fireTextChanged() {
    fireQuizChange((byte) 4);
  }
  
  /**
   * A copy to edit: the title and questions with their correct responses; with the results, the
   * id, the date given, the responses and statistics too.
   */
  public Object clone(boolean results) {
    Quiz    copy = new Quiz();
    Element e = new Element("quiz");
    
    writeXML(e, results ? QuizMessage.ALL : (short) (QuizMessage.TITLE | QuizMessage.QUESTIONS | QuizMessage.CORRECT));
    try {
      copy.readXML(null, e);
    } catch (QuizException ex) {
      // what writeXML wrote reads back
    }
    if (results)
      copy.setID(id);
    
    return(copy);
  }
  
  /**
   * Writes the whole quiz into an element "quiz" of a .vcq file.
   */
  public void writeXML(Element e) {
    writeXML(e, QuizMessage.ALL);
  }
  
  /**
   * Writes the parts of the quiz the mask (QuizMessage) names: attributes "given" (ms) and
   * "total", the "title", each "question", and each participant's "responses".
   */
  void writeXML(Element e, short mask) {
    if (((mask & QuizMessage.DATE) != 0) && (given != null))
      e.setAttribute("given", Long.toString(given.getTime()));
    if ((mask & QuizMessage.STATS) != 0)
      e.setAttribute("total", Short.toString(total));
    if (((mask & QuizMessage.TITLE) != 0) && hasText())
      e.addContent(new Element("title").setText(getText()));
    for (short i = 0; i < questions.size(); i++)
      e.addContent(getQuestion(i).writeXML(mask));
    if ((mask & QuizMessage.RESPONSES) != 0) {
      for (Iterator i = responses.values().iterator(); i.hasNext();)
        e.addContent(((Responses) i.next()).writeXML());
    }
  }
  
  /**
   * Reads a quiz from an element "quiz" (what writeXML wrote).
   *
   * @param  source  the file (or other source) named in a read error
   */
  public void readXML(String source, Element e) throws QuizException {
    if (e.getAttribute("given") != null)
      given = new Date(number(source, e, "given"));
    total = (short) number(source, e, "total");
    setText(e.getChildText("title"));
    for (Iterator i = e.getChildren("question").iterator(); i.hasNext();) {
      Question q = new Question();
      
      q.readXML(source, (Element) i.next());
      add(q);
    }
    for (Iterator i = e.getChildren("responses").iterator(); i.hasNext();) {
      Responses r = Responses.readXML(source, (Element) i.next());
      
      responses.put(r.getResponseOwner(), r);
    }
  }
  
  /**
   * Returns a number attribute, 0 if there is none.
   */
  static long number(String source, Element e, String attr) throws QuizException {
    String value = e.getAttributeValue(attr);
    
    try {
      return((value == null) ? 0 : Long.parseLong(value));
    } catch (NumberFormatException ex) {
      throw(new QuizReadException(source, "badNumber", value));
    }
  }
  
  /**
   * Shows the statistics of a quiz as the library holds it now: how many handed in, and for each
   * question how many answered correctly.
   */
  public static void viewStats(Quiz q, QuizLib lib, Frame frame) {
    try {
      q = lib.get(q.getID());
    } catch (QuizException ex) {
      // not in the library (any more): the quiz as shown
    }
    
    StringBuffer buf = new StringBuffer(i18n.getString("Quiz.statsHandedIn",
                                                       new Integer(q.getCompleteCount()),
                                                       new Integer(q.getParticipantCount())));
    
    for (short i = 0; i < q.getQuestionCount(); i++) {
      Question qn = q.getQuestion(i);
      String   key = (qn.getCorrectResponse() == null) ? "Quiz.statsUnmarked" : "Quiz.statsQuestion";
      
      buf.append("\n");
      buf.append(i18n.getString(key, new Integer(i + 1), qn.getText(),
                                new Integer(qn.getStatsCount()), new Integer(q.getStatsTotal())));
    }
    
    ModalDialog.showMessageDialog(frame, buf.toString(), q.toString(), JOptionPane.INFORMATION_MESSAGE);
  }
}
