/*
 * Builds and runs the whiteboard's main Swing panel: a canvas inside a scroll pane in the centre,
 * the tool slip on the west, and the navigator with the follow and roam checkboxes on the north.
 * Every screen change goes through onGotoScreen. It resolves a screen UID through the object
 * manager, remembers UIDs that are not loaded yet as pending, and runs DoGoto on the Swing thread
 * to rebind listeners, rescale and refresh the menus. Four ACL terms built in establishACLs decide
 * whether the follow and roam checkboxes are shown and enabled. Chair status, online state and
 * proprietary mode feed enableNavigation and the pink annunciation colours. The menu fields are
 * assigned only in onSwingInitialized, so most code null-checks them first.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.CompatibleUIUtilities;
import java.awt.GridBagConstraints;
import java.awt.print.PrinterJob;
import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.whiteboard.ButtonBehaviour;
import com.dormelio.groupware.whiteboard.CanvasChangeListener;
import com.dormelio.groupware.whiteboard.OnlineListener;
import com.dormelio.groupware.whiteboard.ScreenClipboardListener;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.comm.GoToScreen;
import com.dormelio.groupware.whiteboard.conference.GroupManager;
import com.dormelio.groupware.whiteboard.conference.SendFollowInstructor;
import com.dormelio.groupware.whiteboard.dataModel.ACLChangeListener;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenResolver;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;
import com.dormelio.groupware.whiteboard.interfaces.ControllerPaneInterface;
import com.dormelio.groupware.whiteboard.interfaces.ToolSelectionListener;
import com.dormelio.groupware.whiteboard.module.ui.keyboard.KeyBoard;
import com.dormelio.groupware.whiteboard.module.ui.keyboard.KeyboardDialog;
import com.dormelio.groupware.whiteboard.module.ui.menu.AlignDistributeAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ExploreScreensAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ExploreToolsAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ImportWBDAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavExportAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavNewMenu;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavPrintAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ScreenPropertiesAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesDialog;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesInternalFrame;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesPanel;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesPanelInterface;
import com.dormelio.groupware.whiteboard.module.ui.menu.WBAbstractAction;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.gui.Mnemonic;
import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyStore;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.HashMap;
import java.util.LinkedList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

/**
 * Controller pane for the Whiteboard Application.
 */
