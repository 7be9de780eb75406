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
 * <p>Title: ImportBeforeScreenAction</p>
 * <p>Description: Action to allow import of a white board file into before the
 * same level as the tree path as a new screen in the tree.
 * </p>
 *
 */
public class ImportBeforeScreenAction extends WBAbstractAction
{
	/**
	 * The paths associated with this action.
	 */
	TreePath[]		paths;

	/**
	 * Creates a new ImportBeforeScreenAction.
	 *
	 * @param	context		The context to use
	 * @param	housing		The actions we've been housed in
	 * @param	paths		The paths of the action
	 */
	public ImportBeforeScreenAction(WhiteboardContext context, Object housing,
			TreePath[] paths)
	{
		super(context, housing, "ImportBeforeScreenAction");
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
		setEnabled(paths != null && screenCount(paths) > 0);
	}

	/**
	 * Imports the file's screens before each of the selected screens.
	 *
	 * @param	e		Event to swallow
	 */
	public void actionPerformed(ActionEvent e)
	{
		DisplayNode			peer;
		ScreenModel			screen;
		WhiteboardModel		model;
		boolean				watchingScreen = false;

		// The model is sized to the first selected screen and reused for all of them.
		peer = (DisplayNode) paths[0].getLastPathComponent();
		screen = (ScreenModel) peer.whiteboardPeer();

		model = FileUtils.getLoadModel(context, context.fileToLoad,
				screen.getScreenSize().width, screen.getScreenSize().height);

		if(model == null)
		{
			return;
		}

		// Blocked only after a model has loaded; the finally block always undoes it.
		context.getDataExporter().blockCodecs();

		try
		{
			for(int i = 0; i < paths.length; i++)
			{
				peer = (DisplayNode) paths[i].getLastPathComponent();
				screen = (ScreenModel) peer.whiteboardPeer();

				if(!(screen instanceof ScreenRoot))
				{
					int		screenIndex,
							watchingIndex;
					int		j;
					ScreenModel		child,
									clonedChild,
									parent;

					parent = screen.getScreenParent();
					// Inserting at the screen's own index pushes it down behind the imported
					// screens.
					screenIndex = parent.getIndex(screen);

					// After the inserts this index holds the first imported screen, or the screen
					// itself if the file has none.
					watchingIndex = screenIndex;
					watchingScreen = context.getController().getScreen() ==
							screen;

					for(j = 0; j < model.getChildCount(); j++)
					{
						child = (ScreenModel) model.getChildAt(j);
						clonedChild = (ScreenModel) child.clone();
						parent.insert(clonedChild, screenIndex++);
					}

					// A user viewing the selected screen is taken to the first imported screen.
					if(watchingScreen)
					{
						context.getController().gotoUIScreen(
								((ScreenModel) parent.getChildAt(watchingIndex)).getObjectID(),
								false);
					}
				}
			}

			model.delete();
		}
		catch(Exception ex)
		{
			Debug.exception(this, "actionPerformed", ex, true);
		}
		finally
		{
			context.getDataExporter().unblockCodecs();
		}
	}
}
