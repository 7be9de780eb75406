/*
 * Shows one quiz question as a vertical stack of line objects in a GridBagLayout panel that
 * scrolls only vertically: a question line, a short-answer line, one or more multiple-choice lines
 * and a closing no-answer line. setQuestion moves the panel's listener registration to the new
 * question and calls updateLines, which builds the lines on first use, grows the choice block to
 * fit the answer count and gives each line its question or answer, or null. Row positions live in
 * instance fields because each added choice line pushes the no-answer line down. Mode changes go
 * to every existing line, and later lines take the current mode when created.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Answer;
import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.groupware.quiz.QuizListener;
import com.dormelio.groupware.quiz.Response;
import com.dormelio.groupware.quiz.Responses;
import com.dormelio.util.I18n;
import java.util.ArrayList;
import java.util.Iterator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * A panel for entering and displaying a quiz question and its answers.
 */

public class QuestionPanel extends JPanel implements Scrollable, QuizListener
{
    private static I18n i18n = new I18n(QuestionPanel.class);

    /**
     * Row indexes into lines, also handed to each line as its row; they are per-instance rather
     * than constant because NO_ANSWER_LINE grows by one for each added choice line, so the choice
     * block spans MULTIPLE_CHOICE_START up to but not including NO_ANSWER_LINE.
     */
    private int QUESTION_LINE       = 0;
    private int SHORT_ANSWER_LINE   = 1;
    private int MULTIPLE_CHOICE_START = 2;
    private int NO_ANSWER_LINE      = 3;

    public final static int QUESTION_FOCUS = -1;

    /**
     * Looked up once when the class loads and shared by every panel.
     */
    static ImageIcon questionIcon = i18n.getIcon("QuestionPanel.questionIcon");
    static ImageIcon wrongIcon    = i18n.getIcon("QuestionPanel.wrongIcon");
    static ImageIcon rightIcon    = i18n.getIcon("QuestionPanel.rightIcon");
    static ImageIcon unknownIcon  = i18n.getIcon("QuestionPanel.unknownIcon");
    static ImageIcon selIcon      = i18n.getIcon("QuestionPanel.selectedIcon");
    static ImageIcon unselIcon    = i18n.getIcon("QuestionPanel.unselectedIcon");
    static ImageIcon blankIcon    = i18n.getIcon("QuestionPanel.blankIcon");
    static ImageIcon upIcon       = i18n.getIcon("QuestionPanel.upIcon");
    static ImageIcon downIcon     = i18n.getIcon("QuestionPanel.downIcon");
    static ImageIcon deleteIcon   = i18n.getIcon("QuestionPanel.deleteIcon");
    static String noAnswer        = i18n.getString("QuestionPanel.noAnswer");
    static String newAnswer       = i18n.getString("QuestionPanel.newAnswer");
    static String yourAnswer      = i18n.getString("QuestionPanel.yourAnswer");
    static String correctAnswer   = i18n.getString("QuestionPanel.correctAnswer");
    static String upTip           = i18n.getString("QuestionPanel.upTip");
    static String downTip         = i18n.getString("QuestionPanel.downTip");
    static String deleteTip       = i18n.getString("QuestionPanel.deleteTip");
    static String statsFmt        = i18n.getString("QuestionPanel.stats");

    private int mode          = 0;
    private Question question = null;
    /**
     * Stays null until updateLines first runs and never shrinks, so lines added for a long
     * question remain and are blanked for shorter ones.
     */
    private ArrayList lines   = null;

    /**
     * Create an empty question panel in the default mode.
     */

    public QuestionPanel()
    {
        this(0);
    }

    /**
     * Create an empty question panel in the given mode.
     */

    public QuestionPanel(int mode)
    {
        super(new GridBagLayout(), true);

        setBackground(Color.white);
        // No lines exist yet, so setMode only records the mode here.
        setMode(mode);
    }

    /**
     * Get the question displayed in the panel.
     *
     * @return the displayed question
     */

    public Question getQuestion()
    {
        return question;
    }

    /**
     * Set the question to display in the panel.
     *
     * @param q the displayed question
     */

    public void setQuestion(Question q)
    {
        // Unregister from the previous question first so its later events no longer refresh this
        // panel.
        if (question != null)
        {
            question.removeQuizListener(this);
        }

        question = q;

        if (question != null)
        {
            question.addQuizListener(this);
        }

        updateLines();
    }

    /**
     * Set the presentation mode.
     *
     * @param newMode the new presentation mode
     */

    public void setMode(int newMode)
    {
        mode = newMode;

        if (lines == null)
        {
            return;
        }

        // Lines built later get the stored mode through their constructors.
        for (Iterator i = lines.iterator(); i.hasNext();)
        {
            QuizLine line = (QuizLine)i.next();

            line.setMode(newMode);
        }
    }

    /**
     * Return the presentation mode.
     */

    public int getMode()
    {
        return mode;
    }

    /**
     * Set the focus to a particular line.
     *
     * @param idx the non-negative index of a multiple choice answer or
     *            QUESTION_FOCUS for the question line
     */

    public void setFocus(int idx)
    {
        // Other indexes need a question to be set, since it decides between a choice line and the
        // short-answer line; for a question that is not multiple choice, idx is ignored.
        if (idx == QUESTION_FOCUS)
        {
            getQuestionLine().setFocus();
        }
        else
        if (question.isMultipleChoice())
        {
            getMultipleChoiceLine(idx).setFocus();
        }
        else
        {
            getShortAnswerLine().setFocus();
        }
    }

