package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.dataModel.ACLChangeListener;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.ui.ScreenSizePanel;
import com.dormelio.groupware.whiteboard.module.ui.ScreenSizePanelListener;
import com.dormelio.gui.CTable;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

/**
 * Shows the size and names of the screens last passed to populateScreens. It forwards size and
 * name edits to the listener and re-checks edit rights whenever a watched screen's ACL changes.
 */
public class ScreenPropertiesPanel extends JPanel
      implements ACLChangeListener, ScreenSizePanelListener
{
   I18n i18n = new I18n(this);

   ScreenSizePanel screenSizePanel;
   JPanel centerPanel = new JPanel(new BorderLayout());;
   TitledBorder centerBorder;
   /**
    * Starts as an empty array so the table model reports zero rows until populateScreens runs.
    */
   String[] screenNames = new String[0];
   /**
    * Stays null until populateScreens runs. With zero rows, the table never asks isCellEditable to
    * index it.
    */
   ScreenModel[] screens = null;
   Dimension[] screenSizes;

   String numberColumnHeaderText;
   String nameColumnHeaderText;

   int screenWidth;
   int screenHeight;
   boolean sizeAcquired = false;
   boolean commonWidth = true;
   boolean commonHeight = true;

   JTable screenNameTable = new CTable();;
   ScreenNameTableModel tableModel = new ScreenNameTableModel(this);
   JScrollPane scrollPane;

   ScreenPropertiesPanelListener listener;
   WhiteboardContext context;

   final static int NUMBER_COLUMN = 0;
   final static int NUMBER_COLUMN_WIDTH = 50;
   final static int NAME_COLUMN = 1;
   final static int TOTAL_COLUMNS = 2;


// ========================================================================
// ScreenPropertiesPanel
   /**
   * This panel allows for the editing of a set of properties of one or
   * a set of screens.
   */
   public ScreenPropertiesPanel(WhiteboardContext context,
      ScreenPropertiesPanelListener listener)
   {
      super();
      this.context = context;
      this.listener = listener;
      setLayout(new BorderLayout (0, 6));

      screenSizePanel = new ScreenSizePanel(context, this);

      // center panel
      centerBorder = new TitledBorder(i18n.getString(
         "ScreenPropertiesPanel.namePanelTitle"));
      centerPanel.setBorder(BorderFactory.createCompoundBorder(
         centerBorder, BorderFactory.createEmptyBorder(0,10,10,10)));
      numberColumnHeaderText = i18n.getString(
         "ScreenPropertiesPanel.numberColumHeaderText");
      nameColumnHeaderText = i18n.getString(
         "ScreenPropertiesPanel.nameColumnHeaderText");

      scrollPane = new JScrollPane(screenNameTable,
         JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
         JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      if (UIManager.getLookAndFeel().getID().equals("Aqua")) {
         // Correct behavior of JScrollPane in Aqua look and feel
         scrollPane.setBackground(null);
         scrollPane.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(2,2,2,2), scrollPane.getBorder()));
      }
      scrollPane.getViewport().setBackground(screenNameTable.getBackground());
      // If a cell is being edited, a click on the viewport area outside the rows calls editCellAt
      // again on the selected cell, so the click does not end the edit.
      scrollPane.getViewport().addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e)
         {
            if (screenNameTable.isEditing())
               screenNameTable.editCellAt(
                  screenNameTable.getSelectedRow(),
                  screenNameTable.getSelectedColumn());
         }
      });
      centerPanel.add(scrollPane, BorderLayout.CENTER);

      // layout main screens panel.
      add(screenSizePanel, BorderLayout.NORTH);
      add(centerPanel, BorderLayout.CENTER);

      // configure table.
      screenNameTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      screenNameTable.setModel(tableModel);
      // Columns must exist before getColumn(NUMBER_COLUMN) below, so they are built right after
      // the model is set.
      screenNameTable.createDefaultColumnsFromModel();
      screenNameTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
      screenNameTable.setIntercellSpacing(new Dimension(0,1));
      screenNameTable.setShowHorizontalLines(false);
      screenNameTable.setShowVerticalLines(false);
      TableColumn col = screenNameTable.getColumnModel().getColumn(
         NUMBER_COLUMN);
      // Min, preferred and max are all 50 pixels, so the number column never resizes.
      // AUTO_RESIZE_LAST_COLUMN gives any extra width to the name column.
      col.setMinWidth(NUMBER_COLUMN_WIDTH);
      col.setPreferredWidth(NUMBER_COLUMN_WIDTH);
      col.setMaxWidth(NUMBER_COLUMN_WIDTH);
      screenNameTable.getTableHeader().setReorderingAllowed(false);
      screenNameTable.getTableHeader().setResizingAllowed(false);

      // Set double-click to start editing table cell
      screenNameTable.addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent e){
               // A second press within the double-click interval starts editing. A single press
               // only selects.
               if(e.getClickCount() == 2){
                  Point p = e.getPoint();
                  final int row = screenNameTable.rowAtPoint(p);
                  final int column = screenNameTable.columnAtPoint(p);
                  // rowAtPoint and columnAtPoint return -1 for a point outside the rows, such as
                  // the empty viewport area.
                  if (row < 0 || column < 0)
                     return;
                  screenNameTable.editCellAt(row, column, null);
                  // Runs after the current mouse event has been processed. The editor found here
                  // is whatever editCellAt installed, or none if the cell was not editable.
                  SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                           TableCellEditor editor = screenNameTable.getCellEditor();
                           // no editor when the cell is not editable
                           if (editor == null)
                              return;
                           Component cellComponent =
                              editor.getTableCellEditorComponent(screenNameTable,
                                                        screenNameTable.getValueAt(row, column), false, row, column);
                           // Focus goes to the first child of the editor component, or to the
                           // component itself when it has none (a bare text field). The select-all
                           // is deferred one more event pass so that it happens after focus
                           // arrives, and typing then replaces the whole name.
                           if(cellComponent instanceof Container){
                              Container container = (Container)cellComponent;
                              final Component c = container.getComponentCount() == 0 ? container : container.getComponent(0);
                              c.requestFocus();
                              SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                       if (c instanceof JTextField){
                                          ((JTextField) c).selectAll();
                                       }
                                    }
                                 });
                           }
                        }
                     });
               }
            }
         });
   }


