/*
 * Exports chosen whiteboard screens as a PNG image file. Unlike the general export, it picks the
 * screens first, through a dialog that preselects the current screen, and only then asks for the
 * target file, offering just the PNG filter. After a successful save, the chosen path minus its
 * suffix becomes context.fileToSave for the next save dialog.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.groupware.whiteboard.module.ImageSaveProcessor;
import com.dormelio.groupware.whiteboard.module.WhiteboardPNGFileFilter;
import com.dormelio.groupware.whiteboard.module.ui.FileChoice;
import com.dormelio.gui.ModalDialog;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.tree.TreePath;

public class NavExportImageAction extends WBAbstractAction
{
	TreePath[]             paths;
	TreePath[]             pathsToProcess;
	int                    depth;
	File                   fileToSave;
	/**
	 * Built on first use and reused by later exports.
	 */
	PathSelectionDialog    selectionDialog = null;

	public NavExportImageAction(WhiteboardContext context, Object bean, TreePath[] paths, int depth)
	{
		super(context, bean, "NavExportImageAction");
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
		// Per-run depth; the depth field changes only when the user picks a depth below
		// Integer.MAX_VALUE.
		int selectedDepth = depth;
		if (selectionDialog == null)
		{
			selectionDialog = new PathSelectionDialog(context, PathSelectionDialog.CURRENT_SCREEN, true, true, true);
		}
		// Preset paths skip the selection dialog.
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
			if (selectedDepth < Integer.MAX_VALUE)
			{
				depth = selectedDepth;
			}
		}
		// When neither preset nor chosen paths exist, an error message is shown and no file dialog
		// opens.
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
			AbstractWBFileFilter filter = new WhiteboardPNGFileFilter();			
			FileChoice chooser = FileUtils.getSaveFile(context, context.fileToSave, 
					new AbstractWBFileFilter[] {filter});
			fileToSave = chooser.getFile();
			if (fileToSave != null)
			{
				pathsToProcess = ActionUtilities.orderPaths(pathsToProcess, context);
				ImageSaveProcessor saveProcessor = new ImageSaveProcessor(context);

				saveProcessor.setPathsToProcess(pathsToProcess);
				saveProcessor.setDepth(selectedDepth);
				saveProcessor.setFileToSave(fileToSave);
				FileUtils.saveThisFile(context, fileToSave.getPath(), saveProcessor);
				// The stored path drops the suffix length plus one trailing characters; a
				// 12-character path with a 3-character suffix keeps its first 8 characters.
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
