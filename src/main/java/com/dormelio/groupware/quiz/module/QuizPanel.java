/*
 * Shows the questions of a Quiz one at a time in a scrolling QuestionPanel, with first, previous,
 * next and last buttons and a combo box for moving between them. The combo box selection drives
 * everything: itemStateChanged copies its index into the index field, hands that question to the
 * view, fires a "question" property change and updates the buttons. rebuildSelector keeps the
 * combo's items in step with the quiz, both after setQuiz and setMode and when the quiz reports
 * changes through onQuizChange. The mode is passed to the view and picks which icons the list
 * renderer shows.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.groupware.quiz.QuizListener;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class QuizPanel
    extends JPanel
    implements QuizListener, ItemListener
{
    /**
     * Shared by every panel; it supplies the icons and tooltip texts below by key.
     */
    private static I18n i18n = new I18n(QuizPanel.class);

    //i18n Images
    private ImageIcon firstIcon = i18n.getIcon("QuizPanel.firstIcon");
    private ImageIcon prevIcon = i18n.getIcon("QuizPanel.prevIcon");
    private ImageIcon nextIcon = i18n.getIcon("QuizPanel.nextIcon");
    private ImageIcon lastIcon = i18n.getIcon("QuizPanel.lastIcon");

    //Name of property that indictes current question change
    public static final String QUESTION_PROPERTY = "question";

    //GUI

    BorderLayout quizLayout = new BorderLayout();
    JPanel navPanel = new JPanel();
    JComboBox selector = new JComboBox ();
    JButton firstBtn = new JButton();
    JButton prevBtn = new JButton();
    JButton lastBtn = new JButton();
    JButton nextBtn = new JButton();
    GridBagLayout navLayout = new GridBagLayout();
    QuestionPanel view = new QuestionPanel();
    JScrollPane viewScroller = new JScrollPane(view);
    /**
     * Shared with setMode, which swaps its icon selector to match the mode.
     */
    QuestionListCellRenderer renderer = new QuestionListCellRenderer();

    /**
     * Fires QUESTION_PROPERTY changes to listeners registered by property name through the two
     * methods below.
     */
    private CPropertyChangeSupport cSupport = new CPropertyChangeSupport(this);

    private Quiz quiz = null;
    private int mode = 0;
    /**
     * Position of the shown question in the quiz, kept equal to the combo's selected index; -1
     * means no question is shown.
     */
    private short index = 0;

    public QuizPanel()
    {
        this(0);
    }

    /**
     * setMode runs before jbInit, and since quiz is still null its rebuildSelector call empties
     * the combo, sets index to -1 and fires a change to a null question. Any exception from jbInit
     * is passed to Debug.exception and construction still completes.
     */
    public QuizPanel(int mode)
    {
        setMode(mode);

        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            Debug.exception(this, "QuizPanel", e, true);
        }
    }

    private void jbInit()
        throws Exception
    {
        quizLayout.setVgap(6);
        this.setLayout(quizLayout);

        firstBtn.setIcon(firstIcon);
        firstBtn.setMargin(new Insets(0, 0, 0, 0)); //Set zero margin alowing
                        //icon to fit nicely in button.
        firstBtn.setEnabled(false);
        firstBtn.setToolTipText(i18n.getString("QuizPanel.firstTip"));
        firstBtn.addActionListener(
            new QuizPanel_firstBtn_actionAdapter(this));
        // With the zero margin above, a 20 by 20 size keeps the four navigation buttons small and
        // square.
        firstBtn.setPreferredSize(new Dimension(20, 20));
        RollOverBehavior.install(firstBtn);

        prevBtn.setIcon(prevIcon);
        prevBtn.setMargin(new Insets(0, 0, 0, 0)); //Set zero margin alowing
                        //icon to fit nicely in button.
        prevBtn.setEnabled(false);
        prevBtn.setToolTipText(i18n.getString("QuizPanel.prevTip"));
        prevBtn.addActionListener(
            new QuizPanel_prevBtn_actionAdapter(this));
        prevBtn.setPreferredSize(new Dimension(20, 20));
        RollOverBehavior.install(prevBtn);

        nextBtn.setIcon(nextIcon);
        nextBtn.setMargin(new Insets(0, 0, 0, 0)); //Set zero margin alowing
                        //icon to fit nicely in button.
        nextBtn.setEnabled(false);
        nextBtn.setToolTipText(i18n.getString("QuizPanel.nextTip"));
        nextBtn.addActionListener(
            new QuizPanel_nextBtn_actionAdapter(this));
        nextBtn.setPreferredSize(new Dimension(20, 20));
        RollOverBehavior.install(nextBtn);

        lastBtn.setIcon(lastIcon);
        lastBtn.setMargin(new Insets(0, 0, 0, 0)); //Set zero margin alowing
                        //icon to fit nicely in button.
        lastBtn.setEnabled(false);
        lastBtn.setToolTipText(i18n.getString("QuizPanel.lastTip"));
        lastBtn.addActionListener(
            new QuizPanel_lastBtn_actionAdapter(this));
        lastBtn.setPreferredSize(new Dimension(20, 20));
        RollOverBehavior.install(lastBtn);

        navPanel.setLayout(navLayout);

        // The panel itself handles selection changes, and rebuildSelector detaches and reattaches
        // it by this reference.
        selector.addItemListener(this);
        selector.setRenderer(renderer);
        selector.setToolTipText(i18n.getString("QuizPanel.selectTip"));

        this.add(navPanel, BorderLayout.NORTH);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;
        gbc.gridx = 0;
        navPanel.add(firstBtn, gbc);
        gbc.gridx = 1;
        navPanel.add(prevBtn, gbc);
        gbc.gridx = 2;
        navPanel.add(nextBtn, gbc);
        gbc.gridx = 3;
        navPanel.add(lastBtn, gbc);
        gbc.gridx = 4;
        // The same constraints object is reused, so the weight and the 6 pixel left inset apply
        // only to the combo box, which is added last; it takes all spare width and the buttons
        // keep their preferred size.
        gbc.weightx = 100.0d;
        gbc.insets.left = 6;
        navPanel.add(selector, gbc);

        this.add(viewScroller, BorderLayout.CENTER);
        viewScroller.setVerticalScrollBarPolicy(
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        viewScroller.setHorizontalScrollBarPolicy(
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        viewScroller.getViewport().setBackground(Color.white);
    }

    public Quiz getQuiz()
    {
        return quiz;
    }

    /**
     * The old quiz loses this listener first, then an empty rebuild clears the combo, sets index
     * to -1 and fires a change to a null question. Filling the combo from the new quiz leaves
     * nothing selected, so the final setSelectedIndex(0) is what triggers itemStateChanged and
     * shows the first question.
     */
    public void setQuiz(Quiz q)
    {
        if(quiz != null)
            quiz.removeQuizListener(this);

        quiz = null;
        rebuildSelector();
        selector.setSelectedItem(null);

        quiz = q;

        if(quiz != null)
            quiz.addQuizListener(this);

        rebuildSelector();

        if((quiz != null) && (quiz.getQuestionCount() > 0))
            selector.setSelectedIndex(0);
    }

    public int getMode()
    {
        return mode;
    }

    /**
     * Mode 5 and mode 3 get their own icon selectors; any other mode shows no icons. The closing
     * rebuild then refreshes the combo under the new renderer.
     */
    public void setMode(int m)
    {
        this.mode = m;
        view.setMode(this.mode);

        switch (mode)
        {
            case 5:
                //Assign specialized icon list cell render when displays the
                //(in)correct state of each question in the selector list
                renderer.setIconSelector(new CorrectIconSelector());
                selector.repaint();

                break;

            case 3:
                //Assign specialized icon list cell render when displays the
                //(un)answered state of each question in the selector list
                renderer.setIconSelector(new AnsweredIconSelector());
                selector.repaint();

                break;

            default:
                renderer.setIconSelector(null);
                selector.repaint();

                break;
        }

        rebuildSelector();
    }

    /**
     * Read from the view, so it is null whenever index is -1.
     */
    public Question getSelectedQuestion()
    {
        return view.getQuestion();
    }

    public short getSelectedIndex()
    {
        return index;
    }

    /**
     * Indexes outside 0 to count-1 are ignored; with 4 questions, 4 does nothing. A valid index
     * selects the combo item, and the resulting item event updates index and the view.
     */
    public void setSelectedIndex(short idx)
    {
        if(quiz == null)
            return;

        if((idx >= 0) && (idx < quiz.getQuestionCount()))
            selector.setSelectedIndex(idx);
    }

    public void addPropertyChangeListener(String prop, PropertyChangeListener lst)
    {
        cSupport.addPropertyChangeListener(prop, lst);
    }

    public void removePropertyChangeListener(String prop, PropertyChangeListener lst)
    {
        cSupport.removePropertyChangeListener(prop, lst);
    }

    /**
     * Slots are compared by identity, and only mismatches are replaced. Example: combo [A,B,C],
     * quiz now [A,C]; slot 0 keeps A, slot 1 swaps B for C giving [A,C,C], and the trailing loop
     * removes slot 2.
     */
    private void rebuildSelector()
    {
        if((quiz == null) || (quiz.getQuestionCount() == 0))
        {
            selector.removeAllItems();

            index = -1;
            changeQuestion(null);

            return;
        }

        short count = quiz.getQuestionCount();

        //Don't send ItemEvents for every item we'll be (un)selecting
        selector.removeItemListener(this);

        for(short i = 0; i < count; i++)
            {
                Question item = null;
                Question q = quiz.getQuestion(i);

                if(i < selector.getItemCount()) // we have a selector item
                    {
                        item = (Question)selector.getItemAt(i);

                        if(item != q)   // Replace the selector slot at I
                            {
                                selector.removeItemAt(i);
                                selector.insertItemAt(q, i);
                            }
                    }
                else // add selector slot at I
                    selector.insertItemAt(q, i);
            }

        while(selector.getItemCount() > count)
            selector.removeItemAt(count);

        //Once again send ItemEvents for items we (un)select.
        selector.addItemListener(this);

        // Pulls index back inside the new list; with index 5 and 3 questions it becomes 2, while
        // -1 is left alone.
        while(index >= count)
            index--;

        // The listener is attached again here, so if this changes the selection, itemStateChanged
        // runs and shows that question.
        selector.setSelectedIndex(index);

        enableNavigators();
    }

    private void changeQuestion(Question to)
    {
        Question from = view.getQuestion();
        view.setQuestion(to);

        cSupport.firePropertyChange(QUESTION_PROPERTY, from, to);
    }

    private void enableNavigators()
    {
        short count = 0;

        if(quiz != null)
            count = quiz.getQuestionCount();

        // With 3 questions, index 0 disables first and previous and enables next and last, while
        // index 2 does the reverse. With no questions, index -1 disables all four.
        boolean prev = index > 0;
        boolean next = index < (count - 1);

        firstBtn.setEnabled(prev);
        prevBtn.setEnabled(prev);
        nextBtn.setEnabled(next);
        lastBtn.setEnabled(next);
    }

    /**
     * Only actions 3 and 4 are handled. index is first clamped into range: -1 becomes 0 when there
     * are questions, and with 4 questions dropping to 2, index 3 becomes 1. The question at that
     * index is shown before the selector is rebuilt.
     */
    public void onQuizChange(QuizEvent e)
    {
        int action = e.getAction();

        if((action == 3) || (action == 4))
            {
                if((index < 0) && (quiz.getQuestionCount() > 0))
                    index = 0;
                else if(index >= quiz.getQuestionCount())
                    index = (short)(quiz.getQuestionCount() - 1);

                Question q = null;

                if(index >= 0)
                    {
                        q = quiz.getQuestion(index);
                        changeQuestion(q);
                    }

                rebuildSelector();
                selector.repaint();

                // Detail 1 passes -1 to the view's setFocus, but only when a question is shown;
                // detail 3 passes the event's answer index.
                switch (e.getDetail())
                    {
                        case 1:
                            if(q != null)
                                view.setFocus(-1);

                            break;

                        case 3:
                            view.setFocus(e.getAnswerIndex());

                            break;

                        default:
                            break;
                    }
            }
    }

    /**
     * Reads the combo's current selection instead of the event's item, so deselect and select
     * events both leave index at the new selection. If nothing is selected, the view keeps its
     * question and only the buttons are updated.
     */
    public void itemStateChanged(ItemEvent e)
    {
        index = (short)selector.getSelectedIndex();

        if(index >= 0)
            changeQuestion(quiz.getQuestion(index));

        enableNavigators();
    }

    /**
     * All four handlers do nothing while nothing is selected. Moving past either end is prevented
     * because enableNavigators disables those buttons at the first and last question.
     */
    void firstBtn_actionPerformed(ActionEvent e)
    {
        if(selector.getSelectedIndex() < 0)
            return;

        selector.setSelectedIndex(0);
    }

    void prevBtn_actionPerformed(ActionEvent e)
    {
        if(selector.getSelectedIndex() < 0)
            return;

        selector.setSelectedIndex(selector.getSelectedIndex() - 1);
    }

    void nextBtn_actionPerformed(ActionEvent e)
    {
        if(selector.getSelectedIndex() < 0)
            return;

        selector.setSelectedIndex(selector.getSelectedIndex() + 1);
    }

    void lastBtn_actionPerformed(ActionEvent e)
    {
        if(selector.getSelectedIndex() < 0)
            return;

        selector.setSelectedIndex(selector.getItemCount() - 1);
    }
}


/**
 * Sends the first button's clicks to the panel's package-private handler; the three adapters below
 * do the same for previous, next and last.
 */
class QuizPanel_firstBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizPanel adaptee;

    QuizPanel_firstBtn_actionAdapter(QuizPanel adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.firstBtn_actionPerformed(e);
    }
}


/**
 * Calls prevBtn_actionPerformed on the panel it was created with.
 */
class QuizPanel_prevBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizPanel adaptee;

    QuizPanel_prevBtn_actionAdapter(QuizPanel adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.prevBtn_actionPerformed(e);
    }
}


/**
 * Calls nextBtn_actionPerformed on the panel it was created with.
 */
class QuizPanel_nextBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizPanel adaptee;

    QuizPanel_nextBtn_actionAdapter(QuizPanel adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.nextBtn_actionPerformed(e);
    }
}


/**
 * Calls lastBtn_actionPerformed on the panel it was created with.
 */
class QuizPanel_lastBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizPanel adaptee;

    QuizPanel_lastBtn_actionAdapter(QuizPanel adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.lastBtn_actionPerformed(e);
    }
}
