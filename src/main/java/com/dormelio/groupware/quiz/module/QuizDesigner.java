/*
 * Swing panel for editing one quiz at a time: a title field and an icon toolbar sit above a
 * QuizPanel editor that shows the questions. Toolbar buttons reach their handlers through small
 * adapter classes, and each handler changes the Quiz directly. The designer listens to that quiz,
 * so any change marks it modified, and it listens to the editor's "question" property, so the
 * enabled buttons follow the selection. setManager and setQuiz must be called before the buttons
 * are used, because the handlers, save and finish all use the quiz and the manager. save validates
 * the quiz and hands it to the manager; finish asks about unsaved changes and then releases the
 * quiz.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Answer;
import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.groupware.quiz.QuizException;
import com.dormelio.groupware.quiz.QuizListener;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class QuizDesigner extends JPanel implements QuizListener,
    PropertyChangeListener
{
    private static I18n i18n = new I18n(QuizDesigner.class);

    private ImageIcon newQuestionIcon = i18n.getIcon("QuizDesigner.newIcon");
    private ImageIcon delQuestionIcon = i18n.getIcon("QuizDesigner.deleteIcon");
    private ImageIcon upQuestionIcon = i18n.getIcon("QuizDesigner.upIcon");
    private ImageIcon downQuestionIcon = i18n.getIcon("QuizDesigner.downIcon");
    private ImageIcon newChoiceIcon = i18n.getIcon("QuizDesigner.newMCIcon");
    private ImageIcon newShortAnswerIcon = i18n.getIcon("QuizDesigner.newSAIcon");
    private ImageIcon doneIcon = i18n.getIcon("QuizDesigner.doneIcon");
    private ImageIcon cancelIcon = i18n.getIcon("QuizDesigner.cancelIcon");

    JPanel toolPanel = new JPanel();
    GridBagLayout toolLayout = new GridBagLayout();
    JToolBar toolbar = new JToolBar();
    BorderLayout designerLayout = new BorderLayout();
    JButton newQuestionBtn = new JButton();
    JButton doneBtn = new JButton();
    JButton cancelBtn = new JButton();
    JTextField title = new JTextField();
    QuizPanel editor = new QuizPanel(1);
    /**
     * Used by finish and save with no null check, so it must be set through setManager before
     * either runs.
     */
    private QuizManager mgr = null;
    private Quiz quiz = null;
    /**
     * Set by every quiz event in onQuizChange. Cleared only by setQuiz and by a save that
     * succeeds.
     */
    private boolean modified = false;
    JButton newShortBtn = new JButton();
    JButton newChoiceBtn = new JButton();
    JButton delQuestionBtn = new JButton();
    JButton upQuestionBtn = new JButton();
    JButton downQuestionBtn = new JButton();

    /**
     * An Exception thrown from jbInit is passed to Debug.exception rather than thrown, so
     * construction finishes even if the panel is only partly built.
     */
    public QuizDesigner()
    {
        try {
            jbInit();
        } catch (Exception ex) {
            Debug.exception(this, "QuizDesigner", ex, true);
        }
    }


    private void jbInit() throws Exception
    {
        // Selection changes in the editor reach propertyChange, which recomputes which buttons are
        // enabled.
        editor.addPropertyChangeListener("question", this);
        designerLayout.setVgap(6);
        this.setLayout(designerLayout);
        doneBtn.setIcon(doneIcon);
        doneBtn.setToolTipText(i18n.getString("QuizDesigner.doneTip"));
        doneBtn.setMargin(new Insets(0, 0, 0, 0));
        doneBtn.setText("");
        doneBtn.addActionListener(new QuizDesigner_doneBtn_actionAdapter(this));
        RollOverBehavior.install(doneBtn);
        cancelBtn.setHorizontalTextPosition(SwingConstants.TRAILING);
        cancelBtn.setIcon(cancelIcon);
        cancelBtn.setToolTipText(i18n.getString("QuizDesigner.cancelTip"));
        cancelBtn.setMargin(new Insets(0, 0, 0, 0));
        cancelBtn.setText("");
        cancelBtn.addActionListener(new QuizDesigner_cancelBtn_actionAdapter(this));
        RollOverBehavior.install(cancelBtn);
        newQuestionBtn.setIcon(newQuestionIcon);
        newQuestionBtn.setToolTipText(i18n.getString("QuizDesigner.newTip"));
        newQuestionBtn.setMargin(new Insets(0, 0, 0, 0));
        newQuestionBtn.addActionListener(new QuizDesigner_newQuestionBtn_actionAdapter(this));
        RollOverBehavior.install(newQuestionBtn);
        delQuestionBtn.setIcon(delQuestionIcon);
        delQuestionBtn.setToolTipText(i18n.getString("QuizDesigner.deleteTip"));
        delQuestionBtn.setMargin(new Insets(0, 0, 0, 0));
        delQuestionBtn.setText("");
        delQuestionBtn.addActionListener(new QuizDesigner_delQuestionBtn_actionAdapter(this));
        RollOverBehavior.install(delQuestionBtn);
        newChoiceBtn.setIcon(newChoiceIcon);
        newChoiceBtn.setToolTipText(i18n.getString("QuizDesigner.newMCTip"));
        newChoiceBtn.setMargin(new Insets(0, 0, 0, 0));
        newChoiceBtn.setText("");
        newChoiceBtn.addActionListener(new QuizDesigner_newChoiceBtn_actionAdapter(this));
        RollOverBehavior.install(newChoiceBtn);
        newShortBtn.setIcon(newShortAnswerIcon);
        newShortBtn.setToolTipText(i18n.getString("QuizDesigner.newSATip"));
        newShortBtn.setMargin(new Insets(0, 0, 0, 0));
        newShortBtn.setText("");
        newShortBtn.addActionListener(new QuizDesigner_newShortBtn_actionAdapter(this));
        RollOverBehavior.install(newShortBtn);
        upQuestionBtn.setIcon(upQuestionIcon);
        upQuestionBtn.setToolTipText(i18n.getString("QuizDesigner.upTip"));
        upQuestionBtn.setMargin(new Insets(0, 0, 0, 0));
        upQuestionBtn.setText("");
        upQuestionBtn.addActionListener(new QuizDesigner_upQuestionBtn_actionAdapter(this));
        RollOverBehavior.install(upQuestionBtn);
        downQuestionBtn.setIcon(downQuestionIcon);
        downQuestionBtn.setToolTipText(i18n.getString("QuizDesigner.downTip"));
        downQuestionBtn.setMargin(new Insets(0, 0, 0, 0));
        downQuestionBtn.setText("");
        downQuestionBtn.addActionListener(new QuizDesigner_downQuestionBtn_actionAdapter(this));
        RollOverBehavior.install(downQuestionBtn);
        title.setText("");
        title.setToolTipText(i18n.getString("QuizDesigner.titleTip"));
        toolPanel.setLayout(toolLayout);
        this.add(toolPanel, BorderLayout.NORTH);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;
        gbc.gridx = 0;
        // The title column has weight 100 and the toolbar column has weight 0, so the title field
        // takes all extra width; the toolbar keeps its preferred size, 6 pixels to the right of
        // the title.
        gbc.weightx = 100;
        toolPanel.add(title, gbc);
        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.insets.left = 6;
        toolPanel.add(toolbar, gbc);
        toolbar.add(doneBtn, null);
        toolbar.add(cancelBtn, null);
        toolbar.add(newQuestionBtn, null);
        toolbar.add(delQuestionBtn, null);
        toolbar.add(upQuestionBtn, null);
        toolbar.add(downQuestionBtn, null);
        toolbar.add(newChoiceBtn, null);
        toolbar.add(newShortBtn, null);
        // With floatable off, the toolbar cannot be dragged out of the tool panel.
        toolbar.setFloatable(false);
        this.add(editor, BorderLayout.CENTER);
        // Each time the designer is shown, the title takes the keyboard focus.
        this.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                title.requestFocus();
            }
        });
    }


    public void setManager(QuizManager manager)
    {
        mgr = manager;
    }


    /**
     * The listener moves from the old quiz to the new one, so events from a quiz that is no longer
     * shown do not mark this designer modified. When q is null, the title field keeps its previous
     * text.
     */
    public void setQuiz(Quiz q)
    {
        if (quiz != null) {
            quiz.removeQuizListener(this);
        }
        quiz = q;
        if (quiz != null) {
            quiz.addQuizListener(this);
            title.setText(quiz.getText());
        }
        modified = false;
        editor.setQuiz(q);
        enableButtons();
    }


    public Quiz getQuiz()
    {
        return quiz;
    }

    /**
     * Computes every button state from the quiz and the editor's current selection. With no quiz,
     * all buttons are off; with a quiz but no selection, only new-question is on. Example: with 3
     * questions and index 2 selected, up is on because 2 > 0, and down is off because 2 < 3 - 1
     * fails.
     */
    private void enableButtons()
    {
        Question q = editor.getSelectedQuestion();
        boolean add = false;
        boolean del = false;
        boolean addMC = false;
        boolean addSA = false;
        boolean up = false;
        boolean down = false;

        if (quiz != null) {
            if (q != null) {
                if (!q.isShortAnswer()) {
                    addMC = true;
                }
                // A new short answer is offered only when the selected question is neither
                // multiple choice nor short answer, while a new choice is offered whenever it is
                // not short answer.
                if (!q.isMultipleChoice() && !q.isShortAnswer()) {
                    addSA = true;
                }
                del = true;
                up = q.getIndex() > 0;
                down = q.getIndex() < quiz.getQuestionCount() - 1;
            }
            add = true;
        }
        newQuestionBtn.setEnabled(add);
        delQuestionBtn.setEnabled(del);
        newChoiceBtn.setEnabled(addMC);
        newShortBtn.setEnabled(addSA);
        upQuestionBtn.setEnabled(up);
        downQuestionBtn.setEnabled(down);
    }

    /**
     * Returns false only when the user cancels. On YES, the result of save() is returned directly
     * and release is skipped. On NO or any other dialog result, or when nothing was modified, the
     * quiz is released and true is returned.
     */
    public boolean finish()
    {
        if (modified) {
            int confirm = ModalDialog.showConfirmDialog(mgr.getAppFrame(),
                                                        i18n.getString(
                "QuizDesigner.modifiedExit"),
                                                        i18n.getString(
                "QuizDesigner.confirmExit"),
                                                        JOptionPane.YES_NO_CANCEL_OPTION,
                                                        JOptionPane.QUESTION_MESSAGE);
            switch (confirm) {
            case JOptionPane.CANCEL_OPTION:
                return false;
            case JOptionPane.YES_OPTION:
                return save();
            }
        }
        mgr.release(quiz);
        return true;
    }


    /**
     * The title field is copied into the quiz before validation, so title edits are saved even if
     * the field's own action never fired. If validation or the update throws QuizException, the
     * message is shown, modified stays set, and false is returned.
     */
    public boolean save()
    {
        quiz.setText(title.getText());
        try {
            quiz.validate();
            mgr.update(quiz);
            modified = false;
            return true;
        } catch (QuizException ex) {
            ModalDialog.showMessageDialog(this,
                                          ex.toString(),
                                          i18n.getString("QuizDesigner.invalid"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }


    /**
     * Copies the field's text into the quiz title straight away; save does the same step on its
     * own.
     */
    void title_actionPerformed(ActionEvent e)
    {
        quiz.setText(title.getText());
    }


    void cancelBtn_actionPerformed(ActionEvent e)
    {
        finish();
    }


    void doneBtn_actionPerformed(ActionEvent e)
    {
        save();
    }


    /**
     * The new question goes to the end, so its index is count - 1. For example, after adding a
     * fourth question, index 3 is selected.
     */
    void newQuestionBtn_actionPerformed(ActionEvent e)
    {
        quiz.add(new Question(i18n.getString("QuizDesigner.newQuestionText")));
        editor.setSelectedIndex((short)(
            quiz.getQuestionCount() - 1));
    }


    void delQuestionBtn_actionPerformed(ActionEvent e)
    {
        // Removes whatever the editor has selected. Button states are refreshed through the quiz
        // and editor events rather than here.
        quiz.remove(editor.getSelectedQuestion());
    }


    /**
     * Depends on the button being enabled only while a question is selected, since q is used
     * without a null check.
     */
    void newChoiceBtn_actionPerformed(ActionEvent e)
    {
        Question q = editor.getSelectedQuestion();
        q.addAnswer(new Answer(i18n.getString("QuizDesigner.newAnswerText")));
    }


    void newShortBtn_actionPerformed(ActionEvent e)
    {
        Question q = editor.getSelectedQuestion();
        // Unlike a new choice, this answer is built with no default text.
        q.addAnswer(new Answer());
    }

    // QuizListener implementation

    public void onQuizChange(QuizEvent e)
    {
        // Any quiz event counts as a change. Only events whose action code is 3 refresh the
        // buttons; the others rely on the editor's selection events.
        modified = true;
        if (e.getAction() == 3) {
            enableButtons();
        }
    }

    // PropertyChangeListener implementation

    public void propertyChange(PropertyChangeEvent e)
    {
        enableButtons();
    }


    /**
     * Moves the selected question one place earlier, then selects it again at its new index.
     * Example: from index 2, to is 1 and index 1 is selected. From index 0, to would be -1 and the
     * selection is left alone, but enableButtons keeps this button off at index 0.
     */
    void upQuestionBtn_actionPerformed(ActionEvent e)
    {
        Question q = editor.getSelectedQuestion();
        short from = q.getIndex();
        short to = (short)(from - 1);
        quiz.moveQuestion(from, to);
        if (to >= 0 && to < quiz.getQuestionCount()) {
            editor.setSelectedIndex(to);
        }
    }


    /**
     * Same as moving up but one place later. The range check skips selecting when to equals the
     * question count, which enableButtons prevents by turning this button off on the last
     * question.
     */
    void downQuestionBtn_actionPerformed(ActionEvent e)
    {
        Question q = editor.getSelectedQuestion();
        short from = q.getIndex();
        short to = (short)(from + 1);
        quiz.moveQuestion(from, to);
        if (to >= 0 && to < quiz.getQuestionCount()) {
            editor.setSelectedIndex(to);
        }
    }
}


/**
 * Forwards the done button's action events to the designer's handler; each adapter below does the
 * same for its own button.
 */
class QuizDesigner_doneBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizDesigner adaptee;

    QuizDesigner_doneBtn_actionAdapter(QuizDesigner adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.doneBtn_actionPerformed(e);
    }
}


class QuizDesigner_cancelBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizDesigner adaptee;

    QuizDesigner_cancelBtn_actionAdapter(QuizDesigner adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.cancelBtn_actionPerformed(e);
    }
}


