/*
 * Opens the new-screen dialog with the screens behind the selected tree nodes as parents, keeping
 * data codecs blocked for the whole operation and returning to the current screen afterwards if it
 * was among the selection.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.Debug;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

public class NewScreenAction
	extends WBAbstractAction
{
	TreePath[] paths;
	Component housing;

	public NewScreenAction(WhiteboardContext context, Object housing, TreePath[] paths)
	{
		super(context, housing, "NewScreenAction");
		this.housing = (Component) housing;
		setPaths(paths);
	}

	public void setPaths(TreePath[] paths)
	{
		this.paths = paths;
	}

	public void actionPerformed(ActionEvent ae)
	{
		Long gotoUID = null;
		// Slots stay null for paths whose last component is not a DisplayNode; paths itself must
		// be non-null.
		ScreenModel[] parents = new ScreenModel[paths.length];
		context.getDataExporter().blockCodecs();
		try
		{
			ScreenModel screenParent;
			for (int i = 0; i < paths.length; i++)
			{
				Object obj = paths[i].getLastPathComponent();
				if (obj instanceof DisplayNode)
				{
					DisplayNode peer = (DisplayNode)obj;
					screenParent = (ScreenModel)peer.whiteboardPeer();
					if (context.getController().getScreen() == screenParent)
					{
						// Remembered so the controller can go back to this screen once the dialog
						// has finished.
						gotoUID = screenParent.getObjectID();
					}
					parents[i] = screenParent;
				}
			}

			context.getController().postNewScreenDialog(
				context.getBean().getAppFrame(), parents);

			if(gotoUID != null)
			{
				context.getController().gotoUIScreen(gotoUID, false);
			}
		}
		catch(Exception ex)
		{
			Debug.exception(this, "actionPerformed", ex, true);
		}
		finally
		{
			// Runs after any failure inside the try as well, so codecs are unblocked even when an
			// exception is only logged.
			context.getDataExporter().unblockCodecs();
		}
	}
}
