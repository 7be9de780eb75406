/*
 * Exports chosen whiteboard screens to a PDF file. Unless paths were preset, the screens are
 * picked first through a dialog that preselects the current screen group. A save dialog offering
 * only the PDF filter then asks for the target. The ordered paths and depth go to a
 * PDFSaveProcessor, and a successful save records the path without its suffix in
 * context.fileToSave.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.groupware.whiteboard.module.PDFSaveProcessor;
import com.dormelio.groupware.whiteboard.module.WhiteboardPDFFileFilter;
import com.dormelio.groupware.whiteboard.module.ui.FileChoice;
import com.dormelio.gui.ModalDialog;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.tree.TreePath;

public class NavExportPDFAction extends WBAbstractAction
{
	TreePath[]             paths;
	TreePath[]             pathsToProcess;
	int                    depth;
	/**
	 * Per-run depth handed to the processor; it may be Integer.MAX_VALUE while the depth field
	 * keeps its earlier value.
	 */
	int			selectedDepth;
	File                   fileToSave;
	/**
	 * Created on first use and kept for later exports.
	 */
	PathSelectionDialog    selectionDialog = null;

	public NavExportPDFAction(WhiteboardContext context, Object bean, TreePath[] paths, int depth)
	{
		super(context, bean, "NavExportPDFAction");
		this.depth = depth;
		setPaths(paths);
	}

	public void setPaths(TreePath[] paths)
	{
		this.paths = paths;
	}

	public void actionPerformed(ActionEvent e)
	{
		pathsToProcess = paths;
		selectedDepth = depth;
		if (selectionDialog == null)
		{
			selectionDialog = new PathSelectionDialog(context, PathSelectionDialog.CURRENT_GROUP, true, true, true);
		}
		// Preset paths skip the dialog.
		if (pathsToProcess == null || pathsToProcess.length == 0)
		{
			selectionDialog.setDepthNeeded(false);
			selectionDialog.setVisible(pathsToProcess, depth);

			if (selectionDialog.isCancelled())
			{
				return;
			}

			pathsToProcess = selectionDialog.getPaths();
			selectedDepth = selectionDialog.getDepth();
			// Only depths below Integer.MAX_VALUE become the default shown next time.
			if (selectedDepth < Integer.MAX_VALUE)
			{
				depth = selectedDepth;
			}
		}
		if (pathsToProcess == null || pathsToProcess.length == 0)
		{
			ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, 
					context.getBean().getAppFrame(), 
					i18n.getString("ExportActions.noPaths"), 
					i18n.getString("ExportActions.noPathsTitle"), 
					ModalDialog.ERROR_MESSAGE);
		}
		else
		{
			AbstractWBFileFilter filter = new WhiteboardPDFFileFilter();			
			FileChoice chooser = FileUtils.getSaveFile(context, context.fileToSave, 
					new AbstractWBFileFilter[] {filter});
			fileToSave = chooser.getFile();
			// With no file chosen, nothing is written and context.fileToSave is left unchanged.
			if (fileToSave != null)
			{
				pathsToProcess = ActionUtilities.orderPaths(pathsToProcess, context);
				PDFSaveProcessor saveProcessor = new PDFSaveProcessor(context);
				saveProcessor.setPathsToProcess(pathsToProcess);
				saveProcessor.setDepth(selectedDepth);
				saveProcessor.setFileToSave(fileToSave);
				FileUtils.saveThisFile(context, fileToSave.getPath(), saveProcessor);
				// Same trimming as in the image export: a 20-character path with a 3-character
				// suffix keeps its first 16 characters.
				if(!saveProcessor.getFileSaveError())
				{
					// Remember the chosen path without its suffix
					context.fileToSave = new File(fileToSave.getPath().substring(0, 
							fileToSave.getPath().length() - filter.getSuffix().length() - 1));
				}
			}
		}
	}
}
