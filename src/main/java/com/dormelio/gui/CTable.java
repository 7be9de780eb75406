package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.TableUI;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * <code>CTable</code> is a slightly enhanced JTable.
 * <p><ol>
 * <li>The vertical lines drawn between columns are extended from the bottom
 * of the last row of data to the bottom of the component.
 * <li>On the Macintosh, JTable skips in the middle of triple click and
 * click-drag (multi)row selection sequences; the fix here doesn't resolve
 * the problem completely, though the implementation does get most of the
 * way there.
 * </ol>
 * <b>Derived From:</b> JTable
 */
@SuppressWarnings("serial")
public class CTable extends JTable
{
	/*
	 * The built-in mouse input handler classes that get proxied: the basic
	 * UI's handler, the handler of Apple's MRJ Swing library, and the handler
	 * of the Aqua look and feel.
	 */
	private static final String METAL_MOUSE_LISTENER =
		"javax.swing.plaf.basic.BasicTableUI$MouseInputHandler";
	/**
	 * Handlers are matched by exact class name string, so these classes need not be loadable.
	 * Subclasses of them are never proxied.
	 */
	private static final String AQUA_14_MOUSE_LISTENER =
		"apple.laf.AquaTableUI$MouseInputHandler";
	private static final String AQUA_13_MOUSE_LISTENER =
		"com.apple.mrj.swing.MacTableUI$MouseInputHandler";

	// Only proxy the mouse listener on the Macintosh platform
	private static final boolean useProxy =
		Platform.getPlatform() == 2;

	/**
	 * This holds at most one proxy; a non-null value prevents wrapping a second handler.
	 */
	private MacMouseListenerSelectProxy proxyMouseListener;
	/**
	 * This is true only during super.setUI, so only listeners the UI installs are candidates.
	 */
	private boolean inSetUI;


	/**
	 * Constructs a default <code>CTable</code> that is initialized with a
	 * default data model, a default column model, and a default selection
	 * model.
	 *
	 * @see #createDefaultDataModel
	 * @see #createDefaultColumnModel
	 * @see #createDefaultSelectionModel
	 */
	public CTable()
	{
		super();
	}


	/**
	 * Constructs a default <code>CTable</code> with <code>numRows</code>
	 * and <code>numColumns</code> of empty cells using
	 * <code>DefaultTableModel</code>.  The columns will have names of the
	 * form "A", "B", "C", etc.
	 *
	 * @param numRows  the number of rows the table holds
	 * @param numColumns  the number of columns the table holds
	 */
	public CTable(int numRows, int numColumns)
	{
		super(numRows, numColumns);
	}


	/**
	 * Constructs a <code>CTable</code> to display the values in the two
	 * dimensional array, <code>rowData</code>, with column names,
	 * <code>columnNames</code>.
	 *
	 * @param rowData  the data for the new table
	 * @param columnNames  names of each column
	 */
	public CTable(Object[][] rowData, Object[] columnNames)
	{
		super(rowData, columnNames);
	}


	/**
	 * Constructs a <code>CTable</code> to display the values in the
	 * <code>TableModel</code>.
	 */
	public CTable(TableModel dm)
	{
		super(dm);
	}


	/**
	 * Constructs a <code>CTable</code> to display the values in the
	 * <code>TableModel</code> using the specified column model.
	 */
	public CTable(TableModel dm, TableColumnModel cm)
	{
		super(dm, cm);
	}


	/**
	 * Constructs a <code>CTable</code> to display the values in the
	 * <code>TableModel</code> using the specified column model and
	 * list selection model.
	 */
	public CTable(TableModel dm, TableColumnModel cm,
		ListSelectionModel sm)
	{
		super(dm, cm, sm);
	}


	/**
	 * Constructs a <code>CTable</code> to display the values in the
	 * <code>Vector</code> of <code>Vectors</code>,
	 * <code>rowData</code>, with column names, <code>columnNames</code>.
	 * The <code>Vectors</code> contain the values for the row of data and
	 * the <code>columnNames</code> <code>Vector</code> contains the names
	 * of the columns.
	 *
	 * @param rowData  the data for the new table
	 * @param columnNames  names of each column
	 */
	public CTable(Vector rowData, Vector columnNames)
	{
		super(rowData, columnNames);
	}


	/*
	 * Overridden to capture calls from setUI.
	 */
	@Override
	public void setUI(TableUI ui)
	{
		try
		{
			inSetUI = true;
			super.setUI(ui);
		}
		finally
		{
			// The flag is cleared in finally so a failed setUI does not leave it set.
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

		// The binary name uses '$' for nested classes, matching the constants.
		String mlClass = ml.getClass().getName();
		if (inSetUI && useProxy &&
			(proxyMouseListener == null) &&
			(mlClass.equals(METAL_MOUSE_LISTENER) ||
			mlClass.equals(AQUA_13_MOUSE_LISTENER) ||
			mlClass.equals(AQUA_14_MOUSE_LISTENER)))
		{
			// The original handler is not registered; it is reached only through the proxy.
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
	 * previously installed such on this CTable.  If the listener is anything
	 * else, simply pass it on to the super class.  This is done to undo
	 * during our UI un-install processing the addition of the listener we
	 * added in our addMouseListener method (see above).
	 */
	@Override
	public synchronized void removeMouseListener(MouseListener ml)
	{
		// UI uninstall removes the handler it added. That handler was never registered directly,
		// so the proxy is matched by identity and removed instead.
		if ((proxyMouseListener != null) && (ml == proxyMouseListener.getPeer()))
		{
			MacMouseListenerSelectProxy tmp = proxyMouseListener;
			// The field is cleared first so the next setUI can install a new proxy.
			proxyMouseListener = null;
			super.removeMouseListener(tmp);
			tmp.forgetPeer();
		}
		else
		{
			super.removeMouseListener(ml);
		}
	}


	/*
	 * Overridden to extend the vertical line segments between the columns
	 * from the last row to the bottom edge of the display area.
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Dimension s = getSize();
		int rh = getRowHeight();
		int n = getRowCount();
		// This assumes every row has the same height. For example, 5 rows of 16 pixels gives 80.
		int th = n*rh;

		// Extra lines are drawn only when the rows do not fill the component and vertical grid
		// lines are enabled.
		if ((th < s.height) && getShowVerticalLines())
		{
			g.setColor(getGridColor());
			// This starts at zero size, so columns get no extra offset unless the OS check below
			// replaces it.
			Dimension gridSize = new Dimension();
			// Mac OS X also offsets the lines by the intercell spacing
			if (Platform.getOS() == 201)
				gridSize = getIntercellSpacing();

			TableColumnModel cm = getColumnModel();
			n = cm.getColumnCount();
			// x accumulates column widths. With widths 100 and 50 and zero spacing, lines are
			// drawn at x 99 and 149, the last pixel of each column.
			for(int y = th, i = 0, x = 0;  i < n;  i++)
			{
				TableColumn col = cm.getColumn(i);
				x += col.getWidth() + gridSize.width;
				// Each line runs from the bottom of the last row down to the component's bottom
				// edge.
				g.drawLine(x-1, y, x-1, s.height);
			}
		}
	}

}
// End CTable.java
