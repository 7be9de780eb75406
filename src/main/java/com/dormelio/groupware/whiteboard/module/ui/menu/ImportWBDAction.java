package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * <p>Title: ImportWBDAction</p>
 * <p>Description: Action to import screens into a tree of screens. An action is
 * specified (add before, add after, or add to screen) as well as the set of
 * paths to add to.
 * </p>
 *
 */
public class ImportWBDAction extends WBAbstractAction
{
	TreePath[]				paths;
	TreePath[]				pathsToProcess;
	ImportSelectionDialog	selectionDialog = null;
	String					actionName;

	public ImportWBDAction(WhiteboardContext context, Object housing,
			TreePath[] paths, String actionName)
	{
		super(context, housing, actionName);
		this.actionName = actionName;
		setPaths(paths);
	}

	/**
	 * Set a path to implement for this action.
	 *
	 * @param	paths		The paths to implement the action on
	 */
	public void setPaths(TreePath[] paths)
	{
		this.paths = paths;

		// Null paths still enable the action, because the dialog then asks the user to pick
		// targets.
		setEnabled(ActionUtilities.canCreateTree(context, paths) ||
				paths == null);
	}

	/**
	 * Asks the user where to import the file and then loads it there.
	 *
	 * @param	e		Event to swallow
	 */
	public void actionPerformed(ActionEvent e)
	{
		ScreenModel watchingScreen;

		// Read before the dialog opens, so loadWBD gets the screen that was shown when the action
		// was invoked.
		watchingScreen = context.getController().getScreen();

		try
		{
			// Built once and reused, so the user's choices carry over between imports. Button 2 is
			// relabelled as the replace option.
			if(selectionDialog == null)
			{
				selectionDialog = new ImportSelectionDialog(context, paths);
				selectionDialog.setButtonText(i18n.getString(
						"ImportActions.replaceText"), 2);
			}

			selectionDialog.setVisible(paths);

			if(selectionDialog.isCancelled())
			{
				return;
			}

			pathsToProcess = selectionDialog.getPaths();

			int insertRelationship = selectionDialog.getImportRelation();

			// The dialog can return an empty or unusable selection, so it is checked again here.
			if(pathsToProcess == null || pathsToProcess.length == 0 ||
					!ActionUtilities.canCreateTree(context, pathsToProcess))
			{
				ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT,
						context.getBean().getAppFrame(),
						i18n.getString("ImportActions.noPaths"),
						i18n.getString("ImportActions.noPathsTitle"),
						JOptionPane.ERROR_MESSAGE);

				return;
			}

			if(!FileUtils.loadWBD(context, context.fileToLoad,
					insertRelationship, watchingScreen, pathsToProcess))
			{
				// If loading does not go through, the dialog settings go back to those saved
				// before it was shown.
				selectionDialog.restoreSettings();
			}
		}
		catch(Exception ex)
		{
			Debug.exception(this, "actionPerformed", ex, true);
		}
	}
}
