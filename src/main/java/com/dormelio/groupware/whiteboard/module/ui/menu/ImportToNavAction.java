package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayModel;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.groupware.whiteboard.module.ui.DisplayUtilities;
import com.dormelio.groupware.whiteboard.module.ui.JDOMNavigator;

import java.awt.event.ActionEvent;

/**
 * <p>Title: ImportToNavAction</p>
 * <p>Description: Action to allow import of a white board file into the
 * navigator viewer.  This is not intended to be used as a method of
 * manipulating whiteboard files, but rather as a way to look at file
 * contents.
 * </p>
 *
 */
public class ImportToNavAction extends WBAbstractAction
{
	/**
	 * Creates a new ImportToNavAction.
	 *
	 * @param	context		The context to use
	 * @param	housing		The actions we've been housed in
	 */
	public ImportToNavAction(WhiteboardContext context, Object housing)
	{
		super(context, housing, "ImportToNavAction");
		setEnabled(true);
	}

	/**
	 * Loads the file and shows its screens in a navigator window.
	 *
	 * @param	e		Event to swallow
	 */
	public void actionPerformed(ActionEvent e)
	{
		JDOMNavigator		nav;
		DisplayModel		treeModel;
		WhiteboardModel		model;

		// There is no target screen here, so a fixed size is passed.
		model = FileUtils.getLoadModel(context, context.fileToLoad, 651, 551);

		if(model == null)
		{
			return;
		}

		// The model is only shown in a navigator window. It is not inserted into any screen, and
		// no codec blocking is done.
		treeModel = DisplayUtilities.createScreenTreeModel(model, context);

		nav = new JDOMNavigator(context,
				i18n.getString("ImportToNavAction.title",
						context.fileToLoad.getPath()),
				treeModel);
		nav.showModel(context.getBean().getAppFrame());
	}
}
