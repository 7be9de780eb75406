/*
 * Keeps asking for a screen-group name until the user gives a non-blank one or cancels, then
 * creates the group with that name.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.gui.ModalDialog;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class NewScreenGroupAction extends WBAbstractAction
{
	public NewScreenGroupAction(WhiteboardContext context, Object housing)
	{
		super(context, housing, "NewScreenGroupAction");
	}

	public void actionPerformed(ActionEvent e)
	{
		String name = null;
		while (true)
		{
			name = ModalDialog.showInputDialog(context.getBean().getAppFrame(), i18n.getString("NewScreenGroupAction.groupPrompt"), i18n.getString("NewScreenGroupAction.groupTitle"), JOptionPane.QUESTION_MESSAGE);
			// A null result ends the action without creating any group.
			if (name == null)
				return;
			name = name.trim();
			// The name is trimmed first, so input such as "   " counts as blank, shows the error
			// and prompts again.
			if (!name.equals(""))
				break;
			ModalDialog.showMessageDialog(context.getBean().getAppFrame(), i18n.getString("NewScreenGroupAction.blankGroupName"), i18n.getString("NewScreenGroupAction.badGroupNameTitle"), JOptionPane.ERROR_MESSAGE);
		}
		ActionUtilities.createScreenGroup(name, context);
	}
}
