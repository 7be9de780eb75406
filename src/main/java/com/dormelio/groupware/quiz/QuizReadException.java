package com.dormelio.groupware.quiz;

import com.dormelio.util.I18n;

import java.io.DataOutputStream;

/**
 * A local error for a failed read. Its reason is always FAIL and it cannot be encoded for the
 * network.
 */
public class QuizReadException extends QuizException {
  private static I18n i18n = new I18n(QuizReadException.class);
  
  private String        source;
  private String        message;
  private Object        argument;
  
  public QuizReadException(String source, String message) {
    this(source, message, null);
  }
  
  public QuizReadException(String source, String message, Object argument) {
    this.reason   = QuizProtocol.FAIL;
    this.source   = source;
    // The message is a key suffix: toString looks up "QuizReadException." + message, with source
    // and argument as parameters.
    this.message  = message;
    this.argument = argument;
  }
  
  /**
   * Returns the name of the item that caused the exception.
   *
   * @return  source item name
   */
  public String getSource() { return(source); }
  
  /**
   * Returns the exception message, translated for the current locale.
   *
   * @return  exception message
   */
  public String getMessage() { return(toString()); }
  
  /**
   * Encodes this exception for sending over the network. This method
   * is not implemented by this class, and will throw an exception if
   * called.
   *
   * @param  out    stream to write to
   * @param  close  if true, the stream is closed
   */
  public void encode(DataOutputStream out, boolean close) {
    // Any code that forwards exceptions over the network must not pass this one to encode.
    throw new java.lang.UnsupportedOperationException("QuizReadExceptions are not networked.");
  }
  
  /**
   * Returns the exception message, translated for the current locale.
   *
   * @return  exception message
   */
  public String toString() {
    return(i18n.getString("QuizReadException."+ message, source, argument));
  }
}
