/*
 * Saves selected whiteboard screens to a file the user picks. Preset tree paths are used when
 * given; otherwise a selection dialog supplies the paths and depth. A save dialog then offers the
 * two whiteboard file filters, and a WBDSaveProcessor writes the ordered paths. After a successful
 * save, the chosen name without its filter suffix is kept in the context as the starting point for
 * the next save dialog.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.groupware.whiteboard.module.WBDSaveProcessor;
import com.dormelio.groupware.whiteboard.module.WhiteboardWBDFileFilter;
import com.dormelio.groupware.whiteboard.module.WhiteboardWBPFileFilter;
import com.dormelio.groupware.whiteboard.module.ui.FileChoice;
import com.dormelio.gui.ModalDialog;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

public class NavExportWBDAction
	extends WBAbstractAction
{
	TreePath[] paths;
	TreePath[] pathsToProcess;
	int depth;
	int selectedDepth;
	File fileToSave;
	PathSelectionDialog selectionDialog = null;

	public NavExportWBDAction(WhiteboardContext context, Object housing,
		TreePath[] paths, int depth)
	{
		super(context, housing, "NavExportWBDAction");
		this.depth = depth;
		setPaths(paths);
	}

	public void setPaths(TreePath[] paths)
	{
		this.paths = paths;
	}

	public void actionPerformed(ActionEvent ae)
	{
		// Start from the presets on every run; paths picked in the dialog are not kept, so an
		// empty preset brings the dialog back next time.
		pathsToProcess = paths;
		selectedDepth = depth;
		if (selectionDialog == null)
			selectionDialog = new PathSelectionDialog(context,
					PathSelectionDialog.CURRENT_GROUP, true, true, true);
		if (pathsToProcess == null || pathsToProcess.length == 0)
		{
			selectionDialog.setDepthNeeded(false);
			selectionDialog.setVisible(pathsToProcess, depth);
			if (selectionDialog.isCancelled())
				return;
			pathsToProcess = selectionDialog.getPaths();
			selectedDepth = selectionDialog.getDepth();
			// A depth of Integer.MAX_VALUE is still passed to the processor but does not replace
			// the default offered next time.
			if (selectedDepth < Integer.MAX_VALUE)
				depth = selectedDepth;
		}
		if ((pathsToProcess == null) || (pathsToProcess.length == 0))
		{
			ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, context.getBean()
				.getAppFrame(),
				i18n.getString("ExportActions.noPaths"),
				i18n.getString("ExportActions.noPathsTitle"),
				JOptionPane.ERROR_MESSAGE);
			return;
			}
		AbstractWBFileFilter pFilter = new WhiteboardWBPFileFilter();
		AbstractWBFileFilter dFilter = new WhiteboardWBDFileFilter();
		// The save dialog starts from the file last remembered in the context.
		FileChoice choice = FileUtils.getSaveFile(
			context, context.fileToSave, new AbstractWBFileFilter[]
			{ dFilter, pFilter });
		fileToSave = choice.getFile();
		// With a null file, nothing is ordered or written.
		if (fileToSave != null)
		{
			pathsToProcess = ActionUtilities.orderPaths(pathsToProcess, context);
			WBDSaveProcessor saveProcessor = new WBDSaveProcessor(context);
			saveProcessor.setPathsToProcess(pathsToProcess);
			saveProcessor.setDepth(selectedDepth);
			saveProcessor.setFileToSave(fileToSave);
			// The processor's error flag then decides whether the name is remembered, with the
			// suffix and one separator character cut off; for example "plan.wbd" with suffix "wbd"
			// keeps 8 - 3 - 1 = 5 characters, "plan".
			FileUtils.saveThisFile(context,
				fileToSave.getPath(), saveProcessor);
			// Remember the saved file name without its filter suffix.
			if (!saveProcessor.getFileSaveError())
				context.fileToSave = new File(fileToSave.getPath()
					.substring(0, fileToSave.getPath().length() -
						choice.getFilter().getSuffix().length() - 1));
		}
	}
}
