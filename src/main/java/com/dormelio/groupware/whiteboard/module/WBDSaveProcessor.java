/*
 * Writes the screens selected by the base SaveProcessor to fileToSave through a
 * WhiteboardDataFile, and on failure shows an error dialog and sets fileSaveError. The file object
 * stays in a volatile field while writing, so endOperation can forward the end signal to the write
 * in progress.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WhiteboardDataFile;
import com.dormelio.gui.ModalDialog;

import java.awt.Component;

import javax.swing.JOptionPane;

public class WBDSaveProcessor
    extends SaveProcessor {

  /**
   * Non-null only while saveProcessor is writing; volatile so that endOperation sees the current
   * value.
   */
  volatile WhiteboardDataFile jdom = null;


  /**
   * Create a WBD save processor.
   *
   * @param context  the WhiteboardContext.
   */
  public WBDSaveProcessor(WhiteboardContext context) {
    super(context);
  }

  /**
   * Save the WBD file.
   *
   * @param progress  the progress monitor.
   */
  public void saveProcessor(ProgressUpdate progress) {
    try {
      // Reset before each save so that an earlier failure does not carry over.
      fileSaveError = false;
      jdom = new WhiteboardDataFile(context);
      jdom.writeData(fileToSave, screensToProcess, progress);
    } catch (Exception e) {
      // The dialog uses the progress window as its parent when that window is a Component, and the
      // application frame otherwise.
      Component comp =
        (progress instanceof Component) ? (Component) progress
        : context.getBean().getAppFrame();
      ModalDialog.showMessageDialog
          (comp,
           i18n.getString("WBDSaveProcessor.error",
                          e.getMessage()),
           i18n.getString("WBDSaveProcessor.errorTitle"),
           JOptionPane.ERROR_MESSAGE);
      fileSaveError = true;
    }
    jdom = null;
  }

  /**
   * Signal that this operation is ended.
   */
  public void endOperation() {
    // Reads the field once into a local, so it cannot become null between the check and the call.
    WhiteboardDataFile current = jdom;
    if (current != null) {
      current.endOperation();
    }
  }
}
