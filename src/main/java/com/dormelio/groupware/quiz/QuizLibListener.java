package com.dormelio.groupware.quiz;

import java.util.EventListener;

/**
 * Told when a quiz library gains, loses or replaces a quiz.
 */
public interface QuizLibListener extends EventListener {
  public void libraryChanged(QuizLibEvent e);
}
