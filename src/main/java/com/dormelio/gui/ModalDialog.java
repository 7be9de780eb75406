package com.dormelio.gui;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.WorkerThread;
import java.util.LinkedList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Simple modal dialog constructor class with replacements for the JOptionPane
 * methods but without the deficiencies (e.g., no timeout, window not
 * automatically disposed, etc.).
 *
 * <p><b>WARNING:</b> Make sure <i>all</i> modal dialogs are displayed using
 * the ModalDialog class.</p>
 */
public abstract class ModalDialog {
  private static I18n i18n = new I18n(ModalDialog.class);

  /** Timeout value. */
  public static final int NEVER_TIMEOUT = -1;

  /** The uninitialized value from <code>JOptionPane</code>. */
  public static final Object UNINITIALIZED_VALUE = JOptionPane.UNINITIALIZED_VALUE;

  /** The option type. All option types except {@link JOptionPane#DEFAULT_OPTION} should be supported. */
  public static final int DEFAULT_OPTION = JOptionPane.DEFAULT_OPTION;

  /** The option type. All option types except {@link JOptionPane#DEFAULT_OPTION} should be supported. */
  public static final int YES_NO_OPTION = JOptionPane.YES_NO_OPTION;

  /** The option type. All option types except {@link JOptionPane#DEFAULT_OPTION} should be supported. */
  public static final int YES_NO_CANCEL_OPTION = JOptionPane.YES_NO_CANCEL_OPTION;

  /** The option type. All option types except {@link JOptionPane#DEFAULT_OPTION} should be supported. */
  public static final int OK_CANCEL_OPTION = JOptionPane.OK_CANCEL_OPTION;

  /** Return value from class method if YES is chosen. */
  public static final int YES_OPTION = JOptionPane.YES_OPTION;

  /** Return value from class method if NO is chosen. */
  public static final int NO_OPTION = JOptionPane.NO_OPTION;

  /** Return value from class method if CANCEL is chosen. */
  public static final int CANCEL_OPTION = JOptionPane.CANCEL_OPTION;

  /** Return value from class method if OK is chosen. */
  public static final int OK_OPTION = JOptionPane.OK_OPTION;

  /** Return value from class method if user closes window without selecting anything, more than likely this should be treated as either a NO or CANCEL */
  public static final int CLOSED_OPTION = JOptionPane.CLOSED_OPTION;

  /** Used for error messages. */
  public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;

  /** Used for information messages. */
  public static final int INFORMATION_MESSAGE = JOptionPane.INFORMATION_MESSAGE;

  /** Used for warning messages. */
  public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;

  /** Used for questions. */
  public static final int QUESTION_MESSAGE = JOptionPane.QUESTION_MESSAGE;

  /**
   * <p>Used for plain messages. No icon is presented with the dialog and
   * there is look-and-feel dependent padding between the message (or input
   * field) and dialog edges.</p>
   *
   * <p><b>WARNING:</b> Regardless of the message type specified, JOptionPane
   * strictly adheres to the documented behavior that <code>PLAIN_MESSAGE</code>
   * indicates to <i>not</i> use an icon. (Uses the <code>getIcon()</code>,
   * rather than <code>getMessageType()</code>, value to see if the dialog
   * should do a lookup for the type-related icon.) So setting message type
   * to <code>PLAIN_MESSAGE</code> for a dialog override will always result
   * in a dialog being shown with no icon.</p>
   */
  public static final int PLAIN_MESSAGE = JOptionPane.PLAIN_MESSAGE;

  private static final RequestList queue = new RequestList();
  private static final ProcessorThread processor = new ProcessorThread();

  /** Never-timeout timeout value. */
  private static final int DFT_TIMEOUT = NEVER_TIMEOUT;

  /**
   * Flag enabling a {@link #PHANTOM_DIALOG_DELAY} delay before and after
   * each modal dialog, as a work-around for the phantom dialog bug.
   */
  public static final boolean PHANTOM_DIALOG_BUG = Platform.getOS() == 202 && Platform.checkJavaVersion("1.4.1+");

  /**
   * When <code>PHANTOM_DIALOG_BUG</code> is yes, this is the time to delay
   * before and after showing a modal dialog box.
   */
  public static final int PHANTOM_DIALOG_DELAY = 65;

  /**
   * Flag indicating whether to use a global lock on the reveal of modal
   * dialogs.
   */
  private static final boolean useRevealLock = Platform.getOS() == 202 && Platform.checkJVMVersion("1.4+");

  /** Lock to be held while a modal dialog is being shown. */
  private static final Object revealLock = useRevealLock ? Platform.createNativeMutex() : null;

  public static final int REVEAL_LOCK_RELEASE_DELAY = 500;

  /**
   * Get the reveal lock. This is the lock that is held while showing a
   * modal dialog.
   *
   * @return Reveal lock.
   */
  public static Object getRevealLock() {
    return revealLock;
  }

  /**
   * Acquire the modal dialog reveal lock.
   *
   * @see #getRevealLock()
   */
  public static int acquireRevealLock() {
    if (!useRevealLock) return 0;
    int result = Platform.lockNativeMutex(revealLock);
    if (result < 0) {
      Debug.message(ModalDialog.class, "acquireRevealLock", "Failed to acquire modal dialog reveal lock: "+result+"\n"+Debug.getStackTrace(new Exception()));
      return 0;
    }
    if (result > 0 && GUIDebug.MODAL_REVEAL.show()) {
      Debug.message(ModalDialog.class, "acquireRevealLock", "Aquired modal dialog reveal lock: "+result);
    }
    return result;
  }

