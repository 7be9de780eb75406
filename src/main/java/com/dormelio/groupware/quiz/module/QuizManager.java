package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Quiz;

import java.awt.Frame;

/**
 * What the library, designer and viewer panels ask of the quiz bean that holds them.
 */
public interface QuizManager
{
   /** Opens a new quiz in the designer. */
   public void create();

   /** Deletes a quiz from the library. */
   public void delete(Quiz q);

   /** Reads quizzes from a file the user picks into the library. */
   public boolean load();

   /** Writes quizzes of the library into a file the user picks. */
   public void save();

   /** Opens a copy of a quiz in the designer. */
   public void edit(Quiz q);

   /** Shows a quiz in the viewer. */
   public void view(Quiz q);

   /** Closes the designer or viewer on a quiz. */
   public void release(Quiz q);

   /** Stores a quiz from the designer into the library. */
   public void update(Quiz q);

   /** Hands a quiz out, with a time limit (ms; 0 or less: none). */
   public void start(Quiz q, long timeLimit);

   /** Ends the test. */
   public void stop(Quiz q);

   /** Hands in the responses; unless forced, after the user confirms. */
   public void handIn(Quiz q, boolean force);

   /** Sends the responses so far. */
   public void checkpoint(Quiz q);

   /** Shows everyone the correct responses and statistics. */
   public void review(Quiz q);

   /** The frame dialogs are shown over. */
   public Frame getAppFrame();
}
