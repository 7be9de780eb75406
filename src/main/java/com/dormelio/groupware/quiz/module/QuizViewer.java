package com.dormelio.groupware.quiz.module;

import java.awt.GridBagConstraints;
import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.groupware.quiz.QuizListener;
import com.dormelio.groupware.quiz.QuizProtocol;
import com.dormelio.groupware.quiz.Responses;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.StringComparator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;

/** Container for an interactive Quiz.
 */

public class QuizViewer
  extends JPanel
  implements QuizListener, ItemListener
{

  /**
   * Cached by the static initializer below so classForName runs only when the field is still null.
   */
  static Class quizViewerClass;

  // I18n stuff
  private static I18n i18n = new I18n(quizViewerClass == null ? (quizViewerClass =
    classForName("com.dormelio.groupware.quiz.module.QuizViewer"))
    : quizViewerClass);

  // Quiz Viewer views
  public static final byte  VIEW_OFFLINE = 1;
  public static final byte  VIEW_STUDENT = 2;
  public static final byte  VIEW_INSTRUCTOR = 3;

  //How often to, as a student, send checkpoints
  public static final long CHECKPOINT_INTERVAL = 10000L; //ms 

  // Attributes  
  private ImageIcon timeIcon = i18n.getIcon("QuizViewer.timeIcon");
  private ImageIcon doneIcon = i18n.getIcon("QuizViewer.doneIcon");
  private ImageIcon startIcon = i18n.getIcon("QuizViewer.startIcon");
  private ImageIcon stopIcon = i18n.getIcon("QuizViewer.stopIcon");
  private ImageIcon handInIcon = i18n.getIcon("QuizViewer.handInIcon");
  private ImageIcon reviewIcon = i18n.getIcon("QuizViewer.reviewIcon");
  private GridBagLayout toolLayout = new GridBagLayout();
  private JPanel toolPanel = new JPanel();
  private BorderLayout viewLayout = new BorderLayout();
  private JButton handInBtn = new JButton();
  private JToolBar toolbar = new JToolBar();
  private JLabel title = new JLabel();
  private JButton doneBtn = new JButton();
  private JButton timeBtn = new JButton();
  private JButton startBtn = new JButton();
  private JButton stopBtn = new JButton();
  private JButton reviewBtn = new JButton();
  private JPanel statusPanel = new JPanel();
  private JProgressBar statusCount = new JProgressBar();
  private JProgressBar statusTime = new JProgressBar();
  private GridBagLayout statusLayout = new GridBagLayout();
  private JLabel statusText = new JLabel();
  private JComboBox resultSelector = new JComboBox();
  private DefaultComboBoxModel model = new DefaultComboBoxModel();
  private QuizPanel quizPane = new QuizPanel(2);
  private String studentLabel = "students";

  private QuizManager mgr = null;
  private Quiz quiz = null;
  private byte view = VIEW_OFFLINE;
  private short state = QuizProtocol.TS_IDLE;
  private String myName = null;
  /**
   * Milliseconds. Any value of 0 or below hides the time bar in setStatusLine.
   */
  private int timeLimit = -1;
  /**
   * Absolute wall-clock deadline in ms. It is only read while the state is 2.
   */
  private long endTime = -1;
  private LightweightTimer checkpoint = null;
  private LightweightTimer countdown = null;

  
  /** Constructor.
   */
  public QuizViewer()
  {
    checkpoint = new LightweightTimer(new Runnable() {
      public void run() {
        if ((quiz == null) || (mgr == null))
          return;
        // Checkpoints are sent only from the student view in state 2. The timer keeps firing in
        // other views but does nothing there.
        if ((view == VIEW_STUDENT) && (state == QuizProtocol.TS_TESTING))
          mgr.checkpoint(quiz);
      }
    });

    countdown = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable() {
      public void run() {
        setStatusLine();
      }
    });

    // A failure here is logged, not rethrown, so construction still returns a panel that may be
    // only partly laid out.
    try {
      jbInit();
    } catch (Exception exc) {
        Debug.exception(this, "QuizViewer", exc, true);
    }
  }


  /** Initialize components.
   */
  private void jbInit()throws Exception
  {
    // The summary entry is always item 0. rebuildResultBrowser keeps it and puts participant i at
    // index i+1.
    model.addElement(i18n.getString("QuizViewer.summary"));
    resultSelector.addItemListener(this);
    resultSelector.setModel(model);
    resultSelector.setToolTipText(i18n.getString("QuizViewer.selectorTip"));

    viewLayout.setVgap(6);
    setLayout(viewLayout);

    doneBtn.setIcon(doneIcon);
    doneBtn.setToolTipText(i18n.getString("QuizViewer.doneTip"));
    doneBtn.setMargin(new Insets(0, 0, 0, 0));
    doneBtn.setText("");
    doneBtn.addActionListener(new QuizViewer_doneBtn_actionAdapter(this));
    RollOverBehavior.install(doneBtn);

    startBtn.setIcon(startIcon);
    startBtn.setToolTipText(i18n.getString("QuizViewer.startTip"));
    startBtn.setMargin(new Insets(0, 0, 0, 0));
    startBtn.setText("");
    startBtn.addActionListener(new QuizViewer_startBtn_actionAdapter(this));
    RollOverBehavior.install(startBtn);

    stopBtn.setEnabled(false);
    stopBtn.setIcon(stopIcon);
    stopBtn.setToolTipText(i18n.getString("QuizViewer.stopTip"));
    stopBtn.setMargin(new Insets(0, 0, 0, 0));
    stopBtn.addActionListener(new QuizViewer_stopBtn_actionAdapter(this));
    RollOverBehavior.install(stopBtn);

    reviewBtn.setEnabled(false);
    reviewBtn.setIcon(reviewIcon);
    reviewBtn.setToolTipText(i18n.getString("QuizViewer.reviewTip", studentLabel));
    reviewBtn.setMargin(new Insets(0, 0, 0, 0));
    reviewBtn.addActionListener(new QuizViewer_reviewBtn_actionAdapter(this));
    RollOverBehavior.install(reviewBtn);

    toolbar.setFloatable(false);

    statusPanel.setLayout(statusLayout);

    statusTime.setPreferredSize(new Dimension(100, 16));
    statusTime.setToolTipText(i18n.getString("QuizViewer.statusTimeTip"));

    statusCount.setPreferredSize(new Dimension(100, 16));
    statusCount.setToolTipText(i18n.getString("QuizViewer.statusCountTip"));

    timeBtn.setIcon(timeIcon);
    timeBtn.setToolTipText(i18n.getString("QuizViewer.timeTip"));
    timeBtn.setMargin(new Insets(0, 0, 0, 0));
    timeBtn.setText("");
    timeBtn.addActionListener(new QuizViewer_timeBtn_actionAdapter(this));
    RollOverBehavior.install(timeBtn);

    handInBtn.setIcon(handInIcon);
    handInBtn.setToolTipText(i18n.getString("QuizViewer.handInTip"));
    handInBtn.setText(i18n.getString("QuizViewer.handIn"));
    handInBtn.setMargin(new Insets(0, 0, 0, 0));
    handInBtn.addActionListener(new QuizViewer_handInBtn_actionAdapter(this));
    RollOverBehavior.install(handInBtn);

    title.setText(i18n.getString("QuizViewer.title"));

    add(toolPanel, BorderLayout.NORTH);
    add(quizPane, BorderLayout.CENTER);

    toolbar.add(doneBtn, null);

    toolPanel.setLayout(toolLayout);

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;

    //Place title in 1st component...
    gbc.gridy = 0;
    gbc.gridx = 0;
    toolPanel.add(title, gbc);

    //Place toolbar box in 2nd component...
    gbc.gridx = 1;
    // The same constraints object is reused, so this 6-pixel left inset also applies to the
    // selector and the glue added after it.
    gbc.insets.left = 6;
    toolPanel.add(toolbar, gbc);

    //Place results browser in 3rd component...
    gbc.gridx = 2;
    // Weights of 100 against 1 give the selector about 100/101 of any extra width and the glue the
    // rest.
    gbc.weightx = 100.0f;
    toolPanel.add(resultSelector, gbc);

    //Place glue component in 4th column...
    gbc.gridx = 3;
    gbc.weightx = 1.0f;
    toolPanel.add(Box.createHorizontalGlue(), gbc);

    //Place status panel in...
    add(statusPanel, java.awt.BorderLayout.SOUTH);

    statusPanel.add(statusText, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    statusPanel.add(statusCount, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 6, 0, 0), 0, 0));
    statusPanel.add(statusTime, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
  }


  /** Set quiz controller.
   * @param manager The quiz controller
   */
  public void setManager(QuizManager manager)
  {
    mgr = manager;
  }


  /** Set label used to refer to students. By default, "students"
   * @param lbl The string used each time to refer to the students
   */
  public void setStudentLabel(String lbl)
  {
    reviewBtn.setToolTipText(i18n.getString("QuizViewer.reviewTip", lbl));
    studentLabel = lbl;
  }


  /** Set displayed quiz.
   * @param q The quiz to display
   */
  public void setQuiz(Quiz q)
  {
    // Detach from the old quiz first so its events no longer reach this viewer.
    if (quiz != null)
      quiz.removeQuizListener(this);
    quiz = q;
    if (quiz != null) {
      quiz.addQuizListener(this);
      quiz.setMyName(myName);
    }
    title.setText(quiz != null ? quiz.getText() : i18n.getString("QuizViewer.title"));
    // Outside the student view, a new quiz always opens on the summary entry with the pane in mode
    // 2.
    if (view != VIEW_STUDENT) {
      rebuildResultBrowser();
      resultSelector.setSelectedIndex(0);
      quizPane.setMode(2);
    }

    quizPane.setQuiz(q);
    // Resets the limit so no time bar shows until setTimeLimit or the time button sets one.
    timeLimit = -1;
    setStatusLine();
  }


  /** Get displayed quiz.
   * @return The quiz this UI is showing
   */
  public Quiz getQuiz()
  {
    return quiz;
  }


  /** Set a time limit for the test.
   * @param limit The length of time settings should be for
   * @param left The length of time remaining for quiz
   */
  public void setTimeLimit(long limit, long left)
  {
    // Narrowed to int so it can serve as the JProgressBar maximum. Ten hours (36,000,000 ms) still
    // fits.
    timeLimit = (int)limit;
    endTime = System.currentTimeMillis() + left;
    // The countdown only repaints the status line once a second. The remaining time is always
    // recomputed from endTime, so a late tick does not drift.
    if (timeLimit > 0)
      countdown.scheduleEvery(1000);
    else
      countdown.cancel();

    setStatusLine();
  }  


  /** Set interface style.
   * @param newView The desired view (one of the constants: VIEW_STUDENT,
   * VIEW_INSTRUCTOR or VIEW_OFFLINE)
   */
  public void setView(byte newView)
  {
    if (newView == view)
      return;

    view = newView;
    boolean student = (view == VIEW_STUDENT);
    boolean teacher = (view == VIEW_INSTRUCTOR);

    //Add appropriate buttons to the toolbar...
    toolbar.removeAll();

    // Students get only hand-in, while other views get done. Only the instructor gets the time,
    // start, stop and review buttons.
    if (student)
      toolbar.add(handInBtn, null);

    if (!student)
      toolbar.add(doneBtn, null);

    if (teacher) {
      toolbar.add(timeBtn, null);
      toolbar.add(startBtn, null);
      toolbar.add(stopBtn, null);
      toolbar.add(reviewBtn, null);
    }

    //Set up other widgets...
    resultSelector.setVisible(!student);
    statusCount.setVisible(view == VIEW_INSTRUCTOR);

    if (quiz != null)
      quiz.setMyName(myName);

    // Replaying the current state in the student view resets button enablement and the pane mode
    // for that view. setState does not reschedule timers when the state is unchanged.
    if (view != VIEW_STUDENT) {
      resultSelector.setSelectedIndex(0);
      quizPane.setMode(2);
    }
    else
      setState(state);
  }


  /** Get interface type.
   * @return The view type currently in use
   */
  public byte getView()
  {
    return view;
  }


  /** Set quiz state. Changing state affects how the viewer responds and which
   * features are enabled.
   * @param newState The state quiz is in
   */
  public void setState(short newState)
  {
    // Timers change only on a real transition. Entering 2 starts checkpoints, and leaving 2 stops
    // both checkpoints and the countdown.
    if (state != newState) {
      if (newState == QuizProtocol.TS_TESTING)
        checkpoint.scheduleEvery(CHECKPOINT_INTERVAL);
      else if (state == QuizProtocol.TS_TESTING) {
        checkpoint.cancel();
        countdown.cancel();
      }
    }

    short oldState = state;
    state = newState;

    handInBtn.setEnabled(state == QuizProtocol.TS_TESTING);
    // Done is disabled in states 1, 2 and 3 and enabled in every other state.
    doneBtn.setEnabled((state != QuizProtocol.TS_SETUP) && (state != QuizProtocol.TS_TESTING) && (state != QuizProtocol.TS_CLEANUP));
    timeBtn.setEnabled(state == QuizProtocol.TS_IDLE);
    startBtn.setEnabled(state == QuizProtocol.TS_IDLE);
    stopBtn.setEnabled(state == QuizProtocol.TS_TESTING);
    reviewBtn.setEnabled(state == QuizProtocol.TS_DONE);

    //Adjust mode as appropriate..
    if (view == VIEW_STUDENT) {
      // Only states 2 to 5 change the student pane mode. Other states leave it as it was.
      switch (state) {
      case QuizProtocol.TS_TESTING:
        quizPane.setMode(3);
        break;
      case QuizProtocol.TS_CLEANUP:
      case QuizProtocol.TS_DONE:
        quizPane.setMode(4);
        break;
      case QuizProtocol.TS_REVIEW:
        quizPane.setMode(5);
        break;
      }
    }
    setStatusLine();
  }


  /** Get quiz state.
   * @return The current quiz state
   */
  public short getState()
  {
    return state;
  }


  /** Set name of local user.
   * @param nm The local user's name
   */
  public void setMyName(String nm)
  {
    myName = nm;
    if (quiz != null)
      quiz.setMyName(nm);
  }


  /** Quiz listener method; update interface when quiz changes.
   * @param e The quiz event
   */
  public void onQuizChange(QuizEvent e)
  {
    // Action 1 rebuilds the participant list, and only for the instructor. Action 2 refreshes the
    // status text and bars.
    if (e.getAction() == 1) {
      if (view == VIEW_INSTRUCTOR)
        rebuildResultBrowser();
    } else if (e.getAction() == 2)
      setStatusLine();
   }


  /** Set status line.
   */
  private void setStatusLine()
  {
    //Collect basic message info..
    if ((quizPane.getMode() == 5) && (quiz != null)) {
      short right = quiz.getCorrectCount();
      short wrong = quiz.getIncorrectCount();
      short unmarked = quiz.getUnmarkedCount();

      // right + wrong is an int sum of two shorts, hence the Integer argument.
      if (unmarked > 0)
        statusText.setText(i18n.getString("QuizViewer.marksSome", new Short(right), new Integer(right + wrong), new Short(unmarked)));
      else
        statusText.setText(i18n.getString("QuizViewer.marksAll", new Short(right), new Integer(right + wrong)));
    }
    else
      statusText.setText("");

    //Instructor count...
    if (view == VIEW_INSTRUCTOR) {
      int v = 1;
      int m = 0;

      if (quiz != null) {
        v = quiz.getCompleteCount();
        m = quiz.getParticipantCount();
      }

      // With no participants the bar shows empty and unlabelled instead of "0/0".
      if (m == 0) {
        statusCount.setMaximum(1);
        statusCount.setValue(0);
        statusCount.setStringPainted(false);
      } else {
        statusCount.setMaximum(m);
        statusCount.setValue(v);
        statusCount.setString(v + "/" + m);
        statusCount.setStringPainted(true);
      }
    }

    //Timer...
    if (timeLimit > 0) {
      long left;
      // Outside state 2 the bar shows the full limit and does not count down.
      if (state == QuizProtocol.TS_TESTING) {
        left = endTime - System.currentTimeMillis();
      } else {
        left = timeLimit;
      }
      int min = (int) (left / 60000L);
      // Example: left = 125,000 ms gives min 2 and sec 5, which the next branch shows as "2:05".
      int sec = (int) ((left - (min * 60000)) / 1000L);
      String lbl;
      // An overdue deadline shows "0:00" and an empty bar, never a negative time.
      if (left < 0L) {
        left = 0L;
        lbl = "0:00";
      } else if (sec < 10)
        lbl = min + ":0" + sec;
      else
        lbl = min + ":" + sec;
      
      statusTime.setVisible(true);
      statusTime.setMaximum(timeLimit);
      statusTime.setValue((int)left);
      statusTime.setString(lbl);
      statusTime.setStringPainted(true);
    } else {
      statusTime.setVisible(false);
      statusTime.setMaximum(1);
      statusTime.setValue(0);
      statusTime.setStringPainted(false);
    }
  }


  /** Rebuild the result browser and attempt to preserve the current
   * selection if it still exists.
   * (for the summary and for a student) 
   */
  private void rebuildResultBrowser()
  {
    int selX = resultSelector.getSelectedIndex();
    // If nothing is selected the index is -1 and selName comes back null, so no previous selection
    // is matched.
    String selName = (String)resultSelector.getItemAt(selX);
    ArrayList users = new ArrayList();
    int newX = 0;

    if (quiz != null) {
      //Find all users who have completed the quiz..
      for (Iterator i = quiz.participantIterator(); i.hasNext(); ) {
        String nm = (String)i.next();
        Responses r = quiz.getResponsesFor(nm);

        // Only participants whose responses are complete are listed.
        if ((r != null) && r.isComplete())
          users.add(nm);
      }
    }

    //Sort the users and attempt to detect previous selection...
    Collections.sort(users, new StringComparator());

    if (selName != null) {
      for (int i = 0; i < users.size(); i++) {
        String entryName= (String)users.get(i);
        // With no break, a duplicated name resolves to its last position.
        if ((entryName != null) && selName.equals(entryName))
          newX = i+1;
      }
    }

    //Build the list and restore selection if we found it earlier...
    boolean was = resultSelector.isEnabled();
    resultSelector.setEnabled(false);
    // Item events are muted while the list is refilled. Otherwise every remove, add or select
    // would run itemStateChanged and call setMyName.
    resultSelector.removeItemListener(this);

    while (resultSelector.getItemCount() > 1)
      resultSelector.removeItemAt(1);
    for (Iterator i = users.iterator(); i.hasNext(); ) {
      String nm = (String)i.next();
      resultSelector.addItem(nm);
    }

    // A participant selection is kept only if it was one before and that name is still listed.
    if ((newX > 0) && (selX > 0))
      resultSelector.setSelectedIndex(newX);

    resultSelector.addItemListener(this);

    // This runs with the listener attached so the switch back to the summary puts the pane into
    // mode 2.
    if ((newX == 0) && (selX != 0))
      resultSelector.setSelectedIndex(0);

    resultSelector.setEnabled(was);
  }


  /** Retrieve a student's responses if a panel is presently open. This method
   * is also invoked on other events that should refresh the display. 
   * @param e The item event that occured
   */
  public void itemStateChanged(ItemEvent e)
  {
    if (view == VIEW_STUDENT)
      return; //No SUMMARY choices for a student!

    if (e.getStateChange() == ItemEvent.SELECTED) {
      int idx = resultSelector.getSelectedIndex();
      if (idx == 0) {
        if (quizPane.getMode() != 2)
          quizPane.setMode(2);
      }
      else {
        if (quizPane.getMode() != 5)
          quizPane.setMode(5);
        // The selected participant's name goes through setMyName, which overwrites myName and
        // forwards it to the quiz.
        setMyName((String)resultSelector.getItemAt(idx));
      }
    }

    setStatusLine();
  }


  /** Dismiss the quiz; called by UI button.
   * @param e The source action event
   */
  void doneBtn_actionPerformed(ActionEvent e)
  {
    mgr.release(quiz);
  }


  /** Set the time limit on a quiz; called by UI button.  The time represents
   * how long students will have to complete the test (human-input).
   * @param e The source action event
   */
  void timeBtn_actionPerformed(ActionEvent e)
  {
    String txt = ModalDialog.showInputDialog(this, i18n.getString("QuizViewer.timePrompt"), i18n.getString("QuizViewer.timeTitle"), JOptionPane.QUESTION_MESSAGE);

    if (txt != null) {
      try {
        int min = Integer.parseInt(txt);
        // Range errors reuse the parse-error path, so both get the same dialog. Valid input is 0
        // to 600 minutes, and 0 clears the limit.
        if ((min < 0) || (min > 600))
          throw new NumberFormatException(txt);
        // Minutes to ms: 45 gives 2,700,000. Only the display changes here; the limit is sent by
        // start.
        timeLimit = min * 60000;
        setStatusLine();
      } catch (NumberFormatException ex) {
        ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, this, i18n.getString("QuizViewer.invalidTimeMsg", txt), i18n.getString("QuizViewer.invalidTimeTitle"), JOptionPane.ERROR_MESSAGE);
      }
    }
  }


  /** Push a quiz to students; called by UI button.
   * @param e The source action event
   */
  void startBtn_actionPerformed(ActionEvent e)
  {
    mgr.start(quiz, timeLimit);
  }


  /** Remotely stop quiz; called by UI button.
   * @param e The source action event
   */
  void stopBtn_actionPerformed(ActionEvent e)
  {
    mgr.stop(quiz);
    // Disabled at once so a second click cannot send another stop before setState updates the
    // buttons.
    stopBtn.setEnabled(false);
  }


  /** Send test to teacher; called by UI button.
   * @param e The source action event
   */
  void handInBtn_actionPerformed(ActionEvent e)
  {
    mgr.handIn(quiz, false);
  }


  /** Review quiz responses; called by UI button.
   * @param e The source action event
   */
  void reviewBtn_actionPerformed(ActionEvent e)
  {
    mgr.review(quiz);
  }

  // This static method is necessary for initialization of I18n.
  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
        // Converting to an Error lets the static initializer call this without handling a checked
        // exception.
        throw new NoClassDefFoundError(e.getMessage());
    }
  }
}


class QuizViewer_doneBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizViewer adaptee;

    QuizViewer_doneBtn_actionAdapter(QuizViewer adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.doneBtn_actionPerformed(e);
    }
}


class QuizViewer_timeBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizViewer adaptee;

    QuizViewer_timeBtn_actionAdapter(QuizViewer adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.timeBtn_actionPerformed(e);
    }
}


class QuizViewer_startBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizViewer adaptee;

    QuizViewer_startBtn_actionAdapter(QuizViewer adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.startBtn_actionPerformed(e);
    }
}


class QuizViewer_stopBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizViewer adaptee;

    QuizViewer_stopBtn_actionAdapter(QuizViewer adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.stopBtn_actionPerformed(e);
    }
}


class QuizViewer_handInBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizViewer adaptee;

    QuizViewer_handInBtn_actionAdapter(QuizViewer adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.handInBtn_actionPerformed(e);
    }
}


class QuizViewer_reviewBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizViewer adaptee;

    QuizViewer_reviewBtn_actionAdapter(QuizViewer adaptee)
    {
        this.adaptee = adaptee;
    }


    public void actionPerformed(ActionEvent e)
    {
        adaptee.reviewBtn_actionPerformed(e);
    }
}
