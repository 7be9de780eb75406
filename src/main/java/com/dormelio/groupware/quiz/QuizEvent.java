package com.dormelio.groupware.quiz;

import java.util.EventObject;

/**
 * A change to a quiz part. Actions: 1 the participants (responses) changed, 2 the statistics
 * changed, 3 questions or answers were added, removed or moved, 4 a text or response changed.
 * With action 3 the detail says what to focus: 1 the question, 3 the answer at the answer index
 * (2: nothing). The question index names the question concerned; listeners take the question
 * from their own selection, so it is not kept.
 */
public class QuizEvent extends EventObject {
  private byte  action;
  private byte  detail;
  private short answer;
  
  public QuizEvent(Object source, byte action) {
    this(source, action, (byte) 0, (short) -1, (short) -1);
  }
  
  public QuizEvent(Object source, byte action, short qIdx) {
    this(source, action, (byte) 0, qIdx, (short) -1);
  }
  
  public QuizEvent(Object source, byte action, short qIdx, short arg) {
    this(source, action, (byte) 0, qIdx, arg);
  }
  
  public QuizEvent(Object source, byte action, byte detail, short qIdx, short arg) {
    super(source);
    this.action = action;
    this.detail = detail;
    this.answer = arg;
  }
  
  public byte  getAction()      { return(action); }
  public byte  getDetail()      { return(detail); }
  public short getAnswerIndex() { return(answer); }
}
