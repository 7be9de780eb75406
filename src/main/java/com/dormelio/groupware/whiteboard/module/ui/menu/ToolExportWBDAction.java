/*
 * Exports the screen's selected tools to a user-chosen file. actionPerformed gets the target, then
 * hands FileUtils.saveThisFile an anonymous WBDSaveProcessor whose saveProcessor and endOperation
 * call back into this action. saveProcessor writes a one-screen array and records any failure in
 * fileSaveError. endOperation reaches the writer only while jdom is set, between its creation and
 * the end of saveProcessor.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.groupware.whiteboard.module.WBDSaveProcessor;
import com.dormelio.groupware.whiteboard.module.WhiteboardWBDFileFilter;
import com.dormelio.groupware.whiteboard.module.ui.FileChoice;
import com.dormelio.groupware.whiteboard.xml.WhiteboardDataFile;
import com.dormelio.gui.ModalDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;

/**
* This action exports the selected tools of a screen to a WBD file.
*/
public class ToolExportWBDAction extends WBAbstractAction
{
   ScreenModel screen; // the screen holding the selected tools
   File fileToSave;
   /**
    * Cleared before each save and set by saveProcessor on failure; actionPerformed reads it once
    * saveThisFile returns.
    */
   boolean fileSaveError;
   WhiteboardDataFile jdom = null;

// ========================================================================
// ToolExportWBDAction constructor
   public ToolExportWBDAction(WhiteboardContext context,
      Object housing, ScreenModel screen)
   {
      super(context, housing, "ToolExportWBDAction");
      this.screen = screen;

      // disable behavior
      setEnabled( !screen.getSelectedToolList().isEmpty() && screen.canSave() );
   }


// ========================================================================
// actionPerformed
   public void actionPerformed( ActionEvent e )
   {
      FileChoice choice = FileUtils.getSaveFile(context, context.fileToSave,
            new AbstractWBFileFilter[]{new WhiteboardWBDFileFilter()});
      // A null file ends the action without saving anything.
      fileToSave = choice.getFile();

      if (fileToSave != null ) {
         // The file save runs this action's own saveProcessor (the selected tools only).
         fileSaveError = false;
         WBDSaveProcessor saveProcessor =
            new WBDSaveProcessor(context) {
               public void saveProcessor(ProgressUpdate progress) { ToolExportWBDAction.this.saveProcessor(progress); }
               public void endOperation() { ToolExportWBDAction.this.endOperation(); }
            };

         FileUtils.saveThisFile( context, fileToSave.getPath(), saveProcessor );
         // context.fileToSave seeds the next getSaveFile call, so the remembered location moves
         // only after an export with no recorded error.
         if (!fileSaveError)
            context.fileToSave = fileToSave;
      }
   }


// ========================================================================
// saveProcessor
   /** This method processes the proxyScreens so we can save only selected tools.
   */
   public void saveProcessor(ProgressUpdate progress)
   {
      ScreenModel proxyScreens[] = new ScreenModel[1];
      // writeData takes an array of screens; its single entry is the proxy built from the
      // selection, so only the selected tools are written.
      proxyScreens[0] = screen.proxySelectedTools();

      try {
         jdom = new WhiteboardDataFile(context);
         jdom.writeData(fileToSave, proxyScreens, progress);
      } catch ( Exception e ) {
         // The error dialog is parented on the progress object when it is a component, otherwise
         // on the application frame.
         Component comp = (progress instanceof Component)
            ? (Component) progress
            : context.getBean().getAppFrame();
         ModalDialog.showMessageDialog ( comp,
            i18n.getString( "ToolExportWBDAction.error" ),
            i18n.getString( "ToolExportWBDAction.errorTitle" ),
            JOptionPane.ERROR_MESSAGE );
         fileSaveError = true;
      }
      // Cleared on both the success and failure paths, so a later endOperation call no longer
      // reaches a finished writer.
      jdom = null;
   }


// ========================================================================
// endOperation
   public void endOperation()
   {
      if (jdom != null)
         jdom.endOperation();
   }

}