  /**
   * Release the modal dialog reveal lock.
   *
   * @param id Lock ID.
   *
   * @see #getRevealLock()
   */
  public static void releaseRevealLock(int id) {
    if (!useRevealLock) return;
    int result = Platform.unlockNativeMutex(revealLock, id);
    if (result != 0 && result != -4 && result != -3) {
      throw new RuntimeException("Failed to release modal dialog reveal lock: "+result);
    } else if (result == 0 && GUIDebug.MODAL_REVEAL.show()) {
      Debug.message(ModalDialog.class, "releaseRevealLock", "Released modal dialog reveal lock for: "+id);
    }
  }

  /**
   * Displays a message dialog with an OK button and an information message
   * icon.
   *
   * @param parent Parent component.
   * @param message Message to display.
   */
  public static void showMessageDialog(Component parent, Object message) {
    showDialogTimeout(DFT_TIMEOUT, parent, message, i18n.getString("ModalDialog.dftMessageTitle"), INFORMATION_MESSAGE, false, DEFAULT_OPTION, null, null, null, null);
  }

  /**
   * Displays a message dialog with an OK button and an information message
   * icon.
   *
   * @param timeout Timeout in seconds. If <code>-1</code> then it never times out.
   * @param parent Parent component.
   * @param message Message to display.
   */
  public static void showMessageDialogTimeout(int timeout, Component parent, Object message) {
    showDialogTimeout(timeout, parent, message, i18n.getString("ModalDialog.dftMessageTitle"), INFORMATION_MESSAGE, false, DEFAULT_OPTION, null, null, null, null);
  }

  /**
   * Queues a message dialog with an OK button and an information message
   * icon. <b>NOTE:</b> This function returns immediately.
   *
   * @param timeout Timeout in seconds. If <code>-1</code> then it never times out.
   * @param parent Parent component.
   * @param message Message to display.
   */
  public static void showMessageDialogAsync(int timeout, Component parent, Object message) {
    showDialogAsync(timeout, parent, message, i18n.getString("ModalDialog.dftMessageTitle"), INFORMATION_MESSAGE, false, DEFAULT_OPTION, null, null, null, null);
  }

  /**
   * Displays a message dialog with an OK button and an <b>ERROR</b>, <b>INFORMATION</b>,
   * <b>WARNING</b>, <b>QUESTION</b> or <b>PLAIN</b> message icon.
   *
   * @param parent Parent component.
   * @param message Message to display.
   * @param title Dialog title.
   * @param msgType One of the predefined message types.
   */
  public static void showMessageDialog(Component parent, Object message, String title, int msgType) {
    showDialogTimeout(DFT_TIMEOUT, parent, message, title, msgType, false, DEFAULT_OPTION, null, null, null, null);
  }

  /**
   * Displays a message dialog with an OK button and an <b>ERROR</b>, <b>INFORMATION</b>,
   * <b>WARNING</b>, <b>QUESTION</b> or <b>PLAIN</b> message icon.
   *
   * @param timeout Timeout in seconds. If <code>-1</code> then it never times out.
   * @param parent Parent component.
   * @param message Message to display.
   * @param title Dialog title.
   * @param msgType One of the predefined message types.
   */
  public static void showMessageDialogTimeout(int timeout, Component parent, Object message, String title, int msgType) {
    showDialogTimeout(timeout, parent, message, title, msgType, false, DEFAULT_OPTION, null, null, null, null);
  }

  /**
   * Queues a message dialog with an OK button and an <b>ERROR</b>, <b>INFORMATION</b>,
   * <b>WARNING</b>, <b>QUESTION</b> or <b>PLAIN</b> message icon. <b>NOTE:</b>
   * This function returns immediately.
   *
   * @param timeout Timeout in seconds. If <code>-1</code> then it never times out.
   * @param parent Parent component.
   * @param message Message to display.
   * @param title Dialog title.
   * @param msgType One of the predefined message types.
   */
  public static void showMessageDialogAsync(int timeout, Component parent, Object message, String title, int msgType) {
    showDialogAsync(timeout, parent, message, title, msgType, false, DEFAULT_OPTION, null, null, null, null);
  }

  /**
   * Displays a message dialog with an OK button and an <b>ERROR</b>, <b>INFORMATION</b>,
   * <b>WARNING</b>, <b>QUESTION</b> or <b>PLAIN</b> message icon.
   *
   * @param parent Parent component.
   * @param message Message to display.
   * @param title Dialog title.
   * @param msgType One of the predefined message types.
   * @param icon Icon to be displayed for the dialog.
   */
  public static void showMessageDialog(Component parent, Object message, String title, int msgType, Icon icon) {
    showDialogTimeout(DFT_TIMEOUT, parent, message, title, msgType, false, DEFAULT_OPTION, icon, null, null, null);
  }

  /**
   * Displays a message dialog with an OK button and an <b>ERROR</b>, <b>INFORMATION</b>,
   * <b>WARNING</b>, <b>QUESTION</b> or <b>PLAIN</b> message icon.
   *
   * @param timeout Timeout in seconds. If <code>-1</code> then it never times out.
   * @param parent Parent component.
   * @param message Message to display.
   * @param title Dialog title.
   * @param msgType One of the predefined message types.
   * @param icon Icon to be displayed for the dialog.
   */
  public static void showMessageDialogTimeout(int timeout, Component parent, Object message, String title, int msgType, Icon icon) {
    showDialogTimeout(timeout, parent, message, title, msgType, false, DEFAULT_OPTION, icon, null, null, null);
  }

  /**
   * Displays a dialog with <b>YES</b>, <b>NO</b>, and <b>CANCEL</b> options.
   *
   * @param parent Parent component.
   * @param message Message to display.
   * @return One of the option values listed above.
   */
  public static int showConfirmDialog(Component parent, Object message) {
    return showDialogTimeout(DFT_TIMEOUT, parent, message, i18n.getString("ModalDialog.dftConfirmTitle"), QUESTION_MESSAGE, true, YES_NO_CANCEL_OPTION, null, null, null, null);
  }

