package com.dormelio.groupware.quiz;

import java.util.EventListener;

/**
 * Told of changes to a quiz part and the parts it holds.
 */
public interface QuizListener extends EventListener {
  public void onQuizChange(QuizEvent e);
}