public class ControllerPane extends JPanel
		implements ACLChangeListener, ACLList, ControllerPaneInterface,
			NavigationListener, OnlineListener, PropertyChangeListener,
			ScreenClipboardListener, ScreenResolver, ToolSelectionListener
{
	static final boolean DEBUG = false;

	private static I18n i18n = new I18n(new Object()
	{
	});

	/**
	 * Aspect modes read by setAspectMode and processScaleChange. FILL_SCREEN has no case in
	 * processScaleChange, so its two scales stay independent and the screen stretches to fill the
	 * viewport. FILL_PAGE keeps the smaller scale for both axes, FILL_WIDTH fits the width, and
	 * FILL_HEIGHT fits the height.
	 */
	public static final int FILL_PAGE = 0;
	public static final int FILL_WIDTH = 1;
	public static final int FILL_HEIGHT = 2;
	public static final int FILL_SCREEN = 3;

	/**
	 * Created in the constructor; the screen it holds is what getScreen returns, so it is the
	 * single record of the current screen.
	 */
	private Canvas canvas;
	/**
	 * Its viewport shows scrollContainer rather than the canvas itself, and its scrollbar policies
	 * are changed by setAutoScale and processScaleChange.
	 */
	private JScrollPane canvasScroller = new JScrollPane();
	private JViewport canvasViewport;
	private JPanel westControls = new JPanel();
	protected NavigatorPane navControls = null;
	private ToolSlip toolSlip = null;
	/**
	 * Uses a FlowLayout with no gaps, so the canvas keeps its own preferred size instead of being
	 * stretched. This container's preferred size is what the scroll pane measures when it decides
	 * on scrollbars.
	 */
	private JPanel scrollContainer = new JPanel();
	private FlowLayout scrollContainerLayout = new FlowLayout();
	private JPanel northPanel = new JPanel(new BorderLayout());
	private JPanel westPanel = new JPanel(new BorderLayout());
	private JPanel controlPanel = new JPanel(new GridBagLayout());
	private JPanel keyboardPanel = new JPanel(new BorderLayout());
	/**
	 * Stays null until onSwingInitialized asks the tool properties panel for its quick editors; it
	 * is added to the south edge only if that factory returns a panel.
	 */
	private JPanel quickEditorsPanel = null;
	private JLabel protectedLabel = new JLabel();
	private JCheckBox followInstructorCheckbox = new JCheckBox();
	private JCheckBox roamCheckbox = new JCheckBox();
	private JToggleButton keyboardButton = new JToggleButton();
	/**
	 * A sticky toggle that makes the next click count as a right-button click; isRightButton reads
	 * it and consumeRightButton clears it.
	 */
	private JToggleButton rightButton = new JToggleButton();

	/**
	 * Two columns with as many rows as needed. The panel is placed in the west only when the
	 * platform supports a scale transform.
	 */
	private JPanel aspectPanel = new JPanel(new GridLayout(0, 2));
	private JToggleButton noScale = new JToggleButton();
	private JToggleButton fillPage = new JToggleButton();
	private JToggleButton fillWidth = new JToggleButton();
	private JToggleButton fillScreen = new JToggleButton();
	private ButtonGroup aspectGroup = new ButtonGroup();

	// Main Menu
	private JMenuBar menuBar = null;
	private NavNewMenu navNewMenu = null;
	private JMenuItem navImportMenu = null;
	private NavExportAction navExportAction = null;
	private JMenuItem navExportMenu = null;
	private JMenuItem screenPropertiesMenuItem = null;
	private ScreenPropertiesAction screenPropertiesAction = null;
	private JMenuItem toolPropertiesMenuItem = null;
	private ToolPropertiesAction toolPropertiesAction = null;
	private JMenuItem exploreScreensMenuItem = null;
	private ExploreScreensAction exploreScreensAction = null;
	private JMenuItem exploreToolsMenuItem = null;
	private ExploreToolsAction exploreToolsAction = null;
	private JMenuItem printMenuItem = null;
	private NavPrintAction printAction = null;
	private JMenuItem moveOnscreen = null;
	private JMenuItem alignToolsMenuItem = null;
	private AlignDistributeAction alignToolsAction = null;

	private ToolPropertiesPanel toolPropertiesPanel = null;
	private ToolPropertiesPanelInterface toolPropertiesInterface = null;
	/**
	 * The navigator visibility the user last asked for. DoGoto re-applies it on every screen
	 * change, so the tool navigator follows the user from screen to screen.
	 */
	private boolean postToolNavigator = false;
	private ToolNavigator toolNavigator = null;
	private Rectangle selectionRectangle = new Rectangle();
	private boolean showSelectionRectangle = false;
	private ControllerPaneMouseAdapter mouseAdapter = null;
	private boolean whiteboardAccessible = false;
	private boolean autoScale = false;

	private AbstractToolModel toolCreche = null;
	/**
	 * Set when onGotoScreen is given a UID that the object manager cannot resolve yet, and cleared
	 * on the next goto that does resolve. gotoUIScreen uses it to tell that navigation is still
	 * waiting.
	 */
	private Long pendingScreenUID = null;
	/**
	 * Maps term name to ACLTerm. A term added under a name that is already present replaces the
	 * earlier term.
	 */
	private HashMap aclMap = new HashMap();
	private ACLList aclParent = null;
	private ACLTerm followLeaderACL = null;
	private ACLTerm followLeaderAccessACL = null;
	private ACLTerm roamAbleACL = null;
	private ACLTerm roamAbleAccessACL = null;
	private WhiteboardContext context = null;
	private KeyboardDialog keyboardDialog = null;
	private KeyBoard keyBoard = null;
	/**
	 * The screen to go back to when roaming is switched off. gotoConferenceScreen keeps updating
	 * it while the user roams, so leaving roam lands on the group's latest screen.
	 */
	private Long roamReturnScreenUID;
	/**
	 * The roam state seen by the last manageRoaming call; comparing it with the current state is
	 * how that method detects a switch on or off.
	 */
	private boolean wasRoaming = false;
	/**
	 * The follow state last acted on. followInstructorAction sends group directives only when the
	 * checkbox differs from this value, so repeated events with no real change send nothing.
	 */
	private boolean lastFollowInstructor = false;
	private boolean annunciateState = true;
	private NewScreenDialog newScreenDialog = null;
	private LinkedList accessibleListeners = new LinkedList();
	private AbstractToolModel selectedTool = null;
	/**
	 * Defaults to FILL_PAGE, but autoScale starts false, so the mode has no effect until
	 * setAutoScale(true) or setAspectMode is called.
	 */
	private int aspectMode = FILL_PAGE;
	private boolean proprietaryWhiteboards = false;
	/**
	 * The scaled canvas size in pixels, exposed through getViewSize. It holds 100 by 100 only
	 * until the first processScaleChange.
	 */
	private int viewWidth = 100;
	private int viewHeight = 100;
	private ImportWBDAction importWBDAction;
	/**
	 * A re-entrancy guard for processNavKey, so a key event that the navigator routes back here is
	 * not handed to it a second time.
	 */
	private boolean processingNavKey = false;

	/**
	 * requestFocus is overridden to do nothing, so panels use this adapter to reach real keyboard
	 * focus through requestKeyboardFocus when pressed.
	 */
	public MouseAdapter focusMouseAdapter = new MouseAdapter()
	{
		public void mousePressed(MouseEvent e)
		{
			requestKeyboardFocus();
		}
	};

	private ControllerPane()
	{
		this(null);
	}

	/**
	 * The canvas must exist before the context learns of this controller, because the navigator
	 * and tool slip built next receive both the context and this pane. Any failure in jbInit is
	 * logged, and the pane is then left partly assembled.
	 */
	public ControllerPane(WhiteboardContext context)
	{
		this.context = context;
		canvas = new Canvas(context);
		context.setController(this);
		navControls = new NavigatorPane(context, this);
		toolSlip = new ToolSlip(context, this);
		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			Debug.exception(this, "constructor", ex, true);
		}
	}

	private void jbInit() throws Exception
	{
		// process viewport
		setLayout(new BorderLayout(2, 2));
		// The viewport is kept in a field because processScaleChange and getViewExtentSize read it
		// on every change.
		canvasViewport = canvasScroller.getViewport();
		canvasViewport.setBackground(context.getBean().getBackground());
		canvasScroller.setAlignmentX(LEFT_ALIGNMENT);
		canvasScroller.setAlignmentY(TOP_ALIGNMENT);
		canvasScroller.setBorder(new EmptyBorder(0, 0, 0, 0));
		canvasScroller.setDoubleBuffered(true);
		canvasScroller.setMinimumSize(WhiteboardContext.DEFAULT_SIZE);
		canvasScroller.setPreferredSize(WhiteboardContext.DEFAULT_SIZE);

		// process controller pane
		westControls.setBackground(context.getBean().getBackground());
		westControls.setAlignmentX(LEFT_ALIGNMENT);
		westControls.setAlignmentY(TOP_ALIGNMENT);
		westControls.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		setAlignmentX(LEFT_ALIGNMENT);
		setAlignmentY(TOP_ALIGNMENT);
		setPreferredSize(WhiteboardContext.DEFAULT_SIZE);

		// process scroll container
		scrollContainer.setLayout(scrollContainerLayout);
		scrollContainerLayout.setAlignment(FlowLayout.LEFT);
		scrollContainerLayout.setHgap(0);
		scrollContainerLayout.setVgap(0);
		scrollContainer.setAlignmentX(LEFT_ALIGNMENT);
		scrollContainer.setAlignmentY(TOP_ALIGNMENT);
		scrollContainer.setPreferredSize(WhiteboardContext.DEFAULT_SIZE);

		// Process control panels
		controlPanel.setLayout(new GridBagLayout());
		protectedLabel.setText(i18n.getString("ControllerPane.protectedLabel"));
		followInstructorCheckbox.setAlignmentY(TOP_ALIGNMENT);
		followInstructorCheckbox.setText(
				i18n.getString("ControllerPane.FollowText", ""));
		followInstructorCheckbox.setToolTipText(
				i18n.getString("ControllerPane.FollowToolTip",
						LabelProps.get(context.getClientList(), "Label.participants"),
						LabelProps.get(context.getClientList(), "Label.moderator")));
		roamCheckbox.setAlignmentY(TOP_ALIGNMENT);
		roamCheckbox.setText(i18n.getString("ControllerPane.RoamText"));
		roamCheckbox.setToolTipText(i18n.getString("ControllerPane.RoamToolTip",
				LabelProps.get(context.getClientList(), "Label.participants"),
				LabelProps.get(context.getClientList(), "Label.Moderator")));

		// Now pack together the pieces
		canvas.setAlignmentX(LEFT_ALIGNMENT);
		canvas.setAlignmentY(TOP_ALIGNMENT);
		westPanel.setAlignmentX(LEFT_ALIGNMENT);
		westPanel.setAlignmentY(TOP_ALIGNMENT);
		toolSlip.setAlignmentX(LEFT_ALIGNMENT);
		toolSlip.setAlignmentY(TOP_ALIGNMENT);
		keyboardPanel.setAlignmentX(LEFT_ALIGNMENT);
		keyboardPanel.setAlignmentY(TOP_ALIGNMENT);
		keyboardButton.setAlignmentY(TOP_ALIGNMENT);
		keyboardButton.setMargin(new Insets(0, 0, 0, 0));
		northPanel.setAlignmentY(TOP_ALIGNMENT);
		navControls.setAlignmentY(TOP_ALIGNMENT);
		controlPanel.setAlignmentX(LEFT_ALIGNMENT);
		controlPanel.setAlignmentY(TOP_ALIGNMENT);

		// The canvas goes inside scrollContainer, and scrollContainer becomes the viewport's view.
		// Scaling works by resizing the container, not the scroll pane.
		scrollContainer.add(canvas, null);
		canvas.setPreferredSize(WhiteboardContext.DEFAULT_SIZE);
		canvasScroller.getViewport().setView(scrollContainer);
		add(canvasScroller, BorderLayout.CENTER);
		westPanel.add(westControls, BorderLayout.CENTER);
		JPanel westSouthPanel = new JPanel();
		westSouthPanel.setLayout(new BorderLayout());
		// On platforms without scale-transform support the aspect buttons are never added, even if
		// setScaleButtons later makes them visible.
		if (CompatibleUIUtilities.supportScaleTransform())
			westSouthPanel.add(aspectPanel, BorderLayout.NORTH);
		westSouthPanel.add(keyboardPanel, BorderLayout.SOUTH);
		westPanel.add(westSouthPanel, BorderLayout.SOUTH);
		keyboardPanel.add(rightButton, BorderLayout.NORTH);
		// The right-button toggle sits above the keyboard toggle in keyboardPanel, so both are
		// hidden together until enableOneButtonOperation shows the panel.
		context.getButtonBehaviour().setButtonBehaviour(rightButton, ButtonBehaviour.normalBorder, false);
		rightButton.setIcon(i18n.getIcon("ControllerPane.rightButtonIcon"));
		keyboardPanel.add(keyboardButton, BorderLayout.CENTER);
		keyboardButton.setIcon(i18n.getIcon("ControllerPane.keyboardIcon"));
		context.getButtonBehaviour().setButtonBehaviour(keyboardButton, ButtonBehaviour.normalBorder, false);
		keyboardButton.addActionListener(new ControllerPane.KeyboardAction());
		add(westPanel, BorderLayout.WEST);
		westControls.add(toolSlip, null);
		add(northPanel, BorderLayout.NORTH);
		northPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		northPanel.add(navControls, BorderLayout.CENTER);
		northPanel.setAlignmentX(LEFT_ALIGNMENT);
		navControls.setAlignmentX(LEFT_ALIGNMENT);
		northPanel.add(controlPanel, BorderLayout.EAST);
		controlPanel.add(protectedLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
		controlPanel.add(followInstructorCheckbox, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
		controlPanel.add(roamCheckbox, new GridBagConstraints(2, 0, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
		// Shown only when online and not in proprietary mode, and disabled until
		// ValidateFollowLeaderRunnable finds follow-leader access.
		followInstructorCheckbox.setVisible(context.isOnline() && !isProprietary());
		followInstructorCheckbox.setEnabled(false);
		protectedLabel.setVisible(false);
		roamCheckbox.setVisible(false);
		roamCheckbox.setEnabled(true);
		// The pane starts on the first child of the private screens. mouseAdapter is created and
		// registered with the navigator first because the goto path passes it to the tool
		// navigator and updates its accessibility.
		ScreenModel scrn = (ScreenModel) context.getDataModel().getPrivateScreens().getChildAt(0);
		mouseAdapter = new ControllerPaneMouseAdapter(context, this);
		navControls.registerControllerPaneAdapter(mouseAdapter);
		onGotoScreen(scrn.getObjectID());
		scrollContainer.addMouseListener(mouseAdapter);
		scrollContainer.addMouseMotionListener(mouseAdapter);
		// Any scroll, resize or view change of the viewport recomputes the scale, so auto-scaled
		// modes track the visible area as it changes.
		canvasViewport.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				processScaleChange();
			}
		});
		// The pane and its north and west panels take focus on mouse press, because the plain
		// requestFocus override would otherwise ignore them.
		addMouseListener(focusMouseAdapter);
		westPanel.addMouseListener(focusMouseAdapter);
		northPanel.addMouseListener(focusMouseAdapter);
		// Key presses on the pane are handled by the mouse adapter, which also listens to the tool
		// slip.
		addKeyListener(mouseAdapter);
		toolSlip.addToolSlipListener(mouseAdapter);
		toolSlip.addMouseListener(navControls);
		establishACLs();
		keyboardPanel.setVisible(false); // hidden until enableOneButtonOperation
		followInstructorCheckbox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				followInstructorAction(e);
			}
		});
		roamCheckbox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				roamAction(e);
			}
		});
		// A right click on the follow checkbox, or any click while the sticky right button is on,
		// turns the sticky button off again.
		followInstructorCheckbox.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				followInstructorMouseClicked(e);
			}
		});
		context.addOnlineListener(this);
		// the current screen's access follows the whiteboard floor through its root's term
		context.addAccessibleChangeListener(accessible -> { if (getScreen() != null) setWhiteboardAccessible(); });
		// When the scroll pane is resized while visible, canvasSizeChanged keeps the cursor tool
		// or the selected tool in view.
		canvasScroller.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent event)
			{
				if (((Component)event.getSource()).isVisible())
					canvasSizeChanged();
			}
		});
		context.addScreenClipboardListener(this);
		// Any canvas change re-checks whether the current screen allows creation, and so whether
		// importing is enabled.
		context.addCanvasChangeListener(new CanvasChangeListener()
		{
			public void onCanvasChange()
			{
				enableImport(canvas.getScreen());
			}

		});
	}

	/**
	 * The buttons are grouped, given listeners and added only when the context reports scale
	 * buttons; the scaleButtons argument decides only whether they are visible.
	 */
	public void setScaleButtons(boolean scaleButtons)
	{
		if (context.isScaleButtons())
		{
			aspectGroup.add(noScale);
			aspectGroup.add(fillScreen);
			aspectGroup.add(fillWidth);
			aspectGroup.add(fillPage);
			aspectPanel.add(noScale, null);
			aspectPanel.add(fillScreen, null);
			aspectPanel.add(fillWidth, null);
			aspectPanel.add(fillPage, null);
			// noScale turns auto-scaling off. Each of the other three buttons sets its aspect
			// mode, which also turns auto-scaling on. The group's look is refreshed after either.
			ActionListener aspectListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (e.getSource() == noScale)
					{
						setAutoScale(false);
					}
					else if (e.getSource() == fillScreen)
					{
						setAspectMode(FILL_SCREEN);
					}
					else if (e.getSource() == fillWidth)
					{
						setAspectMode(FILL_WIDTH);
					}
					else if (e.getSource() == fillPage)
					{
						setAspectMode(FILL_PAGE);
					}
					ButtonBehaviour.showBehaviours(aspectGroup);
				}
			};
			noScale.addActionListener(aspectListener);
			setupButton(noScale, i18n.getIcon("ControllerPane.noScaleIcon"), null,
					i18n.getString("ControllerPane.noScaleToolTip"));
			fillScreen.addActionListener(aspectListener);
			setupButton(fillScreen, i18n.getIcon("ControllerPane.fillScreenIcon"), null,
					i18n.getString("ControllerPane.fillScreenToolTip"));
			fillWidth.addActionListener(aspectListener);
			setupButton(fillWidth, i18n.getIcon("ControllerPane.fillWidthIcon"), null,
					i18n.getString("ControllerPane.fillWidthToolTip"));
			fillPage.addActionListener(aspectListener);
			setupButton(fillPage, i18n.getIcon("ControllerPane.fillpageIcon"), null,
					i18n.getString("ControllerPane.fillPageToolTip"));
		}
		noScale.setVisible(scaleButtons);
		fillScreen.setVisible(scaleButtons);
		fillPage.setVisible(scaleButtons);
		fillWidth.setVisible(scaleButtons);
	}

	private void setupButton(AbstractButton button, Icon normalIcon, Icon selectedIcon, String toolTip)
	{
		button.setIcon(normalIcon);
		if (selectedIcon != null)
			button.setSelectedIcon(selectedIcon);
		button.setPreferredSize(ToolSlip.BUTTON_SIZE);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setToolTipText(toolTip);
		context.getButtonBehaviour().setButtonBehaviour(button, ButtonBehaviour.normalBorder, false);
	}

	/**
	 * Selects the button that matches the mode. Any value without a button, FILL_HEIGHT included,
	 * selects noScale, yet processScaleChange still applies FILL_HEIGHT. Auto-scaling is always
	 * switched on afterwards.
	 */
	public void setAspectMode(int aspectMode)
	{
		this.aspectMode = aspectMode;
		switch (aspectMode)
		{
		case FILL_PAGE:
			fillPage.setSelected(true);
			break;
		case FILL_WIDTH:
			fillWidth.setSelected(true);
			break;
		case FILL_SCREEN:
			fillScreen.setSelected(true);
			break;
		default:
			noScale.setSelected(true);
		}
		setAutoScale(true);
	}

	/**
	 * FILL_SCREEN and FILL_PAGE fit the whole screen inside the viewport, so both scrollbars are
	 * turned off. FILL_WIDTH and FILL_HEIGHT land in the else branch with as-needed bars, and
	 * processScaleChange then overrides those policies for the fitted axis.
	 */
	public void setAutoScale(boolean autoScale)
	{
		this.autoScale = autoScale;
		if (autoScale && (aspectMode == FILL_SCREEN || aspectMode == FILL_PAGE))
		{
			canvasScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			canvasScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		}
		else
		{
			// When auto-scaling is switched off, noScale is selected so the button group matches
			// the state.
			noScale.setSelected(!autoScale);
			canvasScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			canvasScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		}
		canvas.setAutoScaleMode(autoScale);
		mouseAdapter.setAutoScaleMode(autoScale);
		// The recompute is skipped while the canvas is hidden or has no screen, since there would
		// be no screen size to scale from.
		if (canvas.isVisible() && canvas.getScreen() != null) processScaleChange();
	}

	/**
	 * Scale is viewport size divided by screen size. Example: viewport 800x600 and screen
	 * 1000x1000 give scaleX 0.8 and scaleY 0.6. FILL_PAGE keeps 0.6 for both, so the view is
	 * 600x600. FILL_WIDTH keeps 0.8, so the view is 800x800 with a permanent vertical bar. When
	 * auto-scaling is off, the scale is 1.0 and the view equals the screen size.
	 */
	public void processScaleChange()
	{
		if (autoScale)
		{
			// Calculate the new scaling factor: view coordinates divided by
			//  screen space coordinates.
			if (canvas.getScreen() != null)
			{
				Rectangle rect = canvasScroller.getViewportBorderBounds();
				// A floor of 20 pixels keeps a collapsed or unlaid viewport from producing a zero
				// or near-zero scale.
				viewWidth = Math.max(20, rect.width);
				viewHeight = Math.max(20, rect.height);
				double screenWidth = canvas.getScreen().getScreenSize().width;
				double screenHeight = canvas.getScreen().getScreenSize().height;
				double scaleX;
				double scaleY;
				// A screen whose width or height is zero or less would divide by zero, so it gets
				// a 1:1 scale instead.
				if (screenWidth > 0 && screenHeight > 0)
				{
					scaleX = (double) viewWidth / screenWidth;
					scaleY = (double) viewHeight / screenHeight;
				}
				else
				{
					scaleX = 1.0;
					scaleY = 1.0;
				}
				switch (aspectMode)
				{
				case FILL_PAGE:
					// Whichever axis has the larger scale is lowered to the other, and its view
					// length is recomputed, rounded up so the edge is not cut off.
					if (scaleX > scaleY)
					{
						scaleX = scaleY;
						viewWidth = (int) Math.ceil(scaleX * screenWidth);
					}
					else
					{
						scaleY = scaleX;
						viewHeight = (int) Math.ceil(scaleY * screenHeight);
					}
					break;
				case FILL_WIDTH:
					canvasScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
					scaleY = scaleX;
					viewHeight = (int) Math.ceil(scaleX * screenHeight);
					canvasScroller.setHorizontalScrollBarPolicy(JScrollPane.
							HORIZONTAL_SCROLLBAR_NEVER);
					break;
				case FILL_HEIGHT:
					canvasScroller.setHorizontalScrollBarPolicy(JScrollPane.
							HORIZONTAL_SCROLLBAR_ALWAYS);
					scaleX = scaleY;
					viewWidth = (int) Math.ceil(scaleY * screenWidth);
					canvasScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
					break;
				}
				// The scales are published on the context, then canvas.setSize applies them and
				// the scroll pane is invalidated.
				context.setScaleX(scaleX);
				context.setScaleY(scaleY);
				setSize();
			}
		}
		else
		{
			context.setScaleX(1.0);
			context.setScaleY(1.0);
			if (canvas != null && canvas.getScreen() != null)
			{
				viewWidth = canvas.getScreen().getScreenSize().width;
				viewHeight = canvas.getScreen().getScreenSize().height;
			}
			setSize();
		}
		// post this out so that it happens when the UI is calm.
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				// getViewSize is read when the task runs, so if several scale changes are queued,
				// each run uses the latest size.
				scrollContainer.setPreferredSize(getViewSize());
				scrollContainer.revalidate();
				context.getBean().displayTitleText();
			}
		});
	}

	public boolean getAutoScale()
	{
		return autoScale;
	}

	public int getAspectMode()
	{
		return aspectMode;
	}

	public Dimension getViewSize()
	{
		return new Dimension(viewWidth, viewHeight);
	}

	/**
	 * The part of the scrolled view that is visible now, as opposed to getViewSize, which is the
	 * whole scaled canvas.
	 */
	public Dimension getViewExtentSize()
	{
		return canvasViewport.getExtentSize();
	}

	/**
	 * Each term's notifyChanged callback feeds one of the two validators. Every term gets a
	 * defining entry for the chair-of-record role and an accept entry for the chair role; only
	 * RoamAble's defining entry is limited to the current group instead of all groups.
	 */
	private void establishACLs()
	{
		followLeaderACL = new ACLTerm("FollowLeader", this, context, false)
		{
			public void notifyChanged(Boolean state)
			{ notifyFollowLeader(state); }
		};
		followLeaderAccessACL = new ACLTerm("FollowLeaderAccess", this, context, false)
		{
			public void notifyChanged(Boolean state)
			{ notifyFollowLeaderAccess(state); }
		};
		roamAbleACL = new ACLTerm("RoamAble", this, context, false)
		{
			public void notifyChanged(Boolean state)
			{ notifyRoamAble(state); }
		};
		roamAbleAccessACL = new ACLTerm("RoamAbleAccess", this, context, false)
		{
			public void notifyChanged(Boolean state)
			{ notifyRoamAbleAccess(state); }
		};
		followLeaderACL.addDefiningEntry(new ACLEntry(context,
				ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, "",
				ACLEntry.CHAIR_OF_RECORD_ROLE));
		followLeaderACL.addAcceptEntry(new ACLEntry(context,
				ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, "",
				ACLEntry.CHAIR_ROLE));
		roamAbleACL.addDefiningEntry(new ACLEntry(context,
				ACLEntry.ALL_CLIENTS, ACLEntry.CURRENT_GROUP, "",
				ACLEntry.CHAIR_OF_RECORD_ROLE));
		roamAbleACL.addAcceptEntry(new ACLEntry(context,
				ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, "",
				ACLEntry.CHAIR_ROLE));
		followLeaderAccessACL.addDefiningEntry(new ACLEntry(context,
				ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, "",
				ACLEntry.CHAIR_OF_RECORD_ROLE));
		followLeaderAccessACL.addAcceptEntry(new ACLEntry(context,
				ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, "",
				ACLEntry.CHAIR_ROLE));
		roamAbleAccessACL.addDefiningEntry(new ACLEntry(context,
				ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, "",
				ACLEntry.CHAIR_OF_RECORD_ROLE));
		roamAbleAccessACL.addAcceptEntry(new ACLEntry(context,
				ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, "",
				ACLEntry.CHAIR_ROLE));
	}

	/**
	 * The new state is ignored; the checkbox is re-derived from both follow terms together.
	 */
	public void notifyFollowLeader(Boolean state)
	{
		validateFollowLeader();
	}

	public void notifyFollowLeaderAccess(Boolean state)
	{
		validateFollowLeader();
	}

	public void notifyRoamAble(Boolean state)
	{
		validateRoam();
	}

	public void notifyRoamAbleAccess(Boolean state)
	{
		validateRoam();
	}

	/**
	 * Decides whether the follow checkbox is shown from the online state and proprietary mode, and
	 * whether it is enabled from isFollowing, then refreshes the annunciation colour. Errors are
	 * logged rather than thrown because this often runs as a queued task.
	 */
	class ValidateFollowLeaderRunnable implements Runnable
	{
		public void run()
		{
			try
			{
				if (followLeaderACL != null)
				{
					// the enable and visible are dependent on the presence of the ACL in the system
					followInstructorCheckbox.setVisible(context.isOnline() && !isProprietary());
					if (followLeaderAccessACL != null)
					{
						followInstructorCheckbox.setEnabled(isFollowing());
						setAnnunciateState();
					}
				}
			}
			catch (Exception ex)
			{
				Debug.exception(this, "run", ex, true);
			}

		}

	}

	/**
	 * True only when either follow term allows, the current screen's root belongs to the local
	 * client's group, and the screen is not private. It needs a current screen and a non-null
	 * local group id.
	 */
	private boolean isFollowing()
	{
		return (followLeaderAccessACL.allows() || followLeaderACL.allows()) &&
				getScreen().getRoot() != null &&
				getScreen().getRoot().getGroupID() == context.getIDProcessor().getMyGroupId().shortValue() &&
				!getScreen().isPrivate();
	}

	/**
	 * Runs at once on the event thread, otherwise queues, so ACL callbacks from other threads
	 * touch Swing only on the event thread.
	 */
	private void validateFollowLeader()
	{
		if (SwingUtilities.isEventDispatchThread())
			new ValidateFollowLeaderRunnable().run();
		else
			Debug.swingInvokeLater(new ValidateFollowLeaderRunnable());
	}

	/**
	 * The roam checkbox is enabled by RoamAble and shown if either roam term allows. manageRoaming
	 * then runs because isRoamSelected needs the box enabled: losing RoamAble ends roaming and
	 * returns the user, even if the box stays checked.
	 */
	class ValidateRoamRunnable implements Runnable
	{
		public void run()
		{
			try
			{
				if (roamAbleACL != null)
				{
					// the enable and visible are dependent on the presence of the ACL in the system
					roamCheckbox.setEnabled(roamAbleACL.allows());
					if (roamAbleAccessACL != null)
						roamCheckbox.setVisible(roamAbleAccessACL.allows() || roamAbleACL.allows());
				}
				manageRoaming();
			}
			catch (Exception ex)
			{
				Debug.exception(this, "run", ex, true);
			}

		}

	}

	/**
	 * Unlike validateFollowLeader, this always queues the work, even on the event thread.
	 */
	private void validateRoam()
	{
		Debug.swingInvokeLater(new ValidateRoamRunnable());
	}

	/**
	 * The requestFocus call here is the empty override, so it does not move focus.
	 */
	public void roamAction(ActionEvent e)
	{
		manageRoaming();
		requestFocus();
		setAnnunciateState();
	}

	public boolean isRoamSelected()
	{
		// Being checked is not enough: a disabled checkbox means the user is not roaming.
		return roamCheckbox.isSelected() && roamCheckbox.isEnabled();
	}

	public void setRoam(boolean selected)
	{
		roamCheckbox.setSelected(selected);
		setAnnunciateState();
	}

	/**
	 * Example: the user turns roam on while on public screen S, so S is stored as the return
	 * point; a private screen would not be stored. When roam turns off, the user goes to the
	 * stored UID, which gotoConferenceScreen may have changed in the meantime.
	 */
	private void manageRoaming()
	{
		if (!isRoamSelected())
		{
			if (wasRoaming && roamReturnScreenUID != null)
				onGotoScreen(roamReturnScreenUID);
		}
		else
		{
			if (!wasRoaming && !getScreen().isPrivate())
				roamReturnScreenUID = getScreen().getObjectID();
		}
		wasRoaming = isRoamSelected();
	}

	public boolean isProprietary()
	{
		return proprietaryWhiteboards;
	}

	/**
	 * Handles a client's change of group.
	 *
	 * @param clientId   the client id
	 * @param newGroupId the group the client is joining
	 * @param oldGroupId the group the client was in
	 */
	public void changeGroup(Short clientId, Short newGroupId, Short oldGroupId)
	{
		boolean setting = false;
		if (context.getIDProcessor().isLocalClient(clientId))
		{
			Short groupId = newGroupId == null ? ACLEntry.NULL_GROUP : newGroupId;
			GroupManager.GroupInfo info = context.getGroupManager().getGroupInfo(groupId);
			if (info != null)
				setting = info.isFollowInstructor();
			setFollowInstructor(setting);
		}
	}

	/**
	 * A change to the floor or the chair sets accessibility from the local client's
	 * whiteboardFloor property, defaulting to accessible when there is no local client, and
	 * notifies canvas listeners, which re-evaluate import. Changes to the label properties
	 * re-render the checkbox texts and tooltips with the new labels.
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		String property = e.getPropertyName();
		ClientInfo ci = context.getClientList().getMyClient();
		if (property.equals("whiteboardFloor") || property.equals("chair"))
		{
			boolean accessible = true;
			if (ci != null)
				accessible = ((AbstractPropertyStore) ci).getProperty("whiteboardFloor", false);
			context.setAccessible(accessible);
			context.fireCanvasChangeListeners();
		}
		if (property.equals("Label.Moderator"))
			followInstructorCheckbox.setText(
					i18n.getString("ControllerPane.FollowText",
							LabelProps.get(context.getClientList(), "Label.Moderator")));
		if (property.equals("Label.Moderator") ||
				property.equals("Label.participants"))
			roamCheckbox.setToolTipText(i18n.getString("ControllerPane.RoamToolTip",
					LabelProps.get(context.getClientList(), "Label.participants"),
					LabelProps.get(context.getClientList(), "Label.Moderator")));
		if (property.equals("Label.moderator") ||
				property.equals("Label.participants"))
			followInstructorCheckbox.setToolTipText(
					i18n.getString("ControllerPane.FollowToolTip",
							LabelProps.get(context.getClientList(), "Label.participants"),
							LabelProps.get(context.getClientList(), "Label.moderator")));
	}

	public Cursor getCanvasCursor()
	{
		return canvas.getCursor();
	}

	/**
	 * The cursor is set only when it is a different object, which avoids extra cursor updates
	 * during mouse motion.
	 */
	public void setCanvasCursor(Cursor cursor)
	{
		if (canvas.getCursor() != cursor)
			canvas.setCursor(cursor);
	}

	/**
	 * Going offline makes the whiteboard accessible locally, clears following, and keeps
	 * navigation enabled only outside proprietary mode. In proprietary mode it returns to the
	 * private screens' node, if that has an id. Coming online simply re-enables navigation.
	 */
	public void onOnline(boolean online)
	{
		if (!online)
		{
			context.setAccessible(!online);
			followInstructorCheckbox.setSelected(false);
			setFollowInstructor(false);
			navControls.setEnabled(!isProprietary());
			if (isProprietary() && context.getDataModel().getPrivateScreens().getObjectID() != null)
				gotoConferenceScreen(context.getDataModel().getPrivateScreens().getObjectID());
		}
		else
			navControls.setEnabled(true);
	}

	/**
	 * The chair sees the follow and roam checkboxes and gets navigation and the tool slip. A
	 * non-chair has roaming switched off. Both validators and the navigation check then run again.
	 */
	class SetChairRunnable implements Runnable
	{
		public void run()
		{
			followInstructorCheckbox.setVisible(context.isChair() && !isProprietary());
			if (context.isChair())
			{
				navControls.setEnabled(true);
				toolSlip.setEnabled(true);
			}
			else
				setRoam(false);
			roamCheckbox.setVisible(context.isChair());
			validateRoam();
			validateFollowLeader();
			enableNavigation();
		}

	}

	/**
	 * A chair gets the current screen's accessibility restored. A non-chair who follows, but sits
	 * on a screen other than the group's recorded one, is moved to that screen. The checkbox and
	 * navigation updates are queued for the Swing thread.
	 */
	public void setChair()
	{
		if (context.isChair())
			context.setAccessible(whiteboardAccessible);
		Short groupId = context.getIDProcessor().getMyGroupId();
		if (groupId != null && !context.isChair() && isFollowInstructorSelected())
		{
			GroupManager.GroupInfo info = context.getGroupManager().getGroupInfo(groupId);
			if (info != null && getScreen().getObjectID() != null &&
					!getScreen().getObjectID().equals(info.getScreenUID()))
				context.getController().gotoConferenceScreen(info.getScreenUID());
		}
		if (navNewMenu != null)
		{
			navNewMenu.setEnabled(context.isChair());
			navNewMenu.evaluateEnable();
		}
		Debug.swingInvokeLater(new SetChairRunnable());
	}

	/**
	 * The flag is set around the call so a key the navigator sends back to this method is dropped
	 * instead of recursing.
	 */
	public void processNavKey(KeyEvent event)
	{
		if (navControls != null && !processingNavKey)
		{
			processingNavKey = true;
			navControls.keyEvent(event);
			processingNavKey = false;
		}
	}

	/**
	 * Reads whiteboardAccessible when it runs, so stacked queued runs all apply the latest value.
	 * Losing access deselects every tool, closes the tool navigator and rebuilds the tool slip,
	 * then accessible listeners and the menu paths are refreshed.
	 */
	class SetWhiteboardAccessibleRunnable implements Runnable
	{
		public void run()
		{
			if (navNewMenu != null)
				navNewMenu.setEnabled(whiteboardAccessible);
			if (!whiteboardAccessible)
				getScreen().deSelectAllTools();
			navControls.setWhiteboardAccessible(whiteboardAccessible);
			mouseAdapter.setWhiteboardAccessible(whiteboardAccessible);
			toolSlip.populateToolSlip(getScreen());
			if (exploreToolsMenuItem != null)
			{
				if (exploreToolsMenuItem.isEnabled() != whiteboardAccessible)
					exploreToolsMenuItem.setEnabled(whiteboardAccessible);
				if (!whiteboardAccessible)
					postNavigator(false);
			}
			fireAccessibleListeners(whiteboardAccessible);
			setPaths();
			if (screenPropertiesAction != null)
			{
			}
		}

	}

	/**
	 * The field changes at once, so isAccessible reflects it before the queued UI update runs.
	 * Nothing is queued when the value is unchanged.
	 */
	private void setWhiteboardAccessible()
	{
		if (whiteboardAccessible != getScreen().isAccessible())
		{
			whiteboardAccessible = getScreen().isAccessible();
			Debug.swingInvokeLater(new SetWhiteboardAccessibleRunnable());
		}
	}

	/**
	 * Adding a listener that is already registered does nothing, so each listener is told once per
	 * change.
	 */
	public void addAccessibleListener(AccessibleListener l)
	{
		if (!accessibleListeners.contains(l))
			accessibleListeners.add(l);
	}

	public void removeAccessibleListener(AccessibleListener l)
	{
		accessibleListeners.remove(l);
	}

	/**
	 * Listeners are copied to an array first, so one can add or remove listeners from inside
	 * onAccessible without breaking the loop.
	 */
	private void fireAccessibleListeners(boolean accessible)
	{
		AccessibleListener listeners[] = new AccessibleListener[accessibleListeners.size()];
		listeners = (AccessibleListener[]) accessibleListeners.toArray(listeners);
		for (int i = 0; i < listeners.length; i++)
		{
			listeners[i].onAccessible(accessible);
		}
	}

	/**
	 * Floor changes come from per-client properties and chair changes from the list's own
	 * properties; both arrive at propertyChange.
	 */
	public void setClientList(ClientList clients)
	{
		clients.addClientPropertyChangeListener("whiteboardFloor", this);
		((PropertyStore) clients).addPropertyChangeListener("chair", this);
	}

	public void evaluateScreenChange()
	{
		navControls.evaluateScreenChange();
	}

	/**
	 * Needs onSwingInitialized to have made toolPropertiesInterface. Only the dialog form is
	 * centred on the canvas.
	 */
	public void postToolPropertiesDialog()
	{
		if (toolPropertiesInterface instanceof JDialog)
			((JDialog) toolPropertiesInterface).setLocationRelativeTo(canvas);
		toolPropertiesInterface.setVisible(true);
	}

	public Long getPendingScreenUID()
	{
		return pendingScreenUID;
	}

	public void setPendingScreenUID(Long uid)
	{
		pendingScreenUID = uid;
	}

	/**
	 * The dialog is built on first use and reused afterwards; the parents array is passed each
	 * time it is shown.
	 */
	public void postNewScreenDialog(Component component, ScreenModel[] parents)
	{
		if (newScreenDialog == null)
			newScreenDialog = new NewScreenDialog(context);
		newScreenDialog.setVisible(true, parents);
	}

	/**
	 * The UID is always saved as the return point, but the user only moves there when not roaming;
	 * a roaming user goes there once roam is switched off.
	 */
	public void gotoConferenceScreen(Long screenUID)
	{
		roamReturnScreenUID = screenUID;
		if (!isRoamSelected())
			onGotoScreen(screenUID);
	}

	/**
	 * Navigates locally first. If the screen stayed the same because the target is still pending,
	 * the target is looked up directly, and a failed lookup falls back to the current screen. For
	 * a new conference screen, a follower who is chair or forced sends the group to it when it
	 * belongs to their group, is not private and they are not roaming; a user who does not lead
	 * just records it as the return point.
	 */
	public void gotoUIScreen(Long screenUID, boolean forceFollow)
	{
		ScreenModel initialScreen = getScreen();
		onGotoScreen(screenUID);
		ScreenModel newScreen = getScreen();
		// if the target screen is still pending, look it up directly
		WBNode targetNode = null;
		if (initialScreen == newScreen && getPendingScreenUID() != null)
		{
			try
			{
				targetNode = (WBNode) context.getObjectManager().getObjectFromMap(screenUID);
			}
			catch (Exception e)
			{
			}
		}
		if (targetNode == null)
			targetNode = newScreen;
		if (initialScreen != targetNode && targetNode.isConferenceNode())
		{
			if (isFollowInstructorSelected() &&
					(context.getIDProcessor().getRole(context.getIDProcessor().getMyId()).isChair() ||
					forceFollow))
			{
				Short groupId = context.getIDProcessor().getMyGroupId();
				if (groupId.shortValue() == targetNode.getRoot().getGroupID() &&
						!roamCheckbox.isSelected() && !targetNode.getRoot().isPrivate())
				{
					context.getGroupManager().setScreenUID(groupId, screenUID);
					GoToScreen gotoScreen = new GoToScreen(context, screenUID, groupId);
					context.getDataProcessor().sendDirective((byte) 5, gotoScreen);
				}
			}
			else if (!roamCheckbox.isSelected())
				roamReturnScreenUID = screenUID;
		}
	}

	/**
	 * A null UID is ignored. A screen whose delegate is already shown only closes the navigator
	 * popup. An unknown UID becomes the pending screen and is still reported to the exporter.
	 * Otherwise the exporter is told of the move from the current UID to the delegate's UID, and
	 * DoGoto runs.
	 */
	public void onGotoScreen(Long screenUID)
	{
		if (screenUID == null)
			return;
		ScreenModel screen = null;
		try
		{
			screen = (ScreenModel) context.getObjectManager().getObjectFromMap(screenUID);
		}
		catch (Exception e)
		{
		}
		if (screen != null && screen.getScreenDelegate() == getScreen())
		{
			navControls.cancelPopup();
			return;
		}
		if (screen == null)
		{
			setPendingScreenUID(screenUID);
			context.getDataExporter().goneToScreen(getScreen() == null ? null : getScreen().getObjectID(), getPendingScreenUID());
			return;
		}
		else
			setPendingScreenUID(null);

		// Navigation always targets the screen's delegate, so two UIDs with the same delegate show
		// the same screen.
		final ScreenModel target = screen.getScreenDelegate();
		context.getDataExporter().goneToScreen(getScreen() == null ? null : getScreen().getObjectID(), target.getObjectID());

		DoGoto doGoto = new DoGoto(target);
		if (SwingUtilities.isEventDispatchThread())
		{
			doGoto.run();
		}
		else
		{
			Debug.swingInvokeLater(doGoto);
		}
	}

	/**
	 * Sends term changes by name: accessible updates the access state, delete on the current
	 * screen re-evaluates the New menu, and visible updates the navigator. Any exception is
	 * swallowed so one bad term cannot stop the notification.
	 */
	public void onACLChange(ACLTerm aclTerm)
	{
		try
		{
			if (aclTerm == null || aclTerm.getParent() == null || aclTerm.getName() == null)
				Debug.error(this, "onACLChange", "Found ACL term bad: " + aclTerm);
			else
			{
				if (aclTerm.getName().equals("accessible"))
					setWhiteboardAccessible();
				if (aclTerm.getName().equals("delete") &&
						((ScreenModel) aclTerm.getParent()).equals(getScreen()))
					navNewMenu.evaluateEnable();
				if (aclTerm.getName().equals("visible"))
					navControls.evaluateVisible(aclTerm.getParent());
			}
		}
		catch (Exception ex)
		{
		}

	}

	public void noteActivity(Short clientId, WBNode node)
	{
		context.getBean().noteActivity(clientId, node);
	}

	/**
	 * Re-runs onGotoScreen for the current screen. That rebuilds the view only when the screen's
	 * delegate now differs from it; otherwise it just closes the navigator popup.
	 */
	public void createdPeer(ScreenModel screen)
	{
		if (screen == getScreen())
			onGotoScreen(screen.getObjectID());
	}

	/**
	 * Get the current screen.
	 *
	 * @return the current screen
	 */
	public ScreenModel getScreen()
	{
		return canvas.getScreen();
	}

	public void screenNameChanged(ScreenModel screen)
	{
		if (screen == getScreen())
			navControls.repaint();
	}

	public AlignDistributeAction getAlignAction()
	{
		return alignToolsAction;
	}

	/**
	 * Get a handle to the canvas.
	 *
	 * @return the canvas
	 */
	public Canvas getCanvas()
	{
		return canvas;
	}

	public void setSize()
	{
		canvas.setSize();
		canvasScroller.invalidate();
	}

	/**
	 * A tool's bounds are padded so thin shapes still repaint. A zero-width, zero-height tool at
	 * (10,10) repaints (10,10) with size 7x9. The padding only grows right and down. Objects of
	 * any other type repaint an empty area.
	 */
	public void repaint(Object object)
	{
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		if (object instanceof AbstractToolModel)
		{
			AbstractToolModel tool = (AbstractToolModel) object;
			x = tool.getVBounds().x;
			y = tool.getVBounds().y;
			width = Math.max(tool.getVBounds().width, 3) + 4;
			height = Math.max(tool.getVBounds().height, 5) + 4;
		}
		else if (object instanceof Rectangle)
		{
			Rectangle rect = (Rectangle) object;
			x = rect.x;
			y = rect.y;
			width = rect.width;
			height = rect.height;
		}
		canvas.repaint(x, y, width, height);
	}

	public void repaint(int x, int y, int width, int height)
	{
		canvas.repaint(x, y, width, height);
	}

	public void repaint(Rectangle area)
	{
		canvas.repaint(area.x, area.y, area.width, area.height);
	}

	// intentionally does nothing; use requestKeyboardFocus instead
	public void requestFocus()
	{
	}

	/**
	 * The only way to take real focus, since requestFocus above is empty.
	 */
	public void requestKeyboardFocus()
	{
		super.requestFocus();
	}

	/**
	 * The tool navigator is built the first time it is posted and is registered for client id
	 * changes. After that, every call retargets it to the current screen, even when hiding it, so
	 * it stays current across DoGoto.
	 */
	public void postNavigator(boolean post)
	{
		if (toolNavigator != null || post)
		{
			if (toolNavigator == null)
			{
				toolNavigator = new ToolNavigator(context, getScreen(), mouseAdapter);
				toolNavigator.showModel(this);
				context.getIDProcessor().addClientIDListener(toolNavigator);
			}
			toolNavigator.setScreen(getScreen());
			getScreen().addToolSelectionListener(toolNavigator);
		}
		if (toolNavigator != null && toolNavigator.isVisible() != post)
			toolNavigator.setVisible(post);
		postToolNavigator = post;
	}

	public boolean getPostToolNavigator()
	{
		return postToolNavigator;
	}

	public void postScreenNavigator(boolean post)
	{
		navControls.postScreenExplorer(post);
	}

	public boolean getPostScreenNavigator()
	{
		return navControls.getPostScreenExplorer();
	}

	/**
	 * Both points are passed as they are to the canvas, which keeps the rectangle.
	 */
	public void showSelectionRectangle(Point press, Point release)
	{
		canvas.setSelectionRectangle(press, release);
	}

	public void clearSelectionRectangle()
	{
		canvas.clearSelectionRectangle();
	}

	public void initializeViewedScreens()
	{
		context.getDataExporter().getViewedScreens().clear();
	}

	public void setControllerTitle(String title)
	{
		context.getBean().setTitleScreenName(title);
		navControls.setTitlePath(getScreen());
	}

	public void setKeyboardTool(AbstractToolModel keyboardTool)
	{
		mouseAdapter.setKeyboardTool(keyboardTool);
	}

	public AbstractToolModel getToolCreche()
	{
		return toolCreche;
	}

	public void setToolCreche(AbstractToolModel toolCreche)
	{
		this.toolCreche = toolCreche;
	}

	public void cancelPopup()
	{
		WBUtils.validateSwing();
		navControls.cancelPopup();
	}

	/**
	 * Acts only when the checkbox differs from the last state acted on. Turning on stores the
	 * current screen as the return point and records it as the group's follow screen; turning off
	 * clears the group's follow record. Either way the change is sent to the group.
	 */
	public void followInstructorAction(ActionEvent e)
	{
		Short groupId = context.getIDProcessor().getMyGroupId();
		if (followInstructorCheckbox.isSelected() != lastFollowInstructor)
		{
			enableNavigation();
			if (followInstructorCheckbox.isSelected())
			{
				roamReturnScreenUID = getScreen().getObjectID();
				context.getGroupManager().setFollowInstructor(groupId, getScreen().getObjectID());
			}
			else // the group info needs to be erased
				context.getGroupManager().clearFollowInstructor(groupId);
			sendFollowInstructor(groupId, followInstructorCheckbox.isSelected(), getScreen().getObjectID());
		}
		lastFollowInstructor = followInstructorCheckbox.isSelected();
		requestFocus();
		setAnnunciateState();
	}

	private void sendFollowInstructor(Short groupId, boolean follow, Long screenUID)
	{
		SendFollowInstructor sfi = new SendFollowInstructor(context, groupId, follow, screenUID);
		context.getDataProcessor().sendDirective((byte) 5, sfi);
	}

	/**
	 * Calling setSelected on the checkbox does not fire its ActionListener, so this remote-driven
	 * change does not send a follow directive back out.
	 */
	class SetFollowInstructorRunnable implements Runnable
	{
		boolean selected;

		public SetFollowInstructorRunnable(boolean selected)
		{
			this.selected = selected;
		}

		public void run()
		{
			followInstructorCheckbox.setSelected(selected);
			enableNavigation();
		}

	}

	/**
	 * lastFollowInstructor is set before the queued checkbox update, so a later user click is
	 * compared with the new state. In proprietary mode it is stored as true whatever is passed.
	 */
	public void setFollowInstructor(boolean selected)
	{
		lastFollowInstructor = selected || isProprietary();
		Debug.swingInvokeLater(new SetFollowInstructorRunnable(selected));
	}

	public boolean isFollowInstructorSelected()
	{
		return followInstructorCheckbox.isSelected();
	}

	public boolean isAccessible()
	{
		return whiteboardAccessible;
	}

	/**
	 * The keyboard is created on the first call even when disabling. It is visible only while its
	 * toggle is selected and one-button operation is on.
	 */
	public void enableOneButtonOperation(boolean enabled)
	{
		if (keyBoard == null)
			createKeyboard();
		if (keyBoard != null)
			keyBoard.setVisible(keyboardButton.isSelected() && enabled);
		keyboardPanel.setVisible(enabled);
	}

	/**
	 * Proprietary mode disables export and print, shows the protected label instead of the follow
	 * checkbox, and forces following. When the change comes from the UI and the checkbox was not
	 * yet selected, the follow is also sent for the current screen.
	 */
	public void enableProprietaryWhiteboards(boolean enabled, boolean uiSet)
	{
		proprietaryWhiteboards = enabled;
		if (navExportMenu != null)
			navExportMenu.setEnabled(!proprietaryWhiteboards);
		if (printMenuItem != null)
			printMenuItem.setEnabled(!proprietaryWhiteboards);
		followInstructorCheckbox.setVisible(!enabled);
		protectedLabel.setVisible(enabled);
		if (enabled)
			setFollowInstructor(true);
		if (uiSet && isProprietary() && !followInstructorCheckbox.isSelected())
		{
			Short groupId = context.getIDProcessor().getMyGroupId();
			sendFollowInstructor(groupId, true, getScreen().getObjectID());
		}
		enableNavigation();
	}

	public void enablePositionOfText(boolean showPositionOfText)
	{
		navControls.enablePositionOfText(showPositionOfText);
	}

	/**
	 * The chair can always navigate. Anyone else can navigate only when neither following nor in
	 * proprietary mode. Example: a non-chair follower gets false, so screen exploration is
	 * disabled and the screen navigator closes.
	 */
	private void enableNavigation()
	{
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{

				final boolean canNavigate = (!followInstructorCheckbox.isSelected() && !isProprietary())
						|| context.isChair();
				navControls.enableNavigation(canNavigate);
				if (exploreScreensMenuItem != null)
					exploreScreensMenuItem.setEnabled(canNavigate);
				if (exploreScreensAction != null)
					exploreScreensAction.setEnabled(canNavigate);
				if (!canNavigate)
					postScreenNavigator(false);
				setAnnunciateState();
			}
		});
	}

	public void followInstructorMouseClicked(MouseEvent e)
	{
		if (isRightButton(false, e))
			consumeRightButton();
	}

	/**
	 * Pink means the chair is not leading the group: not following, roaming, or following without
	 * effect on this screen.
	 */
	public void setAnnunciateState()
	{
		setControllerAnnunciation(context.isChair() &&
				(!followInstructorCheckbox.isSelected() || isRoamSelected() || !isFollowing()));
	}

	/**
	 * Proprietary mode keeps the control panel pink but gives the navigator the normal background.
	 * The previous state is returned so callers can restore it.
	 */
	public boolean setControllerAnnunciation(boolean state)
	{
		boolean oldState = annunciateState;
		Color annunciateColor = state ? Color.pink : context.getBean().getBackground();
		if (state || isProprietary())
		{
			controlPanel.setBackground(Color.pink);
			followInstructorCheckbox.setBackground(Color.pink);
			roamCheckbox.setBackground(Color.pink);
			if (isProprietary())
				navControls.setBackground(context.getBean().getBackground());
			else
				navControls.setBackground(annunciateColor);
			northPanel.setBackground(Color.pink);
		}
		else
		{
			controlPanel.setBackground(context.getBean().getBackground());
			followInstructorCheckbox.setBackground(context.getBean().getBackground());
			roamCheckbox.setBackground(context.getBean().getBackground());
			navControls.setBackground(context.getBean().getBackground());
			northPanel.setBackground(context.getBean().getBackground());
		}
		annunciateState = state;
		return oldState;
	}

	/**
	 * Action class to manage the essentials of processing screen navigation as well
	 * as coordinating screen state
	 */
	class DoGoto implements Runnable
	{
		ScreenModel screen;

		public DoGoto(ScreenModel screen)
		{
			this.screen = screen;
		}

		public void run()
		{
			// Deleted or rootless screens are not shown; only a rootless screen that is not
			// deleted is logged.
			if (screen == null || screen.isDeleted() || screen.getRoot() == null)
			{
				if (!screen.isDeleted())
					Debug.error(this, "run", "Attempt to goto screen with no root: " + screen);
				return;
			}
			if (screen != getScreen())
			{
				if (getScreen() != null)
				{
					getScreen().removeACLChangeListener(ControllerPane.this);
					getScreen().removeToolSelectionListener(ControllerPane.this);
				}
			}
			canvas.noteScreen(screen);
			setWhiteboardAccessible();
			processScaleChange();
			navControls.setCurrentScreen(screen);
			setControllerTitle(screen.getRoot().getScreenName());
			context.getBean().setScreenTitle(screen.getTitle());
			if (toolPropertiesPanel != null)
				toolPropertiesPanel.populateProperties(screen);
			toolSlip.populateToolSlip(screen);
			// The tool slip stays usable when the user can create tools or delete others' tools,
			// or is chair.
			toolSlip.setEnabled(screen.canCreate() || screen.canDeleteOthersTools() || context.isChair());
			if (screen != null)
			{
				screen.addACLChangeListener(ControllerPane.this);
				screen.addToolSelectionListener(ControllerPane.this);
			}
			setPaths();
			enableAlignMenu();
			postNavigator(postToolNavigator);
			validateFollowLeader();
		}
	}

	/**
	 * Import follows the screen's create permission, so a user who cannot create tools cannot
	 * import into the screen either.
	 */
	private void enableImport(ScreenModel screen)
	{
		if (screen == null)
		{
			return;
		}
		if (navImportMenu != null)
			navImportMenu.setEnabled(screen.canCreate());
		if (importWBDAction != null)
			importWBDAction.setEnabled(screen.canCreate());
	}

	/**
	 * The first selection builds the keyboard; after that the toggle only shows or hides it.
	 */
	class KeyboardAction implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			if (keyboardButton.isSelected())
			{
				if (keyBoard == null)
				{
					createKeyboard();
				}
				else
				{
					keyBoard.setVisible(true);
				}
			}
			else
			{
				if (keyBoard != null)
				{
					keyBoard.setVisible(false);
				}
			}
		}
	}

	/**
	 * The keyboard takes canvas keys and the mouse adapter's events, and sends pseudo keys back to
	 * the adapter. It sits on the popup layer at the canvas's top-left, converted to layered-pane
	 * coordinates. The canvas must already be in a window with a layered pane.
	 */
	private void createKeyboard()
	{
		keyBoard = new KeyBoard("Keyboard");
		keyBoard.addPseudoKeyListener(mouseAdapter);
		canvas.addKeyListener(keyBoard);
		mouseAdapter.addMouseMotionListener(keyBoard);
		mouseAdapter.addMouseListener(keyBoard);
		JLayeredPane layeredPane = Utils.getLayeredPane(canvas);
		layeredPane.add(keyBoard, JLayeredPane.POPUP_LAYER);
		Point loc = SwingUtilities.convertPoint(canvas, 0, 0, layeredPane);
		keyBoard.setLocation(loc);
	}

	/**
	 * @param eventRightState received right state from other components
	 * @param me the mouse event to test for special conditions
	 * @return true if either a right button is selected, or the event is a popup trigger
	 */
	public boolean isRightButton(boolean eventRightState, MouseEvent me)
	{
		boolean result = eventRightState;
		if (me != null)
			result |= Platform.isPopupTrigger(me);
		result |= rightButton.isSelected();
		return result;
	}

	public void consumeRightButton()
	{
		rightButton.setSelected(false);
		ButtonBehaviour.showBehaviour(rightButton);
	}

	/**
	 * Get the ACL Term with a given name.
	 */
	public ACLTerm getACLTerm(String name)
	{
		if (aclMap == null)
			return null;
		return (ACLTerm) aclMap.get(name);
	}

	/**
	 * An ACL Term
	 *
	 * @param aclTerm the acl term to add
	 */
	public void addACLTerm(ACLTerm aclTerm)
	{
		if (aclMap == null)
			aclMap = new HashMap(5);
		aclMap.put(aclTerm.getName(), aclTerm);
	}

	/**
	 * An ACL Term to remove
	 *
	 * @param name the name of the term to remove
	 */
	public void removeACLTerm(String name)
	{
		if (aclMap != null)
			aclMap.remove(name);
	}

	/**
	 * Return the parent of the ACL keeper
	 *
	 * @return always null for the controller pane
	 */
	public ACLList getACLParent()
	{
		return aclParent;
	}

	/**
	 * A platform and Java version check chooses between a dialog and an internal frame for tool
	 * properties. The tool properties panel is filled for the current screen and the whiteboard
	 * menu items are registered with the module. Print is added only when a printer job can be
	 * obtained. Move Onscreen calls moveToolOnScreen for every tool on the current screen.
	 */
	public void onSwingInitialized(Frame frame)
	{
		if (Platform.getOS() != 209 || !Platform.checkJavaVersion("1.3+"))
		{
			if (toolPropertiesInterface == null)
				toolPropertiesInterface = new ToolPropertiesDialog(context, null);
		}
		else
		{
			if (toolPropertiesInterface == null)
				toolPropertiesInterface = new ToolPropertiesInternalFrame(context, null);
		}
		toolPropertiesPanel = toolPropertiesInterface.getPanel();
		toolSlip.initializeToolProperties();
		toolPropertiesPanel.populateProperties(getScreen());
		quickEditorsPanel = toolPropertiesPanel.quickEditorsFactory();
		if (quickEditorsPanel != null)
			add(quickEditorsPanel, BorderLayout.SOUTH);
		// Menu actions get a one-element path whose node wraps the current screen; setPaths
		// rebuilds it on each screen change.
		TreePath paths[] = new TreePath[1];
		DisplayNode pathPeer = new DisplayNode();
		pathPeer.setUserObject(getScreen());
		paths[0] = new TreePath(pathPeer);
		String whiteboardTag = i18n.getString("ControllerPane.whiteboard");
		navNewMenu = new NavNewMenu(context, null, paths);
		Mnemonic.setTextAndMnemonic(navNewMenu, whiteboardTag);
		context.getBean().getModule().showItem(true, ModularApp.UI_MENU, ModularApp.UI_NEW_ITEM, navNewMenu);
		importWBDAction = new ImportWBDAction(context, null, null, "ImportWBDAction");
		toolSlip.setOpenAction(importWBDAction);
		navImportMenu = WBAbstractAction.menuItemFactory(importWBDAction);
		Mnemonic.setTextAndMnemonic(navImportMenu, whiteboardTag + "...");
		context.getBean().getModule().showItem(true, ModularApp.UI_MENU, ModularApp.UI_OPEN_ITEM, navImportMenu);
		navExportAction = new NavExportAction(context, null, null, 1);
		navExportMenu = WBAbstractAction.menuItemFactory(navExportAction);
		Mnemonic.setTextAndMnemonic(navExportMenu, whiteboardTag + "...");
		context.getBean().getModule().showItem(true, ModularApp.UI_MENU, ModularApp.UI_SAVE_ITEM, navExportMenu);
		if (PrinterJob.getPrinterJob() != null)
		{
			printAction = new NavPrintAction(context, null, null, Integer.MAX_VALUE);
			printMenuItem = printAction.menuItemFactory();
			context.getBean().getModule().showItem(true, ModularApp.UI_MENU, ModularApp.UI_PRINT_ITEM, printMenuItem);
		}
		alignToolsAction = new AlignDistributeAction(context, null, getScreen());
		alignToolsMenuItem = alignToolsAction.menuItemFactory();
		context.getBean().getModule().showItem(true, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, alignToolsMenuItem);
		enableAlignMenu();
		moveOnscreen = new JMenuItem();
		Mnemonic.setTextAndMnemonic(moveOnscreen, i18n.getString("ControllerPane.moveOnscreen"));
		context.getBean().getModule().showItem(true, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, moveOnscreen);
		moveOnscreen.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (getScreen() != null)
				{
					for (int i = 0; i < getScreen().getToolCount(); i++)
					{
						moveToolOnScreen(getScreen().getToolAt(i), true);
					}
				}
			}

		});
		context.getBean().getModule().showItem(true, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, new JSeparator());
		toolPropertiesAction = new ToolPropertiesAction(context, null, getScreen());
		toolPropertiesMenuItem = toolPropertiesAction.menuItemFactory();
		context.getBean().getModule().showItem(true, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, toolPropertiesMenuItem);
		screenPropertiesAction = new ScreenPropertiesAction(context, null, paths);
		screenPropertiesMenuItem = screenPropertiesAction.menuItemFactory();
		context.getBean().getModule().showItem(true, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, screenPropertiesMenuItem);

		context.getBean().getModule().showItem(true, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, new JSeparator());
		exploreScreensAction = new ExploreScreensAction(context, null);
		exploreScreensMenuItem = exploreScreensAction.menuItemFactory();
		context.getBean().getModule().showItem(true, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, exploreScreensMenuItem);
		exploreToolsAction = new ExploreToolsAction(context, null);
		exploreToolsMenuItem = exploreToolsAction.menuItemFactory();
		context.getBean().getModule().showItem(true, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, exploreToolsMenuItem);
	}

	/**
	 * Does nothing before onSwingInitialized, because navNewMenu is null until then. New and
	 * screen properties get the current screen's path, while import and export get null.
	 */
	private void setPaths()
	{
		TreePath paths[] = new TreePath[1];
		DisplayNode pathPeer = new DisplayNode();
		pathPeer.setUserObject(getScreen());
		paths[0] = new TreePath(pathPeer);
		if (navNewMenu != null)
		{
			navNewMenu.setPaths(paths);
			importWBDAction.setPaths(null);
			navExportAction.setPaths(null);
			screenPropertiesAction.setPaths(paths);
			enableAlignMenu();
		}
	}

	/**
	 * Align and distribute need two or more selected tools; with no screen, or one selected tool,
	 * the action is disabled.
	 */
	private void enableAlignMenu()
	{
		boolean enabled = getScreen() != null ? getScreen().getSelectedToolCount() > 1 : false;
		if (alignToolsAction != null)
		{
			alignToolsAction.setEnabled(enabled);
			alignToolsAction.setScreen(getScreen());
		}
	}

	/**
	 * Selecting scrolls the tool into view. The last selected tool is kept for canvasSizeChanged
	 * and cleared only if that same tool is deselected.
	 */
	public void onSelectTool(AbstractToolModel tool)
	{
		selectedTool = tool;
		scrollToTool(tool);
		enableAlignMenu();
	}

	public void onDeSelectTool(AbstractToolModel tool)
	{
		if (tool == selectedTool)
			selectedTool = null;
		enableAlignMenu();
	}

	/**
	 * The bounds are the screen's size when auto-scaled and the canvas's bounds otherwise. A tool
	 * whose centroid is outside them is moved so the centroid lands at the centre. Example: bounds
	 * 800x600 and centroid (900,100) give dx -500 and dy 200, putting it at (400,300).
	 */
	public void moveToolOnScreen(WBNode node, boolean forUI)
	{
		if (node instanceof AbstractToolModel)
		{
			AbstractToolModel tool = (AbstractToolModel) node;
			Point centroid = tool.getCentroid().getIntLocation();
			Rectangle screenBounds;
			if (autoScale)
				screenBounds = new Rectangle(getScreen().getScreenSize());
			else
				screenBounds = canvas.getBounds();
			if (!screenBounds.contains(centroid))
			{
				double dx = screenBounds.width / 2.0 - tool.getCentroid().getX();
				double dy = screenBounds.height / 2.0 - tool.getCentroid().getY();
				if (forUI)
					tool.setOriginator();
				tool.moveTool(dx, dy);
			}
		}
	}

	/**
	 * The tool under the keyboard cursor takes priority over the last selected tool.
	 */
	final void canvasSizeChanged()
	{
		if (mouseAdapter.getCursorTool() != null)
			scrollToTool(mouseAdapter.getCursorTool());
		else if (selectedTool != null)
			scrollToTool(selectedTool);
	}

	/**
	 * The tool's bounds are clamped to the canvas before scrolling. On a canvas 500 wide, x -20
	 * becomes 0, and x 480 with width 50 becomes width 20; an x of 500 or more is pulled to 499.
	 */
	protected void scrollToTool(AbstractToolModel tool)
	{
		// clamp the tool bounds to the canvas before scrolling
		if (tool != null)
		{
			Rectangle scrollRect = new Rectangle(tool.getVBounds());
			if (scrollRect.x < 0)
				scrollRect.x = 0;
			if (scrollRect.x >= canvas.getBounds().width)
				scrollRect.x = canvas.getBounds().width - 1;
			if ((scrollRect.x + scrollRect.width) > canvas.getBounds().width)
				scrollRect.width = canvas.getBounds().width - scrollRect.x;
			if (scrollRect.y < 0)
				scrollRect.y = 0;
			if (scrollRect.y >= canvas.getBounds().height)
				scrollRect.y = canvas.getBounds().height - 1;
			if ((scrollRect.y + scrollRect.height) > canvas.getBounds().height)
				scrollRect.height = canvas.getBounds().height - scrollRect.y;
			canvas.scrollRectToVisible(scrollRect);
		}
	}

	public void onScreenClipboard(Object[] contents)
	{
	}

	/**
	 * The tool slip calls are passed on only once onSwingInitialized has made the properties
	 * panel; before that they are dropped.
	 */
	public void setToolSlipTool(AbstractToolModel tool, boolean isTemplate)
	{
		if (toolPropertiesPanel != null)
			toolPropertiesPanel.setToolSlipTool(tool, isTemplate);
	}

	public void unsetToolSlipTool(AbstractToolModel tool)
	{
		if (toolPropertiesPanel != null)
			toolPropertiesPanel.unsetToolSlipTool(tool);
	}

	public void clearToolSlipTools()
	{
		if (toolPropertiesPanel != null)
			toolPropertiesPanel.clearToolSlipTools();
	}

	public void setSelectMode()
	{
		toolSlip.setSelectMode();
	}

	public void setNextMode()
	{
		toolSlip.setNextMode();
	}
}
