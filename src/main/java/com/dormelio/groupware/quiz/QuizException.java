package com.dormelio.groupware.quiz;

import com.dormelio.jinx.ClientList;

import java.io.DataOutputStream;

/**
 * A refused or failed quiz operation. The reason is one of the QuizProtocol FAIL codes, the
 * request the command that failed, and the id the quiz it was about. The client list, when set,
 * lets the message name the members it mentions.
 */
public abstract class QuizException extends Exception {
  protected byte        reason  = QuizProtocol.FAIL;
  protected byte        request = QuizProtocol.CMD_NONE;
  protected long        id      = 0;
  protected ClientList  clients = null;
  
  public void setClientList(ClientList clients) { this.clients = clients; }
  
  /**
   * Writes this exception as the body of a FAIL message.
   *
   * @param  out    stream to write to
   * @param  close  if true, the stream is closed
   */
  public abstract void encode(DataOutputStream out, boolean close);
}
