package com.dormelio.groupware.quiz;

import com.dormelio.util.I18n;

/**
 * A quiz, or a file of quizzes, that cannot be used as it is. The message is the translation of
 * "QuizInvalidException." + key with the argument; the reason is FAIL_INVALID.
 */
public class QuizInvalidException extends QuizRequestException {
  private static I18n i18n = new I18n(QuizInvalidException.class);
  
  public QuizInvalidException(String key, Object argument) {
    super(QuizProtocol.FAIL_INVALID, i18n.getString("QuizInvalidException."+ key, argument));
  }
}
