/*
 * Shows the hot keys held by a HotKeyMgr in a three-column table of description, key sequence and
 * a validity icon, and lets the user give the selected row a new key. The manager serves as both
 * the table model and the key store. The table listens to it, so the row events fired by changeKey
 * repaint the table, and dispose must unregister that listener. Double-click, Space and the Change
 * button all lead to changeBtn_actionPerformed, which captures a key through HotKeyPane, applies
 * it, and reverts it if the user rejects a conflicting choice.
 */
package com.dormelio.gui;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A simple dialog that allows users managed global hot-keys.
 */
public class HotKeyDialog extends EasyDialog {
    //-----------------------------------------------------------------------
    // Implementation data

    I18n i18n = new I18n(this);
    JButton changeBtn = new JButton();
    JButton closeBtn = new JButton();
    ImageIcon okIcon = i18n.getIcon("HotKeyDialog.okIcon");
    ImageIcon failIcon = i18n.getIcon("HotKeyDialog.failIcon");

    /**
     * Turns the Boolean validity values of column 2 into icons; its two mappings are added at the
     * start of jbInit.
     */
    EnumCellRenderer validRenderer = new EnumCellRenderer();
    JScrollPane keyScroller;
    JTable keyTable;
    HotKeyMgr hotKeyMgr;
    TableColumnModel columnModel;
    JTableHeader header;

    //-----------------------------------------------------------------------
    // Constructor and initialization

    /**
     * Constructs a dialog displaying the specified hot-key manager.
     */
    HotKeyDialog (Frame frame, String title, HotKeyMgr mgr)
    {
        super (frame, title);
        setResizable(true);

        hotKeyMgr = mgr;
        try {
            jbInit();
            pack();
        } catch (Exception ex) {
            Debug.exception(this, "HotKeyDialog", ex, true);
        }
    }

    /**
     * Constructs an unparented, untitled dialog using a new hot-key
     * manager.
     */
    public HotKeyDialog()
    {
        this(null, "", new HotKeyMgr());
    }

    //-----------------------------------------------------------------------
    // Implementation

