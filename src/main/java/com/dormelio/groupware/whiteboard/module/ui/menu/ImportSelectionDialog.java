package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.module.ui.ScreenRelationPanel;

import javax.swing.tree.TreePath;

/**
 * <p>Title: ImportSelectionDialog</p>
 * <p>Description: Descendant of the path selection dialog that guides a user
 * in the generation of a tree or file according to a screen model.
 * </p>
 *
 */
public class ImportSelectionDialog extends PathSelectionDialog
{
	/**
	 * Standard constructor
	 */
	public ImportSelectionDialog(WhiteboardContext context, TreePath[] paths)
	{
		// Chooses where the import goes, instead of an extent.
		super(context, CURRENT_SCREEN, true, false, true);
		this.paths = paths;
		// The extent choice is dropped, and the relation panel takes the first slot.
		dialogPanel.remove(extentPanel);
		creationLocation = new ScreenRelationPanel(i18n.getString("ImportSelectionDialog.creationTitle"),
				1, true);
		addUserPanel(creationLocation, USER_PANEL_TOP);
	}

	/**
	 * Enable selected buttons
	 */
	public void enableButtons(boolean valid, int index)
	{
		creationLocation.enableButtons(valid, index);
	}

	/**
	 * Change the text of a button
	 */
	public void setButtonText(String text, int index)
	{
		creationLocation.setButtonText(text, index);
		// Repacks because a new label can change the dialog's size.
		pack();
	}

	/**
	 * Return the details of the button clicked by the user.
	 */
	public int getImportRelation()
	{
		return(creationLocation.getSelectedRelation());
	}

	/**
	 * Set the visibility of the dialog
	 *
	 * @param	value		If <code>true</code>, show the dialog,
	 *						else hide the dialog
	 */
	public void setVisible(boolean value)
	{
		super.setVisible(value);

		// A cancel undoes changes made while the dialog was shown, restoring the settings saved
		// before it opened.
		if(isCancelled())
		{
			restoreSettings();
		}
	}

	/**
	 * Set the visibility of the dialog - if the path doesn't need to be
	 * selected, we won't ask.
	 *
	 * @param	paths		The list of paths (or null if a selection is
	 *						required)
	 */
	public void setVisible(TreePath[] paths)
	{
		// The target selection is shown only when no paths were given.
		selectPanel.setVisible(paths == null);
		// Saved before showing, so that a cancel can restore them.
		creationLocation.saveSettings();
		setVisible(paths, 1);
	}

	/**
	 * Save the settings of the selection components
	 */
	public void saveSettings()
	{
		super.saveSettings();
		creationLocation.saveSettings();
	}

	/**
	 * Restore the settings of the selection components
	 */
	public void restoreSettings()
	{
		super.restoreSettings();
		creationLocation.restoreSettings();
	}

	//	#######################################################################
	//	# INSTANCE VARIABLES
	//	#######################################################################
	/**
	 * The list of paths to import into
	 */
	TreePath[]					paths;

	/**
	 * The panel containing the relation information.
	 */
	ScreenRelationPanel			creationLocation;
}
