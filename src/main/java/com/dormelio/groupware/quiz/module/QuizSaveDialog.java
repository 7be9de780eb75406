/*
 * Builds a dialog that lists quizzes sorted by their text and offers two exclusive radio buttons,
 * save all or save a hand-picked subset. showDialog finds an owner Frame, fills the list through
 * setQuizzes, shows the dialog and returns getSelected. The list stays disabled until the
 * "selected" radio button is chosen, which itemStateChanged tracks. The OK and Cancel adapters
 * forward to handlers that hide the dialog, and only OK sets selected.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.gui.EasyDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.StringComparator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Lets the user save either all quizzes or only those picked in the list. The choice is read
 * through getSelected after the dialog closes.
 */
public class QuizSaveDialog
    extends EasyDialog
    implements ItemListener
{
    private static I18n i18n = new I18n(QuizSaveDialog.class);
    JPanel dlgPanel = new JPanel();
    BorderLayout dlgLayout = new BorderLayout();
    JScrollPane quizScroller = new JScrollPane();
    JPanel optionPanel = new JPanel();
    ButtonGroup optionGrp = new ButtonGroup();
    JRadioButton allBtn = new JRadioButton();
    JRadioButton selectedBtn = new JRadioButton();
    GridLayout optionLayout = new GridLayout();
    JButton cancelBtn = new JButton();
    JButton okBtn = new JButton();

    DefaultListModel model = new DefaultListModel();
    JList quizList = new JList (model);
    /**
     * Holds the sorted copy made by setQuizzes and is empty until then. With the "all" option, OK
     * returns this same list.
     */
    ArrayList quizzes = new ArrayList();
    /**
     * Stays null after cancel, or after OK with the "selected" option and nothing picked. In those
     * cases showDialog returns null.
     */
    ArrayList selected = null;
    /**
     * Caches the Class for java.awt.Frame. showDialog loads it the first time it has to search for
     * an ancestor Frame.
     */
    static Class frameClass;

  public QuizSaveDialog(Frame frame, String title)
  {
    super(frame, title, true);
    try
    {
      jbInit();
    }
    catch (Exception ex)
    {
      // A failure while building the layout is reported through Debug and not rethrown, so
      // construction still returns a dialog.
      Debug.exception(this, "QuizSaveDialog", ex, true);
    }
  }

    public QuizSaveDialog()
    {
        // Creates a dialog with a null owner and an empty title.
        this(null, "");
    }

    private void jbInit()
        throws Exception
    {
        dlgPanel.setLayout(dlgLayout);
        dlgLayout.setVgap(6);

        // This is set before any listener is attached, so it fires no event. That is why the list
        // is disabled by hand further down.
        allBtn.setSelected(true);
        allBtn.setText(i18n.getString("QuizSaveDialog.saveAll"));

        allBtn.addItemListener(this);

        selectedBtn.setText(i18n.getString("QuizSaveDialog.saveSelected"));

        selectedBtn.addItemListener(this);

        optionPanel.setLayout(optionLayout);
        // One column and two rows stack the two radio buttons vertically.
        optionLayout.setColumns(1);
        optionLayout.setRows(2);

        quizList.setEnabled(false);

        dlgPanel.add(optionPanel, BorderLayout.NORTH);
        dlgPanel.add(quizScroller, BorderLayout.CENTER);
        optionPanel.add(allBtn, null);
        optionPanel.add(selectedBtn, null);
        quizScroller.setViewportView(quizList);
        quizScroller.setPreferredSize(new Dimension(250, 150));
        quizScroller.setVerticalScrollBarPolicy(
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        quizScroller.setHorizontalScrollBarPolicy(
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Aqua Look and Feel: scroller border and background
        if (UIManager.getLookAndFeel().getID().equals("Aqua"))
        {
            // Under Aqua, the background is cleared and the existing border is wrapped in a
            // 2-pixel empty border.
            quizScroller.setBackground(null);
            quizScroller.setBorder
                    (BorderFactory.createCompoundBorder
                    (BorderFactory.createEmptyBorder(2, 2, 2, 2),
                            quizScroller.getBorder()));
        }

        // Grouping makes the buttons exclusive. Choosing one deselects the other, so
        // itemStateChanged runs for both.
        optionGrp.add(allBtn);
        optionGrp.add(selectedBtn);

        cancelBtn.setText(i18n.getString("QuizSaveDialog.cancelBtn"));
        cancelBtn.addActionListener(
            new QuizSaveDialog_cancelBtn_actionAdapter(this));
        okBtn.setText(i18n.getString("QuizSaveDialog.savebtn"));
        okBtn.addActionListener(
            new QuizSaveDialog_okBtn_actionAdapter(this));
        this.setContent(dlgPanel);
        this.addCancelButton(cancelBtn);
        this.addActionButton(okBtn, true);
        this.setInitialFocus(allBtn);
    }

    public void setQuizzes(ArrayList q)
    {
        // The list is copied first so sorting by toString does not reorder the caller's list.
        // Entries are appended to the model, so a second call lists every quiz twice.
        quizzes = (ArrayList)q.clone();

        // Orders quizzes by comparing their toString text with StringComparator, so the list order
        // follows the text the list shows.
        Collections.sort(quizzes, new Comparator()
                {
                    private StringComparator scmp = new StringComparator();

                    public int compare(Object left, Object right)
                    {
                        return scmp.compare(left.toString(), right.toString());
                    }
                });

        // The model is filled in the sorted order, so list positions match the positions in
        // quizzes.
        for(int i = 0; i < quizzes.size(); i++)
            model.addElement(quizzes.get(i));
    }

    public ArrayList getSelected()
    {
        return selected;
    }

    void okBtn_actionPerformed(ActionEvent e)
    {
        if(allBtn.isSelected())
        {
            // The result is the sorted copy, not the list passed in.
            selected = quizzes;
        }
        else
            {
                Object[] selectedValues = quizList.getSelectedValues();

                // A null or empty pick leaves selected unchanged, so it stays null on a fresh
                // dialog.
                if(selectedValues != null && selectedValues.length > 0)
                    {
                        // The list is sized to the number of picked entries, and entries are added
                        // in the order getSelectedValues returns them.
                        selected = new ArrayList(selectedValues.length);

                        for(int i = 0; i < selectedValues.length; i++)
                            selected.add(selectedValues[i]);
                    }
            }

        this.hide();
    }

    void cancelBtn_actionPerformed(ActionEvent e)
    {
        // Cancel leaves selected untouched.
        this.hide();
    }

    public void itemStateChanged(ItemEvent e)
    {
        // Both radio buttons feed this listener. The list is enabled only while "selected" is
        // chosen.
        quizList.setEnabled(selectedBtn.isSelected());
    }

    public static ArrayList showDialog(Component parent, String title,
        ArrayList quizzes)
    {
        Frame top = null;

        // A Frame parent is used directly. Otherwise the nearest enclosing Frame is searched for,
        // and top is null if there is none.
        if(parent instanceof Frame)
            top = (Frame)parent;
        else
            top = (Frame)SwingUtilities.getAncestorOfClass(frameClass == null
                ? frameClass = loadClass("java.awt.Frame") : frameClass,
                parent);

        // A new dialog is built on every call, so the appending in setQuizzes never lists a quiz
        // twice here.
        QuizSaveDialog dlg = new QuizSaveDialog(top, title);
        dlg.setQuizzes(quizzes);
        dlg.show();

        // Read as soon as show returns, so this relies on show blocking until OK or Cancel hides
        // the dialog.
        return dlg.getSelected();
    }

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // Turns the checked ClassNotFoundException into an unchecked error so callers need no try
      // block.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}


/**
 * Forwards the OK button's action to okBtn_actionPerformed on the dialog it was built with.
 */
class QuizSaveDialog_okBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizSaveDialog adaptee;

    QuizSaveDialog_okBtn_actionAdapter(QuizSaveDialog adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.okBtn_actionPerformed(e);
    }
}


/**
 * Forwards the Cancel button's action to cancelBtn_actionPerformed, which only hides the dialog.
 */
class QuizSaveDialog_cancelBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizSaveDialog adaptee;

    QuizSaveDialog_cancelBtn_actionAdapter(QuizSaveDialog adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.cancelBtn_actionPerformed(e);
    }
}
