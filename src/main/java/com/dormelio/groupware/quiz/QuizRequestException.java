/*
 * Describes a failed quiz request: a reason code from QuizProtocol, the quiz id and an optional
 * detail message. Only for FAIL_LOCKED or FAIL_BAD_STATE does it also carry the lock owner's
 * address or the testing state. It can be built locally, written with encode, and rebuilt from a
 * channel event by the stream constructor, which reads fields in the same order encode writes
 * them. toString turns the reason into translated text and names the lock owner through clients
 * when that is set.
 */
package com.dormelio.groupware.quiz;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Quiz exceptions carry a reason and some relevant data.
 */
public class QuizRequestException extends QuizException {
  private static I18n i18n = new I18n(QuizRequestException.class);
  
  private static final short  NONE  = 0;
  
  // -32767 means no client address is known
  private short         who     = JinxAddress.NULL_ADDRESS;
  /**
   * At most one of who and state is filled, chosen by reason.
   */
  private short         state   = NONE;
  /**
   * Kept non-null so toString can compare it without a null check.
   */
  private String        message = "";
  
  public QuizRequestException(byte reason) {
    this(reason, NONE, JinxAddress.NULL_ADDRESS);
  }
  
  public QuizRequestException(byte reason, long id) {
    this(reason, id, JinxAddress.NULL_ADDRESS);
  }
  
  public QuizRequestException(byte reason, long id, short arg) {
    this(reason, id, arg, null);
  }
  
  public QuizRequestException(byte reason, String message) {
    this(reason, NONE, NONE, message);
  }
  
  public QuizRequestException(byte reason, long id, String message) {
    this(reason, id, NONE, message);
  }
  
  /**
   * A null message becomes empty. arg is kept as who for FAIL_LOCKED, as state for FAIL_BAD_STATE,
   * and dropped for any other reason.
   */
  public QuizRequestException(byte reason, long id, short arg, String message) {
    this.reason  = reason;
    this.id      = id;
    this.message = (message == null) ? "" : message;
    
    if (reason == QuizProtocol.FAIL_LOCKED)
      this.who = arg;
    else if (reason == QuizProtocol.FAIL_BAD_STATE)
      this.state = arg;
  }
  
  /**
   * The event's command byte becomes the reason, and the stream is closed once read.
   */
  public QuizRequestException(ChannelDataEvent e) throws IOException {
    this(e.getCommand(), e.read(), true);
  }
  
  /**
   * Reads request, id and message, then one short only for the two reasons that carry it. This
   * order must match encode, or later fields are misread.
   */
  public QuizRequestException(byte cmd, DataInputStream in, boolean close) throws IOException {
    this.reason = cmd;
    this.request = in.readByte();
    this.id      = in.readLong();
    this.message = in.readUTF();
    
    if (reason == QuizProtocol.FAIL_LOCKED)
      who = in.readShort();
    else if (reason == QuizProtocol.FAIL_BAD_STATE)
      state = in.readShort();
    
    if (close)
      in.close();
  }
  
  /**
   * The reason is not written here; it travels as the channel command. For example, FAIL_LOCKED
   * with message "x" writes 1 + 8 + 3 + 2 = 14 bytes.
   */
  public void encode(DataOutputStream out, boolean close) {
    try {
      out.writeByte(request);
      out.writeLong(id);
      out.writeUTF(message);
      
      if (reason == QuizProtocol.FAIL_LOCKED)
        out.writeShort(who);
      else if (reason == QuizProtocol.FAIL_BAD_STATE)
        out.writeShort(state);
      
      if (close)
        out.close();
    } catch (IOException ex) {
      // Write failures are only reported, so callers cannot tell that the message was not sent.
      Debug.exception(this, "encode", ex, true);
    }
  }
  
  public short getAddress() { return(who); }
  
  /**
   * Returns the translated "nobody" text when no address is set. With an address it gives the raw
   * number when clients is null, or a not-found text plus the address when clients has no entry
   * for it.
   */
  public String getName() {
    if (who == JinxAddress.NULL_ADDRESS)
      return(i18n.getString("QuizRequestException.nobody"));
    else if (clients == null)
      return(Short.toString(who));
    else {
      ClientInfo ci = clients.get(who);
      
      if (ci == null)
        return(i18n.getString("QuizRequestException.notFound") +"("+ who +")");
      
      return(ci.getDisplayName());
    }
  }
  
  public short getState() { return(state); }
  
  /**
   * These names are fixed English, unlike toString's translated text; an unmatched state such as 9
   * gives "Unknown state 9".
   */
  public String getStateName() {
    switch (state) {
      case QuizProtocol.TS_IDLE:     return("Idle");
      case QuizProtocol.TS_SETUP:    return("Setup");
      case QuizProtocol.TS_TESTING:  return("Testing");
      case QuizProtocol.TS_CLEANUP:  return("Cleanup");
      case QuizProtocol.TS_DONE:     return("Done");
      case QuizProtocol.TS_REVIEW:   return("Review");
    }
    
    return("Unknown state "+ state);
  }
  
  /**
   * Returns the exception message, translated for the current locale.
   *
   * @return  exception message
   */
  public String getMessage() { return(toString()); }
  
  /**
   * Returns the exception message, translated for the current locale,
   * followed by the detail message if there is one.
   *
   * @return  exception message
   */
  public String toString() {
    // Reasons without a case, such as FAIL or FAIL_INVALID, leave msg empty.
    String msg = "";
    
    switch (reason) {
      case QuizProtocol.FAIL_LOCKED:
        msg = i18n.getString("QuizRequestException.locked", getName());
        break;
        
      case QuizProtocol.FAIL_NOT_LOCKED:
      case QuizProtocol.FAIL_NO_ACCESS:
        msg = i18n.getString("QuizRequestException.noAccess");
        break;
        
      case QuizProtocol.FAIL_NOT_FOUND:
        msg = i18n.getString("QuizRequestException.notFound");
        break;
        
      case QuizProtocol.FAIL_BAD_STATE:
        msg = i18n.getString("QuizRequestException.invalidState", getStateName());
        break;

      case QuizProtocol.FAIL_NO_PARTICIPANTS:
        msg = i18n.getString("QuizRequestException.noStudents");
        break;
    }
    
    // For example, FAIL_NOT_FOUND with message "x" gives the translated not-found text, a newline,
    // two spaces and "x". FAIL with "x" gives just "x".
    String extra = message.equals("") ? null : message;
    if (extra != null) {
      if (!msg.equals(""))
        msg += "\n  ";
      msg += extra;
    }
    
    return(msg);
  }
}
