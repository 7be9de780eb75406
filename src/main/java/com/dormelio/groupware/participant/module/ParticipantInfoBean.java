/*
 * Shows a client list's participants and groups in a Swing table whose columns are pluggable
 * ParticipantInfoColumn objects, with optional status components stacked below and a description
 * label above. The constructor builds the GUI and shows the built-in name column; setClient then
 * links the table model to the client list and subscribes to connection and property events.
 * Registered columns are kept in a list and only appear in the table model and column model
 * between a connection ENABLED event and a DISCONNECTED event. Selection and model changes are
 * forwarded to ParticipantSelectionListeners, left clicks go to the clicked column's handler, and
 * popup triggers go to the single context menu listener.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ContextMenuListener;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.ParticipantInfoManager;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.gui.CTable;
import com.dormelio.gui.IconHeaderRenderer;
import com.dormelio.gui.VariableRenderer;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.PropertyStore;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.ArrayList;
import java.util.Iterator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.TooManyListenersException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * User interface component that lists the participants in a table, with
 * pluggable columns and status panes.
 */
public class ParticipantInfoBean extends ApplicationBean implements TableModelListener, PropertyChangeListener,
        ListSelectionListener, ParticipantInfoManager, ConnectionListener
{
    /** Layout manager */
    BorderLayout beanLayout = new BorderLayout(6, 6);

    /** Text pane to display the participant list description */
    JLabel participantsDescription;

    /**
     * Header is created separately and attached to the table in jbInit, where it is also bound to
     * the table's column model.
     */
    JTableHeader tHeader = new JTableHeader();

    /** Participant list table */
    JTable tUsers = new CTable();

    /** Table model that supplies information */
    ParticipantTableModel tModel = new ParticipantTableModel();
    /**
     * Renderer for the name column; it also carries the moderator and "me" descriptions and the
     * profile data source set in start.
     */
    ParticipantInfoTextRenderer tRenderer;
    /**
     * Used for any column whose value class is exactly Object.
     */
    VariableRenderer vRenderer = new VariableRenderer();
    /**
     * Used for any column that supplies a header icon instead of a text description.
     */
    IconHeaderRenderer hRenderer = new IconHeaderRenderer();

    /** Scroll pane for table */
    JScrollPane participantScroller;

    /** The name column is always available */
    NameInfoColumn nameCol = new NameInfoColumn();
    /**
     * Registered columns in display order. The name column is not in this list, so connect and
     * disconnect never show or hide it.
     */
    ArrayList columns = new ArrayList();
    /**
     * Never changed in place: add and remove swap in a modified copy, so fireSelectionChanged can
     * iterate without holding the lock.
     */
    ArrayList selectionListeners = new ArrayList();
    /**
     * At most one context menu listener is held; see addContextMenuListener.
     */
    ContextMenuListener contextListener = null;
    /**
     * Set true only after the ENABLED handler has shown all columns, and false after the
     * DISCONNECTED handler has hidden them. It decides whether addColumn and removeColumn touch
     * the table immediately.
     */
    boolean connected = false;

    /**
     * The table's own column model; columns are added to it by hand because automatic column
     * creation is turned off.
     */
    TableColumnModel columnModel;

    /**
     * Its grid's row count is kept equal to the number of status components, so each one gets a
     * row in a single column.
     */
    JPanel pStatus = new JPanel();
    GridLayout gridLayout = new GridLayout(0, 1, 0, 0);

    I18n i18n = new I18n(this);

    /**
     * Becomes true only at the end of the constructor, so the constructor's own showColumn call
     * does not log the event-thread warning.
     */
    boolean initialized = false;

    /**
     * Class objects looked up lazily through classForName on first use and then reused.
     */
    static Class profileDataApiClass;
    static Class clientGroupClass;
    static Class clientInfoClass;
    static Class setClass;
    static Class objectClass;

    /**
     * Creates an empty ParticipantInfoBean.  The setClient method must be
     * called after construction to hook the bean into a client.
     */
    public ParticipantInfoBean()
    {
        // Any exception while building the GUI is logged rather than thrown, so construction
        // always returns a bean, possibly only partly built.
        try
        {
            jbInit();

            // The name column is shown right away at view position 0, before any connection
            // exists.
            showColumn(nameCol, 0);
            initialized = true;
        }

        catch (Exception ex)
        {
            Debug.exception(this, "ParticipantInfoBean", ex, true);
        }
    }


    /**
     * Must be called after construction. It registers this bean for connection events and hooks
     * the table model up to the client list.
     */
    public void setClient(Client connection)
    {
        changeClient(connection);
        ((Connection) connection).addConnectionListener(this);

        // A failure while wiring the model or the property listeners is logged, not thrown. The
        // Connection cast above sits outside this block.
        try
        {
            // Both "chair" and "Label.Moderator" property changes lead to propertyChange, which
            // rereads the moderator label.
            tModel.setClientList(clients);
            ((PropertyStore) clients).addPropertyChangeListener("chair", this);
            ((PropertyStore) clients).addPropertyChangeListener("Label.Moderator", this);
        }

        catch (Exception ex)
        {
            Debug.exception(this, "ParticipantInfoBean", ex, true);
        }
    }

    /**
     * Builds the bean's GUI.
     */
    private void jbInit() throws Exception
    {
        // The moderator description is read here from whatever clients holds at construction time;
        // propertyChange refreshes it later.
        tRenderer = new ParticipantInfoTextRenderer();
        tRenderer.setModeratorDescription(LabelProps.get(clients, "Label.Moderator"));
        tRenderer.setMyDescription(i18n.getString("ParticipantInfoBean.me"));

        participantsDescription = new JLabel();
        participantsDescription.setVisible(false);
        this.setLayout(beanLayout);
        this.add(participantsDescription, BorderLayout.NORTH);

        // Preferred height starts at 0; tableChanged later sets it to row height times row count.
        tUsers.setMaximumSize(new Dimension(Integer.MAX_VALUE, 214783647));
        tUsers.setPreferredSize(new Dimension(200, 0));
        // With auto-creation off, model changes never rebuild the column model. Only columns added
        // through showColumn appear.
        tUsers.setAutoCreateColumnsFromModel(false);
        tUsers.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        tUsers.setRowMargin(0);

        tUsers.setShowHorizontalLines(false);
        tUsers.setShowVerticalLines(true);

        tUsers.setGridColor(new Color(231, 231, 231));
        // The intercell spacing and, further down, the header height depend on the Java version
        // reported by Platform.
        if (Platform.checkJavaVersion("1.1*"))
        {
            tUsers.setIntercellSpacing(new Dimension(1, 0));
        }
        else
        {
            tUsers.setIntercellSpacing(new Dimension(1, 1));
        }
        tUsers.setTableHeader(tHeader);
        tUsers.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // reset the forward and backward focus traversal keys through
        // reflection, since the method only exists from Java 1.4 on
        if (Platform.checkJavaVersion("1.4+"))
        {
            // Any reflection failure is ignored, so the table keeps its existing traversal keys.
            try
            {
                final Method setFocusTraversalKeysMethod = tUsers.getClass().getMethod("setFocusTraversalKeys",
                        new Class[]
                        {int.class, setClass == null ? (setClass = classForName("java.util.Set")) : setClass});
                // These values match the forward and backward identifiers in
                // java.awt.KeyboardFocusManager.
                int FORWARD_TRAVERSAL_KEYS = 0;
                int BACKWARD_TRAVERSAL_KEYS = 1;
                // Passing a null set makes the table inherit these traversal keys from its parent
                // instead of keeping its own set.
                setFocusTraversalKeysMethod.invoke(tUsers, new Object[]
                        {new Integer(FORWARD_TRAVERSAL_KEYS), null});
                setFocusTraversalKeysMethod.invoke(tUsers, new Object[]
                        {new Integer(BACKWARD_TRAVERSAL_KEYS), null});
            }
            catch (Exception ex)
            {
            }
        }

        // Both press and release are checked for a popup trigger, because platforms differ in
        // which of the two events carries it.
        tUsers.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                // Focus is requested before the context menu is considered, so the table has focus
                // while a menu shows.
                tUsers.requestFocus();
                fireContextMenu(e);
            }

            public void mouseReleased(MouseEvent e)
            {
                fireContextMenu(e);
            }

            public void mouseClicked(MouseEvent e)
            {
                tUsers_mouseClicked(e);
            }
        });

        // Every selection change, including intermediate adjusting events, is passed on through
        // valueChanged to the participant selection listeners.
        tUsers.getSelectionModel().addListSelectionListener(this);

        tHeader.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                tHeader_mouseClicked(e);
            }
        });

        this.setMinimumSize(new Dimension(225, 100));
        this.setPreferredSize(new Dimension(225, 200));

        pStatus.setLayout(gridLayout);
        this.add(pStatus, BorderLayout.SOUTH);

        // The table and this bean both listen to the model; this bean uses tableChanged to resize
        // the table and notify selection listeners.
        tModel.addTableModelListener(tUsers);
        tModel.addTableModelListener(this);
        tModel.setSelectionModel(tUsers.getSelectionModel());
        columnModel = tUsers.getColumnModel();
        tHeader.setColumnModel(columnModel);
        // Reordering is turned off, so view positions only change through showColumn and
        // hideColumn.
        tHeader.setReorderingAllowed(false);

        if (Platform.checkJavaVersion("1.1*"))
        {
            tHeader.setPreferredSize(new Dimension(1, 18));
        }

        // Lets the header repaint when columns are added, moved or removed.
        columnModel.addColumnModelListener(tHeader);
        tUsers.setModel(tModel);

        // The viewport stretches the table to at least the visible height, so clicks below the
        // last row still reach the table's mouse listener.
        FullSizeViewport vp = new FullSizeViewport(this);
        vp.setView(tUsers);

        participantScroller = new JScrollPane();
        participantScroller.setViewport(vp);
        participantScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        participantScroller.setAutoscrolls(true);

        // Aqua look and feel: transparent background and an extra empty border
        if (UIManager.getLookAndFeel().getID().equals("Aqua"))
        {
            participantScroller.setBackground(null);

            participantScroller.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(2, 2, 2, 2), participantScroller.getBorder()));
        }

        this.add(participantScroller, BorderLayout.CENTER);
    }

    /**
     * Looks up the best available ProfileDataAPI implementation and gives it to the name renderer.
     * If none is found, the renderer keeps whatever it already had.
     */
    public void start()
    {
        ProfileDataAPI pd = (ProfileDataAPI)
                Imps.findBest(profileDataApiClass == null
                        ? (profileDataApiClass = classForName("com.dormelio.groupware.imps.ProfileDataAPI"))
                        : profileDataApiClass);
        if (pd != null)
        {
            tRenderer.setProfileDataAPI(pd);
        }
    }

    /**
     * Detaches the profile data source from the renderer; start attaches it again.
     */
    public void stop()
    {
        tRenderer.setProfileDataAPI(null);
    }

    /**
     * Counts registered columns only; the always-present name column is not included.
     */
    public int getColumnCount()
    {
        return columns.size();
    }

    /**
     * {@inheritDoc}
     */
    public void addColumn(ParticipantInfoColumn col, int where)
    {
        // Calls from other threads are logged but still carried out.
        if (!SwingUtilities.isEventDispatchThread())
        {
            Debug.error("Adding column from outside of event thread");
        }

        // The position is clamped to [0, size]. For example, with 2 registered columns, where = 5
        // becomes 2 and where = -1 becomes 0.
        if (where < 0)
        {
            where = 0;
        }

        if (where > columns.size())
        {
            where = columns.size();
        }
        columns.add(where, col);

        // While disconnected, the column is only recorded; the ENABLED handler shows it later
        // through showAllColumns.
        if (connected)
        {
            showColumn(col, where);
        }
    }

    /**
     * {@inheritDoc}
     */
    public ParticipantInfoColumn getColumn(int where)
    {
        return (ParticipantInfoColumn) columns.get(where);
    }

    /**
     * {@inheritDoc}
     */
    public void removeColumn(ParticipantInfoColumn col)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            Debug.error("Removing column from outside of event thread");
        }

        // The column is hidden first; hideColumn returns quietly if the column is not in the
        // table.
        if (connected)
        {
            hideColumn(col);
        }

        columns.remove(col);
    }

    /**
     * {@inheritDoc}
     */
    public void removeColumn(int where)
    {
        // getColumn throws IndexOutOfBoundsException for a position outside the registered list.
        ParticipantInfoColumn col = getColumn(where);
        removeColumn(col);
    }

    /**
     * Adds a column to the model, builds a TableColumn for it and moves it to view position where.
     * The current row selection is saved first and added back afterwards, so changing columns does
     * not lose it.
     */
    private void showColumn(ParticipantInfoColumn col, int where)
    {
        // Columns should not be added outside of the event thread once
        // initialization has occurred.
        if (initialized && !SwingUtilities.isEventDispatchThread())
        {
            Debug.error("Show column from outside of event thread");
        }

        // A positive width gives a fixed, non-resizable column. Zero or less gives a resizable
        // column between 0 and 1024 pixels.
        int width = col.getColumnWidth();
        Icon icon = col.getHeaderIcon();
        int[] sel = tUsers.getSelectedRows();

        int idx = tModel.addColumn(col, tModel.getColumnCount());
        TableColumn column = new TableColumn(idx);
        // The column object itself becomes the identifier. hideColumn and the click handlers use
        // it to find the column again.
        column.setIdentifier(col);
        if (width > 0)
        {
            column.setMinWidth(width);
            column.setMaxWidth(width);
            column.setResizable(false);
        }

        else
        {
            column.setMinWidth(0);
            column.setMaxWidth(1024);
        }

        if (icon != null)
        {
            column.setHeaderValue(icon);
            column.setHeaderRenderer(hRenderer);
        }

        else
        {
            column.setHeaderValue(col.getDescription());
        }

        // The Object check comes after the name check, so a name column whose value class is
        // Object ends up with vRenderer.
        if (col instanceof NameInfoColumn)
        {
            column.setCellRenderer(tRenderer);
        }

        if (col.getValueClass() == (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass))
        {
            column.setCellRenderer(vRenderer);
        }

        // The new column is appended last and then moved to where. For example, with [name]
        // showing, showing a column at 0 gives [col, name].
        columnModel.addColumn(column);
        columnModel.moveColumn(columnModel.getColumnCount() - 1, where);
        // Remaining width is absorbed with the last view column as the one that gets resized.
        tUsers.sizeColumnsToFit(tUsers.getColumnCount() - 1);

        for (int i = 0; i < sel.length; i++)
        {
            tUsers.getSelectionModel().addSelectionInterval(sel[i], sel[i]);
        }
    }

    /**
     * Each registered column i is shown at view position i. The name column is pushed along each
     * time, so it ends up after all registered columns: [c0, c1, ..., name].
     */
    private void showAllColumns()
    {
        for (int i = 0; i < columns.size(); i++)
        {
            showColumn(getColumn(i), i);
        }
    }

    /**
     * Removes a column from the view and the model, then lowers the model index of every later
     * column by one. For example, with model indexes 0, 1 and 2 and index 1 removed, the column at
     * 2 becomes 1.
     */
    private void hideColumn(ParticipantInfoColumn col)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            Debug.error("Show column from outside of event thread");
        }

        int[] sel = tUsers.getSelectedRows();
        TableColumn column;

        // The column is looked up by its identifier, which is the column object that showColumn
        // set.
        try
        {
            int idx = columnModel.getColumnIndex(col);
            column = columnModel.getColumn(idx);
        }

        catch (Exception ex)
        {
            // getColumnIndex throws if the column is not in the table
            return;
        }

        columnModel.removeColumn(column);
        tModel.removeColumn(col);
        tUsers.sizeColumnsToFit(tUsers.getColumnCount() - 1);

        for (int i = 0; i < columnModel.getColumnCount(); i++)
        {
            TableColumn adjust = columnModel.getColumn(i);
            int mindex = adjust.getModelIndex();
            if (mindex > column.getModelIndex())
            {
                adjust.setModelIndex(mindex - 1);
            }
        }

        for (int i = 0; i < sel.length; i++)
        {
            tUsers.getSelectionModel().addSelectionInterval(sel[i], sel[i]);
        }
    }

    /**
     * Adds an arbitrary component to the bottom of the participant list panel.
     * This may be used to add status displays or about anything you can think
     * of.
     *
     * @param c  component to add
     * @param idx  index of the component within the status pane
     */
    public void addStatusPane(Component c, int idx)
    {
        // The index is clamped to [0, count], and the grid gets one more row before the component
        // is inserted.
        int n = pStatus.getComponentCount();

        if (idx < 0)
        {
            idx = 0;
        }

        if (idx > n)
        {
            idx = n;
        }
        gridLayout.setRows(n + 1);
        pStatus.add(c, idx);
    }

    /**
     * Convenience function to add an arbitrary component to the bottom of the
     * participant list panel.  The component is always added before the
     * components currently displayed at the bottom of the panel.  Use
     * addStatusPane(c, getStatusPaneCount()) if you don't want that behavior.
     *
     * @param c  component to add
     */
    public void addStatusPane(Component c)
    {
        addStatusPane(c, 0);
    }

    /**
     * Removes a arbitrary component from the bottom of a participant list panel.
     *
     * @param c  component to remove
     */
    public void removeStatusPane(Component c)
    {
        // The component count is read before removal, and the row count is set to one less than
        // that.
        int n = pStatus.getComponentCount();

        pStatus.remove(c);
        gridLayout.setRows(n - 1);
    }

    /**
     * Returns the number of status components displayed on the bottom of the
     * participant list panel.
     *
     * @return the number of installed status pane components
     */
    public int getStatusPaneCount()
    {
        return pStatus.getComponentCount();
    }

    /**
     * Get the status panel component at the specified index.
     *
     * @param idx  index of requested component
     * @return component found at index
     */
    public Component getStatusPane(int idx)
    {
        return pStatus.getComponent(idx);
    }

    /**
     * Returns the description set for the participant list display.
     *
     * @return the description text
     * @see #setParticipantDescription( String )
     */
    public String getParticipantDescription()
    {
        return participantsDescription.getText();
    }

    /**
     * Provides a description for the participant list display.  Setting this
     * property to null or zero-length string causes the description to be
     * hidden.
     *
     * @param desc  text of the description label
     * @see #getParticipantDescription()
     */
    public void setParticipantDescription(String desc)
    {
        participantsDescription.setText(desc);
        participantsDescription.setVisible((desc != null) && (desc.length() != 0));
    }

    /**
     * A listener that is already present is ignored. A newly added one is immediately sent an
     * event carrying code 1, outside the synchronized block.
     */
    public void addParticipantSelectionListener(ParticipantSelectionListener lst)
    {
        boolean notify = false;

        Debug.lockEnter(this, "addPartitipantSelectionListener", null, this);
        synchronized (this)
        {
            if (!selectionListeners.contains(lst))
            {
                // The list is copied, changed and swapped in, so an iteration already running in
                // fireSelectionChanged keeps its own snapshot.
                ArrayList newList = (ArrayList) selectionListeners.clone();
                newList.add(lst);
                selectionListeners = newList;
                notify = true;
            }
        }

        Debug.lockLeave(this, "addPartitipantSelectionListener", null, this);

        if (notify)
        {
            lst.participantSelectionChanged(new ParticipantSelectionEvent(this, 1, this));
        }
    }

    /**
     * The removed listener gets a final event carrying code 2; this call happens inside the
     * synchronized block.
     */
    public void removeParticipantSelectionListener(ParticipantSelectionListener lst)
    {
        Debug.lockEnter(this, "removePartitipantSelectionListener", null, this);
        synchronized (this)
        {
            if (selectionListeners.contains(lst))
            {
                ArrayList newList = (ArrayList) selectionListeners.clone();
                newList.remove(lst);
                selectionListeners = newList;

                lst.participantSelectionChanged(new ParticipantSelectionEvent(this, 2, this));
            }
        }

        Debug.lockLeave(this, "removePartitipantSelectionListener", null, this);
    }

    /**
     * Sends an event carrying code 3 to every listener in the current snapshot. A Throwable from
     * one listener is logged and does not stop the others.
     */
    private void fireSelectionChanged()
    {
        ParticipantSelectionEvent e = new ParticipantSelectionEvent(this, 3, this);

        for (Iterator i = selectionListeners.iterator(); i.hasNext();)
        {
            ParticipantSelectionListener lst = (ParticipantSelectionListener) i.next();

            try
            {
                lst.participantSelectionChanged(e);
            }

            catch (Throwable ex)
            {
                Debug.exception(this, "fireSelectionChanged", ex, true);
            }
        }
    }

    public void valueChanged(ListSelectionEvent e)
    {
        fireSelectionChanged();
    }

    /**
     * Counts only selected rows whose object is a ClientInfo; group rows are skipped.
     */
    public int getSelectedParticipantCount()
    {
        return getSelected(clientInfoClass == null
                ? (clientInfoClass = classForName("com.dormelio.jinx.ClientInfo"))
                : clientInfoClass).size();
    }

    public ClientInfo[] getSelectedParticipants()
    {
        ArrayList list = getSelected(clientInfoClass == null
                ? (clientInfoClass = classForName("com.dormelio.jinx.ClientInfo"))
                : clientInfoClass);
        return (ClientInfo[]) list.toArray(new ClientInfo[list.size()]);
    }

    /**
     * Counts only selected rows whose object is a ClientGroup.
     */
    public int getSelectedGroupCount()
    {
        return getSelected(clientGroupClass == null
                ? (clientGroupClass = classForName("com.dormelio.jinx.ClientGroup"))
                : clientGroupClass).size();
    }

    public ClientGroup[] getSelectedGroups()
    {
        ArrayList list = getSelected(clientGroupClass == null
                ? (clientGroupClass = classForName("com.dormelio.jinx.ClientGroup"))
                : clientGroupClass);
        return (ClientGroup[]) list.toArray(new ClientGroup[list.size()]);
    }

    /**
     * Get a list of user selected ClientGroup or ClientInfo objects, as
     * matched by the given class.
     * <p>
     * The lookup is retried when a selected row index turns out to be out of
     * bounds; an empty list is returned if the retries are used up.
     *
     * @param cls  the class to match (or null for any)
     * @return a list of selected clients or groups
     */
    public ArrayList getSelected(Class cls)
    {
        // The rows are read and looked up again when an IndexOutOfBoundsException occurs, for
        // example when the model shrinks between getSelectedRows and the lookup. At most 9
        // attempts are made, with n running from 1 to 9.
        int n = 1;
        while (n < 10)
        {
            try
            {
                int[] indicies = tUsers.getSelectedRows();
                ArrayList list = new ArrayList(indicies.length);

                for (int i = 0; i < indicies.length; i++)
                {
                    Object obj = tModel.getClientOrGroup(indicies[i]);

                    // A null class accepts every row object. Otherwise isInstance filters by type
                    // and also rejects null objects.
                    if (cls == null)
                    {
                        list.add(obj);
                    }

                    else if (cls.isInstance(obj))
                    {
                        list.add(obj);
                    }
                }
                return list;
            }

            catch (IndexOutOfBoundsException ex)
            {
                n++;
            }
        }
        return new ArrayList();
    }

    public void connectionStatusChanged(ConnectionEvent e)
    {
        // Only ENABLED and DISCONNECTED are handled; every other action is ignored. Both handlers
        // are passed to Debug.swingInvokeLater.
        switch (e.getAction())
        {
            case ConnectionEvent.ENABLED:
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        showAllColumns();
                        connected = true;
                    }
                });
                break;

            // Only registered columns are hidden, so the name column stays visible while
            // disconnected.
            case ConnectionEvent.DISCONNECTED:
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        for (int i = 0; i < columns.size(); i++)
                        {
                            hideColumn(getColumn(i));
                        }
                        connected = false;
                    }
                });
                break;
        }
    }

    public void updateLookAndFeel()
    {
        tRenderer.updateColors();
    }

    /**
     * Every property event does the same work: reread the moderator label from the client list,
     * give it to the renderer and repaint.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                String desc = LabelProps.get(getClientList(), "Label.Moderator");
                tRenderer.setModeratorDescription(desc);
                tUsers.repaint();
            }
        });
    }

    /**
     * The column and row are resolved before the checks. If the row has no client or group, the
     * selection is cleared; control, shift and non-left clicks are left to the table's own
     * selection handling.
     */
    void tUsers_mouseClicked(MouseEvent e)
    {
        Point pt = e.getPoint();
        int col = columnModel.getColumnIndexAtX(pt.x);
        int row = tUsers.rowAtPoint(pt);
        Object obj = tModel.getClientOrGroup(row);
        // The chair's isMe result is passed to the column's handler together with the clicked
        // participant or group.
        Chair chair = ChairProtocol.getChair(client);
        ParticipantInfoColumn column = (ParticipantInfoColumn) columnModel.getColumn(col).getIdentifier();

        if (obj == null)
        {
            tUsers.clearSelection();
            return;
        }

        if (e.isControlDown())
        {
            return;
        }

        if (e.isShiftDown())
        {
            return;
        }

        if (!SwingUtilities.isLeftMouseButton(e))
        {
            return;
        }

        // A ClientInfo row goes to handleClick and a ClientGroup row to handleGroupClick. Any
        // other object type is ignored.
        if (obj instanceof ClientInfo)
        {
            column.handleClick((ClientInfo) obj, chair.isMe());
        }

        else if (obj instanceof ClientGroup)
        {
            column.handleGroupClick((ClientGroup) obj, chair.isMe());
        }
    }

    /**
     * The clicked header column is mapped to its ParticipantInfoColumn through the identifier that
     * showColumn set, and handleHeaderClick receives the chair's isMe result.
     */
    void tHeader_mouseClicked(MouseEvent e)
    {
        Point pt = e.getPoint();
        int col = columnModel.getColumnIndexAtX(pt.x);
        Chair chair = ChairProtocol.getChair(client);
        ParticipantInfoColumn column = (ParticipantInfoColumn) columnModel.getColumn(col).getIdentifier();

        column.handleHeaderClick(chair.isMe());
    }

    /**
     * {@inheritDoc}
     * Only one listener is allowed for this service.
     */
    public void addContextMenuListener(ContextMenuListener l) throws TooManyListenersException
    {
        // A second registration throws, even if it passes the listener that is already registered.
        if (contextListener != null)
        {
            throw new TooManyListenersException("Only one context menu listener allowed.");
        }
        contextListener = l;
    }

    /**
     * {@inheritDoc}
     */
    public void removeContextMenuListener(ContextMenuListener l)
    {
        // Only the listener currently registered is cleared; any other argument has no effect.
        if (contextListener == l)
        {
            contextListener = null;
        }
    }

    /**
     * Nothing happens unless Platform reports a popup trigger and a listener is registered. The
     * table is passed as the menu's invoker.
     */
    void fireContextMenu(MouseEvent e)
    {
        if (Platform.isPopupTrigger(e))
        {
            if (contextListener != null)
            {
                contextListener.showContextMenu(tUsers, e);
            }
        }
    }

    /**
     * The preferred height is row height times row count. For example, 16-pixel rows and 10 rows
     * give 160. Selection listeners are then notified because the rows behind the selection may
     * have changed.
     */
    public void tableChanged(TableModelEvent e)
    {
        tUsers.setPreferredSize(new Dimension(tUsers.getWidth(), tUsers.getRowHeight() * tModel.getRowCount()));
        tUsers.repaint();
        fireSelectionChanged();
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError, so callers need no checked exception
     * handling.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }

        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Viewport that keeps the table at least as tall as the visible area.
     */
    private static class FullSizeViewport extends JViewport
    {

        private final ParticipantInfoBean bean;

        private FullSizeViewport(final ParticipantInfoBean bean)
        {
            this.bean = bean;
        }

        /**
         * Sets the size of the view, never letting its height fall below the
         * height of the viewport itself.
         *
         * @param newSize the new size of the view
         */
        public void setViewSize(final Dimension newSize)
        {
            final Dimension s = getSize();
            Dimension sz = newSize;

            // The view is only ever made taller, never narrower. For example, a viewport 300 high
            // showing a 160-high table gets a view size of 160 wide by 300 high with the width
            // unchanged. A null size is passed through unchanged.
            if ((sz != null) && (sz.height < s.height))
            {
                sz = new Dimension(sz.width, s.height);
            }

            super.setViewSize(sz);
        }


    }

}
