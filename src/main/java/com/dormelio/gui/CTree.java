package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.plaf.TreeUI;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * <code>CTree</code> is a slightly enhanced JTree.  It provides a correction
 * for what appears to be a bug in the Aqua look and feel implementation of
 * JTree on the Macintosh.  JTree skips in the middle of triple click and
 * click-drag (multi)selection sequences; although this CTree implementation
 * doesn't fix the problem completely, most of the problem is resolved.
 * <p>
 * <b>Derived From:</b> JTree
 */
@SuppressWarnings("serial")
public class CTree extends JTree
{
	/*
	 * The built-in mouse handler classes that get proxied: the basic UI's
	 * handler, the handler of Apple's MRJ Swing library, and the handler of
	 * the Aqua look and feel.
	 */
	private static final String METAL_MOUSE_LISTENER =
		"javax.swing.plaf.basic.BasicTreeUI$MouseHandler";
	/**
	 * Handler names are compared as strings, so these classes need not exist at run time. Only
	 * exact names match, not subclasses.
	 */
	private static final String AQUA_14_MOUSE_LISTENER =
		"apple.laf.AquaTreeUI$MouseHandler";
	private static final String AQUA_13_MOUSE_LISTENER =
		"com.apple.mrj.swing.MacTreeUI$MouseHandler";

	// Only proxy the mouse listener on the Macintosh platform
	private static final boolean useProxy =
		Platform.getPlatform() == 2;

	/**
	 * This holds at most one proxy per tree; while it is set, no second handler is wrapped.
	 */
	private MacMouseListenerSelectProxy proxyMouseListener;
	/**
	 * This is true only during super.setUI, limiting proxying to handlers the tree UI installs.
	 */
	private boolean inSetUI;


	/**
	 * Creates a CTree with a sample model.
	 */
	public CTree()
	{
	}


	/**
	 * Creates a CTree where each element of the specified Hashtable
	 * is a child to the root.
	 *
	 * @param value  the Hashtable containing the data for the tree
	 */
	public CTree(Hashtable value)
	{
		super(value);
	}


	/**
	 * Creates a CTree where each element of the specified
	 * array is a child to the root.
	 *
	 * @param value  an array of Object containing the data for the tree
	 */
	public CTree(Object[] value)
	{
		super(value);
	}


	/**
	 * Creates a CTree with the specified data model.
	 *
	 * @param newModel  the data model for the tree
	 */
	public CTree(TreeModel newModel)
	{
		super(newModel);
	}


	/**
	 * Creates a CTree with the specified root node.
	 *
	 * @param newRoot  the root node of the tree
	 */
	public CTree(TreeNode newRoot)
	{
		super(newRoot);
	}


	/**
	 * Creates a CTree with the specified root node.
	 *
	 * @param root  the root node of the tree
	 * @param asksAllowsChildren  a boolean, false if any node can be a
	 * leaf or true if only nodes that do not allow children can be leaves
	 */
	public CTree(TreeNode root, boolean asksAllowsChildren)
	{
		super(root, asksAllowsChildren);
	}


	/**
	 * Creates a CTree where each element of the specified
	 * Vector is a child to the root.
	 *
	 * @param value  the Vector containing the data for the tree
	 */
	public CTree(Vector value)
	{
		super(value);
	}


	/*
	 * Overridden to capture calls from setUI.
	 */
	@Override
	public void setUI(TreeUI ui)
	{
		try
		{
			inSetUI = true;
			super.setUI(ui);
		}
		finally
		{
			// This is reset in finally so an exception from setUI cannot leave later additions
			// looking like UI installs.
			inSetUI = false;
		}
	}


	/*
	 * Overridden to tail-patch the built-in mouse listener if we're running
	 * on the Macintosh.  If we're not on the Macintosh, or if this is some
	 * other listener type, simply pass it through to the super class.
	 */
	@Override
	public synchronized void addMouseListener(MouseListener ml)
	{
		if (inSetUI && GUIDebug.MOUSE_PATCH.show())
		{
			Debug.message(this, "addMouseListener", ml.toString());
		}

		// getName gives the binary name, with '$' before the nested class, as the constants
		// expect.
		String mlClass = ml.getClass().getName();
		if (inSetUI && useProxy &&
			(proxyMouseListener == null) &&
			(mlClass.equals(METAL_MOUSE_LISTENER) ||
			mlClass.equals(AQUA_13_MOUSE_LISTENER) ||
			mlClass.equals(AQUA_14_MOUSE_LISTENER)))
		{
			// The wrapped handler is not registered itself; events reach it only through the
			// proxy.
			proxyMouseListener = new MacMouseListenerSelectProxy(ml);
			super.addMouseListener(proxyMouseListener);
			if (GUIDebug.MOUSE_PATCH.show())
			{
				Debug.message(this, "addMouseListener",
					"Tail-patched " + ml);
			}
		}
		else
		{
			super.addMouseListener(ml);
		}
	}


	/*
	 * Overridden to remove the tail-patched built-in mouse listener if we
	 * previously installed such on this CTree.  If the listener is anything
	 * else, simply pass it on to the super class.  This is done to undo
	 * during our UI un-install processing the addition of the listener we
	 * added in our addMouseListener method (see above).
	 */
	@Override
	public synchronized void removeMouseListener(MouseListener ml)
	{
		// The tree UI removes the original handler on uninstall. Since only the proxy was
		// registered, the proxy is matched through its peer and removed.
		if ((proxyMouseListener != null) && (ml == proxyMouseListener.getPeer()))
		{
			MacMouseListenerSelectProxy tmp = proxyMouseListener;
			// The field is cleared before removal so a subsequent setUI can install a fresh proxy.
			proxyMouseListener = null;
			super.removeMouseListener(tmp);
			tmp.forgetPeer();
		}
		else
		{
			super.removeMouseListener(ml);
		}
	}

}

// End of CTree.java
