/*
 * Drives a whiteboard's screen navigation strip: first/previous/next/last arrow buttons, a combo
 * box listing the visible screens, and a topic button that opens a GoToPanel of child screens.
 * setCurrentScreen records the screen the strip works from, and evaluateNavigator later finds its
 * neighbours and enables the controls on the Swing thread while holding the data model's monitor.
 * Data model, tree model, visibility and chair notifications set screenCountChanged, and
 * SetNavTitle rebuilds the combo list from that flag either right away or when the popup next
 * opens. Navigation requests go to the context's controller by object ID. Whether the controls are
 * usable depends on localEnable, navEnabled and the "Navigable" ACL term together.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.GridBagConstraints;
import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.ButtonBehaviour;
import com.dormelio.groupware.whiteboard.WhiteboardChairListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DataModelListener;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenGroups;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenResolver;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nText;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeModelListener;

public class NavigatorPane
    extends
      JPanel
    implements
      ACLList,
      DataModelListener,
      ItemListener,
      KeyListener,
      MouseListener,
      ScreenResolver,
      TopicElementListener,
      TreeModelListener,
      WhiteboardChairListener
{
  /**
   * Shared by every instance; icons come from getIcon, and strings come through the cast to
   * I18nText with "NavigatorPane."-prefixed keys.
   */
  static I18n i18n = new I18n (new Object(){});

  /**
    * Determines if the navigator's path (title) display is refreshed on
    * screen changes even when the combo box popup is not visible. Only
    * set on JREs older than 1.4.
    */
  static final boolean forceTitleUpdates = Platform.checkJREVersion ("1.4+")
      ? false
      : true;

  private JPanel titlePanel = new JPanel();
  private JButton firstButton = null;
  private TimedButton prevButton = null;
  private TimedButton nextButton = null;
  private JLabel positionOf = null;
  private JButton lastButton = null;
  private JButton topicButton = null;
  private ImageIcon treeSelectedIcon = null;
  private Insets insets = new Insets (0, 0, 0, 0);
  private MainTreeNavigator treeNav = null;
  private ControllerPaneMouseAdapter mouseAdapter = null;
  private WhiteboardContext context;
  private JPanel westPanel = new JPanel();
  private GridBagLayout westPanelLayout = new GridBagLayout();
  /**
   * Created at field initialisation so that jbInit can capture its starting model into
   * titleComboModel.
   */
  private NavComboBox titleCombo = new NavComboBox (this);
  /**
   * Screen that all neighbour lookups, title rebuilds and first/last jumps start from; null until
   * setCurrentScreen is called.
   */
  private ScreenModel currentScreen = null;
  /**
   * previousScreen and nextScreen are cached by each evaluateNavigator run and read by the
   * prev/next handlers, so they are only as fresh as the last completed evaluation.
   */
  private ScreenModel previousScreen = null;
  private ScreenModel nextScreen = null;
  private ControllerPane controllerPane;
  private GoToPanel gotoPanel = null;
  private boolean enableNavArrows = true;
  private boolean enableNavTree = true;
  /**
   * Copied from localEnable in evaluateControls; every control's enabled state is ANDed with it.
   */
  private boolean enabled = true;
  private boolean navEnabled = true;
  /**
   * Only consulted when the tree navigator is posted, and changing it triggers evaluateControls.
   */
  private boolean whiteboardAccessible = true;
  private boolean localEnable = true;
  private boolean advancedControls = false;
  private boolean screenExplorerPosted = false;
  /**
   * ACL terms keyed by their names; getACLTerm and removeACLTerm look them up here.
   */
  private HashMap aclMap = new HashMap();
  private ACLList aclParent = null;
  private ACLTerm navigableACL = null;
  private ACLTerm navigableAccessACL = null;
  /**
   * Starts true so the first setTitlePath call builds the combo list; setTitlePath does nothing
   * while it is false.
   */
  private boolean screenCountChanged = true;
  private boolean visiblePositionOfText = false;
  private DefaultComboBoxModel titleComboModel;
  private PopupMenuListener titlePopupListener = null;
  /**
   * Last item the combo reported as DESELECTED; itemStateChanged compares it to a selected root's
   * delegate to detect tab traversal, and popup, mouse and selection events clear it.
   */
  private Object deselectedItem = null;

  private NavigatorPane ()
  {
    this (null, null);
  }

  /**
   * Builds the components in jbInit; an exception from jbInit is logged through Debug.exception
   * rather than thrown, so the constructor still returns a pane even if setup stopped partway.
   */
  public NavigatorPane(WhiteboardContext context, ControllerPane controllerPane)
  {
    this.context = context;
    this.controllerPane = controllerPane;
    try
    {
      jbInit();
    }
    catch (Exception ex)
    {
      Debug.exception (this, "NavigatorPane", ex, true);
    }
  }

  private void jbInit()
    throws Exception
  {
    // Horizontal gap of 6 pixels separates the arrow strip (WEST) from the title area (CENTER).
    this.setLayout (new BorderLayout(6, 0));
    // Captured here so evaluateVisible can test combo membership before the first rebuild;
    // SetNavTitle swaps in a new model and updates this field.
    titleComboModel = (DefaultComboBoxModel)titleCombo.getModel ();
    firstButton = new JButton (i18n.getIcon ("NavigatorPane.firstArrowIcon"));
    firstButton.setToolTipText (((I18nText)i18n).getString ("NavigatorPane.firstTip"));
    prevButton = new TimedButton (i18n.getIcon ("NavigatorPane.prevArrowIcon"));
    prevButton.setToolTipText (((I18nText)i18n).getString ("NavigatorPane.prevTip"));
    nextButton = new TimedButton (i18n.getIcon ("NavigatorPane.nextArrowIcon"));
    nextButton.setToolTipText (((I18nText)i18n).getString ("NavigatorPane.nextTip"));
    positionOf = new JLabel();
    positionOf.setEnabled (true);
    lastButton = new JButton (i18n.getIcon ("NavigatorPane.lastArrowIcon"));
    lastButton.setToolTipText (((I18nText)i18n).getString ("NavigatorPane.lastTip"));
    topicButton = new JButton (i18n.getIcon ("NavigatorPane.topicSelectorIcon"));
    topicButton.setToolTipText (((I18nText)i18n).getString ("NavigatorPane.topicTip"));
    titleCombo.setToolTipText (((I18nText)i18n).getString ("NavigatorPane.titleTip"));
    // Each arrow button gets a zero margin, no opaque fill, the shared button behaviour, a fixed
    // 20x20 size, and a listener that forwards to its *_actionPerformed method.
    firstButton.setMargin (new Insets(0, 0, 0, 0));
    firstButton.setOpaque (false);
    context.getButtonBehaviour().setButtonBehaviour (firstButton,
        ButtonBehaviour.normalBorder, false);
    firstButton.setPreferredSize (new Dimension(20, 20));
    firstButton.addActionListener (new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        NavigatorPane.this.firstButton_actionPerformed (e);
      }
    });
    // Previous and next start disabled; only evaluateNavigator enables them once it has found
    // neighbouring screens.
    prevButton.setEnabled (false);
    prevButton.setMargin (new Insets(0, 0, 0, 0));
    prevButton.setOpaque (false);
    context.getButtonBehaviour().setButtonBehaviour (prevButton,
        ButtonBehaviour.normalBorder, false);
    prevButton.setPreferredSize (new Dimension(20, 20));
    prevButton.addActionListener (new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        NavigatorPane.this.prevButton_actionPerformed (e);
      }
    });
    nextButton.setEnabled (false);
    nextButton.setAlignmentY (0.0F);
    nextButton.setMargin (new Insets(0, 0, 0, 0));
    nextButton.setOpaque (false);
    context.getButtonBehaviour().setButtonBehaviour (nextButton,
        ButtonBehaviour.normalBorder, false);
    nextButton.setPreferredSize (new Dimension(20, 20));
    nextButton.addActionListener (new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        NavigatorPane.this.nextButton_actionPerformed (e);
      }
    });
    lastButton.setAlignmentY (0.0F);
    lastButton.setMargin (new Insets(0, 0, 0, 0));
    lastButton.setOpaque (false);
    context.getButtonBehaviour().setButtonBehaviour (lastButton,
        ButtonBehaviour.normalBorder, false);
    lastButton.setPreferredSize (new Dimension(20, 20));
    lastButton.addActionListener (new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        NavigatorPane.this.lastButton_actionPerformed (e);
      }
    });
    // Hidden until evaluateNavigator finds at least one visible child screen under the current
    // screen.
    topicButton.setVisible (false);
    topicButton.setAlignmentY (0.0F);
    topicButton.setMargin (new Insets(0, 0, 0, 0));
    topicButton.setPreferredSize (new Dimension(20, 20));
    topicButton.setOpaque (false);
    context.getButtonBehaviour().setButtonBehaviour (topicButton,
        ButtonBehaviour.normalBorder, false);
    topicButton.addActionListener (new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        NavigatorPane.this.topicButton_actionPerformed (e);
      }
    });
    this.setAlignmentX (0.0F);
    this.setAlignmentY (0.0F);
    titlePanel.setLayout (new GridBagLayout());
    westPanel.setLayout (westPanelLayout);
    westPanel.setAlignmentY (0.0F);
    titlePanel.setAlignmentX (0.0F);
    titlePanel.setAlignmentY (0.0F);
    westPanel.setAlignmentX (0.0F);
    // The four arrows sit in one row at grid columns 0 to 3 with no weight and no fill, so they
    // keep their 20x20 size.
    westPanel.add (firstButton, new GridBagConstraints (0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
    westPanel.add (prevButton, new GridBagConstraints (1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
    westPanel.add (nextButton, new GridBagConstraints (2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
    westPanel.add (lastButton, new GridBagConstraints (3, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
    // Visibility follows visiblePositionOfText, which starts false; enablePositionOfText changes
    // it later.
    positionOf.setVisible (visiblePositionOfText);
    this.add (westPanel, BorderLayout.WEST);
    this.add (titlePanel, BorderLayout.CENTER);

    // Weight 1.0 with horizontal fill lets the combo absorb all spare width, while the topic
    // button in column 1 keeps its preferred size.
    titlePanel.add (titleCombo, new GridBagConstraints (0, 0, 1, 1, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

    titlePanel.add (topicButton, new GridBagConstraints (1, 0, 1, 1, 0.0, 1.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));

    // Registers for the nodeAdded and nodeRemoved callbacks.
    if (context != null)
      context.getDataModel().addDataModelListener (this);
    this.addMouseListener (this);
    // Must run before setCurrentScreen or evaluateControls, which call reEvaluateTerm on
    // navigableACL.
    establishACLs();


    // The popup shows up to 20 entries before it scrolls.
    titleCombo.setRenderer (new NavEntryRenderer (context));
    titleCombo.setMaximumRowCount (20);
    titleCombo.setOpaque (false);
    titleCombo.setEditable (false);
    // Each button and the title panel send key releases to keyEvent, so Page Up/Down, Home and End
    // navigate from wherever focus sits in the strip.
    firstButton.addKeyListener (this);
    prevButton.addKeyListener (this);
    nextButton.addKeyListener (this);
    lastButton.addKeyListener (this);
    topicButton.addKeyListener (this);
    titlePanel.addKeyListener (this);
    // When the list is stale as the popup opens, it is rebuilt first. The listener removes itself
    // around the rebuild so the setPopupVisible calls inside SetNavTitle and here cannot re-enter
    // this handler, and the popup is then shown again with the new model.
    titlePopupListener = new PopupMenuListener(){
      public void popupMenuWillBecomeVisible (PopupMenuEvent e)
      {
        if (screenCountChanged)
        {
          titleCombo.removePopupMenuListener (this);
          setTitlePath (currentScreen);
          titleCombo.setPopupVisible (true);
          titleCombo.addPopupMenuListener (this);
        }
        deselectedItem = null;
      }
      public void popupMenuWillBecomeInvisible (PopupMenuEvent e)
      {
        deselectedItem = null;
      }
      public void popupMenuCanceled (PopupMenuEvent e)
      {
      }
    };
    titleCombo.addPopupMenuListener (titlePopupListener);
    // Chair changes arrive at onWhiteboardChairChange.
    context.getChairManager().addChairListener (this);
  }

  private void establishACLs ()
  {
    // Each term's evaluate reports its own allows() result through valueIs; the data argument is
    // not consulted.
    navigableACL = new ACLTerm ("Navigable", this, context,
        false)
    {
      public void evaluate (Object data)
      {
        valueIs (allows());
      }
    };
    navigableAccessACL = new ACLTerm ("NavigableAccess", this, context,
        false)
    {
      public void evaluate (Object data)
      {
        valueIs (allows());
      }
    };

    // The chair role across all clients and groups is the defining entry. The accept entries cover
    // the null group, the current group, group creators, chairs and the offline role.
    navigableACL.addDefiningEntry (new ACLEntry (context,
        ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null,
        ACLEntry.CHAIR_ROLE));
    navigableACL.addAcceptEntry (new ACLEntry (context,
        ACLEntry.ALL_CLIENTS, ACLEntry.NULL_GROUP, null, ACLEntry.ALL_ROLES));
    navigableACL.addAcceptEntry (new ACLEntry (context,
        ACLEntry.ALL_CLIENTS, ACLEntry.CURRENT_GROUP, null, ACLEntry.ALL_ROLES));
    navigableACL.addAcceptEntry (new ACLEntry (context,
        ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null,
        ACLEntry.GROUP_CREATOR_ROLE));
    // The access term is defined only by the chair-of-record role.
    navigableAccessACL.addDefiningEntry (new ACLEntry (context,
        ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_OF_RECORD_ROLE));
    navigableACL.addAcceptEntry (new ACLEntry (context,
        ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE));
    navigableACL.addAcceptEntry (new ACLEntry (context,
        ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.OFFLINE_ROLE));
  }

  /**
   * Both notifications go to validateNavigable, which reads navigableACL.allows() directly instead
   * of the passed state.
   */
  public void notifyNavigable (Boolean state)
  {
    validateNavigable();
  }

  public void notifyNavigableAccess (Boolean state)
  {
    validateNavigable();
  }

  /**
   * The tree and the arrows are enabled only when the ACL allows navigation and both enabled and
   * navEnabled are true. Each enable call queues its own evaluateNavigator run, and exceptions are
   * logged.
   */
  private void validateNavigable()
  {
    try
    {
      if (navigableACL != null)
      {
        enableNavTree (navigableACL.allows() && enabled && navEnabled);
        enableNavArrows (navigableACL.allows() && enabled && navEnabled);
      }
    }
    catch (Exception ex)
    {
      Debug.exception (this, "constructor", ex, true);
    }
  }

  /**
   * The adapter receives every key release that keyEvent does not treat as navigation.
   */
  public void registerControllerPaneAdapter
      (ControllerPaneMouseAdapter adapter)
  {
    mouseAdapter = adapter;
  }

  public ScreenModel getScreen()
  {
    return (currentScreen);
  }

  /**
   * True only when the arrows flag and the overall enabled flag are both set; isNavigable returns
   * the same value.
   */
  public boolean isNavArrowsEnabled ()
  {
    return (enableNavArrows && enabled);
  }

  /**
   * Each enable setter below stores its flag and queues a re-evaluation, so the visible button
   * state changes only after the Swing thread runs it.
   */
  public void enableNavArrows (boolean b)
  {
    enableNavArrows = b;
    evaluateNavigator (false);
  }

  public boolean isNavTreeEnabled ()
  {
    return (enableNavTree && enabled);
  }

  public void enableAdvancedControls (boolean enable)
  {
    advancedControls = enable;
    evaluateNavigator (false);
  }

  public void enableNavTree (boolean b)
  {
    enableNavTree = b;
    evaluateNavigator (false);
  }

  public ScreenModel getCurrentScreen()
  {
    return currentScreen;
  }

  /**
   * Order matters: the open goto popup is closed, the tree navigator is moved, and the list is
   * marked stale so setTitlePath actually rebuilds it. Then the buttons are re-evaluated and the
   * ACL term is re-evaluated with null data. navigableACL must already exist, so jbInit has to
   * have run.
   */
  public void setCurrentScreen (ScreenModel screen)
  {
    currentScreen = screen;
    cancelPopup();
    if (treeNav != null)
      treeNav.setScreen (screen);
    screenCountChanged = true;
    setTitlePath (screen);
    evaluateNavigator (false);
    navigableACL.reEvaluateTerm (null);
  }

  /**
   * Always deferred through Debug.swingInvokeLater, so callers return before the buttons change.
   * Example: if the board parent's children are [S0, X, S2, S3] with X not a ScreenModel and the
   * current screen is S2, previous resolves to S0 and next to S3. hasDown becomes true as soon as
   * one visible child screen is found.
   */
  public void evaluateNavigator (boolean requestFocus)
  {
    Debug.swingInvokeLater (new java.lang.Runnable()
    {
      public void run()
      {
        boolean hasLeft = false;
        boolean hasRight = false;
        boolean hasDown = false;

        // lockEnter and lockLeave bracket the synchronized block so Debug can trace the hold on
        // the data model's monitor.
        Debug.lockEnter (this, "NavigatorPane.evaluateNavigator", "DataModel",
            context.getDataModel());
        synchronized (context.getDataModel())
        {
          if (currentScreen != null)
          {
            nextScreen = getNextScreen ();
            previousScreen = getPrevScreen ();

            hasRight = nextScreen != null;
            hasLeft = previousScreen != null;

            // Find out if there are any visible child screens.
            Iterator iter = currentScreen.iterateScreens();
            while (iter.hasNext()) 
            {
              Object child = iter.next();
              if (child instanceof ScreenModel && ((ScreenModel)child).isVisible())
              {
                hasDown = true;
                break;
              }
            }
          }
        }
        Debug.lockLeave (this, "NavigatorPane.evaluateNavigator", "DataModel",
            context.getDataModel());

        // First and Last stay disabled on a ScreenRoot even when it has neighbours; Prev and Next
        // only need a neighbour.
        firstButton.setEnabled (!(currentScreen instanceof ScreenRoot) &&
            hasLeft && enableNavArrows && enabled);
        prevButton.setEnabled (hasLeft && enableNavArrows && enabled);
        nextButton.setEnabled (hasRight && enableNavArrows && enabled);
        lastButton.setEnabled (!(currentScreen instanceof ScreenRoot) &&
            hasRight && enableNavArrows && enabled);
        titleCombo.setEnabled (enableNavArrows && enabled);
        // Closes a popup that is still open after the combo has just been disabled.
        if (titleCombo.isPopupVisible() && !titleCombo.isEnabled())
          titleCombo.setPopupVisible (false);

        topicButton.setVisible (hasDown && enableNavArrows && enabled);

        // A disabled button stops painting its border.
        if (!firstButton.isEnabled ())
          firstButton.setBorderPainted (false);
        if (!prevButton.isEnabled ())
          prevButton.setBorderPainted (false);
        if (!nextButton.isEnabled ())
          nextButton.setBorderPainted (false);
        if (!lastButton.isEnabled ())
          lastButton.setBorderPainted (false);
        // Only the prev/next handlers pass true, when they find no neighbour to go to.
        if (requestFocus)
          controllerPane.requestFocus();
      }
    });
  }

  public boolean getPostScreenExplorer ()
  {
    return (screenExplorerPosted);
  }

  /**
   * The tree navigator is created once, placed at this pane's origin converted into desktop
   * coordinates, added to the desktop's default layer, and observed through its tree model.
   * Posting it syncs its screen and sets its enabled state from whiteboardAccessible; unposting
   * hides it.
   */
  public void postScreenExplorer (boolean post)
  {
    if (treeNav == null)
    {
      treeNav = new MainTreeNavigator (context,
          ((I18nText)i18n).getString ("NavigatorPane.title"));
      JDesktopPane desktop = Utils.getDesktopPane (context.getBean());
      Point loc = SwingUtilities.convertPoint (this, 0, 0, desktop);
      treeNav.setLocation (loc);
      desktop.add (treeNav, JLayeredPane.DEFAULT_LAYER);
      treeNav.setOnTop (true);
      treeNav.getModel().addTreeModelListener (this);
    }
    if (post)
    {
      treeNav.setScreen (currentScreen);
      treeNav.setVisible (true);
      treeNav.setEnabled (whiteboardAccessible);
    }
    else if (treeNav != null)
      treeNav.setVisible (false);

    screenExplorerPosted = post;
  }

  /**
   * Does not call super.setEnabled; it stores localEnable and recomputes the pane's own enabled
   * flag and the derived control states.
   */
  public void setEnabled (boolean b)
  {
    localEnable = b;
    evaluateControls();
  }

  public void enablePositionOfText(boolean visiblePositionOfText)
  {
    this.visiblePositionOfText = visiblePositionOfText;
    positionOf.setVisible(visiblePositionOfText);
  }

  public void enableNavigation (boolean value)
  {
    this.navEnabled = value;
    validateNavigable();
  }

  /**
   * Only screens are handled. The list is marked stale and refreshed when a screen's visibility
   * disagrees with its combo membership: it is listed but now hidden, or visible but not listed.
   * If the current screen itself became hidden and its root belongs to a group other than the
   * local one, roam is turned off and back on if it was on. The pending screen UID is read before
   * this toggle and written back after it.
   */
  public void evaluateVisible (ACLList aclList)
  {
    if (aclList instanceof ScreenModel)
    {
      ScreenModel screen = (ScreenModel)aclList;
      boolean visible = screen.isVisible ();
      if (titleComboModel.getIndexOf (screen) >= 0)
      {
        if (!visible)
        {
          screenCountChanged = true;
          setTitlePath (currentScreen);
        }
      }
      else if (visible)
      {
        screenCountChanged = true;
        setTitlePath (currentScreen);
      }

      if (screen == currentScreen && !visible)
      {
        // The local group id is a Short and is compared by its shortValue against the root's group
        // ID.
        Short groupId = context.getIDProcessor().getMyGroupId();
        if (((ScreenModel)currentScreen).getRoot().getGroupID () != groupId.shortValue ())
        {
          context.getGroupManager().getGroupInfo (groupId);
          Long pending = controllerPane.getPendingScreenUID ();
          boolean roaming = controllerPane.isRoamSelected();

          controllerPane.setRoam (false);
          if (roaming)
            controllerPane.setRoam (true);
          if (pending != null)
            controllerPane.setPendingScreenUID (pending);
        }
      }
    }
  }

  public void setWhiteboardAccessible (boolean value)
  {
    // Does nothing when the value is unchanged.
    if (whiteboardAccessible != value)
    {
      whiteboardAccessible = value;
      evaluateControls();
    }
  }

  /**
   * Copies the local enable flag, re-evaluates the ACL term with Boolean.FALSE as its data, then
   * refreshes the buttons and the ACL-gated enabling.
   */
  private void evaluateControls()
  {
    enabled = localEnable;

    navigableACL.reEvaluateTerm (Boolean.FALSE);

    evaluateNavigator (false);
    validateNavigable();
  }

  public void keyPressed(KeyEvent event)
  {
  }

  /**
   * Only key releases act; keyPressed and keyTyped are empty, so each navigation key fires once
   * per release.
   */
  public void keyReleased (KeyEvent event)
  {
    keyEvent (event);
  }

  public void keyTyped (KeyEvent event)
  {
  }

  //----------------------------------------------------------------
  // Handles the navigation keys; other keys go to the mouse adapter.
  //----------------------------------------------------------------
  public void keyEvent (KeyEvent event)
  {
    // The re-evaluation is only queued, so the Page Up/Down handlers below act on the
    // previousScreen and nextScreen cached by the last evaluation that completed.
    evaluateNavigator (false);
    switch (event.getKeyCode())
    {
      case KeyEvent.VK_PAGE_UP:
        prevButton_actionPerformed (null);
        break;

      case KeyEvent.VK_PAGE_DOWN:
        nextButton_actionPerformed (null);
        break;

      case KeyEvent.VK_END:
        lastButton_actionPerformed (null);
        break;

      case KeyEvent.VK_HOME:
        firstButton_actionPerformed (null);
        break;

      default:
        if (mouseAdapter != null)
          mouseAdapter.keyReleased (event);
        break;
    }
  }

  /**
   * Requests focus only when the controller pane does not already have it.
   */
  private void getFocus()
  {
    if (!controllerPane.hasFocus())
      controllerPane.requestFocus(); /* grab focus away from any combo boxes etc.*/
  }

  /**
   * Non-conference nodes are ignored. For a new screen the list is marked stale and rebuilt now
   * only if the popup is open or forced updates are on; otherwise the rebuild waits until the
   * popup opens. A deferred goto is then tried, since the pending target may be the node that just
   * arrived.
   */
  public void nodeAdded (WBNode addedNode, WBNode parentNode)
  {
    if (!addedNode.isConferenceNode())
      return;
    if (addedNode instanceof ScreenModel)
    {
      screenCountChanged = true;
      if (titleCombo.isPopupVisible () || forceTitleUpdates)
        setTitlePath (currentScreen);

      processDeferredGoTo ();
    }

    evaluateNavigator (false);
  }

  /**
   * If the controller has a pending target UID that maps to a ScreenModel, the controller pane
   * goes there and the title and buttons are refreshed. Exceptions from the lookup or the cast are
   * discarded so the notification still finishes. Without a pending UID, a current ScreenRoot
   * whose delegate is a ScreenModel is replaced by that delegate.
   */
  private void processDeferredGoTo ()
  {
    Long pendingGoToNodeID = context.getController().getPendingScreenUID();

    if (pendingGoToNodeID != null)
    {
      try
      {
        RegisteredTemplate template =
            (RegisteredTemplate)context.getObjectManager().getObjectFromMap (pendingGoToNodeID);
        if (template instanceof ScreenModel)
        {
          controllerPane.onGotoScreen (((ScreenModel)template).getObjectID());
          screenCountChanged = true;
          setTitlePath (currentScreen);
          evaluateNavigator (false);
        }
      }
      catch (Exception ex)
      {
      }
    }
    else if ((currentScreen instanceof ScreenRoot) &&
        (currentScreen.getScreenDelegate () instanceof ScreenModel))
    {
      controllerPane.onGotoScreen (((WBNode)currentScreen.getScreenDelegate()).getObjectID());
      screenCountChanged = true;
      setTitlePath (currentScreen);
      evaluateNavigator (false);
    }
  }

  /**
   * Non-screens are ignored. If the current screen lies outside the removed subtree, only the
   * buttons are refreshed. Otherwise, when the parent is a nested node (it has both a root and a
   * parent) or a ScreenGroups, ActionUtilities picks a replacement from the removed index. The
   * pane moves there with roam suspended, and the pending UID captured beforehand is restored.
   */
  public void nodeRemoved (WBNode removedNode, int removedIndex, WBNode parentNode)
  {
    ScreenModel gotoTarget = null;
    Long pending = null;

    if (!(removedNode instanceof ScreenModel))
      return;
    screenCountChanged = true;
    if (titleCombo.isPopupVisible () || forceTitleUpdates)
      setTitlePath (currentScreen);

    // If the screen that we're currently on wasn't removed then we don't need to 
    // do anything
    if (!ActionUtilities.isUIDInScreen (currentScreen.getObjectID(), removedNode))
    {
      evaluateNavigator (false);
      return;
    }
    if ((parentNode.getRoot() != null && parentNode.getParent() != null) ||
        parentNode instanceof ScreenGroups)
    {
      pending = controllerPane.getPendingScreenUID ();

      gotoTarget = ActionUtilities.getGotoTarget (new WBNode [] { removedNode },
          removedIndex, parentNode, currentScreen.getObjectID ());
      if (gotoTarget != currentScreen &&
          ((parentNode.getRoot() != null && parentNode.getParent() != null) ||
          parentNode instanceof ScreenGroups) &&
          gotoTarget != null)
      {
        boolean roaming = controllerPane.isRoamSelected();

        controllerPane.setRoam (false);
        controllerPane.gotoConferenceScreen (gotoTarget.getObjectID());
        setTitlePath (currentScreen);
        if (roaming)
          controllerPane.setRoam (true);
      }
      if (pending != null)
        controllerPane.setPendingScreenUID (pending);
    }
    evaluateNavigator (false);
  }

  /**
   * On a ScreenRoot this re-issues a goto for the root's own ID; otherwise it only refreshes the
   * buttons. evaluateScreenChange uses the same rule.
   */
  public void treeStructureChanged(javax.swing.event.TreeModelEvent e)
  {
    if (currentScreen instanceof ScreenRoot)
    {
      controllerPane.onGotoScreen (currentScreen.getObjectID());
    }
    else
      evaluateNavigator (false);
  }

  public void treeNodesChanged(javax.swing.event.TreeModelEvent e)
  {
    // The flag is set before the optional forced refresh, so that refresh and the next popup or
    // setTitlePath rebuild the list.
    screenCountChanged = true;
    // The forced refresh happens only when one of the changed display nodes has the current screen
    // as its whiteboard peer; other changes leave the rebuild to the next popup or setTitlePath.
    Object [] children = e.getChildren();
    for (int i = 0; i < children.length; i++)
    {
      DisplayNode node = (DisplayNode)children [i];
      if (node.whiteboardPeer() == currentScreen)
      {
        if (forceTitleUpdates)
          setTitlePath (currentScreen);
        break;
      }
    }
    // A deferred goto is attempted on every node change, whether or not the current screen was
    // among the changed nodes.
    processDeferredGoTo ();
  }

  public void treeNodesInserted (javax.swing.event.TreeModelEvent e)
  {
  }

  public void treeNodesRemoved (javax.swing.event.TreeModelEvent e)
  {
  }

  public void evaluateScreenChange()
  {
    if (currentScreen instanceof ScreenRoot)
      controllerPane.onGotoScreen (currentScreen.getObjectID());
    else
      evaluateNavigator (false);
  }

  /**
   * Scans leftward from the current index among the board parent's children, skipping anything
   * that is not a ScreenModel. It returns null when there is no board parent or no screen to the
   * left, and it requires currentScreen to be non-null.
   */
  private ScreenModel getPrevScreen()
  {
    WBNode result = null;
    WBNode boardParent = currentScreen.getBoardParent();
    if (boardParent != null)
    {
      int index = currentScreen.getIndex();
      for (int leftIndex = index - 1; leftIndex >= 0; leftIndex--)
      {
        result = boardParent.getChildAt (leftIndex);
        if (result instanceof ScreenModel)
        {
          return ((ScreenModel)result);
        }
      }
    }
    return (null);
  }

  /**
   * Mirrors getPrevScreen, scanning rightward up to the board parent's child count.
   */
  private ScreenModel getNextScreen()
  {
    WBNode result = null;
    WBNode boardParent = currentScreen.getBoardParent();
    if (boardParent != null)
    {
      int index = currentScreen.getIndex();
      for (int rightIndex = index + 1;
           rightIndex < boardParent.getChildCount();
           rightIndex++)
      {
        result = boardParent.getChildAt (rightIndex);
        if (result instanceof ScreenModel)
          return ((ScreenModel)result);
      }
    }
    return (null);
  }

  /**
   * Ignored on a ScreenRoot. firstUID is the first node the parent iterates, of any kind, and
   * chosenUID is the first ScreenModel. The handler goes to the chosen screen and then also to the
   * first node if they differ. Example: children [T, S1, S2] with T not a ScreenModel goes to S1
   * and then to T.
   */
  void firstButton_actionPerformed (ActionEvent e)
  {
    Long firstUID = null;
    Long chosenUID = null;
    if (currentScreen instanceof ScreenRoot)
      return;
    ScreenModel parent = (ScreenModel)currentScreen.getParent();
    if (parent != null)
    {
      Iterator iter = parent.iterateScreens();
      while (iter.hasNext())
      {
        WBNode node = (WBNode)iter.next();
        if (firstUID == null)
          firstUID = node.getObjectID();
        if (node instanceof ScreenModel)
        {
          chosenUID = node.getObjectID();
          break;
        }
      }
    }

    context.getController().gotoUIScreen (chosenUID, false);
    if (!firstUID.equals (chosenUID))
      context.getController().gotoUIScreen (firstUID, false);
    controllerPane.requestFocus();
  }

  /**
   * Uses the cached previousScreen; with none cached it refreshes the buttons and hands focus back
   * to the controller pane.
   */
  void prevButton_actionPerformed (ActionEvent e)
  {
    ScreenModel screen = previousScreen;

    if (screen instanceof ScreenModel)
    {
      context.getController().gotoUIScreen (screen.getObjectID(), false);
    }
    else
      evaluateNavigator (true);
  }

  void nextButton_actionPerformed (ActionEvent e)
  {
    ScreenModel screen = nextScreen;

    if (screen instanceof ScreenModel)
    {
      context.getController().gotoUIScreen (screen.getObjectID(), false);
    }
    else
      evaluateNavigator (true);
  }

  /**
   * Goes to whatever node the parent iterates last, of any kind. Example: children [S1, S2, T]
   * goes to T.
   */
  void lastButton_actionPerformed (ActionEvent e)
  {
    Long lastUID = null;
    Long chosenUID = null;
    ScreenModel parent = (ScreenModel)currentScreen.getParent();
    if (parent != null)
    {
      Iterator iter = parent.iterateScreens();
      while (iter.hasNext())
      {
        WBNode node = (WBNode)iter.next();
        lastUID = node.getObjectID();
        if (node instanceof ScreenModel)
        {
          chosenUID = node.getObjectID();
        }
      }
    }
    context.getController().gotoUIScreen (lastUID, false);
    controllerPane.requestFocus();
  }

  /**
   * Anchors the goto popup at the horizontal centre of the topic button's bottom edge.
   */
  void topicButton_actionPerformed (ActionEvent e)
  {
    popUpTopics (null, currentScreen, topicButton, topicButton.getWidth() / 2,
        topicButton.getHeight());
  }

  /**
   * Any open popup is closed first, so at most one GoToPanel exists. The anchor point is converted
   * into titlePanel coordinates, and the panel's keys also feed keyEvent.
   */
  void popUpTopics (ScreenModel sponsor, WBNode screen, Component component,
      int x, int y)
  {
    cancelPopup();

    gotoPanel = new GoToPanel (context,
        ((I18nText)i18n).getString ("NavigatorPane.children"), screen);
    Point newLocation = SwingUtilities.convertPoint (component, x, y, titlePanel);
    gotoPanel.addKeyListener (this);
    gotoPanel.show (sponsor, titlePanel, newLocation.x, newLocation.y);
  }

  /**
   * With no panel open this only clears the field.
   */
  public void cancelPopup ()
  {
    if (gotoPanel != null)
    {
      gotoPanel.close();
    }
    gotoPanel = null;
  }

  /**
   * A no-op while the list is current. On the Swing thread the rebuild runs synchronously, so the
   * new model is in place before this returns; from other threads it is queued.
   */
  public void setTitlePath (ScreenModel screen)
  {
    if (screenCountChanged)
    {
      if (SwingUtilities.isEventDispatchThread ())
        (new SetNavTitle (screen)).run ();
      else
        Debug.swingInvokeLater (new SetNavTitle (screen));
    }
  }

  /**
   * The item listener is detached for the whole run so that setModel and setSelectedItem cannot
   * trigger itemStateChanged navigation. The root's screens are sorted by natural ordering, which
   * requires them to be Comparable. Each visible one is added together with all its descendant
   * screens. Example: top-level A with children A1 and A2, and a hidden B, yields A, A1, A2.
   */
  class SetNavTitle implements Runnable
  {
    ScreenModel screen;

    public SetNavTitle (ScreenModel screen)
    {
      this.screen = screen;
    }

    public void run ()
    {
      titleCombo.removeItemListener (NavigatorPane.this);
      boolean popupVisible = titleCombo.isPopupVisible ();
      Iterator iter;
      // The flag is checked again at run time, so a second queued run skips the rebuild but still
      // updates the selection.
      if (screenCountChanged)
      {
        LinkedList screens = new LinkedList();
        iter = context.getDataModel().getRoot().iterateScreens ();
        while (iter.hasNext ())
        {
          screens.add (iter.next ());
        }
        Collections.sort (screens);

        LinkedList newItems = new LinkedList ();

        for (iter = screens.iterator (); iter.hasNext ();)
        {
          Object object = iter.next ();
          if (object instanceof ScreenModel &&
              ((ScreenModel)object).isVisible ())
            addComboScreen ((ScreenModel)object, newItems);
        }
        DefaultComboBoxModel model =
            new DefaultComboBoxModel (newItems.toArray ());
        titleCombo.setModel (model);
        titleComboModel = model;
        screenCountChanged = false;
        // Restores the popup state captured before the model was replaced.
        titleCombo.setPopupVisible (popupVisible);
        screenCountChanged = false;
      }
      // Only a screen with an object ID is selected.
      if (screen != null && screen.getObjectID() != null)
          titleCombo.setSelectedItem (screen);
      titleCombo.repaint ();
      titleCombo.addItemListener (NavigatorPane.this);
    }
  }

  /**
   * Pre-order recursion: a screen comes before its descendants. Descendants are added whatever
   * their visibility; only the top-level call is filtered.
   */
  private void addComboScreen (ScreenModel screen, LinkedList screenList)
  {
    screenList.add (screen);
    Iterator iter = screen.iterateScreens();
    while (iter.hasNext())
    {
      Object object = iter.next();
      if (object instanceof ScreenModel)
      {
        addComboScreen ((ScreenModel)object, screenList);
      }
    }
  }

  /**
   * Queues a breadcrumb-style title built by setTitle in place of the combo.
   */
  public void setTitlePathOld (ScreenModel screen)
  {
    Debug.swingInvokeLater (new setTitle (screen, this));
  }

  class setTitle implements Runnable
  {
    ScreenModel screen;
    TopicElementListener listener;

    public setTitle (ScreenModel screen, TopicElementListener listener)
    {
      this.screen = screen;
      this.listener = listener;
    }

    /**
     * nodes runs from the screen up to the topmost node that still has a parent. Ancestors go into
     * leadPanel top-down: index i lands at column size-i-1. Example: C under B under A under a
     * root gives nodes [C, B, A], so A takes column 0 and B column 1. C goes into currentPanel,
     * followed by the topic button if C has children. The rebuild empties titlePanel, which
     * removes the combo.
     */
    public void run()
    {
      TopicElement selector;
      WBNode node;
      Icon icon = null;
      ArrayList nodes = new ArrayList();

      if (screen == null)
        return;
      for (node = screen; node.getParent() != null; node = (WBNode)node.getParent())
        nodes.add (node);

      titlePanel.removeAll();
      JPanel leadPanel = new JPanel(new GridBagLayout());
      leadPanel.setOpaque (false);
      JPanel currentPanel = new JPanel (new GridBagLayout ());
      leadPanel.setAlignmentX (0.0F);
      leadPanel.setAlignmentY (0.0F);
      currentPanel.setAlignmentX (0.0F);
      currentPanel.setAlignmentY (0.0F);
      currentPanel.setOpaque (false);

      titlePanel.add (leadPanel,
          new GridBagConstraints(0, 0, 1, 1, 0.5, 1.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
      titlePanel.add (currentPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
      for (int i = nodes.size() - 1; i > 0; i--)
      {
        node = (WBNode)nodes.get (i);
        screen = (ScreenModel)node;
        GridBagConstraints constraint =
            new GridBagConstraints (nodes.size() - i - 1, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0);
        selector = new TopicElement (node.getDisplayName(), icon, true,
            screen, false, constraint, listener);
        leadPanel.add (selector, constraint);
      }
      if (nodes.size() > 0)
      {
        screen = (ScreenModel)nodes.get (0);
        GridBagConstraints constraint =
            new GridBagConstraints (0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0);
        selector = new TopicElement (screen.getDisplayName(), icon,
            false, screen, true, constraint, listener);
        currentPanel.add (selector, constraint);
        if (((WBNode)nodes.get (0)).getChildCount() > 0)
        {
          constraint = new GridBagConstraints (1, 0, 1, 1, 0.0, 1.0,
              GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0);
          currentPanel.add (topicButton, constraint);
        }
      }
      titlePanel.validate();
      titlePanel.repaint();
    }
  }

  /**
   * A single click opens the goto popup on the siblings of the clicked screen, with that screen as
   * sponsor. Any other click count closes the popup and navigates to the screen.
   */
  public void onTopicElementSelection (ScreenModel screen,
      Component component, int clickCount, int x, int y)
  {
    if (clickCount == 1)
    {
      popUpTopics (screen, screen.getParent(),
          component, x, y);
    }
    else
    {
      cancelPopup();
      if (screen != null)
      {
        context.getController().gotoUIScreen (screen.getObjectID(), false);
      }
    }
  }

  /**
   * Only visible screens selected in the combo are acted on; any other event snaps the selection
   * back to the current screen. Reselecting the current screen fires another SELECTED event with
   * the listener still attached, and that event is ignored because the item equals currentScreen,
   * so no loop forms. Focus always returns to the controller pane.
   */
  public void itemStateChanged (ItemEvent e)
  {
    Object item = e.getItem ();
    int index = titleCombo.getSelectedIndex ();
    if (e.getSource() == titleCombo &&
        e.getItem () instanceof ScreenModel &&
        ((ScreenModel)e.getItem ()).isVisible ())
    {
      switch (e.getStateChange ())
      {
        case ItemEvent.SELECTED :
          // Ignore if the newly selected item is the same as the current screen
          if (item != currentScreen)
          {
            // During tab traversal, we only get selections, not deselections.
            // Therefore, if we get selection for the current item, we need
            // to transfer context to the display node. Also, during popup
            // display, we'll get a selection, but don't want it passed on to
            // the Controller UI
            if (item instanceof ScreenRoot && !titleCombo.isPopupVisible () &&
                ((ScreenRoot)item).getScreenDelegate() == deselectedItem &&
                index > 0)
              item = titleCombo.getItemAt (index - 1);
            context.getController().gotoUIScreen (
                ((ScreenModel)item).getObjectID(), false);
            // Reselect the current screen.
            titleCombo.setSelectedItem (currentScreen);
          }
          deselectedItem = null;
          break;
        case ItemEvent.DESELECTED:
          // Remember the deselected item; it is needed when coming back
          // from a tab traversal.
          deselectedItem = item;
          break;
      }
    }
    else // not a visible screen from the combo box.
    {
        titleCombo.setSelectedItem (currentScreen);
    }
    controllerPane.requestFocus();
  }

  public boolean isNavigable()
  {
    return (isNavArrowsEnabled());
  }

  /**
   * A click anywhere on the pane clears the traversal memory and closes the goto popup.
   */
  public void mouseClicked (MouseEvent e)
  {
    deselectedItem = null;
    cancelPopup();
  }

  public void mouseEntered (MouseEvent e)
  {
  }

  public void mouseExited (MouseEvent e)
  {
  }

  public void mousePressed (MouseEvent e)
  {
    // We need to deselect during a mouse press so that we can be let go of
    // the combo box if the user tries to traverse back to it.
    deselectedItem = null;
    controllerPane.requestFocus();
  }

  public void mouseReleased (MouseEvent e)
  {
  }

  /**
   * The null checks allow the map to be absent; addACLTerm recreates it when needed and replaces
   * any term with the same name.
   */
  public ACLTerm getACLTerm (String name)
  {
    if (aclMap == null)
      return (null);
    return ((ACLTerm)aclMap.get (name));
  }

  public void addACLTerm (ACLTerm aclTerm)
  {
    if (aclMap == null)
      aclMap = new HashMap (5);
    aclMap.put (aclTerm.getName(), aclTerm);
  }

  public void removeACLTerm (String name)
  {
    if (aclMap != null)
      aclMap.remove (name);
  }

  /**
   * aclParent starts as null and is not assigned anywhere in this class.
   */
  public ACLList getACLParent()
  {
    return aclParent;
  }

  /**
   * Swing can call this from the JPanel constructor before these fields are assigned, and
   * gotoPanel is null whenever no popup is open. The catch lets either case end quietly; a null
   * component stops the remaining calls, so the components after it keep their old colour.
   */
  public void setBackground(Color color)
  {
    super.setBackground(color);
    try
    {
      titlePanel.setBackground(color);
      firstButton.setBackground(color);
      prevButton.setBackground(color);
      nextButton.setBackground(color);
      positionOf.setBackground(color);
      lastButton.setBackground(color);
      topicButton.setBackground(color);
      westPanel.setBackground(color);
      gotoPanel.setBackground(color);
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Popup listeners are registered directly in JComboBox's protected listenerList under the
   * PopupMenuListener class, which is the key JComboBox reads when it fires popup events. The
   * class object is resolved by name on first use and cached in the shared static field.
   */
  public static class NavComboBox extends JComboBox
  {
    private final NavigatorPane navigatorPane;


    public NavComboBox (NavigatorPane pane)
    {
      super ();
      navigatorPane = pane;
    }

    public void addPopupMenuListener (PopupMenuListener l)
    {
      listenerList.add (popupMenuListenerClass == null ? 
        (popupMenuListenerClass = classForName("javax.swing.event.PopupMenuListener")) : popupMenuListenerClass, l);
    }

    public void removePopupMenuListener (PopupMenuListener l)
    {
      listenerList.remove (popupMenuListenerClass == null ? 
        (popupMenuListenerClass = classForName("javax.swing.event.PopupMenuListener")) : popupMenuListenerClass, l);
    }
  }
  /**
   * Cache shared by every NavComboBox; it stays null until the first add or remove.
   */
  static Class popupMenuListenerClass;
  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
   * listener methods need no throws clause.
   */
  static Class classForName (String className)
  {
    try
    {
      return Class.forName (className);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError (ex.getMessage());
    }
  }

  /**
   * Reacts only when the local client's chair state changes. It marks the list stale and rebuilds
   * it right away only if the popup is open or forced updates are on.
   */
  public void onWhiteboardChairChange
      (
        Short clientId,
        Short groupId,
        boolean isChair,
        boolean isCor
      )
  {
    if (context.getIDProcessor().isLocalClient (clientId))
    {
      screenCountChanged = true;
      if (titleCombo.isPopupVisible () || forceTitleUpdates)
        setTitlePath (currentScreen);
    }
  }
}
