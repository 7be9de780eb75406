package com.dormelio.gui;

import com.dormelio.util.I18n;
import java.util.Collection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This abstract class implements a <code>CList</code> embedded within a panel
 * including buttons for manipulation of the list entries.
 */
public abstract class KeyManagerPanel extends JPanel
{
    /**
     * The internationalization support for this component.
     */
    protected I18n i18n = new I18n(this);

    /**
     * The list of key specifications.
     */
    protected JList list = new CList();

    /**
     * The button to add new entries.
     */
    protected JButton addBtn = new JButton(i18n.getString("KeyManagerPanel.addBtn"));

    /**
     * The button to remove selected entries.
     */
    protected JButton delBtn = new JButton(i18n.getString("KeyManagerPanel.delBtn"));

    /**
     * The button to edit selected entries.
     */
    protected JButton editBtn = new JButton(i18n.getString("KeyManagerPanel.editBtn"));

    /**
     * Create a blank key manager panel.
     */
    public KeyManagerPanel()
    {
        // The 6-pixel vertical gap separates the scrolling list from the button row below it.
        super(new BorderLayout(0, 6));
        // Field initializers have already run here, so the list, the buttons and i18n exist before
        // they are wired up.
        initComponents();
    }


    /**
     * Create a key manager panel initialized with a list of items.
     *
     * @param data the items to display in the list panel
     */
    public KeyManagerPanel(Vector data)
    {
        // Chaining to the blank constructor builds all child components before any data is
        // installed.
        this();
        setListData(data);
    }

    /**
     * Create a key manager panel initialized with a collection of items.
     *
     * @param data the items to display in the list panel
     */
    public KeyManagerPanel(Collection data)
    {
        this();
        setListData(data);
    }

    /**
     * Create a key manager panel initialized with an array of items.
     *
     * @param data the items to display in the list panel
     */
    public KeyManagerPanel(Object[] data)
    {
        this();
        setListData(data);
    }

    /**
     * Return the component acting as the primary component of interest.
     *
     * @return the child or delegate that has the primary function of the panel
     */
    public Component getPrimaryComponent()
    {
        return list;
    }

    /**
     * Return the current selection.
     */
    public Object getSelectedValue()
    {
        return list.getSelectedValue();
    }

    /**
     * Return the all-important selected index.
     */
    public int getSelectedIndex()
    {
        return list.getSelectedIndex();
    }

    /**
     * Force the list selection.
     *
     * @param which the desired list index
     */
    public void setSelectedIndex(int which)
    {
        list.setSelectedIndex(which);
    }

    /**
     * Force the list selection with a specific value.
     *
     * @param item the desired list value
     */
    public void setSelectedValue(Object item)
    {
        list.setSelectedValue(item, true);
    }

    /**
     * Set the cell renderer for the list.  Support for this method in derived
     * classes is largely a convenience, as long as those classes use the
     * <code>list</code> field itself.
     *
     * @param   cr the list cell renderer component
     */
    public void setCellRenderer(ListCellRenderer cr)
    {
        list.setCellRenderer(cr);
    }

    /**
     * Set the items in the list.
     *
     * @param data the items to display in the list panel
     */
    public void setListData(Vector data)
    {
        list.setListData(data);
    }

    /**
     * Set the items in the list.
     *
     * @param data the items to display in the list panel
     */
    public void setListData(Object[] data)
    {
        list.setListData(data);
    }

    /**
     * Set the items in the list.
     *
     * @param data the items to display in the list panel
     */
    public void setListData(Collection data)
    {
        // The list gets a snapshot array, so later changes to the collection do not show in the
        // list. A null collection throws here.
        list.setListData(data.toArray());
    }

    /**
     * Method to add an entry to the list.  The call of this method is
     * triggered by the Add button.  When overriding, the method should
     * return <code>true</code> if an item was added, <code>false</code> if
     * not.
     *
     * @return <code>true</code> if an item was added, <code>false</code> if not
     */
    protected abstract boolean addNewEntry();

