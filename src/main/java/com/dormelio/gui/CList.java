package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.plaf.ListUI;

/**
 * <code>CList</code> is a slightly enhanced JList.  It provides a correction
 * for what appears to be a bug in the Aqua look and feel implementation of
 * JList on the Macintosh.  JList skips in the middle of triple click and
 * click-drag (multi)selection sequences; although this CList implementation
 * doesn't fix the problem completely, most of the problem is resolved.
 * <p>
 * <b>Derived From:</b> JList
 */
@SuppressWarnings("serial")
public class CList extends JList
{
	/*
	 * The built-in mouse input handler classes that get proxied: the basic
	 * UI's handler, the handler of Apple's MRJ Swing library, and the handler
	 * of the Aqua look and feel.
	 */
	private static final String METAL_MOUSE_LISTENER =
		"javax.swing.plaf.basic.BasicListUI$MouseInputHandler";
	/**
	 * Handlers are matched by class name string, so these classes need not be present at run time.
	 * Only exact names match; subclasses are never proxied.
	 */
	private static final String AQUA_14_MOUSE_LISTENER =
		"apple.laf.AquaListUI$MouseInputHandler";
	private static final String AQUA_13_MOUSE_LISTENER =
		"com.apple.mrj.swing.MacListUI$MouseInputHandler";

	// Only proxy the mouse listener on the Macintosh platform
	private static final boolean useProxy =
		Platform.getPlatform() == 2;

	/**
	 * This holds at most one proxy. While it is non-null, no further listener is wrapped.
	 */
	private MacMouseListenerSelectProxy proxyMouseListener;
	/**
	 * This flag is true only while super.setUI runs, so only listeners installed by the UI are
	 * candidates for proxying.
	 */
	private boolean inSetUI;


	/**
	 * Creates a CList with an empty, read-only, model.
	 */
	public CList()
	{
	}


	/**
	 * Creates a CList that displays the elements in the specified,
	 * non-null, model.  The component reads from the model; it
	 * does not modify it.
	 *
	 * @param dataModel  the data model for the list (not null)
	 * @exception IllegalArgumentException  if dataModel is null
	 */
	public CList(ListModel dataModel)
	{
		super(dataModel);
	}


	/**
	 * Creates a CList that displays the elements in the
	 * specified array.  This constructor just delegates to the ListModel
	 * constructor.
	 *
	 * @param listData an array of Object data containing the elements
	 */
	public CList(Object[] listData)
	{
		super(listData);
	}


	/**
	 * Creates a CList that displays the elements in the specified
	 * Vector.  This constructor just delegates to the ListModel constructor.
	 *
	 * @param listData  a Vector containing the elements
	 */
	public CList(Vector listData)
	{
		super(listData);
	}


	/*
	 * Overridden to capture calls from setUI.
	 */
	@Override
	public void setUI(ListUI ui)
	{
		try
		{
			inSetUI = true;
			super.setUI(ui);
		}
		finally
		{
			// This is reset in finally so that a failing setUI cannot leave later addMouseListener
			// calls treated as UI installs.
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

		// getName yields the binary name with '$' for nested classes, which is the form the
		// constants use.
		String mlClass = ml.getClass().getName();
		if (inSetUI && useProxy &&
			(proxyMouseListener == null) &&
			(mlClass.equals(METAL_MOUSE_LISTENER) ||
			mlClass.equals(AQUA_13_MOUSE_LISTENER) ||
			mlClass.equals(AQUA_14_MOUSE_LISTENER)))
		{
			// The original handler is never registered itself; it is reached only through the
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
	 * previously installed such on this CList.  If the listener is anything
	 * else, simply pass it on to the super class.  This is done to undo
	 * during our UI un-install processing the addition of the listener we
	 * added in our addMouseListener method (see above).
	 */
	@Override
	public synchronized void removeMouseListener(MouseListener ml)
	{
		// UI uninstall removes the original handler, which was never registered directly. The
		// proxy is matched by identity and removed in its place.
		if ((proxyMouseListener != null) && (ml == proxyMouseListener.getPeer()))
		{
			MacMouseListenerSelectProxy tmp = proxyMouseListener;
			// The field is cleared first so a later setUI can install a fresh proxy.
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

// End of CList.java
