/*
 * Builds and shows the filter key manager dialog: the bean's filter keys are cloned into a working
 * set that the panel edits, with add and edit actions run on a private serializer thread. After
 * the dialog returns, the thread is stopped; if the dialog was not cancelled, the checkbox state
 * and a new collection built from the working set replace the bean's settings, and on cancel the
 * bean is left unchanged.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.KeyManagerPanel;
import com.dormelio.util.IntKeyedCollection;
import com.dormelio.util.SerializerThread;
import java.util.ArrayList;
import java.util.Iterator;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/** Show UI for managing "forward" keystrokes */
class ManageFilterKeysAction implements Runnable
{
  final ManageFilterKeysListener listener;

  ManageFilterKeysAction(ManageFilterKeysListener owner)
  {
    this.listener = owner;
  }

  public void run()
  {
    SerializerThread managerThread = new SerializerThread();
    // Holds the clone() results rather than the bean's own keys, so edits reach the bean only
    // through the OK path below.
    ArrayList workingSet =
      new ArrayList(listener.bean.filterKeystrokes.size());

    // Scope of managerThread depends on the following
    managerThread.setDaemon(true);
    managerThread.setIdleTime(120);

    for (Iterator it = listener.bean.filterKeystrokes.iterator(); it.hasNext();)
      workingSet.add(((AppShareBean.FilterKey)it.next()).clone());

    KeyManagerPanel keyManager;

    // The panel shares this list and thread with AddFilterKeyAction and EditFilterKeyAction.
    keyManager = new FilterKeyManagerPanel(this, workingSet, managerThread);
    keyManager.setListData(workingSet);

    JCheckBox enabledBtn =
      new JCheckBox(
        listener.bean.i18n.getString("AppShareBean.FilterKey.enabledBtn"));
    enabledBtn.setToolTipText(listener.bean.i18n.getString(
        "AppShareBean.FilterKey.enabledBtnTip"));
    enabledBtn.setSelected(listener.bean.hostFilterEnabled);

    JTextArea exposition =
      new JTextArea(
        listener.bean.i18n.getString("AppShareBean.FilterKey.expositoryText"));

    // Styled to read like a label: label font, word wrapping, not editable, no highlighter, and a
    // null background so the parent's colour shows through.
    exposition.setFont(UIManager.getFont("Label.font"));
    exposition.setLineWrap(true);
    exposition.setWrapStyleWord(true);
    exposition.setEditable(false);
    exposition.setHighlighter(null);
    exposition.setBackground(null);

    JPanel content = new JPanel(new BorderLayout(0, 6));

    content.add(exposition, BorderLayout.NORTH);
    content.add(keyManager, BorderLayout.CENTER);
    content.add(enabledBtn, BorderLayout.SOUTH);

    String title =
      listener.bean.i18n.getString("AppShareBean.FilterKey.manageTitle");
    EasyDialog d = new EasyDialog(((ApplicationBean)listener.bean).getAppFrame(),
        title);

    d.setContent(content);
    d.addActionButton(d.makeButton(EasyDialog.OK), true);
    d.addCancelButton(d.makeButton(EasyDialog.CANCEL));

    d.setInitialFocus(keyManager.getPrimaryComponent());

    d.show();

    // Dialog is closed; stop the key editing thread
    managerThread.stop();

    // Cancelling discards both the checkbox change and all working set edits.
    if (d.wasCanceled())
      return;

    listener.bean.hostFilterEnabled = enabledBtn.isSelected();

    // A new collection replaces the bean's field instead of changing the existing one.
    IntKeyedCollection neoFilter = new IntKeyedCollection(workingSet.size());
    neoFilter.addAll(workingSet);
    listener.bean.filterKeystrokes = neoFilter;
  }
}