// ========================================================================
// populateScreens
   /**
   * This method loops through a set of wb :nodes to acquire screen data.
   * It also gathers information regarding how to format the elements.
   */
   public void populateScreens(TreePath[] paths)
   {
      // remove listeners from any previous array.
      if ( screens != null ) {
         // Detaches from the previous selection so that its screens stop notifying this panel.
         for ( int i = 0; i < screens.length; i++ ) {
            screens[i].removeACLChangeListener(this);
         }
      }

      // Each path must end in a DisplayNode whose whiteboardPeer is a ScreenModel, or the cast
      // fails. Empty paths give zero rows and a disabled panel.
      screens = new ScreenModel[paths.length];
      for ( int i = 0; i < screens.length; i++ ) {
         screens[i] = (ScreenModel) (( DisplayNode )
            (paths[i]).getLastPathComponent()).whiteboardPeer();
         screens[i].addACLChangeListener(this);
      }

      // populate screen data...names, size.
      screenNames = new String[screens.length];
      screenSizes = new Dimension[screens.length];
      for ( int i = 0; i < screens.length; i++ ) {
         screenNames[i] = screens[i].getScreenName();
         screenSizes[i] = screens[i].getScreenSize();
      }
      tableModel.fireTableDataChanged();
      screenSizePanel.populateScreenSize(screenSizes);

      // Make the JScrollPane to be a reasonable size
      int desiredWidth = 250;
      // Sizes the viewport to show the header plus four rows. For example, a 20 pixel header with
      // 16 pixel rows gives 84. The header height is 0 if it has not been laid out yet.
      int desiredHeight =
         screenNameTable.getTableHeader().getHeight() +
         4 * screenNameTable.getRowHeight();
      Dimension tableSize = new Dimension(desiredWidth, desiredHeight);
      screenNameTable.setPreferredScrollableViewportSize(tableSize);

      // customize table column renderer.
      IconRenderer renderer = new IconRenderer(this);
      // Looks columns up by identifier, which defaults to the header text taken from
      // getColumnName. Changing the header strings changes these lookups.
      TableColumn nameColumn = screenNameTable.getColumn(nameColumnHeaderText);
      nameColumn.setCellRenderer(renderer);
      TableColumn numberColumn =
         screenNameTable.getColumn(numberColumnHeaderText);
      numberColumn.setCellRenderer(renderer);

      // determine if current user has proper access.
      evaluateScreensAccess();
   }


