/*
 * Builds a small undecorated window that a maintainer can pin to one of four screen corners. The
 * window holds a drawer, where a textured knob button shows or hides a row of per-module control
 * panels, and an optional centre area that shows one module's component. The constructor places
 * the panel in an AuxFrame, an undecorated JFrame made through reflection, or falls back to an
 * AuxWindow. It then adds listeners that defer repack, repositionWindow and floating updates
 * through Debug.swingInvokeLater. The corner bit flags drive both the drawer layout and the screen
 * placement, while the installed flag pairs installContent with uninstallContent so each content
 * transition fires at most one status event.
 */
package com.dormelio.vclass.client;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.gui.PopupGestureHandler;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.gui.ToggleGroup;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.vclass.VClassFlags;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JWindow;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A mini-controller. This is a tiny undecorated window that sits in a corner
 * of the default screen (the bottom right corner by default). It has a drawer
 * that can be toggled to expose whatever buttons are selected.
 * 
 */
public class AuxiliaryController extends JPanel
{
	/**
	 * Computed once at class load; isWindowOnTop, updateFloating and both window hide overrides
	 * read it.
	 */
	private static final boolean HAS_FLOATING_WINDOWS =
		Platform.isFloatingSupported ();
	/**
	 * When false, isWindowOnTop reports true for any showing window instead of consulting
	 * activated.
	 */
	private static final boolean CAN_TELL_IF_ON_TOP =
		Platform.checkJavaVersion ("1.4+");
	/**
	 * The two flags combine into the four corner constants, e.g. CORNER_BOTTOM_RIGHT = 2 | 1 = 3,
	 * so (corner & CORNER_RIGHT_FLAG) selects right-side layouts and (corner & CORNER_BOTTOM_FLAG)
	 * selects bottom placement.
	 */
	private static final int CORNER_RIGHT_FLAG = 1;
	private static final int CORNER_BOTTOM_FLAG = 2;

	public static final int CORNER_TOP_LEFT = 0;
	public static final int CORNER_TOP_RIGHT = CORNER_RIGHT_FLAG;
	public static final int CORNER_BOTTOM_LEFT = CORNER_BOTTOM_FLAG;
	public static final int CORNER_BOTTOM_RIGHT =
		CORNER_BOTTOM_FLAG | CORNER_RIGHT_FLAG;

	public static final int CORNER_DEFAULT = CORNER_BOTTOM_RIGHT;

	private static final Color DIVIDER_COLOR = Color.gray;

	I18n i18n = new I18n (this);

	/**
	 * Holds one of the four CORNER_ constants; after construction only setCorner changes it, and
	 * the knob listener, assembleDrawer and repositionWindow read its bits.
	 */
	int corner = CORNER_DEFAULT;
	private JPanel drawer = new JPanel (new GridBagLayout ());
	/**
	 * Which of leftIcon and rightIcon the knob shows depends on both the corner's side and whether
	 * controls is visible; the knob listener and setCorner keep the same pairing.
	 */
	ImageIcon leftIcon = i18n.getIcon ("AuxiliaryController.openDrawerIcon");
	ImageIcon rightIcon = i18n.getIcon ("AuxiliaryController.closeDrawerIcon");
	private ImageIcon knobTextureIcon =
		i18n.getIcon ("AuxiliaryController.knobTextureIcon");
	private ImageIcon knobTopIcon =
		i18n.getIcon ("AuxiliaryController.knobTopIcon");
	private ImageIcon knobBottomIcon =
		i18n.getIcon ("AuxiliaryController.knobBottomIcon");
	/**
	 * rightBorder draws the divider on the knob's right edge and is used for right corners, where
	 * the knob sits left of controls; leftBorder is the mirror case.
	 */
	Border rightBorder =
		BorderFactory.createMatteBorder (0, 0, 0, 1, DIVIDER_COLOR);
	Border leftBorder =
		BorderFactory.createMatteBorder (0, 1, 0, 0, DIVIDER_COLOR);
	KnobButton knob = new KnobButton (this);
	private JPopupMenu knobPopup = new JPopupMenu ();
	private JRadioButtonMenuItem topLeftCornerItem =
		new JRadioButtonMenuItem (i18n.getString ("AuxiliaryController.auxTLCornerMenu"));
	private JRadioButtonMenuItem topRightCornerItem =
		new JRadioButtonMenuItem (i18n.getString ("AuxiliaryController.auxTRCornerMenu"));
	private JRadioButtonMenuItem bottomLeftCornerItem =
		new JRadioButtonMenuItem (i18n.getString ("AuxiliaryController.auxBLCornerMenu"));
	private JRadioButtonMenuItem bottomRightCornerItem =
		new JRadioButtonMenuItem (i18n.getString ("AuxiliaryController.auxBRCornerMenu"));
	/**
	 * Extra items placed at the top of the knob popup; setupMenu re-adds them on every popup, and
	 * addControllerMenuItem keeps the list free of duplicates.
	 */
	private ArrayList menuItemList = new ArrayList ();
	/**
	 * Lets setupMenu attach each corner item's ItemListener only once, even though the popup is
	 * rebuilt every time it opens.
	 */
	private boolean cornerListenersAdded = false;
	private FlowLayout leftAlignedLayout = new FlowLayout (FlowLayout.LEFT, 4, 0);
	private FlowLayout rightAlignedLayout = new FlowLayout (FlowLayout.RIGHT, 4, 0);
	/**
	 * The drawer's row of module panels; its visibility is the open or closed drawer state that
	 * the knob listener, setCorner and getDrawerState test.
	 */
	JPanel controls = new JPanel (rightAlignedLayout);
	/**
	 * Configuration buttons join this group; deselectAll runs whenever the drawer toggles or
	 * hideWindow runs.
	 */
	ToggleGroup controlGroup = new ToggleGroup ();
	/**
	 * bottomContentBorder puts the divider under the content area and is used for bottom corners;
	 * topContentBorder puts it above for top corners.
	 */
	private Border bottomContentBorder =
		BorderFactory.createCompoundBorder (
			BorderFactory.createMatteBorder (0, 0, 1, 0, DIVIDER_COLOR),
			BorderFactory.createEmptyBorder (6, 6, 6, 6));
	private Border topContentBorder =
		BorderFactory.createCompoundBorder (
			BorderFactory.createMatteBorder (1, 0, 0, 0, DIVIDER_COLOR),
			BorderFactory.createEmptyBorder (6, 6, 6, 6));
	JPanel content = new JPanel (new BorderLayout ());
	ModularApp application = null;
	private Module providingModule = null;
	private Component moduleContent = null;
	/**
	 * True between installContent and uninstallContent, so the repeated calls from the knob, the
	 * show handler and hide take effect once per transition.
	 */
	private boolean installed = false;
	Runnable repositioner = null;
	Runnable repacker = null;
	LightweightTimer floater = null;
	/**
	 * Maps each Module to its own panel inside controls; getModuleControlPanel reads and fills it
	 * under a lock on the map.
	 */
	private HashMap modPanels = new HashMap ();