  /**
   * Displays a dialog with specified option types: <b>YES</b>, <b>NO</b>,
   * <b>CANCEL</b>, or <b>OK</b> and <b>CANCEL</b>.
   *
   * @param parent Parent component.
   * @param message Message to display.
   * @param title Dialog title.
   * @param optType Displayed option types.
   * @return One of the option values listed above.
   */
  public static int showConfirmDialog(Component parent, Object message, String title, int optType) {
    return showDialogTimeout(DFT_TIMEOUT, parent, message, title, QUESTION_MESSAGE, true, optType, null, null, null, null);
  }

  /**
   * Displays a dialog with specified option types: <b>YES</b>, <b>NO</b>,
   * <b>CANCEL</b>, or <b>OK</b> and <b>CANCEL</b>, and message types
   * <b>ERROR</b>, <b>INFORMATION</b>, <b>WARNING</b>, <b>QUESTION</b>, or
   * <b>PLAIN</b>.
   *
   * @param parent Parent component.
   * @param message Message to display.
   * @param title Dialog title.
   * @param optType Displayed option types.
   * @param msgType Displayed message type.
   * @return One of the option values listed above.
   */
  public static int showConfirmDialog(Component parent, Object message, String title, int optType, int msgType) {
    return showDialogTimeout(DFT_TIMEOUT, parent, message, title, msgType, true, optType, null, null, null, null);
  }

  /**
   * Displays a dialog with specified option types: <b>YES</b>, <b>NO</b>,
   * <b>CANCEL</b>, or <b>OK</b> and <b>CANCEL</b>, message type <b>ERROR</b>,
   * <b>INFORMATION</b>, <b>WARNING</b>, <b>QUESTION</b>, or <b>PLAIN</b>,
   * and dialog-specific icon.
   *
   * @param parent Parent component.
   * @param message Message to display.
   * @param title Dialog title.
   * @param optType Displayed option types.
   * @param msgType Displayed message type.
   * @param icon Icon to be displayed for the dialog.
   * @return The integers are defined above.
   */
  public static int showConfirmDialog(Component parent, Object message, String title, int optType, int msgType, Icon icon) {
    return showDialogTimeout(DFT_TIMEOUT, parent, message, title, msgType, true, optType, icon, null, null, null);
  }

  /**
   * Displays a dialog with specified option types: <b>YES</b>, <b>NO</b>,
   * <b>CANCEL</b>, or <b>OK</b> and <b>CANCEL</b>, message type <b>ERROR</b>,
   * <b>INFORMATION</b>, <b>WARNING</b>, <b>QUESTION</b>, or <b>PLAIN</b>,
   * and dialog-specific icon.
   *
   * @param timeout Timeout in seconds. If <code>-1</code> then it never times out.
   * @param parent Parent component.
   * @param message Message to display.
   * @param title Dialog title.
   * @param optType Displayed option types.
   * @param msgType Displayed message type.
   * @param icon Icon to be displayed for the dialog.
   * @return The integers are defined above.
   */
  public static int showConfirmDialogTimeout(int timeout, Component parent, Object message, String title, int optType, int msgType, Icon icon) {
    return showDialogTimeout(timeout, parent, message, title, msgType, true, optType, icon, null, null, null);
  }

  /**
   * Displays a dialog that requests input from the user.
   *
   * @param message Message to display in the dialog.
   * @return Text entered by user.
   */
  public static String showInputDialog(Object message) {
    Object result = null;
    result = showInputDialogTimeout(DFT_TIMEOUT, null, message, i18n.getString("ModalDialog.dftInputTitle"), QUESTION_MESSAGE, true, OK_CANCEL_OPTION, null, null, null, null);
    if (result == null) return null;
    if (result == UNINITIALIZED_VALUE) return null;
    return result.toString();
  }

  /**
   * Displays a dialog that requests input from the user.
   *
   * @param parent Parent component.
   * @param message Message to display in the dialog.
   * @return Text entered by user.
   */
  public static String showInputDialog(Component parent, Object message) {
    return showInputDialog(parent, message, null);
  }

  /**
   * Displays a dialog that requests input from the user.
   *
   * @param parent Parent component.
   * @param message Message to display in the dialog.
   * @param init Initial value, will be selected as default.
   * @return Text entered by user.
   */
  public static String showInputDialog(Component parent, Object message, String init) {
    Object result = null;
    result = showInputDialogTimeout(DFT_TIMEOUT, parent, message, i18n.getString("ModalDialog.dftInputTitle"), QUESTION_MESSAGE, true, OK_CANCEL_OPTION, null, null, init, null);
    if (result == null) return null;
    if (result == UNINITIALIZED_VALUE) return null;
    return result.toString();
  }

  /**
   * Displays a dialog that requests input from the user.
   *
   * @param parent Parent component.
   * @param message Message to display in the dialog.
   * @param title Dialog title.
   * @param msgType One of the predefined message types.
   * @return Text entered by user.
   */
  public static String showInputDialog(Component parent, Object message, String title, int msgType) {
    return showInputDialog(parent, message, title, msgType, null);
  }

  /**
   * Displays a dialog that requests input from the user.
   *
   * @param parent Parent component.
   * @param message Message to display in the dialog.
   * @param title Dialog title.
   * @param msgType One of the predefined message types.
   * @param init Initial value, will be selected as default.
   * @return Text entered by user.
   */
  public static String showInputDialog(Component parent, Object message, String title, int msgType, String init) {
    Object result = null;
    result = showInputDialogTimeout(DFT_TIMEOUT, parent, message, title, msgType, true, OK_CANCEL_OPTION, null, null, init, null);
    if (result == null) return null;
    if (result == UNINITIALIZED_VALUE) return null;
    return result.toString();
   }