// ========================================================================
// isSizeValid
   /**
   * A window begins to host this panel, call this method to ensure the
   * size fields contain valid information.
   */
   public boolean isSizeValid()
   {
      return screenSizePanel.isSizeValid();
   }


// ========================================================================
// evaluateScreensAccess
   /**
   * This method determines the current user's access rights to the
   * screens being viewed. The size panel and the name table are enabled
   * if any of the screens can be modified.
   */
   private void evaluateScreensAccess()
   {
      // any of the screens currently operable.
      boolean canModify = false;
      // The panel is enabled if at least one screen passes canCreate. An empty selection leaves it
      // disabled.
      for ( int i = 0; i < screens.length; i++ ) {
         canModify |= screens[i].canCreate();
      }
      screenSizePanel.setEnabled(canModify);
      screenNameTable.setEnabled(canModify);
   }


// ========================================================================
// setVisible
   /**
   * This method should make the gui in this panel visible
   * to the user or hidden.
   */
   public void setVisible(boolean visible)
   {
      // Listeners are attached only while the panel is shown, so a hidden panel gets no ACL
      // notifications.
      if ( screens != null ) {
         for ( int i = 0; i < screens.length; i++ ) {
            if ( visible ) {
               screens[i].addACLChangeListener(this);
            } else {
               screens[i].removeACLChangeListener(this);
            }
         }
      }
      super.setVisible(visible);
   }


// ========================================================================
// onScreenSizePanelChange
   /**
   * Implements the ScreensSizePanelListener interface.
   * When changes are made to the objects in this panel, forward a
   * change notification to the owner of this panel.
   */
   public void onScreenSizePanelChange()
   {
      listener.onScreenPropertiesPanel();
   }


// ========================================================================
// onACLChange
   /**
   * Implements the ACLChangeListener interface.
   * This method is called when the acl data from the wbModel changes.
   * The screen we're viewing may have moved from locked to unlocked, or
   * from one owner to another.
   */
   public void onACLChange(ACLTerm aclTerm)
   {
      // Any term can change cell editability, and so the name colours, which needs a repaint.
      // Any term can change canCreate, so access is always re-evaluated.
      screenNameTable.repaint();
      evaluateScreensAccess();
   }


// ========================================================================
// widestCellInColumn
   /**
   * Return the widest cell width in the given column.
   */
   private int widestCellInColumn(JTable table, TableColumn column)
   {
      int columnIndex = column.getModelIndex();
      int width = 0;
      int maxWidth = 0;
      TableCellRenderer renderer = null;
      // Returns 0 for an empty table. A row whose renderer is null counts as width 0.
      for ( int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++ ) {
         width = 0;
         renderer = table.getCellRenderer(rowIndex, columnIndex);
         if ( renderer != null ) {
            Component comp = renderer.getTableCellRendererComponent(
                  table,
                  table.getValueAt(rowIndex, columnIndex),
                  false, false,
                  rowIndex,
                  columnIndex);
            width = comp.getPreferredSize().width;
         }
         maxWidth = Math.max(maxWidth, width);
      }
      return maxWidth;
   }



// ========================================================================
// IconRenderer
   /**
   * This class is the cell renderer for the JTable.
   */
   static class IconRenderer extends DefaultTableCellRenderer
   {
      private final ScreenPropertiesPanel owner;

      IconRenderer(ScreenPropertiesPanel owner)
      {
         super();
         this.owner = owner;
      }


      public Component getTableCellRendererComponent (
            JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column )
      {
         super.getTableCellRendererComponent(
               table, value, isSelected, hasFocus, row, column);

         if ( column == NUMBER_COLUMN ) {
            setHorizontalAlignment(CENTER);
         } else {
            setHorizontalAlignment(LEFT);
         }

         // determine if the given cell is editable.
         if ( table.isCellEditable(row, column) ) {
            setForeground(Color.black);
         } else {
            setForeground(Color.blue);
         }
         setText( (value != null) ? value.toString() : "" );
         return this;
      }
   }


