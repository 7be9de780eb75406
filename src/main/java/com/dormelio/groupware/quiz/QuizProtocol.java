/*
 * Defines the quiz channel's wire vocabulary: byte codes for library actions, quiz commands and
 * responses, testing-state numbers and two time limits. The adapter also registers the channel and
 * a global enable property. commandToString maps each code to a readable label, messageToString
 * adds the decoded message body for logging, and getResponder supplies a QuizResponder.
 */
package com.dormelio.groupware.quiz;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

public class QuizProtocol extends JinxProtocolAdapter {
  public static final String  CHANNEL           = "quiz";
  public static final String  PROPERTY          = "quiz.enabled";
  
  /**
   * Zero has no case in commandToString, so it prints as an unknown command.
   */
  public static final byte    CMD_NONE          = 0;
  
  // Library actions
  public static final byte    LIB_ADD           = 1;
  /**
   * Library action codes 1 to 5 lie apart from the character-valued command and response codes, so
   * all of them can share one switch. Two equal constants there would become duplicate case labels
   * and fail to compile.
   */
  public static final byte    LIB_ACQUIRE       = 2;
  public static final byte    LIB_RELEASE       = 3;
  public static final byte    LIB_UPDATE        = 4;
  public static final byte    LIB_DELETE        = 5;
  
  // Commands
  public static final byte    HAND_OUT          = (byte) '!';
  public static final byte    START             = (byte) '"';
  public static final byte    STOP              = (byte) '#';
  public static final byte    RESPONSE          = (byte) '$';
  public static final byte    HAND_IN           = (byte) '%';
  public static final byte    REVIEW            = (byte) '&';
  public static final byte    CLOSE             = (byte) '\'';
  
  // Responses
  public static final byte    OK                = (byte) 'P';
  /**
   * Of these failure codes, QuizRequestException carries an extra short only for FAIL_LOCKED and
   * FAIL_BAD_STATE.
   */
  public static final byte    FAIL              = (byte) '`';
  public static final byte    FAIL_LOCKED       = (byte) 'a';
  public static final byte    FAIL_NOT_LOCKED   = (byte) 'b';
  public static final byte    FAIL_NOT_FOUND    = (byte) 'c';
  public static final byte    FAIL_NO_ACCESS    = (byte) 'd';
  public static final byte    FAIL_BAD_STATE    = (byte) 'e';
  public static final byte    FAIL_NO_PARTICIPANTS = (byte) 'f';
  public static final byte    FAIL_INVALID      = (byte) 'g';
  
  // Testing state
  public static final short   TS_IDLE               = 0;
  /**
   * QuizRequestException.getStateName maps these values back to names.
   */
  public static final short   TS_SETUP              = 1;
  public static final short   TS_TESTING            = 2;
  public static final short   TS_CLEANUP            = 3;
  public static final short   TS_DONE               = 4;
  public static final short   TS_REVIEW             = 5;

  /**
   * The start limit is twice the stop limit.
   */
  public static final long    START_TIME_LIMIT = 10000L;
  public static final long    STOP_TIME_LIMIT  = 5000L;
  
  public QuizProtocol() {
    // Registers the channel for expedited data and defaults the property to TRUE at global scope.
    defineChannel(CHANNEL, Channel.EXPEDITED_DATA);
    defineProperty(PROPERTY, ControlProtocol.GLOBAL_SCOPE, Boolean.TRUE);
  }
  
  public String commandToString(byte cmd) {
    switch (cmd) {
      case LIB_ADD:         return("library add");
      case LIB_ACQUIRE:     return("library acquire");
      case LIB_RELEASE:     return("library release");
      case LIB_UPDATE:      return("library update");
      case LIB_DELETE:      return("library delete");
      
      case HAND_OUT:        return("hand out");
      case START:           return("start");
      case STOP:            return("stop");
      case RESPONSE:        return("response");
      case HAND_IN:         return("hand in");
      case REVIEW:          return("review");
      case CLOSE:           return("close");
      
      case OK:              return("Okay");
      case FAIL:            return("Failed");
      case FAIL_LOCKED:     return("Failed - quiz is locked");
      case FAIL_NOT_LOCKED: return("Failed - quiz not locked");
      case FAIL_NOT_FOUND:  return("Failed - quiz not found");
      case FAIL_NO_ACCESS:  return("Failed - no access");
      case FAIL_BAD_STATE:  return("Failed - invalid state");
      case FAIL_NO_PARTICIPANTS: return("Failed - no participants");
      case FAIL_INVALID:    return("Failed - invalid quiz");
    }
    
    // Unknown codes print as signed bytes; for example, a byte of 200 shows as -56.
    return("***** UNKNOWN COMMAND "+ cmd +" *****");
  }
  
  public String messageToString(byte cmd, DataInputStream in) {
    String desc = commandToString(cmd);
    
    // Only the default branch exists, so every code gets the parsed QuizMessage appended; a
    // specific case placed above it would replace that for one command.
    switch (cmd) {
      default:
        desc += " - "+ new QuizMessage(cmd, in);
        break;
    }
    
    return(desc);
  }
  
  /**
   * Returns a new responder on each call.
   */
  public ProtocolResponder getResponder() { return(new QuizResponder()); }
}