  /**
   * Allows customization of a dialog's title, icons, message type and button
   * text. The dialog result is either positive
   * (<b>YES</b>,<b>OK</b>), negative (<b>NO</b>), or aborted
   * (<b>CANCEL</b>, <b>CLOSED</b>).
   *
   * @param parent Parent component.
   * @param message Message to display.
   * @param title Dialog title.
   * @param optType Displayed option types.
   * @param msgType Displayed message type.
   * @param icon Icon to be displayed for the dialog.
   * @param options Button labels.
   * @param initVal Initially selected option.
   * @return Integer representation of selected option.
   */
  public static int showOptionDialog(Component parent, Object message, String title, int optType, int msgType, Icon icon, Object[] options, Object initVal) {
    return showDialogTimeout(DFT_TIMEOUT, parent, message, title, msgType, true, optType, icon, options, initVal, null);
  }

  /**
   * Allows customization of a dialog's title, icons, message type and button
   * text. The dialog result is either positive
   * (<b>YES</b>,<b>OK</b>), negative (<b>NO</b>), or aborted
   * (<b>CANCEL</b>, <b>CLOSED</b>).
   *
   * @param parent Parent component.
   * @param message Message to display.
   * @param title Dialog title.
   * @param optType Displayed option types.
   * @param msgType Displayed message type.
   * @param icon Icon to be displayed for the dialog.
   * @param options Button labels.
   * @param initVal Initially selected option.
   * @param focusComp Component, or component class, to give the initial focus to.
   * @return Integer representation of selected option.
   */
  public static int showOptionDialog(Component parent, Object message, String title, int optType, int msgType, Icon icon, Object[] options, Object initVal, Object focusComp) {
    return showDialogTimeout(DFT_TIMEOUT, parent, message, title, msgType, true, optType, icon, options, initVal, focusComp);
  }

  /**
   * Display a password input dialog. (If the password must be entered twice
   * and match, use {@link #showNewPasswordDialog(Component,String,String,String)}
   * instead.)
   *
   * @param parent Parent component.
   * @param message Message to display.
   * @param title Dialog title.
   * @return Password typed by the user or <code>null</code> if canceled.
   * @see #showPasswordDialog(Component,String,String,Object[])
   */
  public static char[] showPasswordDialog(Component parent, String message, String title) {
    return showPasswordDialog(parent, message, title, null);
  }

  /**
   * Display a password input dialog. (If the password must be entered twice
   * and match, use {@link #showNewPasswordDialog(Component,String,String,String)}
   * instead.)
   *
   * @param parent Parent component.
   * @param message Message to display.
   * @param title Dialog title.
   * @param extraMsgs Additional objects to display after the password field.
   * @return Password typed by the user or <code>null</code> if canceled.
   */
  public static char[] showPasswordDialog(Component parent, String message, String title, Object[] extraMsgs) {
    JPasswordField pw = new JPasswordField(20);
    pw.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
    if (UIManager.getLookAndFeel().getID().equals("Aqua")) pw.setEchoChar('\u2022');
    int count = 2+(extraMsgs == null ? 0 : extraMsgs.length);
    Object msgs[] = new Object[count];
    msgs[0] = message;
    msgs[1] = pw;
    if (extraMsgs != null) for (int ix = 0; ix < extraMsgs.length; ix++) msgs[2+ix] = extraMsgs[ix];
    int which = showDialogTimeout(DFT_TIMEOUT, parent, msgs, title, QUESTION_MESSAGE, true, OK_CANCEL_OPTION, null, null, pw, pw);
    if (which == OK_OPTION) return pw.getPassword();
    return null;
  }

  /**
   * Display a new-password input dialog. The user is prompted to enter
   * the password twice and it is validated as being the same between the
   * two entries. The password must be non-blank.
   *
   * @param parent Parent component.
   * @param prompt1 Prompt text for first entry.
   * @param prompt2 Prompt text for second entry.
   * @param title Dialog title.
   * @return Password typed by the user or <code>null</code> if canceled.
   * @see #showNewPasswordDialog(Component,String,String,String,Object[],boolean)
   */
  public static char[] showNewPasswordDialog(Component parent, String prompt1, String prompt2, String title) {
    return showNewPasswordDialog(parent, prompt1, prompt2, title, null, true);
  }

  /**
   * Display a new-password input dialog. The user is prompted to enter
   * the password twice and it is validated as being the same between the
   * two entries. The password must be non-blank.
   *
   * @param parent Parent component.
   * @param prompt1 Prompt text for first entry.
   * @param prompt2 Prompt text for second entry.
   * @param title Dialog title.
   * @param extraMsgs Additional object to display before dialog's buttons.
   * If the object is a <code>Component</code> it is added as is, if it is
   * an <code>Icon</code> it is converted to a <code>JLabel</code>, and
   * otherwise its string form is shown in a <code>JLabel</code>.
   * @return Password typed by the user or <code>null</code> if canceled.
   * @see #showNewPasswordDialog(Component,String,String,String,Object[],boolean)
   */
  public static char[] showNewPasswordDialog(Component parent, String prompt1, String prompt2, String title, Object[] extraMsgs) {
    return showNewPasswordDialog(parent, prompt1, prompt2, title, extraMsgs, true);
  }