    void jbInit() throws Exception
    {
        columnModel = new DefaultTableColumnModel();

        // HotKeyMgr.getValueAt returns only Boolean.TRUE, Boolean.FALSE or null for column 2, so
        // these two mappings cover every non-null value.
        validRenderer.addMapping(Boolean.TRUE, okIcon);
        validRenderer.addMapping(Boolean.FALSE, failIcon);
        TableColumn column = new TableColumn(0);
        column.setResizable(true);
        columnModel.addColumn(column);
        column.setHeaderValue(hotKeyMgr.getColumnName(0));

        // Model column 1 holds the key-sequence text, kept between 50 and 150 pixels wide; column
        // 0 takes whatever width is left.
        column = new TableColumn(1, 100);
        column.setResizable(true);
        column.setMinWidth(50);
        column.setMaxWidth(150);
        column.setPreferredWidth(100);
        columnModel.addColumn(column);
        column.setHeaderValue(hotKeyMgr.getColumnName(1));

        // No editor is given because HotKeyMgr.isCellEditable always returns false; the min and
        // max of 40 pin the icon column to 40 pixels.
        column = new TableColumn(2, 32, validRenderer, null);
        column.setResizable(false);
        column.setMinWidth(40);
        column.setMaxWidth(40);
        columnModel.addColumn(column);
        column.setHeaderValue(hotKeyMgr.getColumnName(2));

        header = new JTableHeader(columnModel);
        header.resizeAndRepaint();

        keyTable = new CTable(hotKeyMgr,columnModel);
        keyTable.setTableHeader(header);
        // The columns are built by hand, so auto-creation is turned off to keep a model change
        // from replacing them and dropping the custom widths and renderer.
        keyTable.setAutoCreateColumnsFromModel(false);
        keyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        keyTable.setColumnSelectionAllowed(false);
        keyTable.setCellSelectionEnabled(false);
        keyTable.setRowSelectionAllowed(true);
        keyTable.setShowGrid(false);
        keyTable.setIntercellSpacing(new Dimension(0,1));
        // The manager fires events from register, cleanup and changeKey; this registration is
        // undone in dispose.
        hotKeyMgr.addTableModelListener(keyTable);

        keyScroller = new JScrollPane(keyTable,
                                          JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        keyScroller.getViewport().setBackground(keyTable.getBackground());
        // A press on the empty viewport below the rows clears the selection, which through the
        // selection listener also disables Change.
        keyScroller.getViewport().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent ev)
            {
                keyTable.clearSelection();
                keyTable.requestFocus();
            }
        });

        // The height grows with the row count: 3 rows give 88 + (3+1)*16 = 152 pixels, at a width
        // of 440.
        keyScroller.setPreferredSize(new Dimension(440, 88 + (hotKeyMgr.getRowCount()+1) * 16));

        keyTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent ev)
            {
                // The first click of a double-click has already selected the row, so the handler
                // finds a selected index.
                if (ev.getClickCount() == 2) {
                    changeBtn_actionPerformed(null);
                }
            }
        });
        keyTable.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                changeBtn_actionPerformed(null);
            }
        },
        "SPACE",
        KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, false),
        JComponent.WHEN_FOCUSED);
        // Escape goes through closeBtn.doClick so that it takes the same listener path as pressing
        // Close.
        keyTable.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                closeBtn.doClick();
            }
        },
        "ESCAPE",
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
        JComponent.WHEN_FOCUSED);

        keyTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){

            public void valueChanged(ListSelectionEvent e)
            {
                changeBtn.setEnabled(keyTable.getSelectedRowCount() > 0);
            }
        });

        closeBtn.setText(i18n.getString("HotKeyDialog.closeBtn"));
        closeBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeBtn_actionPerformed(e);
            }
        });
        changeBtn.setEnabled(false);
        changeBtn.setText(i18n.getString("HotKeyDialog.changeBtn"));
        changeBtn.setToolTipText(i18n.getString("HotKeyDialog.changeBtnTip"));
        changeBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeBtn_actionPerformed(e);
            }
        });

        keyScroller.getViewport().setView(keyTable);
        // Under the Aqua look and feel the scroller's background is cleared and its border gets 2
        // extra pixels of padding on each side.
        if (UIManager.getLookAndFeel().getID().equals("Aqua")) {
            keyScroller.setBackground(null);
            keyScroller.setBorder(BorderFactory.
                                  createCompoundBorder(BorderFactory.
                                                       createEmptyBorder(2,2,2,2),
                                                       keyScroller.getBorder()));
        }

        // Build the dialog

        MultilineLabel exposition = new MultilineLabel(i18n.getString("HotKeyDialog.expositoryText"));
        JPanel p = new JPanel(new BorderLayout(0,6));
        p.add(exposition, BorderLayout.NORTH);
        p.add(keyScroller, BorderLayout.CENTER);

        setContent(p);
        addCancelButton(closeBtn);
        addPassiveComponent(changeBtn);

        setInitialFocus(keyTable);
    }

    /**
     * Cleans up references this dialog holds that could lead to memory leaks.
     */
    public void dispose ()
    {
        // Without this, a long-lived manager would keep a reference to this table and go on
        // sending it events after the dialog closes.
        hotKeyMgr.removeTableModelListener(keyTable);
        super.dispose();
    }

    /**
     * Handler for the Close button.
     */
    void closeBtn_actionPerformed (ActionEvent e)
    {
        // Only hides the dialog; showHotKeyDialog disposes of it once show returns.
        setVisible(false);
    }

    /**
     * Handler for the Change hot-key button.
     */
    void changeBtn_actionPerformed (ActionEvent e)
    {
        int idx = keyTable.getSelectedRow();
        if (idx == -1) {
            return;
        }

        // The current key and modifiers are kept both to seed the capture pane and to restore them
        // if the user declines a conflicting key.
        int prevKey = hotKeyMgr.getKeyCode(idx);
        int prevMod = hotKeyMgr.getModifiers(idx);

        long hk = -1;
        // The row's key is disabled while the capture pane is open so it cannot fire its action
        // mid-entry; the finally block restores the old enabled state even if getHotKey throws.
        boolean wasEnabled = hotKeyMgr.setEnabled(idx, false);
        try {
            hk = HotKeyPane.getHotKey(this,
                                      i18n.getString("HotKeyDialog.editTitle"),
                                      prevKey, prevMod);
        } finally {
            hotKeyMgr.setEnabled(idx, wasEnabled);
        }

        // A negative result from getHotKey means the user cancelled, so nothing is changed.
        if (hk < 0) {
            return;
        }

        // The key code sits in the low 32 bits and the modifiers in the high 32 bits: hk =
        // 0x0000000200000041 gives newKey 0x41 and newMod 2.
        int newKey = (int)(hk & 0xFFFFFFFFL);
        int newMod = (int)(hk >> 32);
        // changeKey returns false when the key cannot be allocated, but it still records the new
        // key in the property store and the table. The user is then asked whether to keep it
        // anyway.
        if (!hotKeyMgr.changeKey(idx, newKey, newMod)) {
            int answer =
                ModalDialog.
                showConfirmDialog(this,
                                  i18n.getString("HotKeyDialog.useAnyway",
                                                 hotKeyMgr.getKeyDesc(idx)),
                                  i18n.getString("HotKeyDialog.useAnywayTitle"),
                                  JOptionPane.YES_NO_OPTION,
                                  JOptionPane.QUESTION_MESSAGE);
            // Any answer but Yes calls changeKey again with the saved values, which also rewrites
            // the stored property back to the old key.
            if (answer != JOptionPane.YES_OPTION) {
                hotKeyMgr.changeKey(idx, prevKey, prevMod);
            }
        }
    }

    //-----------------------------------------------------------------------
    // Public API

    /**
     * Displays the hot-key dialog, blocking until the dialog is dismissed.
     */
    public static void showHotKeyDialog(Frame parent, String title,
                                        HotKeyMgr mgr)
    {
        HotKeyDialog dlg = new HotKeyDialog(parent, title, mgr);
        // show blocks until the dialog is hidden; dispose then runs and unregisters the table from
        // the manager.
        dlg.show();
        dlg.dispose();
    }

}
