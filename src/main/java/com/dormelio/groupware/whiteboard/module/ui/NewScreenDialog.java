/*
 * Modal dialog that creates one or more whiteboard screens under chosen parent screens. The user
 * picks a position relative to the parents, a size, a count from 1 to 20 and a name for each
 * screen. The count field drives createRows, which resizes the screenNames array that
 * ScreenNameTableModel displays and edits in place. The haveChanges and validScreenCount flags,
 * together with the size panel's validity, gate Apply, OK and the count field, and createScreens
 * does the actual creation for every parent ActionUtilities returns. Each show resets the count
 * state and snapshots the panels' settings so Cancel can restore them.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.GridBagConstraints;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenPasteEntry;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.gui.CTable;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Implements ScreenSizePanelListener so the size panel can report edits through
 * onScreenSizePanelChange.
 */
public class NewScreenDialog
   extends EasyDialog
   implements ScreenSizePanelListener
{
   /**
    * Model column indexes. Header reordering is disabled in jbInit, so these also match the view
    * column indexes that ScreenNameTableMouseListener compares against.
    */
   private static final int NUMBER_COLUMN = 0;
   private static final int NAME_COLUMN = 1;
   private static final int TOTAL_COLUMNS = 2;

   private static I18n i18n =
      new I18n(new Object(){});

   private JPanel dialogPanel = new JPanel(new GridBagLayout());

   private JButton cancelButton = new JButton();
   private JButton okButton = new JButton();
   private JButton applyButton = new JButton();

   /**
    * Package-private so DialogClickListener can validate sizes through it.
    */
   ScreenSizePanel screenSizePanel;
   private ScreenRelationPanel creationLocation;

   private JPanel screenNamesPanel = new JPanel(new GridBagLayout());
   private TitledBorder screenNamesBorder;
   private JLabel numberOfScreens = new JLabel();
   private JTextField numberOfScreensText = new JTextField();

   /**
    * Package-private so the mouse listener classes can reach the table.
    */
   JTable screenNameTable = new CTable();

   private ScreenNameTableModel tableModel = new ScreenNameTableModel(this);
   private JScrollPane scrollPane;

   /**
    * Relation button preselected when the dialog is shown over non-root parents; exitDialog stores
    * the last choice here.
    */
   private int defaultButtonSelection = 1;
   /**
    * One name per requested screen, shown in the table. createRows replaces the whole array, and
    * it is emptied on hide.
    */
   private String[] screenNames = new String[0];

   /**
    * True only around the initial editCellAt in setVisible, so the table model skips the
    * empty-name error.
    */
   private boolean editLock = false;
   /**
    * Last parsed count; createScreens loops this many times for each parent.
    */
   private int screenCount = 1;
   /**
    * Count text last parsed. processScreenCount skips reparsing while the text is unchanged, and
    * callers set this to the empty string to force a fresh check.
    */
   private String lastScreenCountText = "";
   /**
    * Set false at the start of each parse and true only once the count is accepted, so a rejected
    * value stays false and blocks creation.
    */
   private boolean validScreenCount = true;
   /**
    * Screens the new ones are placed relative to, as passed to setVisible.
    */
   private ScreenModel[] screenParents = new ScreenModel[0];

   private String numberColumnHeaderText;
   private String nameColumnHeaderText;

   /**
    * Whether there are unapplied edits; together with a valid size it enables Apply and the count
    * field.
    */
   private boolean haveChanges = true;
   private WhiteboardContext context;

   private MouseAdapter clickAdapter = new DialogClickListener(this);

   /**
    * Revalidates the size fields when the size panel loses focus.
    */
   private FocusListener sizeFocusListener = new FocusListener()
   {
      public void focusGained(FocusEvent e)
      {
      }

      public void focusLost(FocusEvent e)
      {
         Component c = (Component)e.getSource();

         // The listener is detached while validating so any focus change caused during validation
         // does not re-enter it, then reattached.
         c.removeFocusListener(this);
         screenSizePanel.validateSizes();
         c.addFocusListener(this);
      }
   };



   /**
    * Initialize the dialog for creating new screens.
    */
   public NewScreenDialog(WhiteboardContext context)
   {
      // Modal dialog owned by the application frame; the empty title is replaced by the localized
      // one below.
      super(context.getBean().getAppFrame(), "", true);
      this.context = context;
      setTitle(i18n.getString("NewScreenDialog.dialogTitle"));

      numberColumnHeaderText = i18n.getString("NewScreenDialog.numberColumn");
      nameColumnHeaderText = i18n.getString("NewScreenDialog.nameColumn");

      try
      {
         // If jbInit throws, the exception is logged and the dialog keeps whatever components were
         // built before the failure.
         jbInit();
      }
      catch (Exception ex)
      {
         Debug.exception(this, "constructor", ex, true);
         // swallow all exceptions
      }
   }



   /**
    * Builds the components, stacks them in three rows (location, size, names) and wires the
    * listeners.
    */
   private void jbInit()
      throws Exception
   {
      creationLocation = new ScreenRelationPanel(
         i18n.getString("NewScreenDialog.locationBorder"),
         defaultButtonSelection,
         true);

      screenSizePanel = new ScreenSizePanel(context, this);
      screenSizePanel.setDefaultSize(WhiteboardContext.DEFAULT_SIZE);

      cancelButton.setText(i18n.getString("NewScreenDialog.cancel"));
      okButton.setText(i18n.getString("NewScreenDialog.ok"));
      applyButton.setText(i18n.getString("NewScreenDialog.apply"));

      screenNamesBorder = new TitledBorder(
         i18n.getString("NewScreenDialog.screenNumberBorder"));

      screenNamesPanel.setBorder(
         BorderFactory.createCompoundBorder(
         screenNamesBorder,
         BorderFactory.createEmptyBorder(0, 10, 10, 10)));

      numberOfScreens.setHorizontalAlignment(JLabel.LEFT);
      numberOfScreens.setText(
         i18n.getString("NewScreenDialog.numberOfScreens"));

      numberOfScreensText.setHorizontalAlignment(JLabel.LEFT);
      // Pressing Enter in the count field commits the count.
      numberOfScreensText.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            processScreenCount();
         }
      });

      dialogPanel.add(creationLocation, new GridBagConstraints(
         0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
         GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      dialogPanel.add(screenSizePanel, new GridBagConstraints(
         0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));

      // Weighty 1.0 with BOTH fill makes the names panel take all extra vertical space when the
      // dialog is resized.
      dialogPanel.add(screenNamesPanel, new GridBagConstraints(
         0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
         GridBagConstraints.BOTH, new Insets(6, 0, 0, 0), 0, 0));

      screenNamesPanel.add(numberOfScreens, new GridBagConstraints(
         0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
         GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      screenNamesPanel.add(numberOfScreensText, new GridBagConstraints(
         1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));

      screenNameTable.createDefaultColumnsFromModel();
      screenNameTable.setModel(tableModel);
      screenNameTable.setIntercellSpacing(new Dimension(0, 1));
      screenNameTable.setShowHorizontalLines(false);
      screenNameTable.setShowVerticalLines(false);
      // The vertical scrollbar is always shown and the horizontal one never, since the last column
      // absorbs the width.
      scrollPane = new JScrollPane(screenNameTable,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      
      // On the Aqua look and feel the scroll pane drops its background and gains a 2-pixel empty
      // margin around its existing border.
      if (UIManager.getLookAndFeel().getID().equals("Aqua"))
      {
         scrollPane.setBackground(null);
         scrollPane.setBorder(BorderFactory.createCompoundBorder(
         	BorderFactory.createEmptyBorder(2, 2, 2, 2), scrollPane.getBorder()));
      }
      
      // sets the viewport background color so that empty space
      // in the panel looks the same as the table
      scrollPane.getViewport().setBackground(screenNameTable.getBackground());
      // Handles presses and clicks in the viewport area below the last row.
      scrollPane.getViewport().addMouseListener(
         new ScreenNameViewportMouseListener(this));
      screenNameTable.setPreferredScrollableViewportSize(new Dimension(100, 150));
      screenNamesPanel.add(scrollPane,
         new GridBagConstraints(
            0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(6, 0, 0, 0), 0, 0));

      okButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            okProcessing();
         }
      });

      // Apply creates the screens but leaves the dialog open, and does nothing unless the sizes
      // validate.
      applyButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            if (screenSizePanel.validateSizes())
            {
               createScreens();
            }
         }
      });

      cancelButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            cancelDialog();
         }
      });

      // The number column is fixed at 50 pixels, and AUTO_RESIZE_LAST_COLUMN gives the remaining
      // width to the name column.
      screenNameTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
      TableColumn col = screenNameTable.getColumnModel().getColumn(NUMBER_COLUMN);
      col.setMinWidth(50);
      col.setPreferredWidth(50);
      col.setMaxWidth(50);
      // A fixed column order keeps the view indexes equal to NUMBER_COLUMN and NAME_COLUMN.
      screenNameTable.getTableHeader().setReorderingAllowed(false);
      screenNameTable.getTableHeader().setResizingAllowed(false);

      setHaveChanges(true);

      ActionListener buttonListener = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            setHaveChanges(true);
         }
      };

      // Any change of the relation selection counts as an unapplied change.
      creationLocation.addActionListener(buttonListener);
      addMouseListener(clickAdapter);

      numberOfScreensText.addMouseListener(new ScreenCountMouseListener(this));
      screenNameTable.addMouseListener(new ScreenNameTableMouseListener(this));

      // On focus gain the count field disables itself if the size is invalid; on focus loss it
      // commits the count. It detaches itself meanwhile so focus moves caused by the error message
      // from processScreenCount do not re-enter it.
      numberOfScreensText.addFocusListener(new FocusListener()
      {
         public void focusGained(FocusEvent e)
         {
            numberOfScreensText.removeFocusListener(this);
            if (!screenSizePanel.isSizeValid())
            {
               numberOfScreensText.setEnabled(false);
            }
            numberOfScreensText.addFocusListener(this);
         }

         public void focusLost(FocusEvent e)
         {
            numberOfScreensText.removeFocusListener(this);
            processScreenCount();
            numberOfScreensText.addFocusListener(this);
         }
      });

      screenSizePanel.addFocusListener(sizeFocusListener);
      
      setContent(dialogPanel);
      addActionButton(okButton, true);
      addCancelButton(cancelButton);
   }



   /**
    * Set whether there are changes that have not been applied.
    */
   final void setHaveChanges(boolean changes)
   {
      haveChanges = changes;

      // The Runnable reads haveChanges and the size validity when it runs, so the last call made
      // before it runs decides the result; Apply and the count field share one condition.
      Debug.swingInvokeLater(new Runnable()
      {
         public void run()
         {
            applyButton.setEnabled(haveChanges
               && screenSizePanel.isSizeValid());

            numberOfScreensText.setEnabled(haveChanges
               && screenSizePanel.isSizeValid());
         }
      });
   }



   /**
    * OK with pending changes or a rejected count asks the user whether to cancel when the size or
    * count is invalid. With No, createScreens sees the same invalid state and returns false, so
    * the dialog stays open, as it also does when creation fails. With nothing pending, OK just
    * closes the dialog.
    */
   private void okProcessing()
   {
      if (haveChanges || !validScreenCount)
      {
         if (!screenSizePanel.isSizeValid() || !validScreenCount)
         {
            int answer = ModalDialog.showConfirmDialog(this,
               i18n.getString("NewScreenDialog.cannotDoOk"),
               i18n.getString("NewScreenDialog.cannotDoOkTitle"),
               JOptionPane.YES_NO_OPTION,
               JOptionPane.ERROR_MESSAGE);
            if (answer == JOptionPane.YES_OPTION)
            {
               // A yes answer restores the saved settings and hides the dialog.
               cancelDialog();
               return;
            }
         }
         if (!createScreens())
         {
            return; // errors during create, don't close window
         }
      }
      exitDialog();
   }



   /**
    * Restores the settings both panels saved when the dialog was shown, then hides it.
    */
   private void cancelDialog()
   {
      screenSizePanel.restoreSettings();
      creationLocation.restoreSettings();

      exitDialog();
   }



   /**
    * Called when one of the properties of the screen size panel changes.
    */
   public void onScreenSizePanelChange()
   {
      setHaveChanges(true);
   }



   /**
    * Commits the count text. For example, "5" builds five rows and sets validScreenCount, while
    * "0", "21" or "abc" leave it false and show an error naming 21. With an invalid size, the
    * method only disables the count field.
    */
   final void processScreenCount()
   {
      if (!screenSizePanel.isSizeValid())
      {
         numberOfScreensText.setEnabled(false);
         return;
      }

      if (screenNameTable.isEditing())
      {
         // Stopping the editor stores a pending typed name into screenNames before createRows
         // copies the array.
         TableCellEditor cellEditor = screenNameTable.getCellEditor();
         cellEditor.stopCellEditing();
      }

      setHaveChanges(true);

      // Unchanged text is not reparsed, so a rejected value shows its error only once until the
      // text changes.
      if (numberOfScreensText.getText().equals(lastScreenCountText))
      {
         return;
      }

      validScreenCount = false;
      lastScreenCountText = numberOfScreensText.getText();

      try
      {
         screenCount = Integer.parseInt(numberOfScreensText.getText());
         // Accepts 1 through 20 only.
         if ((screenCount > 0) && (screenCount < 21))
         {
            createRows(screenCount);
            validScreenCount = true;
            return;
         }
      }
      catch (NumberFormatException ex)
      {
      }

      // Reached for out-of-range or unparsable text. Clearing haveChanges disables Apply and the
      // count field until a click on the field sets it again.
      setHaveChanges(false);

      ModalDialog.showMessageDialog(this,
         i18n.getString("NewScreenDialog.badNumber", new Integer(21)),
         i18n.getString("NewScreenDialog.errorTitle"),
         JOptionPane.ERROR_MESSAGE);
   }



   /**
    * Creates screenCount screens under every parent that determinePastedParents derives from
    * screenParents and the chosen relation, naming them from screenNames in order. Returns false
    * silently when the size or count is invalid, and false after a message if any creation throws.
    */
   private boolean createScreens()
   {
      String screenName = "";
      boolean success = true;

      lastScreenCountText = "";   // force a check when OK or Apply clicked

      if (screenSizePanel.isSizeValid() && validScreenCount)
      {
         // Reparses because lastScreenCountText was just cleared; a rejected text here makes
         // success false on the next steps.
         processScreenCount();

         int buttonSelected = creationLocation.getSelectedRelation();
         LinkedList parents = ActionUtilities.determinePastedParents(
            screenParents, context, buttonSelected);
         Iterator iter = parents.iterator();

         success = validScreenCount && screenSizePanel.validateSizes();
         if (success)
         {
            while (iter.hasNext())
            {
               ScreenPasteEntry entry = (ScreenPasteEntry)iter.next();
               ScreenModel parentScreen = entry.screen;

               try
               {
                  // entry.index++ advances the insertion index so the screens under one parent
                  // keep the table's order; a parent whose canCreate is false is skipped for every
                  // name.
                  for (int i = 0; i < screenCount; i ++)
                  {
                     if (parentScreen.canCreate())
                     {
                        screenName = screenNames[i];
                        Dimension screenSize = screenSizePanel.getSize(
                           WhiteboardContext.DEFAULT_SIZE);
                        ActionUtilities.createScreen(screenNames[i], context,
                           screenSize, parentScreen, entry.index++, false);
                     }
                  }
               }
               catch (Exception ex)
               {
                  // An exception abandons the remaining screens for this parent, reports the name
                  // being created, and the loop continues with the next parent.
                  ModalDialog.showMessageDialog(this,
                     i18n.getString("NewScreenDialog.addError", screenName,
                     ex.getMessage()),
                     i18n.getString("NewScreenDialog.addErrorTitle"),
                     JOptionPane.ERROR_MESSAGE);
                  success = false;
               }
            }
         }
         // Only a fully successful run clears haveChanges.
         if (success)
         {
            setHaveChanges(false);
         }
         return success;
      }

      return false;
   }



   /**
    * Remembers the chosen relation as the next default, then hides through setVisible(false).
    */
   void exitDialog()
   {
      defaultButtonSelection = creationLocation.getSelectedRelation();
      setVisible(false);
   }


   /**
    * Uses the controller's current screen as the only parent.
    */
   public void setVisible(boolean visible)
   {
      setVisible(visible, new ScreenModel[]{context.getController().getScreen()});
   }


   /**
    * Shows or hides the dialog; when shown, new screens are created
    * relative to the given parent screens.
    */
   public void setVisible(boolean visible, ScreenModel[] screenParents)
   {
      WBUtils.validateSwing();

      boolean canModify = false;

      // Every show and hide resets the count to one valid screen and forces the next commit to
      // reparse.
      screenCount = 1;
      validScreenCount = true;
      lastScreenCountText = "";   // force a check when OK or Apply clicked

      if (visible)
      {
         this.screenParents = screenParents;

         numberOfScreensText.setText(Integer.toString(screenCount));
         createRows(screenCount);
         setHaveChanges(true);

         // enable becomes true if any parent is not a ScreenRoot, and canModify if any parent
         // allows creation; the size, count and name controls follow canModify.
         boolean enable = false;
         for (int i = 0; i < screenParents.length; i++)
         {
            if (!(screenParents[i] instanceof ScreenRoot))
            {
               enable = true;
            }
            if (screenParents[i].canCreate())
            {
               canModify = true;
            }
         }

         screenSizePanel.setEnabled(canModify);
         numberOfScreensText.setEnabled(canModify);
         screenNameTable.setEnabled(canModify);

         creationLocation.enableButtons((enable && canModify), 7);

         // With only root parents, a fixed selection replaces the remembered default.
         if (enable)
         {
            creationLocation.setButtonSelected(defaultButtonSelection);
         }
         else
         {
            creationLocation.setButtonSelected(8);
         }
      }

      // this little hack grabs the first cell in the table as it is
      // a much less surprising place for the only editable column to be
      // when a dialog box first appears. The editLock boolean prevents the
      // resulting editingStopped() from squaking about an empty name.

      else
      {
         // Emptying the names makes the next show generate fresh names, because createRows keeps
         // existing entries and returns early when the length is unchanged.
         screenNames = new String[0];
      }

      editLock = true;
      screenNameTable.editCellAt(0, NAME_COLUMN);
      editLock = false;

      // Snapshot of both panels, restored by cancelDialog.
      screenSizePanel.saveSettings();
      creationLocation.saveSettings();

      super.setVisible(visible);
   }



   /**
    * Resizes screenNames, keeping the overlapping prefix and generating names for added rows. For
    * example, going from 2 to 5 copies rows 0-1, names rows 2-4 and fires an insert for 2..4;
    * going from 5 to 3 keeps rows 0-2 and fires a delete for 3..4.
    */
   void createRows(int screenCount)
   {
      int oldLength = screenNames.length;
      if (screenCount == oldLength)
      {
         return;
      }

      int newIndex = 0;
      String[] names = new String[screenCount];

      for (newIndex = 0; (newIndex < oldLength) && (newIndex < screenCount);
         newIndex ++)
      {
         names[newIndex] = screenNames[newIndex];
      }

      if (screenCount > oldLength)
      {
         for ( ; newIndex < screenCount; newIndex ++)
         {
            // The single parent supplies new names; with several parents nextScreenName gets null.
            if (screenParents.length == 1)
            {
               names[newIndex] = ActionUtilities.nextScreenName(screenParents[0]);
            }
            else
            {
               names[newIndex] = ActionUtilities.nextScreenName(null);
            }
         }
      }

      screenNames = names;

      if (screenCount > oldLength)
      {
         tableModel.fireTableRowsInserted(oldLength, screenCount - 1);
      }
      else
      {
         tableModel.fireTableRowsDeleted(screenCount, oldLength - 1);
      }

   }



   /**
    * Model for the JTable object within this dialog.
    */
   static class ScreenNameTableModel
      extends AbstractTableModel
   {
      /**
       * Reads and writes the dialog's screenNames array directly, so table edits change the names
       * createScreens uses.
       */
      private final NewScreenDialog dialog;
      
      /**
       * Initialize this instance.
       */
      ScreenNameTableModel(NewScreenDialog dialog)
      {
         super();
         this.dialog = dialog;
      }

      /**
       * The row count follows screenNames, so createRows must fire row events after replacing the
       * array.
       */
      public int getRowCount()
      {
         return dialog.screenNames.length;
      }

      public int getColumnCount()
      {
         return TOTAL_COLUMNS;
      }

      /**
       * The number column shows the 1-based row. An index outside screenNames throws, and the
       * exception is caught and yields null.
       */
      public Object getValueAt(int row, int column)
      {
         try
         {
            switch (column)
            {
               case NUMBER_COLUMN:
                  return new Integer(row + 1);

               case NAME_COLUMN:
                  return dialog.screenNames[row];

               default:
                  return null;
            }
         }
         catch (Exception ex)
         {
            return null;
         }
      }

      /**
       * Only non-empty String names are stored. An empty name shows a message unless editLock is
       * set, and rows outside the array are ignored.
       */
      public void setValueAt(Object value, int row, int column)
      {
         if (column == NAME_COLUMN && value instanceof String)
         {
            if (((String)value).length() <= 0)
            {
               if (!dialog.editLock)
               {
                  ModalDialog.showMessageDialog(
                     dialog.dialogPanel,
                     i18n.getString("NewScreenDialog.emptyName"),
                     i18n.getString("NewScreenDialog.emptyNameTitle"),
                     JOptionPane.ERROR_MESSAGE);
                  Thread.currentThread().dumpStack();
               }
               return;
            }

            if ((row < 0) || (row >= dialog.screenNames.length))
            {
               return;
            }
            dialog.screenNames[row] = (String)value;
         }
      }

      public String getColumnName(int column)
      {
         switch (column)
         {
            case NUMBER_COLUMN:
               return dialog.numberColumnHeaderText;

            case NAME_COLUMN:
               return dialog.nameColumnHeaderText;

            default:
               return "unknown" ;
         }
      }

      /**
       * Each column class is looked up once by name and cached in the static fields below.
       */
      public Class getColumnClass(int column)
      {
         switch (column)
         {
            case NUMBER_COLUMN:
               return (integerClass == null) ?
                  (integerClass = classForName("java.lang.Integer")) :
                  integerClass;

            case NAME_COLUMN:
               return (stringClass == null) ?
                  (stringClass = classForName("java.lang.String")) :
                  stringClass;

            default:
               return (objectClass == null) ?
                  (objectClass= classForName("java.lang.Object")) :
                  objectClass;
         }
      }

      public boolean isCellEditable(int row, int column)
      {
         return column == NAME_COLUMN;
      }
   }



   /*
    * Java version compatibility support for referencing.class-related items.
    */
   static Class integerClass;
   /**
    * Lazily filled caches for getColumnClass, shared by all dialogs.
    */
   static Class objectClass;
   static Class stringClass;



   /**
    * Turns the checked ClassNotFoundException into a NoClassDefFoundError.
    */
   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
