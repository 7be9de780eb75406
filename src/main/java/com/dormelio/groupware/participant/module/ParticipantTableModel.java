package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.Debug;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Table model of the participant list. Each row holds a visible client or a client group: first
 * the clients outside any known group, then every group followed by its members. The columns are
 * the ParticipantInfoColumns added by the modules.
 * <p>
 * Client list and group events may arrive on any thread; the rows are rebuilt on the event
 * thread, and the selected clients and groups stay selected across a rebuild.
 */
public class ParticipantTableModel extends AbstractTableModel
        implements ClientListener, ClientGroupListener, PropertyChangeListener
{
    /** The client list shown */
    private ClientList clients = null;

    /** The table's selection model, restored after each rebuild */
    private ListSelectionModel selectionModel = null;

    /** ParticipantInfoColumn by model index */
    private ArrayList columns = new ArrayList();

    /** ClientInfo or ClientGroup by row; only read and replaced on the event thread */
    private ArrayList rows = new ArrayList();

    /**
     * Clients and groups whose removal was announced. The client list fires the removal before it
     * drops them, so a rebuild that runs in between must leave them out.
     */
    private Set leaving = Collections.synchronizedSet(new HashSet());

    /** Groups in name order */
    private static final Comparator GROUP_ORDER = new Comparator()
    {
        public int compare(Object a, Object b)
        {
            return String.valueOf(((ClientGroup) a).getName()).compareToIgnoreCase(
                    String.valueOf(((ClientGroup) b).getName()));
        }
    };

    /**
     * Shows the given client list, listening for its clients, groups and the properties the
     * columns need.
     *
     * @param list the client list of the session
     */
    public void setClientList(ClientList list)
    {
        if (clients != null)
        {
            clients.removeClientListener(this);
            clients.getConnection().removeClientGroupListener(this);
            for (int i = 0; i < columns.size(); i++)
            {
                ((ParticipantInfoColumn) columns.get(i)).removeListeners(clients, this);
            }
        }

        clients = list;

        if (clients != null)
        {
            clients.addClientListener(this);
            clients.getConnection().addClientGroupListener(this);
            for (int i = 0; i < columns.size(); i++)
            {
                ((ParticipantInfoColumn) columns.get(i)).addListeners(clients, this);
            }
        }
        update();
    }

    /**
     * Sets the selection model whose selection is kept on the same clients and groups when the
     * rows change.
     *
     * @param sm the table's selection model
     */
    public void setSelectionModel(ListSelectionModel sm)
    {
        selectionModel = sm;
    }

    /**
     * Adds a column.
     *
     * @param col the column
     * @param idx the model index wanted; out-of-range values are clamped
     * @return the model index of the new column
     */
    public int addColumn(ParticipantInfoColumn col, int idx)
    {
        if (idx < 0)
        {
            idx = 0;
        }

        if (idx > columns.size())
        {
            idx = columns.size();
        }
        columns.add(idx, col);

        if (clients != null)
        {
            col.addListeners(clients, this);
        }
        fireTableStructureChanged();
        return idx;
    }

    /**
     * Removes a column; the columns after it move down by one.
     *
     * @param col the column
     */
    public void removeColumn(ParticipantInfoColumn col)
    {
        if (!columns.remove(col))
        {
            return;
        }

        if (clients != null)
        {
            col.removeListeners(clients, this);
        }
        fireTableStructureChanged();
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public int getColumnCount()
    {
        return columns.size();
    }

    public String getColumnName(int col)
    {
        return ((ParticipantInfoColumn) columns.get(col)).getDescription();
    }

    public Class getColumnClass(int col)
    {
        return ((ParticipantInfoColumn) columns.get(col)).getValueClass();
    }

    public Object getValueAt(int row, int col)
    {
        ParticipantInfoColumn column = (ParticipantInfoColumn) columns.get(col);
        Object obj = getClientOrGroup(row);

        if (obj instanceof ClientInfo)
        {
            ClientInfo ci = (ClientInfo) obj;
            return column.getValue(ci, clients.getClientGroup(ci.getGroupID()));
        }

        if (obj instanceof ClientGroup)
        {
            return column.getValue(null, (ClientGroup) obj);
        }
        return null;
    }

    /**
     * Returns the client or group shown in a row.
     *
     * @param row the row
     * @return a ClientInfo or ClientGroup, or null if there is no such row
     */
    public Object getClientOrGroup(int row)
    {
        ArrayList r = rows;

        if ((row < 0) || (row >= r.size()))
        {
            return null;
        }
        return r.get(row);
    }

    /**
     * Returns the client shown in a row.
     *
     * @param row the row
     * @return the client, or null if the row is a group or does not exist
     */
    public ClientInfo getClient(int row)
    {
        Object obj = getClientOrGroup(row);

        return (obj instanceof ClientInfo) ? (ClientInfo) obj : null;
    }

    public void onAddClient(ClientEvent e)
    {
        update();
    }

    public void onRemoveClient(ClientEvent e)
    {
        ClientInfo ci = clients.get(e.getAddress());

        if (ci != null)
        {
            leaving.add(ci);
        }
        update();
    }

    public void clientGroupCreated(ClientGroupEvent e)
    {
        update();
    }

    public void clientGroupDeleted(ClientGroupEvent e)
    {
        leaving.add(e.getGroup());
        update();
    }

    public void clientGroupRenamed(ClientGroupEvent e)
    {
        update();
    }

    public void clientGroupChanged(ClientGroupEvent e)
    {
        update();
    }

    /**
     * A client property changed: repaints the rows if a column shows that property.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        final String name = e.getPropertyName();

        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                for (int i = 0; i < columns.size(); i++)
                {
                    if ((name != null) && ((ParticipantInfoColumn) columns.get(i)).needsRepaint(name))
                    {
                        if (rows.size() > 0)
                        {
                            fireTableRowsUpdated(0, rows.size() - 1);
                        }
                        return;
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the rows on the event thread.
     */
    private void update()
    {
        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                rebuild();
            }
        });
    }

    private void rebuild()
    {
        ArrayList selected = new ArrayList();
        ArrayList newRows = new ArrayList();
        ClientList list = clients;

        if (selectionModel != null)
        {
            for (int i = 0; i < rows.size(); i++)
            {
                if (selectionModel.isSelectedIndex(i))
                {
                    selected.add(rows.get(i));
                }
            }
        }

        if (list != null)
        {
            ArrayList groups = new ArrayList();
            for (Iterator i = list.groupIterator(); i.hasNext();)
            {
                Object grp = i.next();
                if (!leaving.contains(grp))
                {
                    groups.add(grp);
                }
            }
            Collections.sort(groups, GROUP_ORDER);

            // Clients outside any known group come first, in display name order.
            for (Iterator i = list.visibleIterator(); i.hasNext();)
            {
                ClientInfo ci = (ClientInfo) i.next();
                if (!leaving.contains(ci) && !groups.contains(list.getClientGroup(ci.getGroupID())))
                {
                    newRows.add(ci);
                }
            }

            for (int g = 0; g < groups.size(); g++)
            {
                ClientGroup grp = (ClientGroup) groups.get(g);
                newRows.add(grp);
                for (Iterator i = list.visibleIterator(); i.hasNext();)
                {
                    ClientInfo ci = (ClientInfo) i.next();
                    if (!leaving.contains(ci) && (ci.getGroupID() == grp.getGroupID()))
                    {
                        newRows.add(ci);
                    }
                }
            }
        }

        // Clients and groups that have left the list no longer need to be remembered.
        synchronized (leaving)
        {
            for (Iterator i = leaving.iterator(); i.hasNext();)
            {
                Object obj = i.next();
                if ((list == null)
                        || ((obj instanceof ClientInfo)
                            && (list.get(((ClientInfo) obj).getAddress()) != obj))
                        || ((obj instanceof ClientGroup)
                            && (list.getClientGroup(((ClientGroup) obj).getGroupID()) != obj)))
                {
                    i.remove();
                }
            }
        }

        rows = newRows;
        fireTableDataChanged();

        if (selectionModel != null)
        {
            selectionModel.setValueIsAdjusting(true);
            selectionModel.clearSelection();
            for (int i = 0; i < newRows.size(); i++)
            {
                if (selected.contains(newRows.get(i)))
                {
                    selectionModel.addSelectionInterval(i, i);
                }
            }
            selectionModel.setValueIsAdjusting(false);
        }
    }
}
