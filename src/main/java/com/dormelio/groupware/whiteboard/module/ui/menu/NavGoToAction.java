/*
 * Jumps the whiteboard view to the screen behind one selected tree path. setPaths stores the paths
 * and sets the enabled state, and actionPerformed reads the first path's node to find the screen
 * ID it hands to the controller.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

public class NavGoToAction
	extends WBAbstractAction
{
	TreePath[] paths;

	public NavGoToAction(WhiteboardContext context, Object housing, TreePath[] paths)
	{
		super(context, housing, "NavGoToAction");
		// Routed through setPaths so the enabled state is right from construction, and a null or
		// empty array starts disabled.
		setPaths(paths);
	}

	/**
	 * Enabled only for exactly one path, since actionPerformed reads only paths[0].
	 */
	public void setPaths(TreePath[] paths)
	{
		this.paths = paths;
		setEnabled(paths != null && paths.length == 1);
	}

	public void actionPerformed(ActionEvent ae)
	{
		// Expects a DisplayNode whose peer is a ScreenModel.
		DisplayNode peer = (DisplayNode)paths[0].getLastPathComponent();
		ScreenModel screen = (ScreenModel)peer.whiteboardPeer();
		context.getController().gotoUIScreen(screen.getObjectID(), false);
	}
}
