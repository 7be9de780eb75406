/*
 * Provides a Swing navigation bar for a tree of screens: first, previous, next and last arrow
 * buttons, a title combo box listing the visible screens, a topic button that pops up a panel of
 * child screens, and an optional tree explorer window. Navigation requests go to the context's
 * controller or to the ControllerPane, and the new screen comes back through setCurrentScreen,
 * which rebuilds the title list and schedules evaluateNavigator to work out the button states.
 * Data-model, tree-model, chair and ACL callbacks mostly set the screenCountChanged flag. They
 * then either rebuild the title list at once or leave it to be rebuilt when the combo popup next
 * opens. Whether the controls are usable depends on the Navigable ACL term, the enabled and
 * navEnabled flags, and the arrow and tree flags.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * The Navigator pane controls navigation through the screen group tree.
 * Provides buttons for first, previous, next, last, and topic tree navigation.
 * 
 * @see ControllerPane
 */
public class NavigatorPane
   extends JPanel
   implements ItemListener, KeyListener, ACLList
            , ScreenResolver, TreeModelListener, TopicElementListener
            , DataModelListener, MouseListener, WhiteboardChairListener
{
   static I18n i18n = new I18n(new Object(){});
     // Title updates are forced on pre-1.4 versions of Java.
   static final boolean forceTitleUpdates = !Platform.checkJREVersion("1.4+");
   private JPanel titlePanel = new JPanel();
   private JButton firstButton = null;
   private TimedButton prevButton = null;
   private TimedButton nextButton = null;
   private JLabel positionOf = null;
   private JButton lastButton = null;
   private JButton topicButton = null;
   private ImageIcon treeSelectedIcon = null;
   private Insets insets = new Insets(0, 0, 0, 0);
   /**
    * Explorer window, created lazily by postScreenExplorer on first use and kept afterwards;
    * setCurrentScreen keeps its screen in step when it exists.
    */
   private MainTreeNavigator treeNav = null;
   private WhiteboardContext context = null;
   private ControllerPaneMouseAdapter mouseAdapter = null;
   private JPanel westPanel = new JPanel();
   private GridBagLayout westPanelLayout = new GridBagLayout();
   /**
    * Combo box passes this pane to NavComboBox, whose popup listener registration is overridden
    * below.
    */
   private NavComboBox titleCombo = new NavComboBox(this);

   private ScreenModel currentScreen = null;
   /**
    * Neighbouring sibling screens cached by evaluateNavigator; the previous and next button
    * handlers read these cached values rather than recomputing them.
    */
   private ScreenModel previousScreen = null;
   private ScreenModel nextScreen = null;
   private ControllerPane controllerPane;
   private GoToPanel gotoPanel = null;

   private boolean enableNavArrows = true;
   private boolean enableNavTree = true;
   /**
    * enabled is copied from localEnable in evaluateControls and takes part in every button enable
    * decision.
    */
   private boolean enabled = true;
   /**
    * navEnabled is set by enableNavigation and is combined with the ACL result in
    * validateNavigable.
    */
   private boolean navEnabled = true;
   private boolean whiteboardAccessible = true;
   private boolean localEnable = true;
   private boolean advancedControls = false;
   private boolean screenExplorerPosted = false;
   /**
    * ACL terms keyed by name; the methods below recreate the map if it is null.
    */
   private HashMap aclMap = new HashMap();
   private ACLList aclParent = null;
   private ACLTerm navigableACL = null;
   private ACLTerm navigableAccessACL = null;
   /**
    * Dirty flag for the title combo list; it starts true so the first setTitlePath call builds the
    * list, and SetNavTitle clears it after each rebuild.
    */
   private boolean screenCountChanged = true;
   private boolean visiblePositionOfText = false;
   /**
    * Model currently installed in titleCombo; SetNavTitle replaces it on each rebuild, and
    * evaluateVisible uses it to test whether a screen is already listed.
    */
   private DefaultComboBoxModel titleComboModel;
   private PopupMenuListener titlePopupListener = null;
   /**
    * Item most recently deselected in the title combo, used by itemStateChanged to redirect a
    * following root selection; mouse and popup events clear it.
    */
   private Object deselectedItem = null;
   
   private NavigatorPane(){
      // Passes a null context, so jbInit fails on its first use of the context, and the
      // constructor below logs that exception.
      this(null,null);  
   }
   
   public NavigatorPane(WhiteboardContext wbContext, ControllerPane controllerPane)
   {
      this.context = wbContext;
      this.controllerPane = controllerPane;
      
      // Any exception from jbInit is logged through Debug.exception and not rethrown, so
      // construction always returns, possibly with a partly built pane.
      try
      {
         jbInit();
      }
      catch (Exception e)
      {
         Debug.exception(this, "NavigatorPane", e, true);
      }
   }
   private void jbInit()
      throws Exception
   {
      this.setLayout(new BorderLayout(6, 0));
      
      // Captures the combo's initial model so evaluateVisible has a model to query before the
      // first rebuild replaces it.
      titleComboModel = (DefaultComboBoxModel)titleCombo.getModel();
         
      firstButton = new JButton(i18n.getIcon("NavigatorPane.firstArrowIcon"));
      firstButton.setToolTipText(i18n.getString("NavigatorPane.firstTip"));

      prevButton = new TimedButton(i18n.getIcon("NavigatorPane.prevArrowIcon"));
      prevButton.setToolTipText(i18n.getString("NavigatorPane.prevTip"));

      nextButton = new TimedButton(i18n.getIcon("NavigatorPane.nextArrowIcon"));
      nextButton.setToolTipText(i18n.getString("NavigatorPane.nextTip"));

      positionOf = new JLabel();
      positionOf.setEnabled(true);
                     
      lastButton = new JButton(i18n.getIcon("NavigatorPane.lastArrowIcon"));
      lastButton.setToolTipText(i18n.getString("NavigatorPane.lastTip"));

      topicButton = new JButton(i18n.getIcon("NavigatorPane.topicSelectorIcon"));
      topicButton.setToolTipText(i18n.getString("NavigatorPane.topicTip"));
      
      titleCombo.setToolTipText(i18n.getString("NavigatorPane.titleTip"));
      
      firstButton.setMargin(new Insets(0, 0, 0, 0));
      firstButton.setOpaque(false);
      context.getButtonBehaviour().setButtonBehaviour(
            firstButton, ButtonBehaviour.normalBorder,false);
      firstButton.setPreferredSize(new Dimension(20, 20));
      firstButton.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            firstButton_actionPerformed(e);
         }
      });
      // Previous and next start disabled; evaluateNavigator enables them once a current screen
      // with siblings is known.
      prevButton.setEnabled(false);
      prevButton.setMargin(new Insets(0, 0, 0, 0));
      prevButton.setOpaque(false);
      context.getButtonBehaviour().setButtonBehaviour(
            prevButton, ButtonBehaviour.normalBorder,false);
      prevButton.setPreferredSize(new Dimension(20, 20));
      prevButton.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            prevButton_actionPerformed(e);
         }
      });
      nextButton.setEnabled(false);
      nextButton.setAlignmentY(TOP_ALIGNMENT);
      nextButton.setMargin(new Insets(0, 0, 0, 0));
      nextButton.setOpaque(false);
      context.getButtonBehaviour().setButtonBehaviour(
            nextButton, ButtonBehaviour.normalBorder,false);
      nextButton.setPreferredSize(new Dimension(20, 20));
      nextButton.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            nextButton_actionPerformed(e);
         }
      });
      
      lastButton.setAlignmentY(TOP_ALIGNMENT);
      lastButton.setMargin(new Insets(0, 0, 0, 0));
      lastButton.setOpaque(false);
      context.getButtonBehaviour().setButtonBehaviour(
            lastButton, ButtonBehaviour.normalBorder,false);
      lastButton.setPreferredSize(new Dimension(20, 20));
      lastButton.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            lastButton_actionPerformed(e);
         }
      });
      
      // Hidden until evaluateNavigator finds a visible child screen under the current screen.
      topicButton.setVisible(false);
      topicButton.setAlignmentY(TOP_ALIGNMENT);
      topicButton.setMargin(new Insets(0, 0, 0, 0));
      topicButton.setPreferredSize(new Dimension(20, 20));
      topicButton.setOpaque(false);
      context.getButtonBehaviour().setButtonBehaviour(
            topicButton, ButtonBehaviour.normalBorder,false);
      topicButton.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            topicButton_actionPerformed(e);
         }
      });
      this.setAlignmentX(LEFT_ALIGNMENT);
      this.setAlignmentY(TOP_ALIGNMENT);
      titlePanel.setLayout(new GridBagLayout());
      westPanel.setLayout(westPanelLayout);
      westPanel.setAlignmentY(TOP_ALIGNMENT);
      titlePanel.setAlignmentX(LEFT_ALIGNMENT);
      titlePanel.setAlignmentY(TOP_ALIGNMENT);
      westPanel.setAlignmentX(LEFT_ALIGNMENT);
      // The four arrow buttons sit in one row, columns 0 to 3, with no stretching, on the west
      // side of the pane.
      westPanel.add(firstButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
      westPanel.add(prevButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
      westPanel.add(nextButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
      westPanel.add(lastButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
      positionOf.setVisible(visiblePositionOfText);
      this.add(westPanel, BorderLayout.WEST);
      this.add(titlePanel, BorderLayout.CENTER);
      
      // The combo takes all spare horizontal space (weight 1.0, HORIZONTAL fill); the topic button
      // sits to its right at its preferred size.
      titlePanel.add(titleCombo, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets
            , 0, 0));
      titlePanel.add(topicButton, new GridBagConstraints(1, 0, 1, 1, 0.0
            , 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets
            , 0, 0));
      // Registering as a data-model listener routes nodeAdded and nodeRemoved here.
      if (context != null)
      {
         context.getDataModel().addDataModelListener(this);
      }
      addMouseListener(this);
      // Creates the ACL terms before any later call can reach navigableACL, which setCurrentScreen
      // and evaluateControls use without a null check.
      establishACLs();
      titleCombo.setRenderer(new NavEntryRenderer(context));
      titleCombo.setMaximumRowCount(20);
      titleCombo.setOpaque(false);
      titleCombo.setEditable(false);

      // Each button and the title panel send their key events to keyReleased, and from there to
      // keyEvent, so paging keys work whichever of them has focus.
      firstButton.addKeyListener(this);
      prevButton.addKeyListener(this);
      nextButton.addKeyListener(this);
      lastButton.addKeyListener(this);
      topicButton.addKeyListener(this);
      titlePanel.addKeyListener(this);
      
      titlePopupListener = new PopupMenuListener() {
         public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // When screens changed since the last rebuild, the list is rebuilt just before it
            // shows. This listener is removed while the popup is re-shown, so that
            // setPopupVisible(true) does not call this method again, and is then re-registered.
            if (screenCountChanged) {
               titleCombo.removePopupMenuListener(this);
               setTitlePath(currentScreen);
               titleCombo.setPopupVisible(true);
               titleCombo.addPopupMenuListener(this);
            }
            deselectedItem = null;
         }
         public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            deselectedItem = null;
         }
         public void popupMenuCanceled(PopupMenuEvent e) {
         }
      };
      titleCombo.addPopupMenuListener(titlePopupListener);
      context.getChairManager().addChairListener(this);
   }
   private void establishACLs(){
      // Each term's notifyChanged callback calls validateNavigable, so a change in the ACL's
      // answer updates the arrows and tree straight away.
      navigableACL = new ACLTerm("Navigable", this, context, false){
         public void notifyChanged(Boolean allows){
            notifyNavigable(allows);
         }
      };
      navigableAccessACL = new ACLTerm("NavigableAccess", this, context, false){
         public void notifyChanged(Boolean allows){
            notifyNavigableAccess(allows);
         }
      };
      
      // One defining entry for the chair role, then accept entries for the null group, the current
      // group, group creators, the chair and the offline role, all for all clients.
      navigableACL.addDefiningEntry(new ACLEntry(context, 
            ACLEntry.ALL_CLIENTS,
            ACLEntry.ALL_GROUPS,
            null, //APPLICATION
            ACLEntry.CHAIR_ROLE));
      navigableACL.addAcceptEntry(new ACLEntry(context, 
            ACLEntry.ALL_CLIENTS,
            ACLEntry.NULL_GROUP,
            null, //APPLICATION
            ACLEntry.ALL_ROLES));
      navigableACL.addAcceptEntry(new ACLEntry(context, 
            ACLEntry.ALL_CLIENTS,
            ACLEntry.CURRENT_GROUP,
            null, //APPLICATION
            ACLEntry.ALL_ROLES));
      navigableACL.addAcceptEntry(new ACLEntry(context, 
            ACLEntry.ALL_CLIENTS,
            ACLEntry.ALL_GROUPS,
            null, //APPLICATION
            ACLEntry.GROUP_CREATOR_ROLE));
      navigableAccessACL.addDefiningEntry(new ACLEntry(context, 
            ACLEntry.ALL_CLIENTS,
            ACLEntry.ALL_GROUPS,
            null, //APPLICATION
            ACLEntry.CHAIR_OF_RECORD_ROLE));
      navigableACL.addAcceptEntry(new ACLEntry(context, 
            ACLEntry.ALL_CLIENTS,
            ACLEntry.ALL_GROUPS,
            null, //APPLICATION
            ACLEntry.CHAIR_ROLE));
      navigableACL.addAcceptEntry(new ACLEntry(context, 
            ACLEntry.ALL_CLIENTS,
            ACLEntry.ALL_GROUPS,
            null, //APPLICATION
            ACLEntry.OFFLINE_ROLE));
   }
   public void notifyNavigable(Boolean allows){
      validateNavigable();
   }
   public void notifyNavigableAccess(Boolean allows){
      validateNavigable();
   }
   private void validateNavigable(){
      // Logs any exception from the ACL check or the enable calls instead of throwing it back into
      // ACL or data-model callbacks.
      try
      {
         if (navigableACL != null)                
         {
            // Tree and arrows get the same value: ACL allows AND enabled AND navEnabled. Each
            // enable call posts its own evaluateNavigator run.
            enableNavTree(navigableACL.allows() && enabled && navEnabled);
            enableNavArrows(navigableACL.allows() && enabled && navEnabled);
         }
      }
           catch(Exception e) {
           Debug.exception(this, "constructor", e, true);
           }
   }
   public void registerControllerPaneAdapter(ControllerPaneMouseAdapter a)
   {
      this.mouseAdapter = a;
   }
   public ScreenModel getScreen()
   {
      
      return currentScreen;
   }
   public boolean isNavArrowsEnabled()
   {
      // Both the arrow flag and the overall enabled flag must be true; the paging keys in keyEvent
      // check this.
      return enableNavArrows && enabled;
   }
   public void enableNavArrows(boolean enable)       
   {
      enableNavArrows = enable;
      evaluateNavigator(false);
   }
   public boolean isNavTreeEnabled()
   {
      return enableNavTree && enabled;
   }
   public void enableAdvancedControls(boolean enable)
   {
      advancedControls = enable;
      evaluateNavigator(false);
   }
   public void enableNavTree(boolean enable)
   {
      enableNavTree = enable;
      evaluateNavigator(false);
   }
   public ScreenModel getCurrentScreen()
   {
      return currentScreen;
   }
   /**
    * Order matters here: the popup is closed, the explorer follows the screen, and the dirty flag
    * is set so that setTitlePath rebuilds the list and selects the screen. Then buttons and the
    * ACL term are re-evaluated.
    */
   public void setCurrentScreen(ScreenModel screen)
   {
      currentScreen = screen;
      cancelPopup();
      if (treeNav != null)
      {
         treeNav.setScreen(screen);
      }
      screenCountChanged = true;
      setTitlePath(screen);
      evaluateNavigator(false);
      navigableACL.reEvaluateTerm(null);
   }
   /**
    * Runs later on the Swing thread. The sibling and child checks hold the data model's monitor,
    * and the Swing widgets are updated after the lock is released. When transferFocus is true,
    * focus returns to the controller pane at the end.
    */
   public void evaluateNavigator(final boolean transferFocus)
   {
      Debug.swingInvokeLater(new Runnable()
      {
         public void run()
         {
            boolean left = false;
            boolean right = false;
            boolean down = false;
            
            Debug.lockEnter(this, "NavigatorPane.evaluateNavigator", "DataModel", context.getDataModel());
            synchronized(context.getDataModel())
            {
               if (currentScreen != null)
               {
                  nextScreen = getNextScreen();
                  previousScreen = getPrevScreen();
                  right = (nextScreen != null);
                  left = (previousScreen != null);
                  // down becomes true at the first visible ScreenModel child; the topic button is
                  // shown only then.
                  for (Iterator iter = currentScreen.iterateScreens(); iter.hasNext();)
                  {
                     Object obj = iter.next();
                     if (obj instanceof ScreenModel && ((ScreenModel)obj).isVisible())
                     {
                        down = true;
                        break;
                     }
                  }
               }
            }
            Debug.lockLeave(this, "NavigatorPane.evaluateNavigator", "DataModel", context.getDataModel());
            // First and Last stay disabled at a ScreenRoot even when siblings exist; Previous and
            // Next depend only on the sibling checks and the flags.
            firstButton.setEnabled(!(currentScreen instanceof ScreenRoot) && left && enableNavArrows && enabled);
            prevButton.setEnabled(left && enableNavArrows && enabled);
            nextButton.setEnabled(right && enableNavArrows && enabled);
            lastButton.setEnabled(!(currentScreen instanceof ScreenRoot) && right && enableNavArrows && enabled);
            titleCombo.setEnabled(enableNavArrows && enabled);
            // Closes an open popup when the combo has just been disabled, so no selection can be
            // made from it.
            if (titleCombo.isPopupVisible() && !titleCombo.isEnabled())
            {
               titleCombo.setPopupVisible(false);
            }
            topicButton.setVisible(down && enableNavArrows && enabled);
            // Disabled buttons lose their border; nothing here turns the border back on when they
            // are enabled again.
            if (!firstButton.isEnabled())
            {
               firstButton.setBorderPainted(false);
            }
            if (!prevButton.isEnabled())
            {
               prevButton.setBorderPainted(false);
            }
            if (!nextButton.isEnabled())
            {
               nextButton.setBorderPainted(false);
            }
            if (!lastButton.isEnabled())
            {
               lastButton.setBorderPainted(false);
            }
            if (transferFocus)
            {
               controllerPane.requestFocus();
            }
         }
      });
   }
   public boolean getPostScreenExplorer()
   {
      return screenExplorerPosted;
   }
   /**
    * Creates the explorer window on the first call, at this pane's top-left corner converted to
    * desktop coordinates, and registers this pane for its tree-model events. Later calls only show
    * or hide it. When shown, its enabled state follows whiteboardAccessible.
    */
   public void postScreenExplorer(boolean enable)
   {
      if (treeNav == null)
      {
         treeNav = new MainTreeNavigator(context,
                                         i18n.getString("NavigatorPane.title"));
         // place the screen explorer on the desktop pane, aligned with this pane
         JDesktopPane desktop = Utils.getDesktopPane(context.getBean());
         Point loc = SwingUtilities.convertPoint(this, 0, 0, desktop);
         treeNav.setLocation(loc);
         desktop.add(treeNav, JDesktopPane.DEFAULT_LAYER);
         treeNav.setOnTop(true);
         treeNav.getModel().addTreeModelListener(this);
      }
      if (enable)
      {
         treeNav.setScreen(currentScreen);
         treeNav.setVisible(true);
         treeNav.setEnabled(whiteboardAccessible);
      }
      else
      {
         if (treeNav != null) treeNav.setVisible(false);
      }
      screenExplorerPosted = enable;
   }
   /**
    * Does not call JPanel.setEnabled; it only records the flag and re-derives the controls through
    * evaluateControls.
    */
   public void setEnabled(boolean enabled)
   {
      localEnable = enabled;
      evaluateControls();
   }
   public void enablePositionOfText(boolean enable)
   {
      visiblePositionOfText = enable;
      positionOf.setVisible(enable);
   }
   public void enableNavigation(boolean enable)
   {
      navEnabled = enable;
      validateNavigable();
   }
   /**
    * Rebuilds the title list when a screen's visibility and its presence in the combo model
    * disagree. If the current screen became hidden and belongs to another group's root, roaming is
    * switched off and back on and any pending screen UID is restored.
    */
   public void evaluateVisible(ACLList target)
   {
      if (target instanceof ScreenModel)
      {
         ScreenModel screen = (ScreenModel)target;
         boolean vis = screen.isVisible();
         if (titleComboModel.getIndexOf(screen) >= 0)
         {
            if (!vis)
            {
               screenCountChanged = true;
               setTitlePath(currentScreen);
            }
         }
         else
         {
            if (vis)
            {
               screenCountChanged = true;
               setTitlePath(currentScreen);
            }
         }
         if (screen == currentScreen && !vis)
         {
            Short myGroupID = context.getIDProcessor().getMyGroupId();
            if (currentScreen.getRoot().getGroupID() != myGroupID.shortValue())
            {
               context.getGroupManager().getGroupInfo(myGroupID);
               Long pendingUID = controllerPane.getPendingScreenUID();
               boolean roams = controllerPane.isRoamSelected();
               // Turning roam off and then back on, when it was selected, re-establishes the roam
               // state; the pending UID is saved first and restored afterwards.
               controllerPane.setRoam(false); // now just me
               if (roams)
               {
                  controllerPane.setRoam(true); // back to group.
               }
               if (pendingUID != null)
               {
                  controllerPane.setPendingScreenUID(pendingUID);
               }
            }
         }
      }
   }
   public void setWhiteboardAccessible(boolean b)
   {
      if (whiteboardAccessible != b)
      {
         whiteboardAccessible = b;
         evaluateControls();
      }
   }
   /**
    * Copies localEnable into enabled, re-evaluates the Navigable term with Boolean.FALSE, and then
    * updates the buttons and the ACL-gated enables.
    */
   private void evaluateControls()
   {
     enabled = localEnable;
      navigableACL.reEvaluateTerm(Boolean.FALSE);
      evaluateNavigator(false);
      validateNavigable();
   }
   public void keyPressed(KeyEvent e)
   {
   }
   public void keyReleased(KeyEvent e)
   {
      keyEvent(e);
   }
   public void keyTyped(KeyEvent e)
   {
   }
   /**
    * The evaluateNavigator call only posts work for later, so the paging actions below use the
    * previous and next screens cached by the last completed run. Page Up, Page Down, Home and End
    * map to Previous, Next, First and Last. Any other key goes to the registered mouse adapter.
    */
   public void keyEvent(KeyEvent e)
   {
      evaluateNavigator(false);
      switch (e.getKeyCode())
      {
         case KeyEvent.VK_PAGE_UP:
            if (isNavArrowsEnabled()) prevButton_actionPerformed(null);
            break;
         case KeyEvent.VK_PAGE_DOWN:
            if (isNavArrowsEnabled()) nextButton_actionPerformed(null);
            break;
         case KeyEvent.VK_HOME:
            if (isNavArrowsEnabled()) firstButton_actionPerformed(null);
            break;
         case KeyEvent.VK_END:
            if (isNavArrowsEnabled()) lastButton_actionPerformed(null);
            break;
         default:
            if (mouseAdapter != null)
            {
               mouseAdapter.keyReleased(e);
            }
      }
   }
   private void getFocus()
   {
      if (!controllerPane.hasFocus())
      {
         controllerPane.requestFocus();
      }
   }
   
   /*
    * Fires when a node is added to the DataModel.  Only conference nodes are handled.
    */
   public void nodeAdded(WBNode target, WBNode parent)
   {
      if(!target.isConferenceNode()){
         return;
      }
      if(target instanceof ScreenModel){
         screenCountChanged = true;
         if(titleCombo.isPopupVisible() || forceTitleUpdates){
            setTitlePath(currentScreen);
         }
         processDeferredGoTo();
      } 
      evaluateNavigator(false);
   }

   /**
    * Goes to the pending screen, or to the delegate of the current root screen.
    */
   private void processDeferredGoTo(){
      Long deferredGoTo = context.getController().getPendingScreenUID();
      if ( deferredGoTo != null)
      {
         try {
            RegisteredTemplate nodeFromMap = 
                (RegisteredTemplate)context.getObjectManager().getObjectFromMap(deferredGoTo);
            if(nodeFromMap instanceof ScreenModel){
               controllerPane.onGotoScreen(((ScreenModel)nodeFromMap).getObjectID());
               screenCountChanged = true;
               setTitlePath(currentScreen);
               evaluateNavigator(false);
            }
         }
         catch (Exception e) {
         }
      }
      else if((currentScreen instanceof ScreenRoot) && 
            (currentScreen.getScreenDelegate() instanceof ScreenModel)){
         controllerPane.onGotoScreen(currentScreen.getScreenDelegate().getObjectID());
         screenCountChanged = true;
         setTitlePath(currentScreen);
         evaluateNavigator(false);
      } 
   }
   /**
    * Only screen removals matter. When the current screen lay inside the removed subtree and the
    * parent is a nested node or a ScreenGroups, ActionUtilities picks a replacement screen. The
    * pane goes there with roaming briefly off, then restores roaming and any pending UID.
    */
   public void nodeRemoved(WBNode target, int index, WBNode parent)
   {
      ScreenModel gotoTarget = null;
      Long deferredGoTo = null;
      if(!(target instanceof ScreenModel)){
         return;
      }
        screenCountChanged = true;
        if(titleCombo.isPopupVisible() || forceTitleUpdates){
           setTitlePath(currentScreen);
        }
     
      // nothing more to do unless the current screen was in the removed node
      if (!ActionUtilities.isUIDInScreen(currentScreen.getObjectID(), target))
      {
         evaluateNavigator(false);     
         return;
      }
      
      if ((parent.getRoot() != null && parent.getParent() != null) || parent instanceof ScreenGroups)
      {
         deferredGoTo = controllerPane.getPendingScreenUID();
         gotoTarget = ActionUtilities.getGotoTarget(new WBNode[]{target}, 
                                                          index, parent
                                                          , currentScreen.getObjectID());

         if (gotoTarget != currentScreen && 
               ((parent.getRoot() != null && parent.getParent() != null) || 
                     parent instanceof ScreenGroups) &&  gotoTarget != null)
         {
            boolean roaming = controllerPane.isRoamSelected();
            controllerPane.setRoam(false); // now just me
            controllerPane.gotoConferenceScreen(gotoTarget.getObjectID());
            setTitlePath(currentScreen);
            if (roaming)
            {
               controllerPane.setRoam(true); // back to group.
            }
         }
         if (deferredGoTo != null)
         {
            controllerPane.setPendingScreenUID(deferredGoTo);
         }
      }
      evaluateNavigator(false);
   }
   /**
    * Visual changes to tree nodes in the explorer can rename the current screen or reveal a
    * pending target, so the list is marked dirty and any deferred go-to is retried.
    */
   public void treeNodesChanged(TreeModelEvent e)
   {
      // Set before the optional forced refresh, so that refresh rebuilds the list.
      screenCountChanged = true;
      Object[] childObjects = e.getChildren();
      for (int i = 0; i < childObjects.length; i++)
      {
         DisplayNode node = (DisplayNode)childObjects[i];
         if (node.whiteboardPeer() == currentScreen)
         {
            if(forceTitleUpdates){
               setTitlePath(currentScreen);
            }
            break;
         }
      }
      processDeferredGoTo();
   }
   /**
    * At a ScreenRoot the controller pane is asked to go to the root's own ID again, which lets it
    * resolve the root afresh; other screens only need their buttons re-evaluated.
    */
   public void evaluateScreenChange(){
      if(currentScreen instanceof ScreenRoot){
         controllerPane.onGotoScreen(currentScreen.getObjectID());
      } else {
         evaluateNavigator(false);     
      }
   }
   /**
    * Reacts only when the chair change concerns the local client, since that can change which
    * screens it may list; the list is rebuilt now if it is showing or updates are forced.
    */
   public void onWhiteboardChairChange(Short clientID, 
         Short originatingJinxGroupID, boolean delegate, boolean force)
   {
      if(context.getIDProcessor().isLocalClient(clientID)){
         screenCountChanged = true;
           if(titleCombo.isPopupVisible() || forceTitleUpdates){
              setTitlePath(currentScreen);
           }
      }
   }
   public void treeNodesInserted(TreeModelEvent e)
   {
   }
   public void treeNodesRemoved(TreeModelEvent e)
   {
   }
   /**
    * A structural change gets the same handling as evaluateScreenChange: a root is re-entered by
    * ID, and other screens only re-evaluate their buttons.
    */
   public void treeStructureChanged(TreeModelEvent e)
   {
      if(currentScreen instanceof ScreenRoot){
         controllerPane.onGotoScreen(currentScreen.getObjectID());
      } else {
         evaluateNavigator(false);     
      }
   }
   /**
    * Scans siblings backwards from the current index and skips non-screen children. For example,
    * with parent children [A screen, X non-screen, C current at 2], i=1 skips X and i=0 returns A.
    * It returns null when no earlier sibling is a screen or there is no board parent.
    */
   private ScreenModel getPrevScreen()
   {
      WBNode parent = currentScreen.getBoardParent();
      if (parent != null)
      {
         int si = currentScreen.getIndex();
         
         for (int i = si - 1; i >= 0; i--)
         {
            WBNode child = parent.getChildAt(i);
            if (child instanceof ScreenModel)
            {
                return (ScreenModel) child;
            }
         }
      }
      return null;
   }
   /**
    * Mirror of getPrevScreen that scans forwards to the last child and returns the first later
    * ScreenModel sibling, or null.
    */
   private ScreenModel getNextScreen()
   {
      WBNode parent = currentScreen.getBoardParent();
      if (parent != null)
      {
         int si = currentScreen.getIndex();
 
         for (int i = si + 1; i < parent.getChildCount(); i++)
         {
            WBNode child = parent.getChildAt(i);
            if (child instanceof ScreenModel)
            {
                return (ScreenModel) child;
            }
         }
      }
      return null;    
   }
   /**
    * firstUID is the first item the parent iterates, whatever its type, and chosenUID is the first
    * ScreenModel. The handler goes to chosenUID, then to firstUID if they differ. For example, [N
    * non-screen id 5, S screen id 7] goes to 7 and then to 5. It does nothing at a ScreenRoot.
    */
   void firstButton_actionPerformed(ActionEvent e)
   {
      Long firstUID = null;
      Long chosenUID = null;
      WBNode node = null;
      
      if (currentScreen instanceof ScreenRoot)
      {
         return;
      }
      ScreenModel parent = (ScreenModel)currentScreen.getParent();
      if (parent != null)
      {
         Iterator iter = parent.iterateScreens();
         while (iter.hasNext())
         {
            node = (WBNode)iter.next();
            if (firstUID == null)
            {
               firstUID = node.getObjectID();
            }
            if (node instanceof ScreenModel)
            {
               chosenUID = node.getObjectID();
               break;
            }
         }
      }
     
      
      context.getController().gotoUIScreen(chosenUID, false);     
      if (!firstUID.equals(chosenUID))
      {
         context.getController().gotoUIScreen(firstUID, false);
      }
      controllerPane.requestFocus();
   }
   /**
    * Uses the screen cached by the last evaluateNavigator run. With no previous screen, it only
    * re-evaluates, passing true so focus returns to the controller pane.
    */
   void prevButton_actionPerformed(ActionEvent e)
   {
      ScreenModel target = previousScreen; 
      if (target instanceof ScreenModel)
      {
         context.getController().gotoUIScreen(target.getObjectID(), false);
         return;
      }
      evaluateNavigator(true);
   }
   void nextButton_actionPerformed(ActionEvent e)
   {
      ScreenModel target = nextScreen;
      if (target instanceof ScreenModel)
      {
         context.getController().gotoUIScreen(target.getObjectID(), false);
         return;
      }
      evaluateNavigator(true);   }
   /**
    * Goes to the last ScreenModel among the parent's screens, since chosenUID is overwritten on
    * each screen found. It does nothing at a ScreenRoot.
    */
   void lastButton_actionPerformed(ActionEvent e)
   {
      Long lastUID = null;
      Long chosenUID = null;
      
      if (currentScreen instanceof ScreenRoot)
      {
         return;
      }
      // Navigation uses the UID of the last screen the iterator returns.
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
      
      context.getController().gotoUIScreen(chosenUID, false);
      controllerPane.requestFocus();
   }
   /**
    * Anchors the popup at the horizontal middle of the topic button's bottom edge and shows the
    * current screen's children with nothing expanded.
    */
   void topicButton_actionPerformed(ActionEvent e)
   {
      popUpTopics(null, currentScreen, topicButton, topicButton.getWidth() / 2
                  , topicButton.getHeight());
   }
   /**
    * Closes any open popup first, so at most one GoToPanel is tracked in gotoPanel. The anchor
    * point is converted into titlePanel coordinates, and the popup forwards its keys to this pane.
    */
   void popUpTopics(ScreenModel expandedScreen, WBNode screen, Component from, int x
                    , int y)
   {
      cancelPopup();
      gotoPanel = new GoToPanel(context,i18n.getString("NavigatorPane.children"), screen);
      Point p = SwingUtilities.convertPoint(from, x, y, titlePanel);
      gotoPanel.addKeyListener(this);
      gotoPanel.show(expandedScreen, titlePanel, p.x, p.y);
   }
   public void cancelPopup()
   {
      if (gotoPanel != null)
      {
         gotoPanel.close();
      }
      gotoPanel = null;
   }
   
   /**
    * Acts only while the list is dirty; when the flag is clear it does nothing, not even update
    * the selection. On the Swing thread it runs synchronously, so callers such as the popup
    * listener see the new list at once; from other threads it is posted.
    */
   public void setTitlePath(ScreenModel screen)
   {
     if(screenCountChanged){
        if(SwingUtilities.isEventDispatchThread()){
           new SetNavTitle(screen).run();
        }else {
           Debug.swingInvokeLater(new SetNavTitle(screen));
        }
     }
   }
   /**
    * Rebuilds the title combo from the data model's root screens and selects the given screen.
    */
   class SetNavTitle implements Runnable {
      ScreenModel screen = null;
      public SetNavTitle(ScreenModel target){
         screen = target;
      }
      public void run()
      {
         // The item listener is removed while the model and selection are replaced, so these
         // programmatic changes do not reach itemStateChanged and start navigation; it is added
         // back at the end.
         titleCombo.removeItemListener(NavigatorPane.this);
         boolean vis = titleCombo.isPopupVisible();
         if(screenCountChanged){
            DefaultComboBoxModel model = null;
            LinkedList entries = new LinkedList();
            Iterator iter;
            // Copies the root's screens while holding the data model's monitor, then sorts and
            // filters the copy outside the lock.
            synchronized(context.getDataModel()){
               iter = context.getDataModel().getRoot().iterateScreens();
               while(iter.hasNext()){
                  entries.add(iter.next());
               }
            }
            // Sorting requires the top-level entries to be mutually Comparable. Only visible
            // top-level screens are kept. Each is followed by its visible nested screens in
            // depth-first order.
            Collections.sort(entries);
            LinkedList entryList = new LinkedList();
            iter = entries.iterator();
           
            while(iter.hasNext()){
               Object next = iter.next();
               if(next instanceof ScreenModel && ((ScreenModel)next).isVisible()){
                  addComboScreen((ScreenModel)next, entryList);
               }
            }
            model = new DefaultComboBoxModel(entryList.toArray());
            titleCombo.setModel(model);
            titleComboModel = model;
            screenCountChanged = false;
            // Restores the popup visibility recorded before the model swap, so an open list stays
            // open with the new entries.
            titleCombo.setPopupVisible(vis);
            screenCountChanged = false;
         }
         if(screen != null){
            // A screen with a null object ID is skipped; the list is still rebuilt, but the
            // previous selection is kept.
            if(screen.getObjectID() != null){  // the screen may not have an object id yet
               titleCombo.setSelectedItem(screen);
            }
         }
         titleCombo.repaint();
         titleCombo.addItemListener(NavigatorPane.this);
      }
   }
   
   /**
    * Pre-order traversal: the screen, then each visible child screen with its own subtree. The
    * caller has already checked the screen passed in, and a hidden child is pruned together with
    * all its descendants.
    */
   private void addComboScreen(ScreenModel screen, LinkedList entryList){
      entryList.add(screen);
      Iterator iter = screen.iterateScreens();
      while(iter.hasNext()){
         Object next = iter.next();
         if(next instanceof ScreenModel && ((ScreenModel)next).isVisible()){
            addComboScreen((ScreenModel)next, entryList);
         }
      }
      
   }
   
   public void setTitlePathOld(ScreenModel screen)
   {
      Debug.swingInvokeLater(new setTitle(screen, this));
   }
   /**
    * Rebuilds the title panel as a breadcrumb of TopicElements for a screen and its ancestors.
    */
   class setTitle implements Runnable
   {
      ScreenModel screen;
      TopicElementListener listener;
      
      public setTitle(ScreenModel screen, TopicElementListener listener)
      {
         this.screen = screen;
         this.listener = listener;
      }
      public void run()
      {
         Icon icon = null;
         ArrayList items = new ArrayList();
         TopicElement selector;
         WBNode owner;
         GridBagConstraints c;
         
            if (screen == null)
            {
               return;
            }
            // Collects the screen and its ancestors, stopping before the parentless top node. For
            // chain Root, A, B, items is [B, A], so Root is never shown.
            for (owner = screen; owner.getParent() != null;
                 owner = owner.getParent())
            {
               items.add(owner);
            }
            // Removes every child of titlePanel, including the title combo, and replaces them with
            // the breadcrumb panels.
            titlePanel.removeAll();
            JPanel topicPanel = new JPanel(new GridBagLayout());
            topicPanel.setOpaque(false);
            JPanel branchPanel = new JPanel(new GridBagLayout());
            topicPanel.setAlignmentX(LEFT_ALIGNMENT);
            topicPanel.setAlignmentY(TOP_ALIGNMENT);
            branchPanel.setAlignmentX(LEFT_ALIGNMENT);
            branchPanel.setAlignmentY(TOP_ALIGNMENT);
            branchPanel.setOpaque(false); // transparent
            titlePanel.add(topicPanel, new GridBagConstraints(0, 0, 1, 1, 0.5
                  , 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE
                  , insets, 0, 0));
            titlePanel.add(branchPanel, new GridBagConstraints(1, 0, 1, 1, 1.0
                  , 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE
                  , insets, 0, 0));
            // Ancestors are added outermost first, at column size-i-1. With items [B, A], A goes
            // to column 0. Each ancestor is cast to ScreenModel, so every node in the chain must
            // be one.
            for (int i = items.size() - 1; i > 0; i--)
            {
               owner = (WBNode)items.get(i);
               screen = (ScreenModel)owner;
               c = new GridBagConstraints(items.size() - i - 1, 0, 1, 1, 1.0
                                         , 1.0, GridBagConstraints.WEST
                                         , GridBagConstraints.NONE, insets, 0
                                         , 0);
               selector = new TopicElement(owner.getDisplayName(), icon, true
                                           , screen, false, c, listener);
               topicPanel.add(selector, c);
            }
            // The screen itself goes in the branch panel, followed by the topic button when the
            // screen has any children.
            if (items.size() > 0)
            {
               screen = (ScreenModel)items.get(0);
               c = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                                         , GridBagConstraints.WEST
                                         , GridBagConstraints.NONE, insets, 0
                                         , 0);
               selector = new TopicElement(screen.getDisplayName(), icon, false
                                           , screen, true, c, listener);
               branchPanel.add(selector, c);
               if (((WBNode)items.get(0)).getChildCount() > 0)
               {
                  c = new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0
                                            , GridBagConstraints.WEST
                                            , GridBagConstraints.NONE, insets
                                            , 0, 0);
                  branchPanel.add(topicButton, c);
               }
            }
            titlePanel.validate();
            titlePanel.repaint();
      }
   }
   
   /**
    * A single click pops up the sponsor's siblings, meaning its parent's children, with the
    * sponsor expanded; this path dereferences sponsor. Any other click count closes the popup and
    * goes to the sponsor if it is non-null.
    */
   public void onTopicElementSelection(ScreenModel sponsor, Component from, int clickCount, int x, int y)
   {
      if (clickCount == 1)
      {
         popUpTopics(sponsor, sponsor.getParent(), from, x, y);
      }
      else
      {
         cancelPopup();
         if (sponsor != null)
         {
            context.getController().gotoUIScreen(sponsor.getObjectID(), false);            
         }
      }
   }
   /*
    * Goes to the screen selected in the title combo box.  A deselected item is
    * remembered so that a following selection of a root whose delegate it is can
    * be redirected to the entry before the root.
    */
   public void itemStateChanged(ItemEvent e)
   {   
      Object target = e.getItem();
      int index = titleCombo.getSelectedIndex();
            
      // Only visible screens selected in the title combo are acted on; any other event just puts
      // the selection back on the current screen.
      if ((e.getSource() == titleCombo) && (e.getItem() instanceof ScreenModel) && 
            ((ScreenModel)e.getItem()).isVisible())
      {
         switch (e.getStateChange())
         {
            case ItemEvent.SELECTED:
               if (target != currentScreen) // already selected...
               {
                  // For example, with entries [S, R] where R's delegate is S: when S is deselected
                  // and R is selected at index 1 while the popup is closed, the target becomes S
                  // at index 0.
                  if (target instanceof ScreenRoot && !titleCombo.isPopupVisible() 
                        && (((ScreenRoot)target).getScreenDelegate() == deselectedItem) && index > 0)
                  {
                     target = titleCombo.getItemAt(index - 1);
                  }
                  context.getController().gotoUIScreen(((ScreenModel)target).getObjectID(), false);
                  // Resets the combo to the current screen; the combo shows the new screen when
                  // navigation completes and setCurrentScreen selects it.
                  titleCombo.setSelectedItem(currentScreen);
               }
               deselectedItem = null;
               break;
            case ItemEvent.DESELECTED:
               deselectedItem = target;
         }
      }
      else
      {
         titleCombo.setSelectedItem(currentScreen);
      }
      controllerPane.requestFocus();
   }
   public boolean isNavigable()
   {
      return isNavArrowsEnabled();
   }
   /**
    * Clicking the pane closes any go-to popup and clears the remembered deselection.
    */
   public void mouseClicked(MouseEvent e)
   {
      deselectedItem = null;
      cancelPopup();
   }
   public void mouseEntered(MouseEvent e)
   {
   }
   public void mouseExited(MouseEvent e)
   {
   }
   public void mousePressed(MouseEvent e)
   {
      deselectedItem = null;   // in case cancelled
      controllerPane.requestFocus();
   }
   public void mouseReleased(MouseEvent e)
   {
   }
   public com.dormelio.groupware.whiteboard.acl.ACLTerm getACLTerm(String aclName)
   {
      if (aclMap == null)
      {
         return null;
      }
      return (com.dormelio.groupware.whiteboard.acl.ACLTerm)aclMap.get(
                  aclName);
   }
   /**
    * Recreates the map with capacity 5 if it was cleared. A term whose name already exists
    * replaces the older one.
    */
   public void addACLTerm(com.dormelio.groupware.whiteboard.acl.ACLTerm aclTerm)
   {
      if (aclMap == null)
      {
         aclMap = new HashMap(5);
      }
      aclMap.put(aclTerm.getName(), aclTerm);
   }
   public void removeACLTerm(String aclName)
   {
      if (aclMap != null)
      {
         aclMap.remove(aclName);
      }
   }
   public ACLList getACLParent()
   {
      return this.aclParent;
   }
   public void setBackground(Color color)
   {
      super.setBackground(color);
      // gotoPanel is null when no popup is open; the catch absorbs any exception from these calls,
      // so colours already applied stay in place.
      try
      {
         this.titlePanel.setBackground(color);
         this.firstButton.setBackground(color);
         this.prevButton.setBackground(color);
         this.nextButton.setBackground(color);
         this.positionOf.setBackground(color);
         this.lastButton.setBackground(color);
         this.topicButton.setBackground(color);
         this.westPanel.setBackground(color);
         this.gotoPanel.setBackground(color);
      }
      catch (Exception e)
      {
      }
   }
   /**
    * Class object for PopupMenuListener, looked up by name and cached on first use by either
    * NavComboBox method.
    */
   static Class popupMenuListenerClass;
   /**
    * Combo box whose popup listener methods register in listenerList under the class cached above.
    */
   public static class NavComboBox extends JComboBox {
      private final NavigatorPane navigatorPane;

      public NavComboBox(NavigatorPane pane) {
         navigatorPane = pane;
      }

      public void addPopupMenuListener(PopupMenuListener l) {
         listenerList.add(popupMenuListenerClass == null ?
                          (popupMenuListenerClass =
                           NavigatorPane.classForName("javax.swing.event.PopupMenuListener")) :
                          popupMenuListenerClass, l);
      }

      public void removePopupMenuListener(PopupMenuListener l) {
         listenerList.remove(popupMenuListenerClass == null ?
                          (popupMenuListenerClass =
                           NavigatorPane.classForName("javax.swing.event.PopupMenuListener")) :
                          popupMenuListenerClass, l);
      }
   }

   /**
    * Turns a ClassNotFoundException into a NoClassDefFoundError, so callers need no
    * checked-exception handling.
    */
   static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch(ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