    /**
     * Return our preferred view port size.
     */

    public Dimension getPreferredScrollableViewportSize()
    {
        return new Dimension(600, 400);
    }

    /**
     * Do we track the viewport's height?  No.
     */

    public boolean getScrollableTracksViewportHeight()
    {
        return false;
    }

    /**
     * Do we track the viewport's width?  Yes.
     */

    public boolean getScrollableTracksViewportWidth()
    {
        // Tracking width but not height makes the panel fill the viewport's width and scroll only
        // vertically.
        return true;
    }

    /**
     * Unit scroll increment.
     */

    public int getScrollableUnitIncrement(Rectangle rect,
                                          int       orientation,
                                          int       dir)
    {
        return 16;
    }

    /**
     * Block scroll increment.
     */

    public int getScrollableBlockIncrement(Rectangle rect,
                                           int       orientation,
                                           int       dir)
    {
        // Pages by the visible height less one unit, keeping 16 pixels of the previous view in
        // sight; a 400-pixel view scrolls by 384.
        return rect.height - 16;
    }

    private void updateLines()
    {
        // The first call builds one line of each kind in row order: question 0, short answer 1,
        // one choice 2, no answer 3.
        if (lines == null)
        {
            lines = new ArrayList(10);

            lines.add(new QuestionLine(this, QUESTION_LINE, mode));
            lines.add(new ShortAnswerLine(this, SHORT_ANSWER_LINE, mode));
            lines.add(new MultipleChoiceLine(this, MULTIPLE_CHOICE_START, mode));
            lines.add(new NoAnswerLine(this, NO_ANSWER_LINE, mode));
        }

        if (question == null)
        {
            getQuestionLine().setQuestion(null);
            getNoAnswerLine().setQuestion(null);
            getShortAnswerLine().setAnswer(null);

            for (int i = 0; i < getMultipleChoiceCount(); i++)
            {
                getMultipleChoiceLine(i).setAnswer(null);
            }
        }
        else
        {
            boolean mc = question.isMultipleChoice();
            boolean sa = question.isShortAnswer();

            getQuestionLine().setQuestion(question);
            getNoAnswerLine().setQuestion(question);
            // Only a short-answer question fills this line, with its first answer.
            getShortAnswerLine().setAnswer(sa ? question.getAnswer((short)0) : null);

            // Grow the choice block until it holds every answer; 3 answers with 1 choice line adds
            // two lines and moves NO_ANSWER_LINE from 3 to 5.
            while (question.getAnswerCount() > getMultipleChoiceCount())
            {
                addMultipleChoiceLine();
            }

            // Surplus choice lines, or all of them when the question is not multiple choice, are
            // cleared rather than removed; after a 3-answer question, a 2-answer one blanks choice
            // index 2.
            for (short i = 0; i < getMultipleChoiceCount(); i++)
            {
                if (mc && i < question.getAnswerCount())
                {
                    getMultipleChoiceLine(i).setAnswer(question.getAnswer(i));
                }
                else
                {
                    getMultipleChoiceLine(i).setAnswer(null);
                }
            }
        }

        // Lines may have been added or changed in size, so lay out again before repainting.
        revalidate();
        repaint();
    }

    private QuestionLine getQuestionLine()
    {
        // Build on demand; updateLines creates the list before calling back into these getters, so
        // this does not recurse.
        if (lines == null)
        {
            updateLines();
        }

        return (QuestionLine)lines.get(QUESTION_LINE);
    }

    private ShortAnswerLine getShortAnswerLine()
    {
        if (lines == null)
        {
            updateLines();
        }

        return (ShortAnswerLine)lines.get(SHORT_ANSWER_LINE);
    }

    private MultipleChoiceLine getMultipleChoiceLine(int idx)
    {
        if (lines == null)
        {
            updateLines();
        }

        // idx counts from the first choice line, so choice 0 sits at list index 2.
        return (MultipleChoiceLine)lines.get(idx+MULTIPLE_CHOICE_START);
    }

    private int getMultipleChoiceCount()
    {
        // Starts at 3 - 2 = 1 and rises with each added choice line.
        return NO_ANSWER_LINE-MULTIPLE_CHOICE_START;
    }

    private NoAnswerLine getNoAnswerLine()
    {
        if (lines == null)
        {
            updateLines();
        }

        return (NoAnswerLine)lines.get(NO_ANSWER_LINE);
    }

    private void addMultipleChoiceLine()
    {
        // The new choice line takes the no-answer line's index and row, pushing it one place down,
        // so both its index field and its row are advanced to match.
        lines.add(NO_ANSWER_LINE, new MultipleChoiceLine(this, NO_ANSWER_LINE, mode));
        NO_ANSWER_LINE++;
        getNoAnswerLine().setRow(NO_ANSWER_LINE);
    }

    // Implementation of QuizListener interface.

    /**
     * Handle a change to the current quiz.
     */

    public void onQuizChange(QuizEvent e)
    {
        // Only action code 3 refreshes the lines; other events are ignored.
        if (e.getAction() != 3)
        {
            return;
        }

        updateLines();
    }

    private boolean isSelected(Responses resp, Answer answer)
    {
        if (resp == null)
        {
            return false;
        }

        // The response is found by the index of the answer's parent, and the answer counts as
        // selected when that response's selection equals the answer's own index.
        Response r = resp.getResponse(answer.getParent().getIndex());

        if (r == null)
        {
            return false;
        }

        return (r.getSelection() == answer.getIndex());
    }
}