    /**
     * Method to remove an entry from the list.  The call of this method is
     * triggered by the Remove button, after the list selection has been
     * cleared.
     * @param which The index of the entry to remove.
     * @param item The object to remove.
     */
    protected abstract void removeEntry(int which, Object item);

    /**
     * Method to edit an entry of the list.  The call of this method is
     * triggered by the Edit button, a double click or the space key.
     *
     * @param item The object that is to be edited.
     */
    protected abstract void editEntry(Object item);

    /**
     * Initialize the child components.
     */
    private void initComponents()
    {
        // Initialize the components of the panel.
        list.setVisibleRowCount(14);
        // With single selection, the selected index and value always name the same one entry
        // passed to edit and remove.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent ev)
            {
                // Intermediate events during a drag are skipped, so the buttons change state only
                // once the selection settles.
                if (ev.getValueIsAdjusting())
                    return;

                boolean emptySelect = list.isSelectionEmpty();

                // This listener is the only place that enables Remove and Edit. Their initial
                // disabled state is set further below.
                delBtn.setEnabled(!emptySelect);
                editBtn.setEnabled(!emptySelect);
            }
        });

        // One listener serves the Edit button, double-click and the space key, so all three behave
        // alike. The mouse path passes a null event, so the listener must not read its argument.
        // Nothing happens when no entry is selected.
        final ActionListener editAction = new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
                Object item = list.getSelectedValue();

                if (item != null)
                {
                    editEntry(item);
                    // Repainting after the edit shows entries changed in place, since no model
                    // event is fired for them.
                    list.repaint(); // faking cell modifier
                }
            }
        };

        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent ev)
            {
                // Only an exact double-click edits. A third click in the same burst does not start
                // a second edit.
                if (ev.getClickCount() == 2)
                    editAction.actionPerformed(null);
            }
        });
        // The space key edits only while the list itself has keyboard focus.
        list
            .registerKeyboardAction(editAction, KeyStroke.getKeyStroke(
                KeyEvent.VK_SPACE, 0), JComponent.WHEN_FOCUSED);

        editBtn.setToolTipText(i18n.getString("KeyManagerPanel.editBtnTip"));
        editBtn.addActionListener(editAction);

        addBtn.setToolTipText(i18n.getString("KeyManagerPanel.addBtnTip"));
        addBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
                // The result of addNewEntry is ignored, and the list is repainted either way.
                addNewEntry();
                list.repaint(); // faking cell modifier
            }
        });

        delBtn.setToolTipText(i18n.getString("KeyManagerPanel.delBtnTip"));
        delBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
                int which = list.getSelectedIndex();

                // This range check keeps a stale selection index outside the current model from
                // reaching removeEntry.
                if (which >= 0 && which < list.getModel().getSize())
                {
                    Object item = list.getSelectedValue();

                    if (item == null)
                        return;

                    // Safe delete first.
                    list.clearSelection();
                    // The index and value are captured before the selection is cleared. Clearing
                    // first also lets the selection listener disable Edit and Remove before the
                    // entry goes away.
                    removeEntry(which, item);
                    list.repaint(); // faking cell modifier
                }
            }
        });

        // Place the list inside of a scroll pane.
        JScrollPane scroller = new JScrollPane(list,
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Under the Aqua look and feel, the scroller drops its own background and gains a 2-pixel
        // margin around its existing border.
        if (UIManager.getLookAndFeel().getID().equals("Aqua"))
        {
            scroller.setBackground(null);
            scroller.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createEmptyBorder(2, 2, 2, 2), scroller.getBorder()));
        }

        // Disable right away.
        delBtn.setEnabled(false);
        editBtn.setEnabled(false);

        // And lay out a button panel.
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        // The buttons run Add, Edit, Remove from the left, with 6-pixel struts between them.
        buttons.add(addBtn);
        buttons.add(Box.createHorizontalStrut(6));

        buttons.add(editBtn);
        buttons.add(Box.createHorizontalStrut(6));

        buttons.add(delBtn);

        // Build this panel.
        add(scroller, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }
}