class QuizDesigner_newQuestionBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizDesigner adaptee;

    QuizDesigner_newQuestionBtn_actionAdapter(QuizDesigner adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.newQuestionBtn_actionPerformed(e);
    }
}


class QuizDesigner_delQuestionBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizDesigner adaptee;

    QuizDesigner_delQuestionBtn_actionAdapter(QuizDesigner adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.delQuestionBtn_actionPerformed(e);
    }
}


class QuizDesigner_newChoiceBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizDesigner adaptee;

    QuizDesigner_newChoiceBtn_actionAdapter(QuizDesigner adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.newChoiceBtn_actionPerformed(e);
    }
}


class QuizDesigner_newShortBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizDesigner adaptee;

    QuizDesigner_newShortBtn_actionAdapter(QuizDesigner adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.newShortBtn_actionPerformed(e);
    }
}


class QuizDesigner_upQuestionBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizDesigner adaptee;

    QuizDesigner_upQuestionBtn_actionAdapter(QuizDesigner adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.upQuestionBtn_actionPerformed(e);
    }
}


class QuizDesigner_downQuestionBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizDesigner adaptee;

    QuizDesigner_downQuestionBtn_actionAdapter(QuizDesigner adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.downQuestionBtn_actionPerformed(e);
    }
}
