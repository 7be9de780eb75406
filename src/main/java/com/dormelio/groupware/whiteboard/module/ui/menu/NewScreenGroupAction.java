/*
 * Asks for a screen group name, prompting again with an error message until a non-blank name is
 * entered or the prompt returns null, then creates the group through ActionUtilities.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.gui.ModalDialog;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class NewScreenGroupAction
	extends WBAbstractAction
{
	public NewScreenGroupAction(WhiteboardContext context, Object housing)
	{
		super(context, housing, "NewScreenGroupAction");
	}

	public void actionPerformed(ActionEvent ae)
	{
		String name = null;
		while (true)
		{
			name = ModalDialog.showInputDialog(context.getBean()
				.getAppFrame(),
				i18n.getString("NewScreenGroupAction.groupPrompt"),
				i18n.getString("NewScreenGroupAction.groupTitle"),
				JOptionPane.QUESTION_MESSAGE);
			// A null result ends the action without creating a group.
			if (name == null)
				return;
			// Trimmed so that an all-space entry such as "   " counts as blank and surrounding
			// spaces are not stored.
			name = name.trim();
			if (!name.equals(""))
				break;
			ModalDialog.showMessageDialog(context.getBean().getAppFrame(),
				i18n.getString("NewScreenGroupAction.blankGroupName"),
				i18n.getString("NewScreenGroupAction.badGroupNameTitle"),
				JOptionPane.ERROR_MESSAGE);
		}
		ActionUtilities.createScreenGroup(name, context);
	}
}
