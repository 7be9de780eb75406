package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayModel;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ToolSelectionListener;
import com.dormelio.groupware.whiteboard.listeners.ClientIDListener;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.util.Debug;
import java.util.Iterator;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JInternalFrame;
import javax.swing.JPopupMenu;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A Screens Navigator allows the drill down into the structure of a tool submodel. It
 * also provides a dialog to modify the properties of the sub elements. Screen Tool
 * Navigators do not share a data model with other Screens and must be updated if the data
 * model changes. See {@link DefaultTreeModel}.
 */
public class ToolNavigator
		extends AbstractNavigator
		implements ClientIDListener, TreeModelListener, ToolSelectionListener
{
	/** the current screen model */
	private ScreenModel screen;

	private boolean displayUpdating = false;

	ControllerPaneMouseAdapter keyProcessor;

	public ToolNavigator(WhiteboardContext context, ScreenModel screen, ControllerPaneMouseAdapter keyProcessor)
	{
		super(context);
		this.keyProcessor = keyProcessor;
		// The close button never disposes this frame. Closing is routed through frameClosing and
		// canClose, which only ask the controller to hide the navigator.
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		setClosable(true);
		setScreen(screen);
	}

	public void setModel(DisplayModel model)
	{
		Object oldModel = navigatorTree == null ? null : navigatorTree.getModel();
		if (oldModel instanceof DisplayModel)
		{
			((DisplayModel) oldModel).removeTreeModelListener(this);
		}
		super.setModel(model);
		model.addTreeModelListener(this);
	}

	/**
	 * A delegated method for the inner class to signal to the outer class that the Close
	 * button was pressed.
	 *
	 * @param ife the InternalFrameEvent
	 */
	void frameClosing(InternalFrameEvent ife)
	{
		canClose();
	}

	/**
	 * A delegated method for the inner class to ask the outer class if the frame can be
	 * closed. Hides the navigator through the controller instead of closing it.
	 *
	 * @return always false
	 */
	boolean canClose()
	{
		if (context != null && context.getController() != null
			&& context.getController().getPostToolNavigator())
		{
			context.getController().postNavigator(false);
		}
		// This always returns false, so the frame never closes itself. When the controller's flag
		// is off, the close request is simply ignored.
		return false;
	}

	/**
	 * Set up this ToolNavigator to refer to a certain screen.
	 *
	 * @param screen the ScreenModel to refer to
	 */
	public void setScreen(ScreenModel screen)
	{
		// Returning early for the same screen keeps listeners, renderer and editor from being
		// installed twice. The screen must not be null, because getToolTreeModel is called on it
		// next.
		if (this.screen == screen)
		{
			return;
		}

		this.screen = screen;

		// The tool tree model is built once per screen and then reused by later navigators for
		// that screen.
		if (screen.getToolTreeModel() == null)
		{
			DisplayUtilities.createToolTreeModel(screen, context);
		}

		/*
		 * Create the mouse adapter that will handle the editor dialog for the selected
		 * items
		 */
		ToolEditMouseAdapter mouseAdapter = new ToolEditMouseAdapter(context, this);

		// setModel also registers this navigator as a listener on the model, so tree changes drive
		// the handlers below.
		setModel(screen.getToolTreeModel());

        navigatorTree.removeKeyListener(this);
        navigatorTree.addKeyListener(this);
		setMotionAdapter(mouseAdapter);
		navigatorTree.setShowsRootHandles(true);
		ToolCellRenderer toolRenderer = new ToolCellRenderer(context);

		navigatorTree.setCellRenderer(toolRenderer);

		TreeCellEditor editor = new ToolCellEditor(navigatorTree, toolRenderer, context);
		navigatorTree.setCellEditor(editor);

		mouseAdapter.setScreen(screen, navigatorTree);

		setTitle(i18n.getString("ToolNavigator.item", screen.getScreenName()));

		setSelections(true);
	}

	public void setSelections(boolean visible)
	{
		// The selected-tool list is walked while holding the data model lock, so other code
		// synchronizing on the same lock cannot change it mid-iteration.
		synchronized (context.getDataModel())
		{
			Iterator iter = screen.getSelectedToolListIterator();

			while (iter.hasNext())
			{
				DisplayNode peer = ((WBNode) iter.next()).getDisplayPeer();

				// Tools that have no display peer have no tree node and are skipped.
				if (peer != null)
				{
					TreePath path = new TreePath(peer.getDisplayModel().getPathToRoot(
						peer));
					addSelectionPath(path);
				}
			}
		}

		navigatorTree.expandRow(0);
	}

	/**
	 * If it's not already selected, add the specified tool to the current drawing model's
	 * display tool tree as a selected tool.
	 *
	 * @param tool Tool to be added
	 */
	public void onSelectTool(AbstractToolModel tool)
	{
		if (tool.getDisplayPeer() != null)
		{
			TreePath path = new TreePath(tool.getDisplayPeer().getPath());

			if (path != null && !navigatorTree.isPathSelected(path))
			{
				addSelectionPath(path);
			}

		}
	}

	/**
	 * If it's currently selected, remove the specified tool from the current drawing
	 * model's display tool tree as a selected tool.
	 *
	 * @param tool Tool to be removed
	 */
	public void onDeSelectTool(AbstractToolModel tool)
	{
		if (tool.getDisplayPeer() != null)
		{
			TreePath path = new TreePath(tool.getDisplayPeer().getPath());

			if (path != null && navigatorTree.isPathSelected(path))
			{
				navigatorTree.removeSelectionPath(path);
			}
		}
	}

	/**
	 * The path is expanded as well as selected, so the selected node's children are shown.
	 */
	private void addSelectionPath(TreePath path)
	{
		navigatorTree.addSelectionPath(path);
		navigatorTree.expandPath(path);
	}

	public void setPopup(JPopupMenu popup)
	{
		this.popup = popup;
	}

	public void treeNodesChanged(TreeModelEvent e)
	{
		// Only a changed node whose user object is a String renames the window. That node carries
		// the screen name.
		if (e.getTreePath().getLastPathComponent() instanceof DisplayNode)
		{
			DisplayNode node = (DisplayNode) e.getTreePath().getLastPathComponent();

			if (node.getUserObject() instanceof String)
			{
				setScreenName((String) node.getUserObject());
			}
		}

		navigatorTree.expandRow(0);
	}

	public void setScreenName(String screenName)
	{
		setTitle(i18n.getString("ToolNavigator.item", screenName));
	}

	public void treeNodesInserted(TreeModelEvent e)
	{
		processNodeChange();
	}

	/**
	 * Expansion is deferred to the Swing event thread so it runs after the tree has handled the
	 * model event. This keeps the root row expanded.
	 */
	private void processNodeChange()
	{
		Runnable run = new Runnable() {
			public void run()
			{
				if (!navigatorTree.isExpanded(0))
				{
					navigatorTree.expandRow(0);

				}
			}
		};

		Debug.swingInvokeLater(run);
	}

	private String pathToString(TreePath path)
	{
		StringBuffer buf = new StringBuffer();
		Object[] components = path.getPath();

		for (int i = 0; i < components.length; i++)
		{
			buf.append(components[i].toString());

			if (i < components.length - 1)
			{
				buf.append(", ");
			}
		}

		return buf.toString();
	}

	public void onClientID(int type, Short clientId, Short clientAddress)
	{
		updateDisplay();
	}

	/**
	 * A client ID change rebuilds the whole tree view so rendered labels refresh. The resulting
	 * treeStructureChanged event re-expands the root through processNodeChange.
	 */
	private void updateDisplay()
	{
		Runnable run = new Runnable() {
			public void run()
			{
				DisplayModel model = (DisplayModel) navigatorTree.getModel();

				model.nodeStructureChanged((TreeNode) model.getRoot());
			}
		};

		Debug.swingInvokeLater(run);
	}

	public void treeNodesRemoved(TreeModelEvent e)
	{
		processNodeChange();
	}

	public void treeStructureChanged(TreeModelEvent e)
	{
		processNodeChange();
	}

	public void keyTyped(KeyEvent e)
	{
		// The menu shortcut mask is Ctrl on most platforms and Command on macOS.
		boolean controlDown = (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() & e
			.getModifiers()) != 0;

		keyProcessor.processAcceleratorKey(e, controlDown);
	}

	public void keyPressed(KeyEvent e)
	{
		// Pressed, typed and released events all reach processAcceleratorKey, which must tell them
		// apart by event ID.
		keyTyped(e);
	}

	public void keyReleased(KeyEvent e)
	{
		keyTyped(e);
	}
}
