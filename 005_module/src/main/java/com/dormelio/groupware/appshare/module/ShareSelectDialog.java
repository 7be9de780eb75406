/*
 * Shows a dialog where the user picks what to share: one or more applications from a table, a
 * screen region drawn in a RegionBrowser or typed into four coordinate fields, or the whole
 * desktop. While the dialog is shown, a timer task polls the AppSharingHost about once a second
 * and passes window rectangles or the application list to the Swing thread, depending on which tab
 * is selected. OK, Enter, a RegionBrowser action, Cancel and window close each clear the ctl field
 * before calling it. As a result the controller receives at most one of selectApps, selectRegion
 * or cancel. The window bounds and the selected tab are kept in static fields, so a later instance
 * reopens where the last one was hidden.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.gui.CTable;
import com.dormelio.gui.EasyDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

/**
 * Application sharing region/application selection dialog.
 */
public class ShareSelectDialog extends EasyDialog
	implements RegionListener
{

	/**
	 * Cached Class that keys the I18n bundle; the initializer below fills it the first time it is
	 * read.
	 */
	static Class shareSelectDialogClass;

	private static I18n i18n =
		new I18n(shareSelectDialogClass != null
			? shareSelectDialogClass
			: (shareSelectDialogClass =
			loadClass("com.dormelio.groupware.appshare.module.ShareSelectDialog"))
		);
	/**
	 * Single column header for the application table; index 0 is the column that doOkApply and
	 * AppListModel read.
	 */
	private static final Object[] COLUMN_NAMES = {
		i18n.getString("ShareSelectDialog.visAppsColumn"),
	};

	/**
	 * These indices match the order of the tabs.add calls in jbInit (apps first, region second);
	 * show, doOkApply and UpdaterTask all depend on that order.
	 */
	private static final int APPS_TAB = 0;
	private static final int REGION_TAB = 1;
	/**
	 * Zoom sizes passed to region.setZoomSize for the small and large radio buttons; the off
	 * button passes 0.
	 */
	private static final int SMALL_ZOOM_SIZE = 64;
	private static final int LARGE_ZOOM_SIZE = 128;
	/**
	 * Shared by every instance and written on each hide; null and -1 mean no dialog has been
	 * hidden yet.
	 */
	private static Rectangle prevBounds = null;
	private static int prevTab = -1;

	JButton okBtn = new JButton();
	JButton cancelBtn = new JButton();
	JButton optionsBtn = new JButton();
	JPanel regionPanel = new TabPanel(this);
	BorderLayout regionLayout = new BorderLayout();
	JCheckBox desktop = new JCheckBox();
	JPanel regionBox = new JPanel();
	BorderLayout regionBoxLayout = new BorderLayout();
	RegionBrowser region = new RegionBrowser();
	JPanel browserPanel = new JPanel();
	BorderLayout browserLayout = new BorderLayout();
	JPanel coordPanel = new JPanel();
	JTextField rgnX = new JTextField();
	JTextField rgnY = new JTextField();
	JTextField rgnW = new JTextField();
	JTextField rgnH = new JTextField();
	GridBagLayout coordlayout = new GridBagLayout();
	/**
	 * Results that getRegion and getApplications read after the dialog closes; only doOkApply sets
	 * them, and doCancel clears returnRegion.
	 */
	Rectangle returnRegion = null;
	Object[] returnApps = null;
	JLabel positionLabel = new JLabel();
	JLabel sizeLabel = new JLabel();
	AppSharingHost host = null;
	AppShareController ctl = null;
	/**
	 * Last array given to setApplications; it is compared by reference to skip rebuilding the
	 * table and is passed back to host.getApplicationList on each poll.
	 */
	Object[] prevApps = null;
	Frame top = null;
	JTabbedPane tabs = new JTabbedPane();
	AppListModel model = null;
	CTable appList = new CTable();
	JScrollPane appScroller = new JScrollPane();
	JPanel appPanel = new TabPanel(this);
	BorderLayout appLayout = new BorderLayout();
	JCheckBox excludeMenuBar = new JCheckBox();
	ButtonGroup zoomGroup = new ButtonGroup();
	JRadioButton zoomOff = new JRadioButton();
	JRadioButton zoomSmall = new JRadioButton();
	JRadioButton zoomLarge = new JRadioButton();
	/**
	 * The task reschedules itself through this timer, so cancelling the timer stops polling.
	 */
	UpdaterTask timerTask = new UpdaterTask();
	LightweightTimer timer = new LightweightTimer(timerTask);

	public ShareSelectDialog(Frame parent, String title, AppSharingHost host,
		AppShareController ctl)
	{
		super(parent, title, false);
		setResizable(true);
		top = parent;
		this.host = host;
		this.ctl = ctl;
		// Construction failures are logged instead of thrown, so the caller still gets a dialog
		// even if the layout stopped part way.
		try {
			jbInit();
			excludeMenuBar.setVisible(host.isExcludeMenuBarSupported());
			excludeMenuBar.setSelected(host.getExcludeMenuBar());
			region.addRegionListener(this);
			// Action events from the region browser take the same path as the OK button.
			region.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					doOk();
				}
			});
			appList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent ev)
				{
					// On the apps tab, OK follows the row selection; on the region tab,
					// regionChanged sets it instead.
					if (appList.getSelectedRow() == -1) {
						okBtn.setEnabled(false);
					} else {
						okBtn.setEnabled(true);
					}
				}
			});
			appList.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent ev)
				{
					// Clear the selection when clicking outside any row.
					Point pt = ev.getPoint();
					int row = appList.rowAtPoint(pt);
					if (row == -1) {
						appList.clearSelection();
					}
				}
			});

			// Switching tabs clears both kinds of selection and disables OK, so OK waits for a new
			// choice on the tab now shown.
			tabs.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent ev)
				{
					okBtn.setEnabled(false);
					desktop.setSelected(false);
					region.setRegion(new Rectangle());
					appList.clearSelection();
				}
			});
			pack();

		} catch (Exception ex) {
			Debug.exception(this, "ShareSelectDialog", ex, true);
		}

		// Set the bounds to the last bounds we had.
		if (prevBounds != null) {
			// Restores the previous bounds clipped to the desktop; e.g. previous
			// (1900,100,400,300) on a 1920-wide desktop becomes (1900,100,20,300). An empty
			// intersection keeps the packed size.
			Rectangle dt = Compatibility.getDesktopBounds();
			Rectangle r = dt.intersection(prevBounds);
			if (!r.isEmpty()) {
				setBounds(r);
			}
		}
	}

	public void dispose()
	{
		// The finally block makes super.dispose run even if region.dispose or the controller's
		// cancel throws.
		try {
			region.dispose();
			timer.cancel();
			if (ctl != null) {
				AppShareController tmp = ctl;
				ctl = null;
				tmp.cancel();
			}
		} finally {
			super.dispose();
		}
	}

	public void show()
	{
		// A value of 0 cancels the controller and 1 selects the full screen rectangle, and neither
		// shows the dialog. The region tab is enabled from 2 upward and the apps tab from 3
		// upward.
		int capabilities = host.getCapabilities();
		if (capabilities == 0) {
			if (ctl != null) {
				AppShareController tmp = ctl;
				ctl = null;
				tmp.cancel();
			}
			return;
		} else if (capabilities == 1) {
			if (ctl != null) {
				AppShareController tmp = ctl;
				ctl = null;
				tmp.selectRegion(getScreenRect());
			}
			return;
		}

		tabs.setEnabledAt(REGION_TAB, capabilities >= 2);
		tabs.setEnabledAt(APPS_TAB, capabilities >= 3);

		// The previous tab is reselected only if it is enabled now; otherwise the current
		// selection is left as is. With no previous tab, the apps tab is chosen when enabled.
		switch (prevTab) {
			case APPS_TAB:
				if (capabilities >= 3) {
					tabs.setSelectedComponent(appPanel);
				}
				break;
			case REGION_TAB:
				if (capabilities >= 2) {
					tabs.setSelectedComponent(regionPanel);
				}
				break;
			default:
				if (capabilities < 3) {
					tabs.setSelectedComponent(regionPanel);
				} else {
					tabs.setSelectedComponent(appPanel);
				}
				break;
		}

		super.show();
		// Clearing prevApps makes the first poll rebuild the table; that poll runs 250 ms after
		// showing.
		prevApps = null;
		timer.scheduleIn(250);
	}

	public void hide()
	{
		// Bounds are read before hiding and then copied into the shared rectangle, which is reused
		// after the first hide.
		Rectangle bounds = getBounds();
		super.hide();
		if (prevBounds == null) {
			prevBounds = new Rectangle(bounds);
		} else {
			prevBounds.setBounds(bounds);
		}
		prevTab = tabs.getSelectedIndex();
		timer.cancel();
		// If we got hidden without our controller canceling it, cancel
		AppShareController tmp = ctl;
		if (tmp != null) {
			ctl = null;
			tmp.cancel();
		}
	}

	protected void processWindowEvent(WindowEvent e)
	{
		super.processWindowEvent(e);
		// Closing the window through its frame counts as Cancel.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			doCancel();
		}
	}

	void jbInit() throws Exception
	{
		okBtn.setEnabled(false);
		okBtn.setText(i18n.getString("ShareSelectDialog.OK"));
		okBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				okBtn_actionPerformed(e);
			}
		});
		// jbInit runs after the constructor stores ctl, so a null controller gives a Close label
		// and, further down, no OK or options buttons.
		if (ctl == null) {
			cancelBtn.setText(i18n.getString("ShareSelectDialog.close"));
		} else {
			cancelBtn.setText(i18n.getString("ShareSelectDialog.cancel"));
		}
		cancelBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				cancelBtn_actionPerformed(e);
			}
		});

		optionsBtn.setText(i18n.getString("ShareSelectDialog.options"));
		optionsBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev)
			{
				ctl.showOptions(ShareSelectDialog.this);
			}
		});

		regionLayout.setVgap(6);
		regionPanel.setLayout(regionLayout);
		regionPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		desktop.setText(i18n.getString("ShareSelectDialog.shareDesktop"));
		desktop.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(ItemEvent e)
			{
				desktop_itemStateChanged(e);
			}
		});

		browserLayout.setVgap(6);
		browserPanel.setLayout(browserLayout);
		// The browser and coordinate fields can be edited only when a controller exists.
		region.setEnabled(ctl != null);
		coordPanel.setLayout(coordlayout);
		positionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		positionLabel.setText(i18n.getString("ShareSelectDialog.position"));
		sizeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		sizeLabel.setText(i18n.getString("ShareSelectDialog.size"));

		JPanel dtPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		dtPanel.add(desktop, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0;
		// The trailing empty label takes REMAINDER and all the extra width, which keeps the
		// checkbox at the left.
		dtPanel.add(new JLabel(), gbc);
		regionPanel.add(dtPanel, BorderLayout.NORTH);

		// Zoom settings.
		JPanel zoomPanel = new JPanel(new GridBagLayout());
		JLabel zoomLabel = new JLabel(i18n.getString("ShareSelectDialog.zoomLabel"));
		zoomOff.setText(i18n.getString("ShareSelectDialog.zoomOff"));
		zoomSmall.setText(i18n.getString("ShareSelectDialog.zoomSmall"));
		zoomLarge.setText(i18n.getString("ShareSelectDialog.zoomLarge"));
		zoomGroup.add(zoomOff);
		zoomGroup.add(zoomSmall);
		zoomGroup.add(zoomLarge);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		zoomPanel.add(zoomLabel, gbc);
		JPanel zoomChoicesPanel = new JPanel(new GridLayout(1, 0, 6, 0));
		zoomChoicesPanel.add(zoomOff);
		zoomChoicesPanel.add(zoomSmall);
		zoomChoicesPanel.add(zoomLarge);
		gbc.gridx = 1;
		gbc.insets.left = 6;
		zoomPanel.add(zoomChoicesPanel, gbc);
		gbc.gridx = 2;
		gbc.weightx = 1.0;
		zoomPanel.add(Box.createHorizontalGlue(), gbc);
		zoomOff.setSelected(true);
		region.setZoom(false);
		// One listener is shared by all three radio buttons. It reads the group's state rather
		// than the event source, so firing on deselection gives the same result.
		ChangeListener zoomChanged = new ChangeListener() {
			public void stateChanged(ChangeEvent e)
			{
				if (zoomSmall.isSelected()) {
					region.setZoomSize(SMALL_ZOOM_SIZE);
				} else if (zoomLarge.isSelected()) {
					region.setZoomSize(LARGE_ZOOM_SIZE);
				} else {
					region.setZoomSize(0);
				}
			}
		};
		zoomOff.addChangeListener(zoomChanged);
		zoomSmall.addChangeListener(zoomChanged);
		zoomLarge.addChangeListener(zoomChanged);

		regionPanel.add(zoomPanel, BorderLayout.SOUTH);

		regionBox.setLayout(regionBoxLayout);
		regionBox.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
		regionBox.add(region, BorderLayout.CENTER);
		regionPanel.add(browserPanel, BorderLayout.CENTER);
		browserPanel.add(regionBox, BorderLayout.CENTER);
		browserPanel.add(coordPanel, BorderLayout.SOUTH);

		// Coordinate row order: position label, X, Y, size label, W, H; only the four text fields
		// have weight, so they share any extra width.
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.weightx = 0;
		coordPanel.add(positionLabel, gbc);
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.insets.left = 6;
		coordPanel.add(rgnX, gbc);
		gbc.gridx = 2;
		gbc.weightx = 1;
		gbc.insets.left = 6;
		coordPanel.add(rgnY, gbc);
		gbc.gridx = 3;
		gbc.weightx = 0;
		gbc.insets.left = 10;
		coordPanel.add(sizeLabel, gbc);
		gbc.gridx = 4;
		gbc.weightx = 1;
		gbc.insets.left = 6;
		coordPanel.add(rgnW, gbc);
		gbc.gridx = 5;
		gbc.weightx = 1;
		gbc.insets.left = 6;
		coordPanel.add(rgnH, gbc);

		// Each field applies its value both on focus loss and on Enter, and both routes go through
		// the same clamping method.
		rgnX.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e)
			{
				rgnXchanged();
			}
		});
		rgnX.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				rgnXchanged();
			}
		});

		rgnY.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e)
			{
				rgnYchanged();
			}
		});
		rgnY.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				rgnYchanged();
			}
		});

		rgnW.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e)
			{
				rgnWchanged();
			}
		});
		rgnW.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				rgnWchanged();
			}
		});

		rgnH.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e)
			{
				rgnHchanged();
			}
		});
		rgnH.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				rgnHchanged();
			}
		});

		/* Application list */
		appLayout.setVgap(6);
		appPanel.setLayout(appLayout);
		appPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The model keeps a reference to the dialog so it can read and restore appList's selection
		// when the data is replaced.
		model = new AppListModel(this, COLUMN_NAMES);
		appList.setModel(model);
		appList.getColumnModel().getColumn(0).setResizable(false);
		appList.getTableHeader().setReorderingAllowed(false);
		appList.setIntercellSpacing(new Dimension(0, 1));
		appList.setGridColor(Color.white);
		appList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		appList.setPreferredScrollableViewportSize(new Dimension(100, 100));

		// setFocusTraversalKeys is found and called by reflection, with a null set for traversal
		// ids 0 (forward) and 1 (backward). Any exception is swallowed, and the defaults then stay
		// in place.
		if (Platform.checkJavaVersion("1.4+")) {
			try {
				// Turn off focus traversal keys for 1.4, via reflection
				Class setClass = Class.forName("java.util.Set");
				Method setFocusTraversalKeysMethod = appList.getClass().
					getMethod("setFocusTraversalKeys", new Class[]{int.class, setClass});

				int FORWARD_TRAVERSAL_KEYS = 0;
				int BACKWARD_TRAVERSAL_KEYS = 1;
				setFocusTraversalKeysMethod.invoke(appList,
					new Object[]{new Integer(FORWARD_TRAVERSAL_KEYS), null});
				setFocusTraversalKeysMethod.invoke(appList,
					new Object[]{new Integer(BACKWARD_TRAVERSAL_KEYS), null});
			} catch (Exception ex) {
				// Ignored: the focus traversal keys are left unchanged.
			}
		}

		// Make Enter in the app list click the default button.
		appList.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Enter does nothing when the root pane has no default button.
				JButton b = getRootPane().getDefaultButton();
				if (b != null) {
					b.doClick();
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

		appScroller.setViewportView(appList);
		appScroller.setHorizontalScrollBarPolicy(
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		appScroller.setVerticalScrollBarPolicy(
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		appScroller.getViewport().setBackground(appList.getBackground());
		// Pressing in the empty viewport below the rows clears the selection, which disables OK,
		// and gives the list the focus.
		appScroller.getViewport().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e)
			{
				appList.clearSelection();
				appList.requestFocus();
			}
		});
		// Under the Aqua look and feel, the scroller's background is cleared and a 2-pixel empty
		// margin is added around its existing border.
		if (UIManager.getLookAndFeel().getID().equals("Aqua")) {
			appScroller.setBackground(null);
			appScroller.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(2, 2, 2, 2),
				appScroller.getBorder()));
		}
		appPanel.add(appScroller, BorderLayout.CENTER);

		excludeMenuBar.setText(i18n.getString("ShareSelectDialog.excludeMenuBar"));
		if (host.isExcludeMenuBarSupported()) {
			// The listener is attached only when the host supports the option, and the isVisible
			// check keeps hidden state from being written to the host.
			excludeMenuBar.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent ev)
				{
					if (excludeMenuBar.isVisible()) {
						host.setExcludeMenuBar(excludeMenuBar.isSelected());
					}
				}
			});
		}
		appPanel.add(excludeMenuBar, BorderLayout.SOUTH);

		/* tabbed pane */
		tabs.add(appPanel, i18n.getString("ShareSelectDialog.apps"));
		tabs.add(regionPanel, i18n.getString("ShareSelectDialog.region"));

		rgnX.setEnabled(ctl != null);
		rgnY.setEnabled(ctl != null);
		rgnW.setEnabled(ctl != null);
		rgnH.setEnabled(ctl != null);

		// size the region browser to a quarter of the screen size
		Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
		// The browser's preferred size is a quarter of the screen in each dimension; e.g.
		// 1920x1080 gives 480x270.
		scr.width /= 4;
		scr.height /= 4;
		region.setPreferredSize(scr);
		region.setBackground(Color.lightGray);

		setContent(tabs);
		// Without a controller the dialog gets only the cancel/close button.
		if (ctl != null) {
			addPassiveComponent(optionsBtn);
			addActionButton(okBtn, true);
		}
		addCancelButton(cancelBtn);
		setInitialFocus(appList);
	}

	/**
	 * Copies the browser's region into the four fields. OK is enabled only when width and height
	 * are both positive; an all-zero region shows "0" in every field and disables OK.
	 */
	public void regionChanged(RegionEvent e)
	{
		Rectangle region = e.getRegion();
		boolean zero = region.x == 0 && region.y == 0 &&
			region.width == 0 && region.height == 0;
		if (zero) {
			rgnX.setText("0");
			rgnY.setText("0");
			rgnW.setText("0");
			rgnH.setText("0");
			okBtn.setEnabled(false);
		} else {
			rgnX.setText(Integer.toString(region.x));
			rgnY.setText(Integer.toString(region.y));
			rgnW.setText(Integer.toString(region.width));
			rgnH.setText(Integer.toString(region.height));
			okBtn.setEnabled(!region.isEmpty());
		}
	}

	void setWindows(Rectangle[] windows)
	{
		region.setWindows(windows);
	}

	void setApplications(Object[] curApps)
	{
		// The comparison is by reference, so the host must return the same array object to skip a
		// rebuild; an equal but new array still rebuilds.
		if (curApps == prevApps) {
			return;
		}
		model.setListData(curApps);

		// And remember what our applications were
		prevApps = curApps;
	}

	Rectangle getRegion()
	{
		return returnRegion;
	}

	/**
	 * Size of the default screen from Toolkit, placed at the origin; used for the desktop choice,
	 * the capability-1 shortcut and clamping.
	 */
	Rectangle getScreenRect()
	{
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		return new Rectangle(0, 0, size.width, size.height);
	}

	Object[] getApplications()
	{
		return returnApps;
	}

	void okBtn_actionPerformed(ActionEvent e)
	{
		doOk();
	}

	void doOk()
	{
		// The dialog hides only when doOkApply stored a choice; otherwise it stays open with
		// nothing changed.
		if (doOkApply()) {
			setVisible(false);
		}
	}

	void cancelBtn_actionPerformed(ActionEvent e)
	{
		doCancel();
	}

	void doCancel()
	{
		// Cancel the controller
		returnRegion = null;
		// Clearing ctl first means the later hide finds no controller and does not cancel a second
		// time.
		if (ctl != null) {
			AppShareController tmp = ctl;
			ctl = null;
			tmp.cancel();
		}

		setVisible(false);
	}

	void desktop_itemStateChanged(ItemEvent e)
	{
		// Selecting the desktop locks the browser and fields and sets the region to the full
		// screen. Deselecting makes them editable again, if there is a controller, and resets the
		// region to an empty rectangle.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			region.setEnabled(false);
			rgnX.setEnabled(false);
			rgnY.setEnabled(false);
			rgnW.setEnabled(false);
			rgnH.setEnabled(false);
			region.setRegion(getScreenRect());
		} else {
			region.setEnabled(ctl != null);
			rgnX.setEnabled(ctl != null);
			rgnY.setEnabled(ctl != null);
			rgnW.setEnabled(ctl != null);
			rgnH.setEnabled(ctl != null);
			region.setRegion(new Rectangle());
		}
	}

	/**
	 * Returns true once a choice is stored and given to the controller. The apps tab collects
	 * column-0 values of the selected rows in view order. On the region tab the desktop checkbox
	 * overrides the browser, and a null or empty region is refused. Any Throwable is logged and
	 * yields false, so the dialog stays open.
	 */
	boolean doOkApply()
	{
		try {
			switch (tabs.getSelectedIndex()) {
				case APPS_TAB:
					if (appList.getSelectedRow() == -1) {
						return false;
					}
					int[] indices = appList.getSelectedRows();
					returnApps = new Object[indices.length];
					for (int i = 0; i < indices.length; i++) {
						returnApps[i] = appList.getValueAt(indices[i], 0);
					}
					if (ctl != null) {
						AppShareController tmp = ctl;
						ctl = null;
						tmp.selectApps(returnApps);
					}
					return true;

				case REGION_TAB:
					Rectangle tmpRegion = null;
					if (desktop.isSelected()) {
						tmpRegion = getScreenRect();
					} else {
						tmpRegion = region.getRegion();
					}
					if (tmpRegion == null || tmpRegion.isEmpty()) {
						return false;
					}
					returnRegion = tmpRegion;
					if (ctl != null) {
						AppShareController tmp = ctl;
						ctl = null;
						tmp.selectRegion(returnRegion);
					}
					return true;
			}

		} catch (Throwable t) {
			Debug.exception(this, "doOkApply", t, true);
		}
		return false;
	}

	void rgnXchanged()
	{
		Rectangle rgn = region.getRegion();
		if (rgn == null) {
			rgn = new Rectangle(0, 0, 0, 0);
		}

		int x;
		// Non-negative X is clamped to the screen. With screen width 1920 and width 400, typing
		// 1700 keeps x=1700 and shrinks width to 220, while typing 2000 moves x to 1520. Invalid
		// text changes nothing.
		if ((x = getValue(rgnX, rgn.x)) >= 0) {
			Rectangle screen = getScreenRect();
			if (x >= screen.width) {
				x = screen.width - rgn.width;
			} else if (x > screen.width - rgn.width) {
				rgn.width = screen.width - x;
			}

			rgn.x = x;
			region.setRegion(rgn);
		}
	}

	void rgnYchanged()
	{
		Rectangle rgn = region.getRegion();
		if (rgn == null) {
			rgn = new Rectangle(0, 0, 0, 0);
		}

		int y;
		// Same clamping as X, applied vertically: with screen height 1080 and height 300, y=900
		// shrinks height to 180, and y=1200 moves y to 780.
		if ((y = getValue(rgnY, rgn.y)) >= 0) {
			Rectangle screen = getScreenRect();
			if (y >= screen.height) {
				y = screen.height - rgn.height;
			} else if (y > screen.height - rgn.height) {
				rgn.height = screen.height - y;
			}

			rgn.y = y;
			region.setRegion(rgn);
		}
	}

	void rgnHchanged()
	{
		Rectangle rgn = region.getRegion();
		if (rgn == null) {
			rgn = new Rectangle(0, 0, 0, 0);
		}

		int h;
		// Height is clamped so the bottom edge stays on screen; e.g. y=800 on a 1080-high screen
		// turns a typed 500 into 280.
		if ((h = getValue(rgnH, rgn.height)) >= 0) {
			Rectangle screen = getScreenRect();
			if (h > screen.height - rgn.y) {
				h = screen.height - rgn.y;
			}

			rgn.height = h;
			region.setRegion(rgn);
		}
	}

	void rgnWchanged()
	{
		Rectangle rgn = region.getRegion();
		if (rgn == null) {
			rgn = new Rectangle(0, 0, 0, 0);
		}

		int w;
		// Width is clamped so the right edge stays on screen; e.g. x=1500 on a 1920-wide screen
		// turns a typed 600 into 420.
		if ((w = getValue(rgnW, rgn.width)) >= 0) {
			Rectangle screen = getScreenRect();
			if (w > screen.width - rgn.x) {
				w = screen.width - rgn.x;
			}

			rgn.width = w;
			region.setRegion(rgn);
		}
	}

	/**
	 * Returns the parsed value when it is non-negative. Empty or null text returns 0 and leaves
	 * the field alone. Unparsable or negative text returns -1 and resets the field to dft; e.g.
	 * "abc" with dft 50 shows "50" and returns -1.
	 */
	int getValue(JTextField fld, int dft)
	{
		String text = fld.getText();
		int value = -1;
		if (text != null && !text.equals("")) {
			try {
				value = Integer.parseInt(text, 10);
			} catch (Exception ex) {
				value = -1;
			}
			if (value < 0) {
				fld.setText(Integer.toString(dft));
			}
		} else {
			value = 0;
		}
		return value;
	}

	/**
	 * Turns the checked exception into an Error so the static I18n initializer can call this.
	 */
	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Model for the application list.
	private static class AppListModel extends DefaultTableModel
	{
		private final ShareSelectDialog dialog;

		public AppListModel(ShareSelectDialog dialog, Object[] columnNames)
		{
			super(columnNames, 0);
			this.dialog = dialog;
		}

		public boolean isCellEditable(int row, int col)
		{
			return false;
		}

		/**
		 * Holding the dataVector lock, saves the values of the selected rows, rebuilds one
		 * single-cell row per application, fires a data change, and then reselects each row whose
		 * value equals a saved one. Every equal row is reselected, including duplicates.
		 */
		public void setListData(Object[] curApps)
		{
			synchronized (dataVector) {
				// Get our previously selected row so we can restore the selection
				// after updating our model
				int[] indices = dialog.appList.getSelectedRows();
				Object[] selected = new Object[indices.length];
				for (int i = 0; i < indices.length; i++) {
					selected[i] = getValueAt(indices[i], 0);
				}

				// Setup out table for the new application list
				dataVector.removeAllElements();
				int i;
				for (i = 0; i < curApps.length; i++) {
					Vector v = new Vector(1);
					v.addElement(curApps[i]);
					dataVector.addElement(v);
				}
				fireTableDataChanged();

				// Restore the selection
				for (i = 0; i < curApps.length; i++) {
					boolean found = false;
					for (int j = 0; j < selected.length; j++) {
						if (curApps[i].equals(selected[j])) {
							dialog.appList.addRowSelectionInterval(i, i);
							found = true;
							break;
						}
					}
					if (!found) {
						dialog.appList.removeRowSelectionInterval(i, i);
					}
				}
			}
		}

	}

	// Custom JPanel which allows setting the opaqueness of itself and it's
	// children for the Aqua LAF.
	private static class TabPanel extends JPanel
	{
		private final ShareSelectDialog dialog;

		private TabPanel(ShareSelectDialog dialog)
		{
			this.dialog = dialog;
		}

		/**
		 * Under Aqua on Java 1.4+, once the panel is displayable it and its descendants are made
		 * non-opaque, except for text components; recursion descends only through JPanels.
		 */
		public void addNotify()
		{
			super.addNotify();
			if (UIManager.getLookAndFeel().getID().equals("Aqua") &&
				Platform.checkJavaVersion("1.4+"))
			{
				setOpaque(false);
				setChildrenTransparent(this);
			}
		}

		private void setChildrenTransparent(JPanel panel)
		{
			Component[] comps = panel.getComponents();
			for (int i = 0; i < comps.length; i++) {
				if (!(comps[i] instanceof JTextComponent)) {
					((JComponent)comps[i]).setOpaque(false);
				}
				if (comps[i] instanceof JPanel) {
					setChildrenTransparent((JPanel)comps[i]);
				}
			}
		}
	}

	// Task for periodically updating the values in the UI when the selected
	// tab is the "Apps" tab or the "Region" tab.
	class UpdaterTask implements Runnable
	{
		/**
		 * Volatile because stop may be called from another thread; once it is false, run no longer
		 * reschedules itself.
		 */
		private volatile boolean running = true;
		/**
		 * Set after a failed run and cleared after a successful one; a second failure in a row
		 * cancels the timer and clears it.
		 */
		private boolean failed = false;

		private UpdaterTask()
		{
		}

		void stop()
		{
			running = false;
		}

		/**
		 * Does work only for the selected tab. Model updates are handed to Swing through
		 * Debug.swingInvokeLater, and the host queries run on whatever thread the timer uses.
		 */
		public void run()
		{
			try {
				switch (tabs.getSelectedIndex()) {
					case APPS_TAB:
						updateApps();
						break;
					case REGION_TAB:
						updateRegion();
						break;
					default:
						break;
				}
				failed = false;
			} catch (Throwable t) {
				Debug.exception(this, "run", t, true);
				// If we have failed twice in a row, cancel the timer.
				// In the case of success this flag is reset to false.
				if (failed) {
					timer.cancel();
					failed = false;
					return;
				}
				failed = true;
			}

			// Schedule ourselves to run again a second from now while
			// still running.
			if (running) {
				// This also runs after a first failure, since only a second failure in a row
				// returns early.
				timer.scheduleIn(1000);
			}
		}

		private void updateRegion()
		{
			// Queries the host on the timer's thread; the final array is captured for the later
			// Swing update.
			final Rectangle[] rects = host.getWindowRects();
			Debug.swingInvokeLater(new Runnable() {
				public void run()
				{
					setWindows(rects);
				}
			});
		}

		private void updateApps()
		{
			// Passes the last list and the parent frame's title to the host, which can use them
			// when building the new list.
			final Object[] curApps = host.getApplicationList(prevApps, top.getTitle());
			Debug.swingInvokeLater(new Runnable() {
				public void run()
				{
					setApplications(curApps);
				}
			});
		}
	}
}
