package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * <p>Title: ImportReplaceScreenAction</p>
 * <p>Description: Action to allow import of a white board file replacing the
 * screens at the tree paths.
 * </p>
 *
 */
public class ImportReplaceScreenAction extends WBAbstractAction
{
	/**
	 * The paths associated with this action.
	 */
	TreePath[]		paths;

	/**
	 * Creates a new ImportReplaceScreenAction.
	 *
	 * @param	context		The context to use
	 * @param	housing		The actions we've been housed in
	 * @param	paths		The paths of the action
	 */
	public ImportReplaceScreenAction(WhiteboardContext context, Object housing,
			TreePath[] paths)
	{
		super(context, housing, "ImportReplaceScreenAction");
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
	 * Replaces each of the selected screens with the file's screens.
	 *
	 * @param	e		Event to swallow
	 */
	public void actionPerformed(ActionEvent e)
	{
		DisplayNode			peer;
		ScreenModel			screen;
		WhiteboardModel		model;
		boolean				watchingScreen = false;

		// The model is sized to the first selected screen and reused for every target.
		peer = (DisplayNode) paths[0].getLastPathComponent();
		screen = (ScreenModel) peer.whiteboardPeer();

		model = FileUtils.getLoadModel(context, context.fileToLoad,
				screen.getScreenSize().width, screen.getScreenSize().height);

		if(model == null)
		{
			return;
		}

		context.getDataExporter().blockCodecs();

		try
		{
			for(int i = 0; i < paths.length; i++)
			{
				peer = (DisplayNode) paths[i].getLastPathComponent();
				screen = (ScreenModel) peer.whiteboardPeer();

				// A root cannot be replaced. The user is told, and the remaining paths are still
				// processed.
				if(!(screen instanceof ScreenRoot))
				{
					int		screenIndex,
							watchingIndex;
					int		j;
					ScreenModel		child,
									clonedChild,
									parent;

					parent = screen.getScreenParent();
					screenIndex = parent.getIndex(screen);
					// After the removal and the inserts, this index holds the first replacement
					// screen, which a viewer of the replaced screen is sent to.
					watchingIndex = screenIndex;
					watchingScreen = context.getController().getScreen() ==
							screen;

					// The screen is removed only when a data model exists, with setOriginator
					// called first. Otherwise it stays, and the clones go in front of it.
					if(context.getDataModel() != null)
					{
						screen.setOriginator();
						parent.remove(screen);
					}

					for(j = 0; j < model.getChildCount(); j++)
					{
						child = (ScreenModel) model.getChildAt(j);
						clonedChild = (ScreenModel) child.clone();
						parent.insert(clonedChild, screenIndex++);
					}

					if(watchingScreen)
					{
						context.getController().gotoUIScreen(
								((ScreenModel) parent.getChildAt(watchingIndex)).getObjectID(),
								false);
					}
				}
				else
				{
					// Codecs are unblocked while the message is posted and then blocked again, so
					// the unblock in finally still has a block to pair with.
					context.getDataExporter().unblockCodecs();

					ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT,
							context.getBean().getAppFrame(),
							i18n.getString(
							"ImportReplaceScreenAction.cantReplaceMessage",
							screen.getScreenName()),
							i18n.getString(
							"ImportReplaceScreenAction.cantReplaceTitle"),
							JOptionPane.ERROR_MESSAGE);

					context.getDataExporter().blockCodecs();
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
