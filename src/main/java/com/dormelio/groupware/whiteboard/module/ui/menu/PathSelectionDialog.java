/*
 * Modal dialog that asks the user which screens an operation covers and, optionally, how deep
 * below them it reaches. The caller builds it with bit flags for the default choice and the
 * choices to offer. It may seed paths and depth through setVisible(TreePath[], int) and add its
 * own panels with addUserPanel, then shows it. Because the dialog is modal, setVisible(true)
 * returns once OK, Cancel or closing hides it, and the caller then reads isCancelled, getPaths and
 * getDepth. The radio buttons call setEnables and the depth field's focus listener calls
 * processDepthField, which keep the extent panel, the tree and the depth value in step with the
 * selection.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import java.awt.GridBagConstraints;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.module.ui.DisplayUtilities;
import com.dormelio.groupware.whiteboard.module.ui.DndTree;
import com.dormelio.groupware.whiteboard.module.ui.ScreenCellRenderer;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class PathSelectionDialog
   extends EasyDialog
   implements WindowListener
{
   /**
    * Shared by all instances; every label and message in the dialog is looked up from it by key.
    */
   static I18n i18n = new I18n(new Object() {});
   /**
    * Bit flags for selectButtonDefault. They can be ORed, and the first set flag in the order
    * group, screen, selected wins, so 6 (CURRENT_SCREEN | SELECTED_SCREENS) picks the
    * current-screen button.
    */
   public static final int CURRENT_GROUP = 1;
   public static final int CURRENT_SCREEN = 2;
   public static final int SELECTED_SCREENS = 4;
   /**
    * Grid rows of dialogPanel: the select panel sits in row 1 and the extent panel in row 2. The
    * public USER_PANEL_* values go to addUserPanel, which uses them directly as gridy, so user
    * panels land above, between or below the built-in panels.
    */
   public static final int USER_PANEL_TOP = 0;
   static final int SELECT_PANEL = 1;
   static final int EXTENT_PANEL = 2;
   public static final int USER_PANEL_MID = 3;
   static final int TREE_PANEL = 4;
   public static final int USER_PANEL_BOTTOM = 5;
   static final int BUTTON_PANEL = 6;
   /**
    * Content panel with GridBagLayout; its rows are given by the constants above.
    */
   JPanel dialogPanel = new JPanel();
   /**
    * Starts at 1. It is replaced by setVisible(TreePath[], int) and by each valid parse of the
    * depth field.
    */
   int depth = 1;
   /**
    * Set only by setVisible(TreePath[], int) and kept across later shows; getPaths returns it for
    * the current-screen choice when it is non-null.
    */
   TreePath[] paths = null;
   /**
    * Reset to false on each show; set to true by Cancel, window closing or window closed, never by
    * OK.
    */
   boolean cancelled = false;
   JButton okButton = new JButton();
   JButton cancelButton = new JButton();
   JPanel selectPanel = new JPanel();
   JRadioButton currentRadioButton = new JRadioButton();
   JRadioButton currentScreenGroupButton = new JRadioButton();
   JRadioButton selectedRadioButton = new JRadioButton();
   JPanel extentPanel = new JPanel();
   JRadioButton allDeepRadiobutton = new JRadioButton();
   JRadioButton depthLimitRadio = new JRadioButton();
   JTextField depthTextField = new JTextField();
   ButtonGroup selectGroup = new ButtonGroup();
   ButtonGroup extentGroup = new ButtonGroup();
   JPanel userTopPanel = null;
   JPanel userMidPanel = null;
   JPanel userBottomPanel = null;
   /**
    * True after the last processDepthField call rejected the text; cleared on each show.
    */
   boolean conversionError = false;
   WhiteboardContext context;
   DndTree navTree = null;
   JScrollPane navScrollPane = new JScrollPane();
   /**
    * Button models captured by saveSettings on each show, for restoreSettings to reselect.
    */
   private ButtonModel lastSelectGroup;
   private ButtonModel lastExtentGroup;
   /**
    * Validates the depth text when the field loses focus, so a typed value reaches depth without
    * the user pressing Enter.
    */
   FocusListener depthFocusListener = new FocusListener() {
                                         public void focusGained(FocusEvent e)
                                         {
                                         }

                                         public void focusLost(FocusEvent e)
                                         {
                                            processDepthField();
                                         }
                                      };
   /**
    * Lets setVisible hand the display model to the tree only on the first show.
    */
   boolean initTree = true;
   /**
    * Set by setDepthNeeded; while false the extent panel stays hidden whatever is selected.
    */
   boolean needDepth = false;

   /**
    * defaultButton is a mask of the flag constants, and the three enable flags decide which scope
    * buttons are added. Failures while building are reported through Debug.exception and not
    * rethrown, and the window listener is registered only when building succeeded.
    */
   public PathSelectionDialog(WhiteboardContext context, int defaultButton,
                              boolean enableCurrent,
                              boolean enableCurrentScreenGroup,
                              boolean enableSelected)
   {
      super(context.getBean().getAppFrame(),
            i18n.getString("PathSelectionDialog.title"), true);
      this.context = context;
      try
      {
         jbInit(defaultButton, enableCurrent, enableCurrentScreenGroup,
                enableSelected);
         addWindowListener(this);
      }
      catch (Exception ex)
      {
         Debug.exception(this, "constructor", ex, true);
      }
   }

   /**
    * Builds both panels, wires each radio button to setEnables and the OK and Cancel buttons to
    * their handlers, and creates the tree. All three scope buttons join selectGroup but are added
    * to the panel only when enabled, in fixed rows 0 to 2. A button that is not shown can
    * therefore still be the selected one, such as the current-screen button selected by default
    * here.
    */
   private void jbInit(int defaultButton, boolean enableCurrent,
                       boolean enableCurrentScreenGroup, boolean enableSelected)
      throws Exception
   {
      dialogPanel.setLayout(new GridBagLayout());
      okButton.setText(i18n.getString("PathSelectionDialog.ok"));
      cancelButton.setText(i18n.getString("PathSelectionDialog.cancel"));
      TitledBorder border =
         new TitledBorder(i18n.getString("PathSelectionDialog.screenBorder"));
      selectPanel.setBorder(BorderFactory.createCompoundBorder(border,
                                                               BorderFactory.createEmptyBorder(0, 10, 10, 10)));
      selectPanel.setLayout(new GridBagLayout());
      currentRadioButton.setText(i18n.getString("PathSelectionDialog.currentScreen"));
      currentScreenGroupButton.setText(i18n.getString("PathSelectionDialog.currentScreenGroup"));
      selectedRadioButton.setText(i18n.getString("PathSelectionDialog.selectedScreens"));
      depthTextField.setHorizontalAlignment(SwingConstants.RIGHT);
      selectGroup.add(currentRadioButton);
      selectGroup.add(currentScreenGroupButton);
      selectGroup.add(selectedRadioButton);
      border = new TitledBorder(i18n.getString("PathSelectionDialog.extentBorder"));
      extentPanel.setBorder(BorderFactory.createCompoundBorder(border,
                                                               BorderFactory.createEmptyBorder(0, 10, 10, 10)));
      extentPanel.setLayout(new GridBagLayout());
      allDeepRadiobutton.setText(i18n.getString("PathSelectionDialog.allBelow"));
      depthLimitRadio.setText(i18n.getString("PathSelectionDialog.toDepth"));
      extentGroup.add(allDeepRadiobutton);
      extentGroup.add(depthLimitRadio);
      // Defaults before selectButtonDefault runs: current screen and a depth limit, with the field
      // showing depth, which is 1.
      currentRadioButton.setSelected(true);
      depthLimitRadio.setSelected(true);
      depthTextField.setText(Integer.toString(depth));
      dialogPanel.add(selectPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                                                         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                         new Insets(6, 0, 0, 0), 0, 0));
      if (enableCurrentScreenGroup)
      {
         selectPanel.add(currentScreenGroupButton,
                         new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST, GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
      }
      if (enableCurrent)
      {
         selectPanel.add(currentRadioButton,
                         new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST, GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
      }
      if (enableSelected)
      {
         selectPanel.add(selectedRadioButton,
                         new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST, GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
      }
      // The glue spans the three button rows in column 1 and takes the spare width, keeping the
      // buttons at the left.
      selectPanel.add(Box.createHorizontalGlue(),
                      new GridBagConstraints(1, 0, 1, 3, 1.0, 0.0,
                                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
      // The tree sits under the buttons across both columns and is the only cell with vertical
      // weight, so it takes any extra height when shown.
      selectPanel.add(navScrollPane,
                      new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0,
                                            GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                            new Insets(6, 0, 0, 0), 0, 0));
      dialogPanel.add(extentPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                                                         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                         new Insets(6, 0, 0, 0), 0, 0));
      extentPanel.add(allDeepRadiobutton,
                      new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
      extentPanel.add(depthLimitRadio,
                      new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
      extentPanel.add(depthTextField,
                      new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 6, 0, 0), 0, 0));
      depthTextField.addFocusListener(depthFocusListener);
      currentRadioButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            setEnables();
         }
      });
      currentScreenGroupButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            setEnables();
         }
      });
      selectedRadioButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            setEnables();
         }
      });
      allDeepRadiobutton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            setEnables();
         }
      });
      depthLimitRadio.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            setEnables();
         }
      });
      okButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            okButtonAction(e);
         }
      });
      cancelButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            cancelButtonAction(e);
         }
      });
      // The tree starts on the display model as it is now, which may be null; setVisible creates
      // the model if needed and assigns it on the first show.
      navTree = new DndTree(context.getDataModel().getDisplayModel());
      navTree.setRootVisible(false);
      navTree.setShowsRootHandles(true);
      navTree.setCellRenderer(new ScreenCellRenderer(context));
      navScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      navScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      navScrollPane.setPreferredSize(new Dimension(200, 200));
      navScrollPane.setViewportView(navTree);
      // Aqua look and feel only: clears the scroll pane background and pads its existing border by
      // 2 pixels on each side.
      if (UIManager.getLookAndFeel().getID().equals("Aqua"))
      {
         navScrollPane.setBackground(null);
         navScrollPane.setBorder(BorderFactory.createCompoundBorder(
                                 BorderFactory.createEmptyBorder(2, 2, 2, 2),
                                 navScrollPane.getBorder()));
      }
      // Closing hides instead of disposing, so the same instance can be shown again.
      setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
      // Both stay hidden until setEnables, called on each show, decides what to display.
      navScrollPane.setVisible(false);
      extentPanel.setVisible(false);
      // Runs after the defaults above, so a mask with none of the known bits leaves the
      // current-screen button selected.
      selectButtonDefault(defaultButton);
      setContent(dialogPanel);
      addActionButton(okButton, true);
      addCancelButton(cancelButton);
   }

   /**
    * Places a caller's panel in one of the three user rows, replacing any panel already there; a
    * null panel only removes the old one. Any other location returns before pack and changes
    * nothing.
    */
   class AddPanelRunnable
      implements Runnable
   {
      JPanel panel;
      int location;

      public AddPanelRunnable(JPanel panel, int location)
      {
         this.panel = panel;
         this.location = location;
      }

      public void run()
      {
         switch (location)
         {
            case USER_PANEL_TOP:
               if (userTopPanel != null)
                  dialogPanel.remove(userTopPanel);
               userTopPanel = panel;
               break;
            case USER_PANEL_MID:
               if (userMidPanel != null)
                  dialogPanel.remove(userMidPanel);
               userMidPanel = panel;
               break;
            case USER_PANEL_BOTTOM:
               if (userBottomPanel != null)
                  dialogPanel.remove(userBottomPanel);
               userBottomPanel = panel;
               break;
            default:
               return;
         }
         if (panel != null)
         {
            Insets ins = new Insets(0, 0, 0, 0);
            // Rows below the top one get a 6-pixel gap, matching the built-in panels.
            if (location > 0)
               ins.top = 6;

            dialogPanel.add(panel,
                            new GridBagConstraints(0, location, 1, 1, 1.0, 0.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  ins, 0, 0));
         }
         // Resizes the dialog to fit the changed content.
         pack();
      }
   }

   /**
    * Touches Swing components only on the event dispatch thread. It runs at once when already
    * there; otherwise it queues the runnable through Debug.swingInvokeLater, so the panel appears
    * later.
    */
   public void addUserPanel(JPanel userPanel, int location)
   {
      AddPanelRunnable runnable = new AddPanelRunnable(userPanel, location);
      if (SwingUtilities.isEventDispatchThread())
      {
         runnable.run();
      }
      else
      {
         Debug.swingInvokeLater(runnable);
      }
   }

   /**
    * Selecting one button in a ButtonGroup deselects the others; with no known bit set, the
    * current selection stays.
    */
   public void selectButtonDefault(int defaultButton)
   {
      if ((defaultButton & CURRENT_GROUP) != 0)
      {
         currentScreenGroupButton.setSelected(true);
      }
      else
      if ((defaultButton & CURRENT_SCREEN) != 0)
      {
         currentRadioButton.setSelected(true);
      }
      else
      if ((defaultButton & SELECTED_SCREENS) != 0)
      {
         selectedRadioButton.setSelected(true);
      }
   }

   /**
    * Returns the stored depth only when the depth limit applies. Choosing "all below" or the
    * current group returns Integer.MAX_VALUE instead.
    */
   public int getDepth()
   {
      if (!allDeepRadiobutton.isSelected() && !currentScreenGroupButton.isSelected())
         return depth;
      return Integer.MAX_VALUE;
   }

   /**
    * Builds the result from the chosen scope. For the current screen it returns the seeded paths
    * if there are any, else a one-element path whose node wraps the controller's current screen.
    * For the group it returns a one-element path wrapping that screen's root, and otherwise the
    * tree's current selection. The wrapper DisplayNode is new on each call and is not part of the
    * tree model.
    */
   public TreePath[] getPaths()
   {
      if (currentRadioButton.isSelected())
      {
         if (paths != null)
            return paths;
         TreePath[] treePaths = new TreePath[1];
         DisplayNode pathPeer = new DisplayNode();
         pathPeer.setUserObject(context.getController().getScreen());
         treePaths[0] = new TreePath(pathPeer);
         return treePaths;
      }
      else
      if (currentScreenGroupButton.isSelected())
      {
         TreePath[] treePaths = new TreePath[1];
         DisplayNode pathPeer = new DisplayNode();
         pathPeer.setUserObject(context.getController().getScreen().getRoot());
         treePaths[0] = new TreePath(pathPeer);
         return treePaths;
      }
      else
      {
         return navTree.getSelectionPaths();
      }
   }

   public void setDepthNeeded(boolean needDepth)
   {
      this.needDepth = needDepth;
   }

   public boolean isCancelled()
   {
      return cancelled;
   }

   /**
    * Hides without setting cancelled, which is how callers tell OK from Cancel; super.setVisible
    * skips the setup done in this class's setVisible.
    */
   private void okButtonAction(ActionEvent e)
   {
      super.setVisible(false);
   }

   private void cancelButtonAction(ActionEvent e)
   {
      cancelled = true;
      super.setVisible(false);
   }

   /**
    * Seeds the paths used for the current-screen choice and the depth shown in the field, then
    * shows the dialog.
    */
   public void setVisible(TreePath[] paths, int depth)
   {
      this.paths = paths;
      this.depth = depth;
      setVisible(true);
   }

   /**
    * On show, it makes sure the data model has a display model, building one from the data model's
    * root if there is none, and gives it to the tree once. It then resets cancelled and the depth
    * text, records the button selection and refreshes the enables before showing.
    */
   public void setVisible(boolean visible)
   {
      if (visible)
      {
         if (context.getDataModel().getDisplayModel() == null)
         {
            context.getDataModel().setDisplayModel(DisplayUtilities.createScreenTreeModel(context.getDataModel().getRoot(),
                                                                                      context));
         }
         if (initTree)
         {
            navTree.setModel(context.getDataModel().getDisplayModel());
            initTree = false;
         }
         // getRowCount is read again on each pass, so rows revealed by an expansion are also
         // visited and expanded, leaving the whole tree open.
         for (int i = 0; i < navTree.getRowCount(); i++)
         {
            if (navTree.isCollapsed(i))
               navTree.expandRow(i);
         }
         cancelled = false;
         // Shows at least 1: a seeded depth of 0 displays as 1, though depth keeps 0 until the
         // text is next parsed.
         depthTextField.setText(Integer.toString(Math.max(1, depth)));
         conversionError = false;
      }
      if (visible)
      {
         saveSettings();
         setEnables();
      }
      // The dialog is modal, so on show this returns only after it is hidden.
      super.setVisible(visible);
   }

   /**
    * Runs when the field loses focus. Text that is not an integer, or is below 1 (for example 0 or
    * -3), is an error; any other value becomes depth. For "abc", localDepth stays 0 and fails both
    * checks.
    */
   private void processDepthField()
   {
      int localDepth = 0;
      conversionError = false;
      // Skips the check while the field is disabled, leaving depth unchanged.
      if (!depthTextField.isEnabled())
         return;
      try
      {
         localDepth = Integer.parseInt(depthTextField.getText());
      }
      catch (NumberFormatException ex)
      {
         conversionError = true;
      }
      if (localDepth < 1)
         conversionError = true;
      if (conversionError)
      {
         // The listener is detached while the message box is up, because the box takes focus from
         // the field and would otherwise trigger this check again.
         depthTextField.removeFocusListener(depthFocusListener);
         ModalDialog.showMessageDialog(this, i18n.getString("PathSelectionDialog.depthError"),
                                       i18n.getString("PathSelectionDialog.depthError"),
                                       JOptionPane.ERROR_MESSAGE);
         depthTextField.addFocusListener(depthFocusListener);
      }
      else
      {
         depth = localDepth;
      }
   }

   /**
    * For the current screen or selected screens, the extent buttons are enabled, and the tree is
    * shown only for selected screens. For the group choice, the extent buttons are disabled and
    * the tree is hidden. In every case the depth field is editable only with the depth limit
    * chosen, and the extent panel shows only when depth is needed and the group choice is not
    * selected.
    */
   private void setEnables()
   {
      if (currentRadioButton.isSelected() || selectedRadioButton.isSelected())
      {
         allDeepRadiobutton.setEnabled(true);
         depthLimitRadio.setEnabled(true);
         depthTextField.setEditable(depthLimitRadio.isSelected());
         if (navScrollPane.isVisible() != selectedRadioButton.isSelected())
         {
            navScrollPane.setVisible(selectedRadioButton.isSelected());
            // When the tree's visibility changes, the viewport is sized to the tree's preferred
            // size before pack.
            navScrollPane.getViewport().setExtentSize(navTree.getPreferredSize());
         }
      }
      else
      {
         allDeepRadiobutton.setEnabled(false);
         depthLimitRadio.setEnabled(false);
         depthTextField.setEditable(depthLimitRadio.isSelected());
         if (navScrollPane.isVisible())
            navScrollPane.setVisible(false);
      }
      extentPanel.setVisible(!currentScreenGroupButton.isSelected() && needDepth);
      // Resizes the dialog to the panels now shown.
      pack();
   }

   /**
    * Called on each show, so restoreSettings returns the buttons to how they were when the dialog
    * opened.
    */
   public void saveSettings()
   {
      lastExtentGroup = extentGroup.getSelection();
      lastSelectGroup = selectGroup.getSelection();
   }

   public void restoreSettings()
   {
      extentGroup.setSelected(lastExtentGroup, true);
      selectGroup.setSelected(lastSelectGroup, true);
   }

   public void windowOpened(WindowEvent e)
   {
   }

   /**
    * Closing through the window counts as cancel.
    */
   public void windowClosing(WindowEvent e)
   {
      cancelled = true;
      super.setVisible(false);
   }

   public void windowClosed(WindowEvent e)
   {
      cancelled = true;
      super.setVisible(false);
   }

   public void windowIconified(WindowEvent e)
   {
   }

   public void windowDeiconified(WindowEvent e)
   {
   }

   public void windowActivated(WindowEvent e)
   {
   }

   public void windowDeactivated(WindowEvent e)
   {
   }
}
