/*
 * Writes the selected screens to the WBD format through a WhiteboardDataFile. On failure it shows
 * a modal dialog and sets fileSaveError. The writer is kept in a volatile field while writeData
 * runs, so endOperation can pass an end request to it.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WhiteboardDataFile;
import com.dormelio.gui.ModalDialog;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * The SaveProcessor for the WBD format.
 */
public class WBDSaveProcessor extends SaveProcessor
{
  /**
   * Non-null only while saveProcessor is writing; it is reset to null afterwards, whether the
   * write succeeded or failed.
   */
  volatile WhiteboardDataFile jdom = null;

  public WBDSaveProcessor(WhiteboardContext context)
  {
    super(context);
  }

  public void saveProcessor(ProgressUpdate progress)
  {
    try
    {
      fileSaveError = false;
      jdom = new WhiteboardDataFile(context);
      jdom.writeData(fileToSave, screensToProcess, progress);
    }
    catch (Exception e)
    {
      // The dialog's parent is the progress object when it is a Component, otherwise the
      // application frame.
      Component comp = (progress instanceof Component) ? (Component)progress : context.getBean().getAppFrame();
      ModalDialog.showMessageDialog(comp, i18n.getString("WBDSaveProcessor.error", e.getMessage()),
          i18n.getString("WBDSaveProcessor.errorTitle"), JOptionPane.OK_OPTION);

      fileSaveError = true;
    }
    jdom = null;
  }

  public void endOperation()
  {
    // The field is read once into a local, so a reset to null between the check and the call
    // cannot cause a NullPointerException.
    WhiteboardDataFile current = jdom;
    if (current != null)
    {
      current.endOperation();
    }
  }
}