// ========================================================================
// updateScreens
   /**
   * Apply the edited screen names and sizes to the screens that may be
   * modified. Returns false if the sizes are not valid.
   */
   public boolean updateScreens()
   {
      Dimension size = null;

      // finish any edit in progress.
      if (screenNameTable.isEditing()) {
         TableCellEditor cellEditor =
               screenNameTable.getCellEditor();
         cellEditor.stopCellEditing();
      }

      // When the sizes are invalid, nothing is applied, names included, and the caller gets false.
      if ( screenSizePanel.validateSizes() ) {
         for ( int i = 0; i < screens.length; i++ ) {
            // Applies the same checks as isCellEditable except isAccessible. Screens without an
            // object ID are skipped.
            if (screens[i].getObjectID() != null &&
                  screens[i].isEditable() &&
                  screens[i].canCreate()) {
               // Only a changed name is written back.
               if ( !screenNames[i].equals(screens[i].getScreenName()) ) {
                  screens[i].setScreenName(screenNames[i]);
               }
               // A null size from the size panel leaves this screen's size unchanged.
               size = screenSizePanel.getSize(screens[i].getScreenSize());
               if ( size != null ) {
                  screens[i].setScreenSize(size);
               }
            }
         }
         return true;
      }
      return false;
   }



// ========================================================================
// ScreenNameTableModel
   /**
   * This is a table model class to store column and cell specific information
   * about a jtable.
   */
   static class ScreenNameTableModel extends AbstractTableModel
   {
      private final ScreenPropertiesPanel owner;

      ScreenNameTableModel(ScreenPropertiesPanel owner)
      {
         super();
         this.owner = owner;
      }

      /**
       * The row count follows screenNames, which populateScreens replaces.
       */
      public int getRowCount() { return owner.screenNames.length; }
      public int getColumnCount() { return TOTAL_COLUMNS; }

      public Object getValueAt(int row, int column)
      {
         // An out-of-range row shows as an empty cell instead of throwing.
         try{
            switch ( column ) {
               case NUMBER_COLUMN:
                  // Screens are numbered from 1 for display.
                  return new Integer(row+1);

               case NAME_COLUMN:
                  return owner.screenNames[row];

               default:
                  return null;
            }
         } catch ( Exception ex ) {
            return null;
         }
      }

      public void setValueAt(Object value, int row, int column)
      {
         if ( column == NAME_COLUMN && value instanceof String ) {
            // reject an empty screen name.
            if ((( String )value).length() <= 0) {
               ModalDialog.showMessageDialog(owner.scrollPane,
                  owner.i18n.getString(
                     "ScreenPropertiesPanel.emptyName"),
                  owner.i18n.getString(
                     "ScreenPropertiesPanel.emptyNameTitle"),
                  JOptionPane.ERROR_MESSAGE);
               return;
            }
            owner.screenNames[row] = ( String ) value;
            // Each accepted edit notifies the listener right away, before updateScreens applies
            // anything.
            owner.listener.onScreenPropertiesPanel();
         }
      }

      public String getColumnName(int column)
      {
         switch ( column ) {
            case NUMBER_COLUMN:
               return owner.numberColumnHeaderText;

            case NAME_COLUMN:
               return owner.nameColumnHeaderText;

            default:
               // Only NUMBER_COLUMN and NAME_COLUMN exist, since the table has TOTAL_COLUMNS = 2.
               return "unknown";
         }
      }

      public Class getColumnClass(int column)
      {
         switch ( column ) {
            case NUMBER_COLUMN:
               return Integer.class;
            case NAME_COLUMN:
               return String.class;

            default:
               return Object.class;
         }
      }

      public boolean isCellEditable(int row, int column)
      {

         // Have to check that we aren't being called before we have been
         // total filled.
         if (column == NAME_COLUMN &&
               owner.screens[row].getObjectID() != null ) {
            return owner.screens[row].isEditable() &&
                  owner.screens[row].isAccessible() &&
                  owner.screens[row].canCreate();
         } else
            return false;
      }
   }

}
