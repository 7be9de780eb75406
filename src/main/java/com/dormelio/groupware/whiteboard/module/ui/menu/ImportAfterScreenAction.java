package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.util.Debug;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

/**
 * <p>Title: ImportAfterScreenAction</p>
 * <p>Description: Action to allow import of a white board file into after the
 * same level as the tree path as a new screen in the tree.
 * </p>
 *
 */
public class ImportAfterScreenAction extends WBAbstractAction
{
	/**
	 * The paths associated with this action.
	 */
	TreePath[]	paths;

	/**
	 * Creates a new ImportAfterScreenAction.
	 *
	 * @param	context		The context to use
	 * @param	housing		The actions we've been housed in
	 * @param	paths		The paths of the action
	 */
	public ImportAfterScreenAction(WhiteboardContext context, Object housing,
			TreePath[] paths)
	{
		super(context, housing, "ImportAfterScreenAction");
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
		// Enabled only when the paths hold at least one screen. loadAfterScreen reads screens[0]
		// to size the loaded model.
		setEnabled(paths != null && screenCount(paths) > 0);
	}

	/**
	 * Imports the file's screens after each of the selected screens.
	 *
	 * @param	e		Event to swallow
	 */
	public void actionPerformed(ActionEvent e)
	{
		DisplayNode		peer;
		ScreenModel[]	screens;

		screens = new ScreenModel[paths.length];

		for(int i = 0; i < paths.length; i++)
		{
			peer = (DisplayNode) paths[i].getLastPathComponent();
			screens[i] = (ScreenModel) peer.whiteboardPeer();
		}

		loadAfterScreen(screens, context);
	}

	/**
	 * Implementation of work
	 *
	 * @param	screens		The screens to load into
	 * @param	context		The context to use
	 */
	public static void loadAfterScreen(ScreenModel[] screens,
			WhiteboardContext context)
	{
		WhiteboardModel			model;
		ScreenModel				screen,
								child;
		ScreenModel				parent;
		ScreenModel				clonedChild;

		// The file is loaded once, sized to the first screen, and cloned for every target.
		model = FileUtils.getLoadModel(context, context.fileToLoad,
				screens[0].getScreenSize().width,
				screens[0].getScreenSize().height);

		// Returns before codecs are blocked, so nothing needs unblocking.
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

				// The root has no parent to insert beside, so it is skipped.
				if(!(screen instanceof ScreenRoot))
				{
					int		screenIndex;

					parent = screen.getScreenParent();
					// The index is looked up again for each screen, so inserts made for an earlier
					// screen under the same parent do not throw it off. Incrementing keeps the
					// file's screens in their file order.
					screenIndex = parent.getIndex(screen) + 1;

					for(int j = 0; j < model.getChildCount(); j++)
					{
						child = (ScreenModel) model.getChildAt(j);
						// Cloning leaves the model's children in place for the next target, before
						// the model is deleted.
						clonedChild = (ScreenModel) child.clone();
						parent.insert(clonedChild, screenIndex++);
					}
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
					"com.dormelio.groupware.whiteboard.module.ui.menu.ImportAfterScreenAction")) : actionClass,
							"loadAfterScreen", e, true);
		}
		finally
		{
			// Runs whether or not the inserts fail, so codecs are never left blocked.
			context.getDataExporter().unblockCodecs();
		}
	}

	//	#######################################################################
	//	# CLASS VARIABLES
	//	#######################################################################
	static Class	actionClass;		// ImportAfterScreenAction.class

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
