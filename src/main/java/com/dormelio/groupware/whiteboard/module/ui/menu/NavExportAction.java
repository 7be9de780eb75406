/*
 * Exports chosen whiteboard screens to a file in one of four formats, picked in the save dialog.
 * actionPerformed first asks for the target file. When no paths were preset, it then lets the user
 * pick screens in a path selection dialog. It orders the paths, builds a save processor that
 * matches the chosen filter and hands it to FileUtils.saveThisFile. The board's proprietary flag
 * is checked before the file dialog, after it, after path selection and right before saving, and a
 * positive check stops the export. A successful save stores the file in context.fileToSave, which
 * the next export passes to getSaveFile.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.groupware.whiteboard.module.ImageSaveProcessor;
import com.dormelio.groupware.whiteboard.module.PDFSaveProcessor;
import com.dormelio.groupware.whiteboard.module.SaveProcessor;
import com.dormelio.groupware.whiteboard.module.WBDSaveProcessor;
import com.dormelio.groupware.whiteboard.module.WhiteboardPDFFileFilter;
import com.dormelio.groupware.whiteboard.module.WhiteboardPNGFileFilter;
import com.dormelio.groupware.whiteboard.module.WhiteboardWBDFileFilter;
import com.dormelio.groupware.whiteboard.module.WhiteboardWBPFileFilter;
import com.dormelio.groupware.whiteboard.module.ui.FileChoice;
import com.dormelio.gui.ModalDialog;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.tree.TreePath;

public class NavExportAction extends WBAbstractAction
{
       /**
        * Paths preset by the caller through setPaths; null or empty means the user is asked to
        * choose.
        */
       TreePath[] paths;
       /**
        * Paths for the current run: either the preset ones or those chosen in the dialog, later
        * reordered.
        */
       TreePath[] pathsToProcess;
       /**
        * Default depth handed to the selection dialog; each depth the user picks below
        * Integer.MAX_VALUE replaces it.
        */
       int depth;
       /**
        * Depth passed to the save processor for the current run; it can be Integer.MAX_VALUE even
        * though depth is not updated to that value.
        */
       int selectedDepth;
       File fileToSave;
       /**
        * Cached dialog, built again only when the needed mode differs from selectionDialogMode.
        */
       PathSelectionDialog selectionDialog = null;
       private int selectionDialogMode;
       /**
        * The processor is chosen by comparing the chooser's filter with these instances by
        * identity.
        */
       AbstractWBFileFilter wbFilter = new WhiteboardWBDFileFilter();
       AbstractWBFileFilter wpFilter = new WhiteboardWBPFileFilter();
       AbstractWBFileFilter pdfFilter = new WhiteboardPDFFileFilter();
       AbstractWBFileFilter imgFilter = new WhiteboardPNGFileFilter();
       /**
        * Filters offered by the save dialog, in this order.
        */
       AbstractWBFileFilter[] filters = {wbFilter, wpFilter, pdfFilter, imgFilter};

       public NavExportAction(WhiteboardContext context, Object bean, TreePath[] paths, int depth)
       {
               super(context, bean, "NavExportAction");
               this.depth = depth;
               setPaths(paths);
       }
       /**
        * Only stores the paths; they take effect on the next actionPerformed.
        */
       public void setPaths(TreePath[] paths)
       {
               this.paths = paths;
       }
       public void actionPerformed(ActionEvent e)
       {
               SaveProcessor saveProcessor = null;
               // A proprietary board gets an information message instead of a save dialog.
               if(context.getController().isProprietary())
               {
                       ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, 
                                       context.getBean().getAppFrame(), 
                                       i18n.getString("NavExportAction.proprietarySave"), 
                                       i18n.getString("NavExportAction.proprietarySaveTitle"), 
                                       ModalDialog.INFORMATION_MESSAGE);
                       return;
               }
               // The previously saved file is passed in as the chooser's starting point.
               FileChoice chooser = FileUtils.getSaveFile(context, context.fileToSave, filters);
               // A null chooser or a missing file means no target was given, and nothing happens.
               if(chooser != null && chooser.getFile() != null)
               {
                       // Cancel if the board has become proprietary
                       if (context.getController().isProprietary())
                       {
                               return;
                       }
                       // The dialog preselects the current screen for PNG, else the current screen group.
                       int mode = PathSelectionDialog.CURRENT_GROUP;
                       if (chooser.getFilter() instanceof WhiteboardPNGFileFilter)
                       {
                               mode = PathSelectionDialog.CURRENT_SCREEN;
                       }
                       pathsToProcess = paths;
                       selectedDepth = depth;
                       // A new dialog is built on first use or when the mode switches between the
                       // PNG mode and the group mode; otherwise the earlier dialog is reused.
                       if(selectionDialog == null || selectionDialogMode != mode)
                       {
                              selectionDialog = new PathSelectionDialog(context, mode, true, true, true);
                              selectionDialogMode = mode;
                       }
                       // Preset paths skip the dialog and go straight to the save.
                       if(pathsToProcess == null || pathsToProcess.length == 0)
                       {
                               selectionDialog.setDepthNeeded(false);
                               selectionDialog.setVisible(pathsToProcess, depth);
                               
                               if (selectionDialog.isCancelled())
                               {
                                       return;
                               }
                               
                               pathsToProcess = selectionDialog.getPaths();
                               selectedDepth = selectionDialog.getDepth();
                               // A depth of Integer.MAX_VALUE applies to this export but does not
                               // become the next default; any smaller depth does.
                               if(selectedDepth < Integer.MAX_VALUE)
                               {
                                       depth = selectedDepth;
                               }
                       }
                       // Also reached when the dialog returns no paths.
                       if(pathsToProcess == null || pathsToProcess.length == 0)
                       {
                              ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, 
                                        context.getBean().getAppFrame(), 
                                        i18n.getString("ExportActions.noPaths"), 
                                        i18n.getString("ExportActions.noPathsTitle"), 
                                        ModalDialog.ERROR_MESSAGE);
                       }
                       else
                       {
                               // Cancel if the board has become proprietary while the selection dialog was open
                               if (context.getController().isProprietary())
                               {
                                       return;
                               }
                               fileToSave = chooser.getFile();
                               if(fileToSave != null)
                               {
                                       // Paths are put in ActionUtilities.orderPaths order before
                                       // the processor sees them.
                                       pathsToProcess = ActionUtilities.orderPaths(pathsToProcess, context);

                                       // Both wbFilter and wpFilter produce a WBDSaveProcessor;
                                       // pdfFilter and imgFilter get a PDFSaveProcessor and an
                                       // ImageSaveProcessor.
                                       if(chooser.getFilter() == wbFilter)
                                       {
                                               saveProcessor = new WBDSaveProcessor(context);
                                       }
                                       else if(chooser.getFilter() == wpFilter)
                                       {
                                               saveProcessor = new WBDSaveProcessor(context);
                                       }
                                       if (chooser.getFilter() == pdfFilter)
                                       {
                                               saveProcessor = new PDFSaveProcessor(context);
                                       }
                                       else if(chooser.getFilter() == imgFilter)
                                       {
                                               saveProcessor = new ImageSaveProcessor(context);
                                       }
                                       // Before saving, the processor receives the ordered paths,
                                       // this run's depth and the target file.
                                       saveProcessor.setPathsToProcess(pathsToProcess);
                                       saveProcessor.setDepth(selectedDepth);
                                       saveProcessor.setFileToSave(fileToSave);
                                       // Check once more before saving the file
                                       if (!context.getController().isProprietary())
                                       {
                                               FileUtils.saveThisFile(context, fileToSave.getPath(), saveProcessor);
                                               // context.fileToSave changes only when the processor
                                               // reports no save error, so a failed save keeps the
                                               // earlier default.
                                               if (!saveProcessor.getFileSaveError())
                                               {
                                                       context.fileToSave = fileToSave;
                                               }
                                       }
                               }
                       }
               }
       }
}