  /**
   * Display a new-password input dialog. The user is prompted to enter
   * the password twice and it is validated as being the same between the
   * two entries. The password must be non-blank.
   *
   * @param parent Parent component.
   * @param prompt1 Prompt text for first entry.
   * @param prompt2 Prompt text for second entry.
   * @param title Dialog title.
   * @param extraMsgs Additional object to display before dialog's buttons.
   * If the object is a <code>Component</code> it is added as is, if it is
   * an <code>Icon</code> it is converted to a <code>JLabel</code>, and
   * otherwise its string form is shown in a <code>JLabel</code>.
   * @param allowBlank Currently ignored; a blank password is always rejected.
   * @return Password typed by the user or <code>null</code> if canceled.
   */
  public static char[] showNewPasswordDialog(Component parent, final String prompt1, final String prompt2, final String title, Object[] extraMsgs, boolean allowBlank) {
    final JPasswordField pw1 = new JPasswordField(20);
    pw1.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
    if (UIManager.getLookAndFeel().getID().equals("Aqua")) pw1.setEchoChar('\u2022');
    final JPasswordField pw2 = new JPasswordField(20);
    pw2.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
    if (UIManager.getLookAndFeel().getID().equals("Aqua")) pw2.setEchoChar('\u2022');
    JPanel content = new JPanel(new GridBagLayout());
    content.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weightx = 1.0;
    content.add(new JLabel(prompt1), gbc);
    gbc.insets.top = 3;
    content.add(pw1, gbc);
    gbc.insets.top = 6;
    content.add(new JLabel(prompt2), gbc);
    gbc.insets.top = 3;
    content.add(pw2, gbc);
    gbc.insets.top = 6;
    if (extraMsgs != null) for (int ix = 0; ix < extraMsgs.length; ix++) {
      if (extraMsgs[ix] == null) continue;
      Component c = null;
      if (extraMsgs[ix] instanceof Component) {
        c = (Component)extraMsgs[ix];
      } else if (extraMsgs[ix] instanceof Icon) {
        c = new JLabel((Icon)extraMsgs[ix]);
      } else c = new JLabel(extraMsgs[ix].toString());
      content.add(c, gbc);
    }
    final Component parentComponent = findShowingAncestor(parent);
    QueuedRequest req = makeRequest(DFT_TIMEOUT, parentComponent, content, title, QUESTION_MESSAGE, true, OK_CANCEL_OPTION, null, null, null, false, pw1);
    req.setVerifier(new Verifier() {
      public boolean verify(Object selection, Object context) {
        if (selection == null) return true;
        int which = ((Number)selection).intValue();
        if (which != OK_OPTION) return true;
        char pass1[] = pw1.getPassword();
        char pass2[] = pw2.getPassword();
        boolean match = true;
        boolean blank = true;
        for (int ix = 0; ix < pass1.length; ix++) if (pass1[ix] != ' ') {
          blank = false;
          break;
        }
        if (pass1.length == pass2.length) for (int ix = 0; ix < pass1.length; ix++) {
          if (pass1[ix] == pass2[ix]) continue;
          match = false;
          break;
        } else match = false;
        for (int ix = 0; ix < pass1.length; ix++) pass1[ix] = '\u0000';
        for (int ix = 0; ix < pass2.length; ix++) pass2[ix] = '\u0000';
        if (!match) {
          try {
            if (PHANTOM_DIALOG_BUG) Thread.sleep(PHANTOM_DIALOG_DELAY);
          } catch (InterruptedException iex) { }
          JOptionPane.showMessageDialog(parentComponent, i18n.getString("ModalDialog.passwordMismatch"), title, ERROR_MESSAGE);
          try {
            if (PHANTOM_DIALOG_BUG) Thread.sleep(PHANTOM_DIALOG_DELAY);
          } catch (InterruptedException iex) { }
          return false;
        } else if (blank) {
          try {
            if (PHANTOM_DIALOG_BUG) Thread.sleep(PHANTOM_DIALOG_DELAY);
          } catch (InterruptedException iex) { }
          JOptionPane.showMessageDialog(parentComponent, i18n.getString("ModalDialog.passwordBlank"), title, ERROR_MESSAGE);
          try {
            if (PHANTOM_DIALOG_BUG) Thread.sleep(PHANTOM_DIALOG_DELAY);
          } catch (InterruptedException iex) { }
          return false;
        } else return true;
      }
    }, null);
    int which = req.queueRequestIntResult();
    if (which == OK_OPTION) return pw1.getPassword();
    return null;
  }

  /**
   * Show a modal dialog, using a custom <code>JOptionPane</code> to set
   * up the dialog's rendering and configuration.
   *
   * @param parent Component making this request (if not showing, each of
   * its parents is tested until a showing one is found). Used to set the
   * owning window in which the dialog is shown.
   * @param opt Option pane describing the dialog.
   * @param title Title of dialog.
   */
  public static void showCustomDialog(Component parent, JOptionPane opt, String title) {
    showCustomDialogTimeout(DFT_TIMEOUT, parent, opt, title, null);
  }

  /**
   * Show a modal dialog, using a custom <code>JOptionPane</code> to set
   * up the dialog's rendering and configuration.
   *
   * @param parent Component making this request (if not showing, each of
   * its parents is tested until a showing one is found). Used to set the
   * owning window in which the dialog is shown.
   * @param opt Option pane describing the dialog.
   * @param title Title of dialog.
   * @param focusComp Component, or component class, to give the initial focus to.
   */
  public static void showCustomDialog(Component parent, JOptionPane opt, String title, Object focusComp) {
    showCustomDialogTimeout(DFT_TIMEOUT, parent, opt, title, focusComp);
  }

