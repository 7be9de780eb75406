package com.dormelio.groupware.quiz;

import java.util.EventObject;

/**
 * A change to a quiz library: action 1 added, 2 removed, 3 replaced the quiz (which carries its
 * id).
 */
public class QuizLibEvent extends EventObject {
  private byte  action;
  private Quiz  quiz;
  
  public QuizLibEvent(QuizLib source, byte action, long id, Quiz quiz) {
    super(source);
    this.action = action;
    this.quiz   = quiz;
  }
  
  public byte getAction() { return(action); }
  public Quiz getQuiz()   { return(quiz); }
}