	Window parentWindow = null;
	/**
	 * Set only by the AuxFrame and AuxWindow show and hide overrides, so it follows those calls
	 * rather than Component.isVisible.
	 */
	private boolean windowShowing = false;
	/**
	 * Tracks focus through the window listener, raiseWindow and the hide overrides; isWindowOnTop
	 * returns it when neither platform check decides.
	 */
	boolean activated = false;

	/**
	 * Creates an instance of the auxiliary controller together with the
	 * window that holds it.
	 * 
	 * @param app
	 *            the application to communicate with
	 */
	public AuxiliaryController (ModularApp app)
	{
		super (new BorderLayout ());

		// The one-pixel outline is added unless Platform.getOS reports 202.
		if (Platform.getOS () != 202) {
			setBorder (BorderFactory.createLineBorder (DIVIDER_COLOR, 1));
		}

		application = app;
		// Repacks before repositioning so putInCorner works from the window's new width and
		// height.
		repositioner = new Runnable ()
		{
			public void run ()
			{
				repack ();
				repositionWindow ();
			}
		};
		repacker = new Runnable ()
		{
			public void run ()
			{
				repack ();
			}
		};
		// Runs updateFloating on the Swing context, and any throwable from it is discarded so a
		// failed floating call cannot escape the timer.
		floater =
			new LightweightTimer (LightweightTimer.CONTEXT_SWING, new Runnable ()
			{
				public void run ()
				{
					try {
						updateFloating ();
					} catch (Throwable e) {
					}
				}
			});

		// Starts in the bottom-right corner with the matching radio item selected; controls starts
		// visible, so the knob gets rightIcon, the icon the listener uses for an open drawer on
		// the right.
		corner = CORNER_DEFAULT;
		bottomRightCornerItem.setSelected (true);
		knob.setIcon (rightIcon);
		knob.setBorder (null);
		knob.setToolTipText (i18n.getString ("AuxiliaryController.knobOpenTip"));
		knob.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				// Order matters: on close, content is removed before controls is hidden; on open,
				// content is installed only after the drawer status event, so listeners see the
				// drawer change first.
				boolean vis = !controls.isVisible ();
				boolean onRight = (corner & CORNER_RIGHT_FLAG) != 0;

				if (!vis) {
					uninstallContent ();
				}

				controls.setVisible (vis);
				controlGroup.deselectAll ();

				if (onRight) {
					knob.setIcon (vis ? rightIcon : leftIcon);
				}
				else {
					knob.setIcon (vis ? leftIcon : rightIcon);
				}

				knob.setToolTipText (vis ? i18n.getString ("AuxiliaryController.knobOpenTip") : i18n.getString ("AuxiliaryController.knobClosedTip"));

				if (application != null) {
					int prevState, state;
					if (vis) {
						prevState = ModuleUIStatusEvent.STATE_HIDDEN;
						state = ModuleUIStatusEvent.STATE_SHOWN;
					}
					else {
						prevState = ModuleUIStatusEvent.STATE_SHOWN;
						state = ModuleUIStatusEvent.STATE_HIDDEN;
					}
					// Events name the window as their source and fall back to this panel only when
					// there is no window.
					Object src = (parentWindow != null) ? parentWindow : this;
					application.fireModuleUIStatusListener (src, prevState,
						state, ModuleUIStatusEvent.AUX_CON_ELEMENT, vis);
				}

				if (vis) {
					installContent ();
				}

				if (!vis) {
					knob.setBorder (null);
				}
				else {
					if ((corner & CORNER_RIGHT_FLAG) != 0) {
						knob.setBorder (rightBorder);
					}
					else {
						knob.setBorder (leftBorder);
					}
				}

				controls.revalidate ();
				content.revalidate ();

				// Deferred so the repack happens after revalidation has computed new preferred
				// sizes.
				Debug.swingInvokeLater (repacker);
			}
		});

		// On a popup gesture the menu is rebuilt just before it shows, so it reflects the current
		// item list and corner.
		knob.addMouseListener (new PopupGestureHandler (knobPopup)
		{
			protected boolean prepareToShow (MouseEvent me)
			{
				setupMenu ();
				return (true);
			}
		});

		// content starts hidden, with the border that matches the default bottom corner.
		content.setBorder (bottomContentBorder);
		content.setVisible (false);
		add (content, BorderLayout.CENTER);
		assembleDrawer ();

		// AuxFrame's constructor calls setUndecorated through reflection, and any throwable leaves
		// parentWindow null so the JWindow fallback below runs.
		if (Platform.checkJavaVersion ("1.4+")) {
			try {
				JFrame frm = new AuxFrame (this);
				frm.getContentPane ().setLayout (new BorderLayout ());
				frm.getContentPane ().add (this, BorderLayout.CENTER);
				parentWindow = frm;
			} catch (Throwable t) {
				parentWindow = null;
				Debug.message (this, "<init>",
					"Error creating undecorated frame: " + Debug.getStackTrace (t));
			}
		}

		if (parentWindow == null) {
			AuxWindow win = new AuxWindow (this);
			win.getContentPane ().setLayout (new BorderLayout ());
			win.getContentPane ().add (this, BorderLayout.CENTER);
			parentWindow = win;
		}

		parentWindow.addWindowListener (new WindowAdapter ()
		{
			public void windowActivated (WindowEvent wev)
			{
				activated = true;
			}

			public void windowDeactivated (WindowEvent wev)
			{
				activated = false;
			}
		});

		// setupHandler places the window, raises it and schedules floating 250 ms later;
		// openHandler installs content first so the repack inside repositioner measures it.
		final Runnable setupHandler = new Runnable ()
		{
			public void run ()
			{
				repositioner.run ();
				raiseWindow ();
				floater.scheduleIn (250);
			}
		};

		final Runnable openHandler = new Runnable ()
		{
			public void run ()
			{
				installContent ();
				Debug.swingInvokeLater (setupHandler);
			}
		};

		// Showing the window starts the open sequence, and a resize re-runs repositioner so the
		// window snaps back to its corner at its new size.
		parentWindow.addComponentListener (new ComponentAdapter ()
		{
			public void componentShown (ComponentEvent ev)
			{
				Debug.swingInvokeLater (openHandler);

				if (VClassFlags.AUXCON.show ()) {
					Debug.message (this, "componentShown", "AuxCon showing: "
						+ ev.paramString ());
				}
			}

			public void componentHidden (ComponentEvent ev)
			{
				if (VClassFlags.AUXCON.show ()) {
					Debug.message (this, "componentHidden", "AuxCon hiding: "
						+ ev.paramString ());
				}
			}

			public void componentResized (ComponentEvent ev)
			{
				if (VClassFlags.AUXCON.show ()) {
					Debug.message (this, "componentResized", "AuxCon resizing: "
						+ ev.paramString ());
				}
				Debug.swingInvokeLater (repositioner);
			}
		});

		// Size changes in controls or content, such as a module adding a button, trigger a repack;
		// if that resizes the window, componentResized above repositions it.
		controls.addComponentListener (new ComponentAdapter ()
		{
			public void componentResized (ComponentEvent ev)
			{
				if (VClassFlags.AUXCON.show ()) {
					Debug.message (this, "componentResized", "controls resized: "
						+ ev.paramString ());
				}
				Debug.swingInvokeLater (repacker);
			}
		});

		content.addComponentListener (new ComponentAdapter ()
		{
			public void componentResized (ComponentEvent ev)
			{
				if (VClassFlags.AUXCON.show ()) {
					Debug.message (this, "componentResized", "content resized: "
						+ ev.paramString ());
				}
				Debug.swingInvokeLater (repacker);
			}
		});
	}

	/**
	 * Returns the window associated with this controller. This implementation
	 * will always return either a <b>JFrame</b> or <b>JWindow</b>.
	 * 
	 * @return the parent window instance
	 */
	public Window getWindow ()
	{
		return (parentWindow);
	}

	/**
	 * Debug helper that writes one line per child with its index, indents two spaces per level,
	 * and recurses only into visible containers.
	 */
	private void dumpComponentTree (Container c, StringBuffer buf, String indent)
	{
		if (c == null) {
			return;
		}

		Component[] cmp = c.getComponents ();

		for (int ix = 0; ix < cmp.length; ix++) {
			buf.append ("\n" + indent + ix + ": ");
			dumpComponent (cmp[ix], buf);

			if (cmp[ix].isVisible () && cmp[ix] instanceof Container) {
				dumpComponentTree ((Container) cmp[ix], buf, indent + "  ");
			}
		}
	}

	/**
	 * Writes the class name and then "invisible" or the bounds, e.g. "javax.swing.JPanel 0,0
	 * 120x30 pref=120x30 layout=java.awt.FlowLayout".
	 */
	private void dumpComponent (Component c, StringBuffer buf)
	{
		buf.append (c.getClass ().getName () + " ");

		if (!c.isVisible ()) {
			buf.append ("invisible\n");
		}
		else {
			Rectangle r = c.getBounds ();

			buf.append (r.x + "," + r.y + " " + r.width + "x" + r.height);

			if (c instanceof JComponent) {
				Dimension dim = ((JComponent) c).getPreferredSize ();
				buf.append (" pref=" + dim.width + "x" + dim.height);
			}

			if (c instanceof Container) {
				LayoutManager lm = ((Container) c).getLayout ();

				if (lm != null) {
					buf.append (" layout=" + lm.getClass ().getName ());
				}
			}
		}
	}

	/**
	 * Computes the corner position from the current bounds and applies it later on the Swing
	 * queue. It returns early when nothing would change, which ends the resize-then-reposition
	 * cycle.
	 */
	final void repositionWindow ()
	{
		if (parentWindow == null) {
			return;
		}

		// A copy, so putInCorner can change r while x, y, w and h keep the old bounds for the
		// comparison.
		final Rectangle r = new Rectangle ();
		r.setBounds (parentWindow.getBounds ());
		int x = r.x;
		int y = r.y;
		int w = r.width;
		int h = r.height;
		putInCorner (r, corner);

		if (r.x == x && r.y == y && r.width == w && r.height == h) {
			return;
		}

		if (VClassFlags.AUXCON.show ()) {
			Container content = ((RootPaneContainer) parentWindow).getContentPane ();
			Debug.message (this, "repositionWindow", "Repositioning auxcon to: "
				+ r + "\nwas: " + x + "," + y + " " + w + "x" + h
				+ "  contentPane: " + content.getPreferredSize ());
		}

		// A window taller than 512 pixels is left where it is, and the height is logged.
		if (h > 512) {
			Debug.message (this, "repositionWindow", "Bailing out, height=" + h);
			return;
		}

		// Captures the final r, so the deferred setBounds uses the bounds computed here.
		Runnable rebounder = new Runnable ()
		{
			public void run ()
			{
				parentWindow.setBounds (r.x, r.y, r.width, r.height);
			}
		};
		Debug.swingInvokeLater (rebounder);
	}

	/**
	 * Repacks the window if it is visible.
	 */
	public void repack ()
	{
		// Only a visible window repacks, so deferred repacks queued before show or after hide do
		// nothing; packWindow is the unconditional form.
		if (parentWindow != null && parentWindow.isVisible ()) {
			parentWindow.pack ();
		}
	}

	/**
	 * Packs the parent window, whether or not it is visible.
	 */
	public void packWindow ()
	{
		if (parentWindow != null) {
			parentWindow.pack ();
		}
	}

	/**
	 * Forces the window to the front and marks it as activated.
	 */
	public void raiseWindow ()
	{
		if (parentWindow != null) {
			activated = true;
			parentWindow.toFront ();
		}
	}

	/**
	 * Shows the window, making it visible if it was hidden.
	 */
	public void showWindow ()
	{
		if (VClassFlags.AUXCON.show ()) {
			Debug.message (this, "showWindow", "show AuxCon");
		}

		// Goes through the AuxFrame or AuxWindow show override, which sets windowShowing;
		// componentShown then starts the open sequence.
		parentWindow.show ();
	}

	/**
	 * Disposes of the window and deselects all configuration controls.
	 */
	public void hideWindow ()
	{
		if (VClassFlags.AUXCON.show ()) {
			Debug.message (this, "hideWindow", "dispose AuxCon");
		}

		parentWindow.dispose ();
		// Clears the configuration toggles so none is still selected when the window is shown
		// again.
		controlGroup.deselectAll ();
	}

	/**
	 * Determines whether this window is visible.
	 * 
	 * @return <b>true</b> if visible
	 */
	public boolean isWindowVisible ()
	{
		return (windowShowing);
	}

	/**
	 * Determines whether this window is on top. If floating windows are
	 * supported, or the Java version cannot tell, this method returns
	 * <b>true</b> whenever the window is showing; otherwise it returns whether
	 * the window is activated.
	 * 
	 * @return <b>true</b> if on top
	 */
	public boolean isWindowOnTop ()
	{
		if (!windowShowing) {
			return (false);
		}

		if (HAS_FLOATING_WINDOWS) {
			return (true);
		}

		if (!CAN_TELL_IF_ON_TOP) {
			return (true);
		}

		return (activated);
	}

	/**
	 * Can be used to return whether the drawer is opened or closed.
	 * 
	 * @return 1 if the drawer is open or 9 if the drawer is closed.
	 */
	int getDrawerState ()
	{
		if (controls.isVisible ()) {
			return (ModuleUIStatusEvent.STATE_SHOWN);
		}
		else {
			return (ModuleUIStatusEvent.STATE_HIDDEN);
		}
	}

	void addControllerMenuItem (JMenuItem item)
	{
		// Uses the list's equals-based contains, so adding the same item twice keeps one entry.
		if (menuItemList.contains (item)) {
			return;
		}

		menuItemList.add (item);
	}

	void removeControllerMenuItem (JMenuItem item)
	{
		menuItemList.remove (item);
	}

	final void setupMenu ()
	{
		// Rebuilds the popup from scratch: registered items first, then a location submenu whose
		// four radio items are regrouped in a new ButtonGroup on each call.
		knobPopup.removeAll ();

		Iterator it = menuItemList.iterator ();

		while (it.hasNext ()) {
			try {
				JMenuItem popupItem = (JMenuItem) it.next ();
				knobPopup.add (popupItem);
			} catch (Throwable t) {
				Debug.exception (this, "setupMenu", t, true);
			}
		}

		JMenu locSubmenu = new JMenu (i18n.getString ("AuxiliaryController.auxLocationMenu"));
		ButtonGroup grp = new ButtonGroup ();
		// Selecting a corner item calls setCorner; setCorner also selects the item for changes
		// made in code, and its same-corner check stops the resulting event from doing further
		// work.
		if (!cornerListenersAdded) {
		topLeftCornerItem.addItemListener (new ItemListener ()
		{
			public void itemStateChanged (ItemEvent e)
			{
				boolean selected = e.getStateChange () == ItemEvent.SELECTED;

				if (selected) {
					setCorner (CORNER_TOP_LEFT);
				}
			}
		});
		}
		grp.add (topLeftCornerItem);
		locSubmenu.add (topLeftCornerItem);
		if (!cornerListenersAdded) {
		topRightCornerItem.addItemListener (new ItemListener ()
		{
			public void itemStateChanged (ItemEvent e)
			{
				boolean selected = e.getStateChange () == ItemEvent.SELECTED;

				if (selected) {
					setCorner (CORNER_TOP_RIGHT);
				}
			}
		});
		}
		grp.add (topRightCornerItem);
		locSubmenu.add (topRightCornerItem);
		if (!cornerListenersAdded) {
		bottomLeftCornerItem.addItemListener (new ItemListener ()
		{
			public void itemStateChanged (ItemEvent e)
			{
				boolean selected = e.getStateChange () == ItemEvent.SELECTED;

				if (selected) {
					setCorner (CORNER_BOTTOM_LEFT);
				}
			}
		});
		}
		grp.add (bottomLeftCornerItem);
		locSubmenu.add (bottomLeftCornerItem);
		if (!cornerListenersAdded) {
		bottomRightCornerItem.addItemListener (new ItemListener ()
		{
			public void itemStateChanged (ItemEvent e)
			{
				boolean selected = e.getStateChange () == ItemEvent.SELECTED;

				if (selected) {
					setCorner (CORNER_BOTTOM_RIGHT);
				}
			}
		});
		// Set after the last listener is added, so later rebuilds reuse the existing listeners.
		cornerListenersAdded = true;
		}
		grp.add (bottomRightCornerItem);
		locSubmenu.add (bottomRightCornerItem);
		knobPopup.add (locSubmenu);
	}

	/**
	 * Rebuilds the drawer for the corner: right corners put the knob first and right-align
	 * controls, while left corners mirror that order. The drawer goes SOUTH for bottom corners and
	 * NORTH for top, so corner 3 gives the knob then controls along the bottom.
	 */
	private void assembleDrawer ()
	{
		GridBagConstraints gbc = new GridBagConstraints ();
		// The drawer is removed before it is re-added, so its BorderLayout position can change
		// between NORTH and SOUTH.
		remove (drawer);
		drawer.removeAll ();

		if ((corner & CORNER_RIGHT_FLAG) != 0) {
			// RELATIVE fills the first cell and REMAINDER ends the row; weightx 1.0 lets controls
			// take spare width, while the knob only stretches vertically.
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			gbc.fill = GridBagConstraints.VERTICAL;
			drawer.add (knob, gbc);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			drawer.add (controls, gbc);
			knob.setBorder (controls.isVisible () ? rightBorder : null);
			controls.setLayout (rightAlignedLayout);
		}
		else {
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			drawer.add (controls, gbc);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.fill = GridBagConstraints.VERTICAL;
			gbc.weightx = 0.0;
			drawer.add (knob, gbc);
			knob.setBorder (controls.isVisible () ? leftBorder : null);
			controls.setLayout (leftAlignedLayout);
		}

		if ((corner & CORNER_BOTTOM_FLAG) != 0) {
			add (drawer, BorderLayout.SOUTH);
		}
		else {
			add (drawer, BorderLayout.NORTH);
		}
	}

	/**
	 * Returns the index for the currently active corner.
	 * 
	 * @return the corner index, either
	 *         {@link #CORNER_TOP_LEFT AuxiliaryController.CORNER_TOP_LEFT},
	 *         {@link #CORNER_TOP_RIGHT AuxiliaryController.CORNER_TOP_RIGHT},
	 *         {@link #CORNER_BOTTOM_LEFT AuxiliaryController.CORNER_BOTTOM_LEFT}
	 *         , or
	 *         {@link #CORNER_BOTTOM_RIGHT AuxiliaryController.CORNER_BOTTOM_RIGHT}
	 *         .
	 */
	public int getCorner ()
	{
		return (corner);
	}

	/**
	 * Sets the index for the currently active corner.
	 * 
	 * @param which
	 *            the corner index, which must be either
	 *            {@link #CORNER_TOP_LEFT AuxiliaryController.CORNER_TOP_LEFT},
	 *            {@link #CORNER_TOP_RIGHT AuxiliaryController.CORNER_TOP_RIGHT}
	 *            ,
	 *            {@link #CORNER_BOTTOM_LEFT AuxiliaryController.CORNER_BOTTOM_LEFT}
	 *            , or
	 *            {@link #CORNER_BOTTOM_RIGHT AuxiliaryController.CORNER_BOTTOM_RIGHT}
	 *            .
	 * @throws IllegalArgumentException
	 *             if the corner is not one of the above constants.
	 */
	public void setCorner (int which)
	{
		// A request for the current corner returns at once, which also ends the round trip through
		// the item listeners.
		if (corner == which) {
			return;
		}

		JRadioButtonMenuItem item = null;
		ImageIcon openIcon = null;
		ImageIcon closeIcon = null;
		Border contentBorder = null;

		// Each case picks the radio item, the content border and two icons; openIcon shows while
		// controls is hidden and closeIcon while it is visible, e.g. bottom-right with an open
		// drawer shows rightIcon, as the knob listener does.
		switch (which) {
		case CORNER_TOP_LEFT:
			item = topLeftCornerItem;
			openIcon = rightIcon;
			closeIcon = leftIcon;
			contentBorder = topContentBorder;
			break;

		case CORNER_TOP_RIGHT:
			item = topRightCornerItem;
			openIcon = leftIcon;
			closeIcon = rightIcon;
			contentBorder = topContentBorder;
			break;

		case CORNER_BOTTOM_LEFT:
			item = bottomLeftCornerItem;
			openIcon = rightIcon;
			closeIcon = leftIcon;
			contentBorder = bottomContentBorder;
			break;

		case CORNER_BOTTOM_RIGHT:
			item = bottomRightCornerItem;
			openIcon = leftIcon;
			closeIcon = rightIcon;
			contentBorder = bottomContentBorder;
			break;

		// Only the values 0 to 3 get past this switch, and corner stays unchanged when it throws.
		default:
			throw (new IllegalArgumentException ("Invalid corner: " + which));
		}

		corner = which;

		if (item != null && !item.isSelected ()) {
			item.setSelected (true);
		}

		content.setBorder (contentBorder);

		if (controls.isVisible ()) {
			knob.setIcon (closeIcon);
		}
		else {
			knob.setIcon (openIcon);
		}

		assembleDrawer ();
		drawer.revalidate ();

		// The window moves only while showing; otherwise componentShown positions it when it next
		// appears.
		if (isWindowVisible ()) {
			Debug.swingInvokeLater (repositioner);
		}
	}

	/**
	 * Uses the toolbar button type under the Aqua look and feel, shrinks the
	 * button's margins and installs rollover behavior.
	 * 
	 * @param btn
	 *            the button to alter
	 */
	private void adjustButton (AbstractButton btn)
	{
		if (UIManager.getLookAndFeel ().getID ().equals ("Aqua")) {
			btn.putClientProperty ("JButton.buttonType", "toolbar");
		}

		// smallify the buttons
		Insets ins = btn.getMargin ();
		// Makes the margin square using the smaller of top and left, e.g. Insets(2,14,2,14)
		// becomes 2 on every side.
		int val = Math.min (ins.top, ins.left);
		btn.setMargin (new Insets (val, val, val, val));
		RollOverBehavior.install (btn);
	}

	/**
	 * Action items go into the module's panel without joining controlGroup; the panel becomes
	 * visible once it holds an item.
	 */
	void addActionItem (Module mod, Component item)
	{
		if (item instanceof AbstractButton) {
			adjustButton ((AbstractButton) item);
		}

		JPanel panel = getModuleControlPanel (mod);
		panel.add (item);
		panel.setVisible (true);
		repack ();
	}

	void addConfigurationItem (Module mod, Component item)
	{
		// Configuration items must be buttons because they join controlGroup.
		if (!(item instanceof AbstractButton)) {
			throw (new IllegalArgumentException (
				"UI_AUX_CON configuration item must be an AbstractButton, not "
					+ item.getClass ().getName ()));
		}

		AbstractButton btn = (AbstractButton) item;
		adjustButton (btn);
		JPanel panel = getModuleControlPanel (mod);
		panel.add (btn);
		controlGroup.add (btn);
		panel.setVisible (true);
		repack ();
	}

	void removeItem (Module mod, Component item)
	{
		// A module with no panel gets a new, empty, hidden one here, which stays hidden.
		JPanel panel = getModuleControlPanel (mod);
		panel.remove (item);

		if (item instanceof AbstractButton) {
			controlGroup.remove ((AbstractButton) item);
		}

		// hide the module's panel once it is empty
		if (panel.getComponentCount () < 1) {
			panel.setVisible (false);
		}

		repack ();
	}

	public boolean isContentProvider (Module mod, Component c)
	{
		// Both the module and the component are compared by identity.
		return (providingModule == mod && moduleContent == c);
	}

	public boolean hasContentProvider ()
	{
		return (moduleContent != null);
	}

	public void setContentProvider (Module mod, Component c)
	{
		// When the provider changes, the old one is uninstalled first so its module gets the
		// hidden event before the new one is installed.
		if (!isContentProvider (mod, c)) {
			uninstallContent ();
			providingModule = mod;
			moduleContent = c;
			installContent ();
			content.revalidate ();
			content.repaint ();
			Debug.swingInvokeLater (repacker);
		}
		else {
			updateContent ();
		}
	}

	public void updateContent ()
	{
		content.revalidate ();
		content.repaint ();
		Debug.swingInvokeLater (repacker);
	}

	final void updateFloating ()
	{
		if (VClassFlags.AUXCON.show ()) {
			Debug.message (this, "", "isFloatingSupported="
				+ HAS_FLOATING_WINDOWS + ",isShowing=" + windowShowing
				+ ",win=" + parentWindow);
		}

		// Floating is applied only while the window is showing; the hide overrides turn it off.
		if (parentWindow != null && HAS_FLOATING_WINDOWS && windowShowing) {
			Platform.setFloating (parentWindow, true);
		}
	}

	final void installContent ()
	{
		if (installed) {
			return;
		}

		// If this panel is not visible, nothing happens and installed stays false, so a later call
		// can still install the content.
		if (!isVisible ()) {
			return;
		}

		if (providingModule != null) {
			if (moduleContent != null) {
				if (VClassFlags.AUXCON.show ()) {
					Debug.message (this, "", "Installing content pane for "
						+ providingModule + ": " + moduleContent);
				}

				content.add (moduleContent, BorderLayout.CENTER);
				content.setVisible (true);
			}

			// The status event fires whenever a module is set, even if moduleContent is null, and
			// installed becomes true either way.
			ModularApp app = providingModule.getApplication ();
			Object src = (parentWindow != null) ? parentWindow : this;
			app.fireModuleUIStatusListener (providingModule, src,
				ModuleUIStatusEvent.STATE_HIDDEN, ModuleUIStatusEvent.STATE_SHOWN, ModuleUIStatusEvent.AUX_CON_CONTENT_ELEMENT, true);
		}

		installed = true;
	}

	final void uninstallContent ()
	{
		if (!installed) {
			return;
		}

		// Clears everything in content, not just moduleContent, and hides the area again.
		content.removeAll ();
		content.setVisible (false);

		if (providingModule != null) {
			ModularApp app = providingModule.getApplication ();
			Object src = (parentWindow != null) ? parentWindow : this;
			app.fireModuleUIStatusListener (providingModule, src,
				ModuleUIStatusEvent.STATE_SHOWN, ModuleUIStatusEvent.STATE_HIDDEN, ModuleUIStatusEvent.AUX_CON_CONTENT_ELEMENT, false);
		}

		installed = false;
	}

	/**
	 * Lazily creates one panel per module and adds it to controls; a null module throws, and the
	 * Debug lock hooks bracket the synchronized map access.
	 */
	private JPanel getModuleControlPanel (Module mod)
	{
		if (mod == null) {
			throw (new NullPointerException ("Module argument is null"));
		}

		JPanel panel = null;

		Debug.lockEnter (this, "getModuleControlPanel", "modPanels", modPanels);
		try {
			synchronized (modPanels) {
				panel = (JPanel) modPanels.get (mod);

				if (panel == null) {
					panel = createControlPanel ();
					controls.add (panel);
					modPanels.put (mod, panel);
				}
			}
		} finally {
			Debug.lockLeave (this, "getModuleControlPanel", "modPanels", modPanels);
		}

		return (panel);
	}

	/**
	 * No gaps between items and one pixel of padding above and below; the panel stays hidden until
	 * its first item arrives.
	 */
	private static JPanel createControlPanel ()
	{
		JPanel panel = new JPanel (new FlowLayout (FlowLayout.LEFT, 0, 0));
		panel.setBorder (BorderFactory.createEmptyBorder (1, 0, 1, 0));
		panel.setVisible (false);
		return (panel);
	}

	/**
	 * Returns "Unknown" for any value that is not a corner constant.
	 */
	private static String cornerName (int which)
	{
		String result = null;

		switch (which) {
		case CORNER_TOP_LEFT:
			result = "Top-Left";
			break;
		case CORNER_TOP_RIGHT:
			result = "Top-Right";
			break;
		case CORNER_BOTTOM_LEFT:
			result = "Bottom-Left";
			break;
		case CORNER_BOTTOM_RIGHT:
			result = "Bottom-Right";
			break;
		default:
			result = "Unknown";
			break;
		}

		return (result);
	}

	/**
	 * Usable area is the screen minus its insets; the bounds are clamped to it and then moved to
	 * the corner. For a 1920x1080 screen with a 40-pixel bottom inset and a 200x100 window,
	 * bottom-right gives x = 1720 and y = 940.
	 */
	private static void putInCorner (Rectangle bounds, int curCorner)
	{
		Dimension scrnSiz = Toolkit.getDefaultToolkit ().getScreenSize ();
		Insets scrnIns = Compatibility.getMainScreenInsets ();
		scrnSiz.width -= (scrnIns.left + scrnIns.right);
		scrnSiz.height -= (scrnIns.top + scrnIns.bottom);

		if (bounds.width > scrnSiz.width) {
			bounds.width = scrnSiz.width;
		}

		if (bounds.height > scrnSiz.height) {
			bounds.height = scrnSiz.height;
		}

		switch (curCorner) {
		case CORNER_TOP_LEFT:
			bounds.x = scrnIns.left;
			bounds.y = scrnIns.top;
			break;
		case CORNER_TOP_RIGHT:
			bounds.x = scrnIns.left + scrnSiz.width - bounds.width;
			bounds.y = scrnIns.top;
			break;
		case CORNER_BOTTOM_LEFT:
			bounds.x = scrnIns.left;
			bounds.y = scrnIns.top + scrnSiz.height - bounds.height;
			break;
		// Bottom-right and any other value land here.
		default:
			bounds.x = scrnIns.left + scrnSiz.width - bounds.width;
			bounds.y = scrnIns.top + scrnSiz.height - bounds.height;
			break;
		}
	}

	private static class AuxFrame extends JFrame
	{
		private final AuxiliaryController owner;

		AuxFrame (AuxiliaryController owner)
			throws InvocationTargetException, IllegalAccessException,
			NoSuchMethodException
		{
			super ("ELive Mini-controller");
			this.owner = owner;
			Class[] argTypes = new Class[] { Boolean.TYPE };
			// Any lookup or invocation failure propagates to the constructor's catch, which then
			// falls back to AuxWindow.
			Method m = getClass ().getMethod ("setUndecorated", argTypes);
			Object[] argList = new Object[] { Boolean.TRUE };
			m.invoke (this, argList);
		}

		public void show ()
		{
			if (VClassFlags.AUXCON.show ()) {
				Debug.message (this, "show", "show AuxFrame");
			}

			// Set before super.show so handlers queued by showing the window already read true.
			owner.windowShowing = true;
			super.show ();
		}

		public void hide ()
		{
			if (VClassFlags.AUXCON.show ()) {
				Debug.message (this, "hide", "hide AuxFrame");
			}

			// Clears the flag, removes the content and turns off floating before hiding; activated
			// is cleared last.
			owner.windowShowing = false;
			owner.uninstallContent ();

			if (HAS_FLOATING_WINDOWS) {
				Platform.setFloating (this, false);
			}

			super.hide ();
			owner.activated = false;
		}
	}

	private static class AuxWindow extends JWindow
	{
		private final AuxiliaryController owner;

		private AuxWindow (AuxiliaryController owner)
		{
			this.owner = owner;
		}

		public void show ()
		{
			if (VClassFlags.AUXCON.show ()) {
				Debug.message (this, "show", "show AuxWindow");
			}

			owner.windowShowing = true;
			super.show ();
		}

		public void hide ()
		{
			if (VClassFlags.AUXCON.show ()) {
				Debug.message (this, "show", "hide AuxWindow");
			}

			// Does the same steps as AuxFrame.hide: clear the flag, uninstall content, stop
			// floating, hide, then reset activated.
			owner.windowShowing = false;
			owner.uninstallContent ();

			if (HAS_FLOATING_WINDOWS) {
				Platform.setFloating (this, false);
			}

			super.hide ();
			owner.activated = false;
		}
	}

	static class KnobButton extends JButton
	{
		private final AuxiliaryController owner;

		public KnobButton (AuxiliaryController owner)
		{
			this.owner = owner;
			// Width is fixed to the texture width, and the starting height of 1 lets the layout
			// stretch it; setBounds then records whatever height the layout gave.
			setPreferredSize (new Dimension (
				owner.knobTextureIcon.getIconWidth (), 1));
		}

		public void setBounds (int x, int y, int width, int height)
		{
			super.setBounds (x, y, width, height);
			setPreferredSize (new Dimension (
				owner.knobTextureIcon.getIconWidth (), height));
		}

		protected void paintComponent (Graphics g)
		{
			// background repeating texture
			Dimension s = getSize ();
			Insets ins = getInsets ();
			int y = ins.top;

			// Tiles the texture downward from the top inset; do-while paints at least one tile
			// even when the button is very short.
			do {
				owner.knobTextureIcon.paintIcon (this, g, ins.left, y);
				y += owner.knobTextureIcon.getIconHeight ();
			} while (y < s.height - ins.top - ins.bottom);

			// cap it off
			owner.knobTopIcon.paintIcon (this, g, ins.left, ins.top);
			// The bottom cap is drawn one pixel above the bottom inset.
			owner.knobBottomIcon.paintIcon (this, g, ins.left, s.height
				- ins.bottom - 1);

			// actual button image
			Icon ic = getIcon ();

			if (ic != null) {
				int w = ic.getIconWidth ();
				int h = ic.getIconHeight ();
				// Centres the icon inside the insets, e.g. a 12-pixel-wide button with no insets
				// and an 8-pixel icon paints it at x = (12 - 8) / 2 = 2.
				ic.paintIcon (this, g, ins.left + (s.width - ins.left -
					ins.right - w) / 2, ins.top + (s.height - ins.top -
					ins.bottom - h) / 2);
			}
		}
	}
}