  /**
   * Show a modal dialog, using a custom <code>JOptionPane</code> to set
   * up the dialog's rendering and configuration.
   *
   * @param timeout Timeout in seconds. If <code>-1</code> then it never times out.
   * @param parent Component making this request (if not showing, each of
   * its parents is tested until a showing one is found). Used to set the
   * owning window in which the dialog is shown.
   * @param opt Option pane describing the dialog.
   * @param title Title of dialog.
   */
  public static void showCustomDialogTimeout(int timeout, Component parent, JOptionPane opt, String title) {
    showCustomDialogTimeout(timeout, parent, opt, title, null);
  }

  /**
   * Show a modal dialog, using a custom <code>JOptionPane</code> to set
   * up the dialog's rendering and configuration.
   *
   * @param timeout Timeout in seconds. If <code>-1</code> then it never times out.
   * @param parent Component making this request (if not showing, each of
   * its parents is tested until a showing one is found). Used to set the
   * owning window in which the dialog is shown.
   * @param opt Option pane describing the dialog.
   * @param title Title of dialog.
   * @param focusComp Component, or component class, to give the initial focus to.
   */
  public static void showCustomDialogTimeout(int timeout, Component parent, JOptionPane opt, String title, Object focusComp) {
    QueuedRequest req = makeRequest(timeout, parent, title, opt, focusComp);
    req.queueRequest();
  }

  /** Core implementation. */
  private static int showDialogTimeout(int timeout, Component parent, Object msg, String title, int msgType, boolean optType, int opt, Icon icon, Object[] options, Object initVal, Object focusComp) {
    QueuedRequest req = makeRequest(timeout, parent, msg, title, msgType, optType, opt, icon, options, initVal, false, focusComp);
    return req.queueRequestIntResult();
  }

  /** Core implementation. */
  private static void showDialogAsync(int timeout, Component parent, Object msg, String title, int msgType, boolean optType, int opt, Icon icon, Object[] options, Object initVal, Object focusComp) {
    QueuedRequest req = makeRequest(timeout, parent, msg, title, msgType, optType, opt, icon, options, initVal, false, focusComp);
    req.queueRequest(false);
  }

  /** Core implementation. */
  private static Object showInputDialogTimeout(int timeout, Component parent, Object msg, String title, int msgType, boolean optType, int opt, Icon icon, Object[] options, Object initVal, Object focusComp) {
    QueuedRequest req = makeRequest(timeout, parent, msg, title, msgType, optType, opt, icon, options, initVal, true, focusComp);
    return req.queueRequest();
  }

  /** Make construction of the request. */
  private static QueuedRequest makeRequest(int timeout, Component parent, Object msg, String title, int msgType, boolean optType, int opt, Icon icon, Object[] options, Object initVal, boolean wantsInput, Object focusComp) {
    final JOptionPane opts = new JOptionPane(msg, msgType);
    opts.setWantsInput(wantsInput);
    if (optType == true) opts.setOptionType(opt);
    if (icon != null) opts.setIcon(icon);
    if (options != null) opts.setOptions(options);
    if (initVal != null) opts.setInitialSelectionValue(initVal);
    QueuedRequest req = makeRequest(timeout, parent, title, opts, focusComp);
    if (options != null) req.setOptions(options);
    return req;
  }

