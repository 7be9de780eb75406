package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.util.Debug;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

/**
 * <p>Title: ImportToScreenAction</p>
 * <p>Description: Action to allow import of a white board file into the
 * current screen.
 * </p>
 *
 */
public class ImportToScreenAction extends WBAbstractAction
{
	/**
	 * The paths associated with this action.
	 */
	TreePath[]	paths;

	/**
	 * Creates a new ImportToScreenAction.
	 *
	 * @param	context		The context to use
	 * @param	housing		The actions we've been housed in
	 * @param	paths		The paths of the action
	 */
	public ImportToScreenAction(WhiteboardContext context, Object housing,
			TreePath[] paths)
	{
		super(context, housing, "ImportToScreenAction");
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
		// Unlike the before and after actions, any non-null paths enable this, root included,
		// because the clones are added as children rather than as siblings.
		setEnabled(paths != null);
	}

	/**
	 * Imports the file's screens as children of each selected screen.
	 *
	 * @param	e		Event to swallow
	 */
	public void actionPerformed(ActionEvent e)
	{
		DisplayNode		peer;
		ScreenModel[]	screens;

		// Relies on a non-empty paths array, because the first screen sizes the loaded model.
		screens = new ScreenModel[paths.length];

		for(int i = 0; i < paths.length; i++)
		{
			peer = (DisplayNode) paths[i].getLastPathComponent();
			screens[i] = (ScreenModel) peer.whiteboardPeer();
		}

		loadToScreen(screens, context);
	}

	/**
	 * Implementation of work
	 *
	 * @param	screens		The screens to load into
	 * @param	context		The context to use
	 */
	public static void loadToScreen(ScreenModel[] screens,
			WhiteboardContext context)
	{
		WhiteboardModel			model;
		ScreenModel				screen,
								child;
		ScreenModel				clonedChild;

		model = FileUtils.getLoadModel(context, context.fileToLoad,
				screens[0].getScreenSize().width,
				screens[0].getScreenSize().height);

		if(model == null)
		{
			return;
		}

		context.getDataExporter().blockCodecs();

		try
		{
			for(int i = 0; i < screens.length; i++)
			{
				screen = screens[i];

				for(int j = 0; j < model.getChildCount(); j++)
				{
					child = (ScreenModel) model.getChildAt(j);
					clonedChild = (ScreenModel) child.clone();
					// Each target gets its own clones, so the model's children stay intact until
					// it is deleted.
					screen.add(clonedChild);
				}
			}

			model.delete();
		}
		catch(Exception e)
		{
			// A static method has no this, so the class is looked up by name once and cached in
			// actionClass.
			Debug.exception(actionClass == null ?
					(actionClass = classForName(
					"com.dormelio.groupware.whiteboard.module.ui.menu.ImportToScreenAction")) : actionClass,
							"loadToScreen", e, true);
		}
		finally
		{
			// Runs on success and on failure, so codecs are never left blocked.
			context.getDataExporter().unblockCodecs();
		}
	}

	//	#######################################################################
	//	# CLASS VARIABLES
	//	#######################################################################
	static Class	actionClass;		// ImportToScreenAction.class

	/**
	 * Return the class for the specified name.
	 *
	 * @param	name		The name of the class to retrieve
	 * @return	The class for the name
	 */
	static Class classForName(String name)
	{
		try
		{
			return(Class.forName(name));
		}
		catch(java.lang.ClassNotFoundException e)
		{
			// Rethrows as an Error so callers need no throws clause.
			throw(new NoClassDefFoundError(e.getMessage()));
		}
	}
}