  /** Make construction of the request. */
  private static QueuedRequest makeRequest(final int timeout, Component parent, final String title, final JOptionPane opts, final Object focusComp) {
    if (focusComp == null || focusComp instanceof Component || focusComp instanceof Class) {
      // This is okay.
    } else throw new IllegalArgumentException("Invalid initial focus: "+focusComp);
    final Component parentComponent = findShowingAncestor(parent);
    QueuedRequest req = new QueuedRequest(false) {
      Component initFocus;
      Class initFocusClass;
      int focusWeight;
      {
        initFocus = focusComp instanceof Component ? (Component)focusComp : null;
        initFocusClass = focusComp instanceof Class ? (Class)focusComp : null;
        focusWeight = Integer.MAX_VALUE;
      }
      /** Scan the root and its children for the component to give the initial focus to. */
      final void findInitFocusComponent(Component root) {
        if (initFocusClass == null) findInitFocusComponentByWeight(root);
        else findInitFocusComponentByClass(root);
      }
      private void findInitFocusComponentByWeight(Component root) {
        int cur = getInputPriority(root);
        if (cur > focusWeight || initFocus == null) {
          initFocus = root;
          focusWeight = cur;
        }
        if (root instanceof Container) {
          Component[] list = ((Container)root).getComponents();
          for (int ix = 0; ix < list.length; ix++) findInitFocusComponentByWeight(list[ix]);
        }
      }
      private void findInitFocusComponentByClass(Component root) {
        if (initFocusClass.isInstance(root)) {
          initFocus = root;
          focusWeight = Integer.MAX_VALUE;
          return;
        }
        if (root instanceof Container) {
          Component[] list = ((Container)root).getComponents();
          for (int ix = 0; ix < list.length; ix++) {
            findInitFocusComponentByClass(list[ix]);
            if (initFocus != null && focusWeight == Integer.MAX_VALUE) return;
          }
        }
      }
      /** {@inheritDoc} */
      public void run() {
        final JDialog dlg = opts.createDialog(parentComponent, title);
        dlg.addWindowListener(new WindowAdapter() {
          volatile LightweightTimer watchdog = null;
          LightweightTimer revealer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable() {
            public void run() {
              int tmp = revealLockID;
              if (tmp != 0) {
                revealLockID = 0;
                releaseRevealLock(tmp);
              }
            }
          });
          volatile boolean gotFocus = false;
          LightweightTimer focusizer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable() {
            public void run() {
              if (gotFocus) return;
              gotFocus = true;
              if (initFocus == null) findInitFocusComponent(opts);
              if (initFocus != null) initFocus.requestFocus();
              else opts.selectInitialValue();
            }
          });
          public void windowActivated(WindowEvent we) {
            if (!gotFocus && focusizer != null) Debug.swingInvokeLater(new Runnable() {
              public void run() {
                if (focusizer != null) {
                  int delay = 1 * 133;
                  focusizer.scheduleIn(delay);
                }
              }
            });
          }
          public void windowOpened(WindowEvent we) {
            Debug.swingInvokeLater(new Runnable() {
              public void run() {
                int delay = 1 * REVEAL_LOCK_RELEASE_DELAY;
                revealer.scheduleIn(delay);
              }
            });
            if (timeout > 0 && watchdog == null) {
              watchdog = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable() {
                public void run() {
                  watchdog = null;
                  if (dlg.isVisible()) dlg.setVisible(false);
                }
              });
              watchdog.scheduleIn(timeout * 1000);
            }
          }
          public void windowClosed(WindowEvent we) {
            if (watchdog != null) {
              watchdog.cancel();
              watchdog = null;
            }
          }
        });
        positionWindow(dlg, parentComponent);
        boolean invalid = false;
        do {
          revealLockID = acquireRevealLock();
          try {
            dlg.show();
          } finally {
            int tmp = revealLockID;
            if (tmp != 0) {
              revealLockID = 0;
              releaseRevealLock(tmp);
            }
          }
          if (opts.getWantsInput()) result = opts.getInputValue();
          else result = opts.getValue();
          if (verifier != null) invalid = !verifier.verify(result, verifierContext);
        } while(invalid);
        dlg.dispose();
      }
    };
    return req;
  }

  /** Determine an overall "weight" to give a component based on its input type. */
  static int getInputPriority(Component c) {
    if (!c.isVisible()) return -2;
    else if (!c.isEnabled()) return -1;
    else if (c instanceof JLabel) return 1;
    else if (c instanceof JToggleButton) return 4;
    else if (c instanceof AbstractButton) return 3;
    else if (c instanceof JList) return 5;
    else if (c instanceof JTree) return 5;
    else if (c instanceof JSlider) return 6;
    else if (c instanceof JComboBox) {
      JComboBox cbox = (JComboBox)c;
      if (cbox.isEditable()) return 8;
      else return 7;
    } else if (c instanceof JTextComponent) {
      JTextComponent text = (JTextComponent)c;
      if (text.isEditable()) return 10;
      else return 2;
    } else return 0;
  }

  /** Internal class for holding information about action(s) that need to be performed. */
  abstract static class QueuedRequest implements Runnable {
    private volatile boolean done = false;
    private Object[] optionSet = null;
    protected volatile Object result = null;
    private final boolean doOnSwing;
    private final Thread requestor = Thread.currentThread();
    private final String trace = Debug.getStackTrace(new RuntimeException());
    protected Verifier verifier = null;
    protected Object verifierContext = null;
    protected int revealLockID = 0;

    public QueuedRequest() {
      doOnSwing = true;
    }
    public QueuedRequest(boolean useSwingThread) {
      doOnSwing = useSwingThread;
    }
    public void setOptions(Object[] options) {
      optionSet = options;
    }
    public void setVerifier(Verifier vfr, Object context) {
      verifier = vfr;
      verifierContext = context;
    }
    public boolean isSwinger() {
      return doOnSwing;
    }
    public Object getResult() {
      return result;
    }
    public Thread getRequestor() {
      return requestor;
    }
    public void markDone() {
      done = true;
    }
    public boolean isDone() {
      return done;
    }
    public abstract void run();
    public String toString() {
      return "ModalDialog.QueuedRequest on behalf of "+requestor+":\n"+trace;
    }
    public Object queueRequest() { return queueRequest(true); }
    public Object queueRequest(boolean waitFlag) {
      if (waitFlag && SwingUtilities.isEventDispatchThread()) {
        if (GUIDebug.DIALOG_THREAD.show()) {
          Debug.message(this, "queueRequest", "WARNING: queued from Swing thread w/wait");
          Thread.dumpStack();
        }
        try {
          try {
            if (PHANTOM_DIALOG_BUG) Thread.sleep(PHANTOM_DIALOG_DELAY);
          } catch (InterruptedException iex) { }
          run();
          try {
            if (PHANTOM_DIALOG_BUG) Thread.sleep(PHANTOM_DIALOG_DELAY);
          } catch (InterruptedException iex) { }
        } catch (Throwable t) {
          Debug.exception(this, "queueRequest", t, true, toString());
        } finally {
          markDone();
        }
        return result;
      }
      Debug.lockEnter(this, "queueRequest", "New Request", this);
      try {
        synchronized(this) {
          queue.addLast(this);
          while (waitFlag && isDone() == false) {
            try {
              this.wait(1500);
            } catch (InterruptedException iex) { }
          }
        }
      } finally {
        Debug.lockLeave(this, "queueRequest", "New Request", this);
      }
      return waitFlag ? result : null;
    }
    public int queueRequestIntResult() {
      queueRequest();
      if (result == null || result == UNINITIALIZED_VALUE) return CLOSED_OPTION;
      if (optionSet != null) {
        for (int ix = 0; ix < optionSet.length; ix++) {
          if (result == optionSet[ix]) return ix;
        }
        return CLOSED_OPTION;
      } else if (result instanceof Number) return ((Number)result).intValue();
      else try {
        return Integer.parseInt(result.toString().trim());
      } catch (Throwable t) {
        Debug.message(this, "queueRequestIntResult", "Invalid selection type: "+result.getClass()+" ("+result+")");
        return CLOSED_OPTION;
      }
    }
  }

  /** List of requests for the handler system. */
  private static class RequestList extends LinkedList {
    public void addLast(QueuedRequest req) {
      Debug.lockEnter(this, "addLast", "Request Queue", this);
      try {
        synchronized(this) {
          super.addLast(req);
          if (size() == 1) this.notify();
        }
      } finally {
        Debug.lockLeave(this, "addLast", "Request Queue", this);
      }
    }
    public QueuedRequest getNextEntry() {
      QueuedRequest result = null;
      Debug.lockEnter(this, "getFirst", "Request Queue", this);
      try {
        synchronized(this) {
          while (isEmpty()) {
            try {
              this.wait(440);
            } catch (InterruptedException iex) { }
          }
          result = (QueuedRequest)super.getFirst();
          super.remove(result);
        }
      } finally {
        Debug.lockLeave(this, "getFirst", "Request Queue", this);
      }
      return result;
    }
  }

  /** Thread that processes the queued requests in turn. */
  private static class ProcessorThread extends WorkerThread {
    public ProcessorThread() {
      super("ModalDialog Request Processor", Thread.NORM_PRIORITY+1);
      setDaemon(true);
      start();
    }
    public void run() {
      while (!isInterrupted()) {
        QueuedRequest req = null;
        try {
          req = queue.getNextEntry();
          if (req == null) continue;
          Debug.lockEnter(this, "run", "Current Request", req);
          try {
            synchronized(req) {
              try {
                if (req.isSwinger()) Debug.swingInvokeAndWait(req);
                else req.run();
              } catch (Throwable t) {
                Debug.exception(this, "run", t, true, req.toString());
              } finally {
                if (PHANTOM_DIALOG_BUG) try {
                  Thread.sleep(PHANTOM_DIALOG_DELAY);
                } catch (InterruptedException iex) {
                  return;
                }
                req.markDone();
                req.notify();
              }
            }
          } finally {
            Debug.lockLeave(this, "run", "Current Request", req);
          }
        } catch (Throwable t) {
          Debug.exception(this, "run", t, true, req.toString());
        }
      }
    }
  }

  /** Interface for verifier ("validator") requests. */
  interface Verifier {
    /**
     * Return the result of a verification.
     *
     * @param result The result(s) to be verified.
     * @param context Context information.
     * @return Verification result: <code>true</code> means OK.
     */
    public boolean verify(Object result, Object context);
  }

  public static Component findShowingAncestor(Component cmp) {
    return findShowingAncestor(cmp, Compatibility.getDesktopBounds());
  }

  private static Component findShowingAncestor(Component cmp, Rectangle desktopBnds) {
    for (Component c = cmp; c != null; c = c.getParent()) {
      if (!checkShowing(c, desktopBnds)) continue;
      return c;
    }
    return null;
  }

  private static boolean checkShowing(Component c, Rectangle desktopBnds) {
    if (c == null) return false;
    if (!c.isShowing()) return false;
    Window w = c instanceof Window ? (Window)c : SwingUtilities.windowForComponent(c);
    if (w == null) return false;
    if (!w.isShowing()) return false;
    if (w instanceof Frame) {
      int fs = Compatibility.getFrameState((Frame)w);
      if (fs == Frame.ICONIFIED) return false;
    }
    // A component whose screen location cannot be determined, or that lies
    // outside the desktop, is treated as not showing.
    Point pos = null;
    try {
      pos = c.getLocationOnScreen();
    } catch (Throwable t) {
      pos = null;
    }
    if (pos == null) return false;
    Rectangle bnds = c.getBounds();
    bnds.setLocation(pos);
    if (!bnds.intersects(desktopBnds)) return false;
    else return true;
  }

  /**
   * Queue an action to be run in turn with the queued modal dialog requests.
   *
   * @param action Action to queue. Cannot be <code>null</code>.
   * @param waitFlag Return only when the action is complete.
   */
  public static void queueAction(final Runnable action, boolean waitFlag) {
    QueuedRequest req = new QueuedRequest(false) {
      public void run() {
        action.run();
      }
    };
    req.queueRequest(waitFlag);
  }

  /**
   * Positions the window so that it is centred on its owner (or the screen)
   * and kept within the desktop bounds.
   *
   * @param w Window to reposition. If <code>null</code>, nothing is done.
   * @param owner Parent/owner component; may be <code>null</code>.
   */
  public static void positionWindow(Window w, Component owner) {
    if (w == null) return;
    Rectangle centreOn = new Rectangle();
    Rectangle bounds = w.getBounds();
    Rectangle screen = Compatibility.getDesktopBounds();
    boolean found = false;
    Component c = findShowingAncestor(owner, screen);
    if (c == null) {
      centreOn.setLocation(0, 0);
      centreOn.setSize(Toolkit.getDefaultToolkit().getScreenSize());
    } else {
      centreOn.setBounds(c.getBounds());
      centreOn.setLocation(c.getLocationOnScreen());
    }
    int x, y;
    // Centre dialog window on parent.
    x = centreOn.x + (centreOn.width - bounds.width) / 2;
    y = centreOn.y + (centreOn.height - bounds.height) / 2;
    // Fix pushing off-screen: first to right/bottom then to left/top.
    if (x + bounds.width > screen.x + screen.width) x = screen.x + screen.width - bounds.width;
    if (x < screen.x) x = screen.x;
    if (y + bounds.height > screen.y + screen.height) y = screen.y + screen.height - bounds.height;
    if (y < screen.y) y = screen.y;
    // Reset the position and try to reset the size.
    bounds.setLocation(x, y);
    if (bounds.x + bounds.width > screen.x + screen.width) bounds.width = screen.x + screen.width - bounds.x;
    if (bounds.y + bounds.height > screen.y + screen.height) bounds.height = screen.y + screen.height - bounds.y;
    w.setBounds(bounds);
  }
}
