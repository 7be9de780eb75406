/*
 * Shows the files shared in the session in a table and lets the user load, save and remove them
 * through a file transfer client obtained in setClient and released in shutdown. The client's
 * callbacks (fileAdded, fileRemoved, fileChanged) may come from any thread, so they change rows
 * and the table only through SwingUtilities.invokeLater, keeping rows and the model in step on the
 * Swing thread. updateButtons recomputes which actions are allowed from the chair, the
 * participant's access property and the selected row, and runs on construction, on property
 * changes and on selection changes. A pushed file that arrives is written to a temporary file and
 * opened in the browser.
 */
package com.dormelio.groupware.transfer.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.DisconnectQueryAPI;
import com.dormelio.groupware.imps.FileTransferClientAPI;
import com.dormelio.groupware.imps.filetransfer.FileTransferClient;
import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferItem;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;
import com.dormelio.groupware.imps.filetransfer.FileTransferProgressListener;
import com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener;
import com.dormelio.groupware.transfer.TransferProtocol;
import com.dormelio.gui.CMenu;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * The File Sharing window: the files shared in the session, each with its length and how much
 * of it is here, how far the participants have it, and how far the server has it. The chair, and
 * whoever the chair gives access, loads files and URLs into the session; everyone saves them.
 * A file loaded with "push" is opened for everyone as it arrives.
 */
public class TransferBean
    extends ApplicationBean
    implements FileTransferListener, FileTransferRequestListener, PropertyChangeListener,
               ActionListener, ListSelectionListener
{
    private static final I18n i18n = new I18n (TransferBean.class);

    /** The transfer instance of the window: channel "transfer.file", property "transfer.file.access". */
    static final String INSTANCE = "file";

    /** The attribute of a file that is opened for everyone as it arrives. */
    static final String PUSH = "push";

    /** Colours of the participants below 50%, below 75%, below 95%, below 100% and complete. */
    private static final Color[] STATUS_COLORS = {
        Color.red, new Color (255, 102, 0), Color.yellow, new Color (153, 204, 0),
        new Color (0, 153, 0) };

    /**
     * Stays null until setClient gets an instance, and again after shutdown; while it is null the
     * load actions are disabled.
     */
    private FileTransferClient files = null;
    /**
     * The table's backing list in arrival order. It is only changed inside invokeLater runnables,
     * so the model always reads it on the Swing thread.
     */
    private final ArrayList rows = new ArrayList();
    private ActionListener closeAction = null;
    /**
     * The last directory chosen in either file chooser, shared by load and save; null at first, so
     * the chooser opens at its default place.
     */
    private File dir = null;

    private final AbstractTableModel model = new AbstractTableModel()
    {
        public int getRowCount()
        { return rows.size(); }

        public int getColumnCount()
        { return 5; }

        public String getColumnName (int col)
        { return i18n.getString ("TransferBean.column" + col); }

        // The column index picks the field; each case matches the renderer installed on that
        // column in the constructor.
        public Object getValueAt (int row, int col)
        {
            FileTransferItem item = (FileTransferItem) rows.get (row);

            switch (col)
            {
                case 0:
                    return item.getName();
                case 1:
                    return item.getOwner();
                case 2:
                    // Length and local position travel together for the length renderer, e.g.
                    // {1000, 250} for a quarter of a 1000-byte file.
                    return new long[] { item.getLength(), item.getPosition() };
                case 3:
                    return item.getStatusHist();
                default:
                    // Only column 4 reaches here, since the model reports 5 columns.
                    return new Integer (item.getServerPercent());
            }
        }
    };

    JTable table = new JTable (model);
    JButton loadFileBtn = new JButton (i18n.getString ("TransferBean.loadFile"));
    JButton loadURLBtn = new JButton (i18n.getString ("TransferBean.loadURL"));
    JButton saveBtn = new JButton (i18n.getString ("TransferBean.save"));
    JButton removeBtn = new JButton (i18n.getString ("TransferBean.remove"));
    JButton closeBtn = new JButton (i18n.getString ("TransferBean.close"));
    private JMenu loadMenu = new CMenu (i18n.getString ("TransferBean.loadMenu"));
    JMenuItem loadFileMenu = new CMenuItem (i18n.getString ("TransferBean.loadFileMenu"));
    JMenuItem loadURLMenu = new CMenuItem (i18n.getString ("TransferBean.loadURLMenu"));

    /** Repaints the rows while the window shows, so that the local progress keeps up. */
    private Timer refresh = new Timer (500, this);

    public TransferBean()
    {
        setLayout (new BorderLayout());
        table.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener (this);
        // Columns 2, 3 and 4 get custom renderers because getValueAt returns a long pair, a status
        // history and an Integer for them.
        table.getColumnModel().getColumn (2).setCellRenderer (new LengthCellRenderer());
        table.getColumnModel().getColumn (3).setCellRenderer (
            new ProgressCellRenderer (STATUS_COLORS));
        table.getColumnModel().getColumn (4).setCellRenderer (new ServerCellRenderer());
        add (new JScrollPane (table), BorderLayout.CENTER);

        JPanel buttons = new JPanel (new FlowLayout (FlowLayout.RIGHT));
        JButton[] all = { loadFileBtn, loadURLBtn, saveBtn, removeBtn, closeBtn };

        for (int i = 0; i < all.length; i++)
        {
            all[i].addActionListener (this);
            buttons.add (all[i]);
        }
        add (buttons, BorderLayout.SOUTH);

        loadFileMenu.addActionListener (this);
        loadURLMenu.addActionListener (this);
        loadMenu.add (loadFileMenu);
        loadMenu.add (loadURLMenu);
        // Sets the starting button states; files is still null here, so the load actions start
        // disabled.
        updateButtons();
    }

    /**
     * Joins the bean to the session through the published file transfer API, and follows the
     * chair and the access of the participants.
     */
    @Override
    public void setClient (Client client)
    {
        changeClient (client);
        // Both listeners route to propertyChange, so a change of chair or of someone's access
        // re-evaluates the buttons.
        clients.addPropertyChangeListener (ChairProtocol.PROPERTY, this);
        clients.addClientPropertyChangeListener (TransferProtocol.PROPERTY, this);

        try
        {
            // The API is looked up at run time. If it fails the exception is only logged and files
            // stays null, which keeps loading disabled and makes disconnectQuery confirm.
            FileTransferClientAPI api =
                (FileTransferClientAPI) Imps.findBest (FileTransferClientAPI.class);

            files = api.getInstance (INSTANCE, this);
        }
        catch (FileTransferException ex)
        {
            Debug.exception (this, "setClient", ex, true);
        }
    }

    /** Called when the user closes the window with its Close button. */
    public void setCloseAction (ActionListener action)
    {
        closeAction = action;
    }

    public Component getLoadMenu()
    {
        return loadMenu;
    }

    /**
     * The File Sharing window (the module's window, which holds this bean) shows or hides.
     */
    public void setShowing (boolean show)
    {
        // The 500 ms repaint only runs while the window shows, so no repaint work is done while it
        // is hidden.
        if (show)
            refresh.start();
        else
            refresh.stop();
    }

    /**
     * Hanging up stops a transfer: while a file is on its way here or to the server, the user
     * is asked first.
     */
    public byte disconnectQuery()
    {
        if (files != null)
        {
            for (Iterator i = files.iterator(); i.hasNext();)
            {
                FileTransferItem item = (FileTransferItem) i.next();

                // Returns on the first busy item: one being uploaded, or one not complete here
                // that the server still reports. For example, an item 40% here with a server
                // percent of 60 counts; a negative server percent does not.
                if (item.isUploading() || (!item.isComplete() && item.getServerPercent() >= 0))
                    return DisconnectQueryAPI.DISCONNECT_OK;
            }
        }
        // Reached when files is null, empty, or holds no busy item.
        return DisconnectQueryAPI.DISCONNECT_CONFIRMED;
    }

    public void shutdown()
    {
        // The timer is stopped and the listeners removed before the client is disposed, and files
        // is nulled so later calls see no client.
        refresh.stop();
        clients.removePropertyChangeListener (ChairProtocol.PROPERTY, this);
        clients.removeClientPropertyChangeListener (TransferProtocol.PROPERTY, this);

        if (files != null)
        {
            files.dispose();
            files = null;
        }
    }

    public void actionPerformed (ActionEvent evt)
    {
        Object src = evt.getSource();

        // One handler serves the timer, the buttons and the menu items, told apart by the identity
        // of the event source.
        if (src == refresh)
            table.repaint();
        else if (src == loadFileBtn || src == loadFileMenu)
            loadFile();
        else if (src == loadURLBtn || src == loadURLMenu)
            loadURL();
        else if (src == saveBtn)
            save (selected());
        else if (src == removeBtn)
            files.removeItem (selected().getUID(), this);
        else if (src == closeBtn && closeAction != null)
            closeAction.actionPerformed (evt);
    }

    private Component parent()
    {
        // Dialogs are parented to this bean while it shows, otherwise to the application frame.
        return isShowing() ? (Component) this : getAppFrame();
    }

    private FileTransferItem selected()
    {
        // Requires a selected row; -1 is not a valid index into rows.
        return (FileTransferItem) rows.get (table.getSelectedRow());
    }

    private void loadFile()
    {
        JFileChooser chooser = new CFileChooser (dir);

        chooser.setDialogTitle (i18n.getString ("TransferBean.loadFileTitle"));
        if (chooser.showOpenDialog (parent()) != JFileChooser.APPROVE_OPTION)
            return;

        dir = chooser.getCurrentDirectory();
        // A plain file load carries no attributes, so only URL loads can be pushed.
        files.addItem (chooser.getSelectedFile(), null, this);
    }

    private void loadURL()
    {
        LoadDialog dlg = new LoadDialog (parent());

        // Any result other than 0 means the dialog was not accepted.
        if (dlg.showDialog() != 0)
            return;

        Map attrs = new HashMap();

        // The "true" value is the exact string fileAdded compares against.
        if (dlg.isPushSelected())
            attrs.put (PUSH, "true");

        files.addItem (dlg.getSelectedURL(), attrs, this);
    }

    private void save (FileTransferItem item)
    {
        JFileChooser chooser = new CFileChooser (dir);

        // Proposes the item's own name in the last used directory.
        chooser.setSelectedFile (new File (dir, item.getName()));
        if (chooser.showSaveDialog (parent()) != JFileChooser.APPROVE_OPTION)
            return;

        dir = chooser.getCurrentDirectory();
        // With open false, Writing only reports errors; progressNotify does nothing because its
        // file stays null.
        item.write (chooser.getSelectedFile(), new Writing (item, false));
    }

    /**
     * Reports a failed write; a pushed file, once written, is opened in the browser.
     */
    class Writing implements FileTransferProgressListener
    {
        private FileTransferItem item;
        private File file = null;

        Writing (FileTransferItem item, boolean open)
        {
            this.item = item;

            if (open)
            {
                try
                {
                    // Each pushed item gets its own new temporary directory, and only the last
                    // name component is kept, so "docs/report.pdf" becomes report.pdf and names
                    // from different items cannot clash.
                    file = new File (Files.createTempDirectory ("transfer").toFile(),
                                     new File (item.getName()).getName());
                    // removed at exit in the reverse order: the file, then its folder
                    file.getParentFile().deleteOnExit();
                    file.deleteOnExit();
                    // The write starts from the constructor; progress and failures come back to
                    // this object.
                    item.write (file, this);
                }
                catch (IOException iox)
                {
                    // 0 stands for the request number since no write was started.
                    exceptionNotify (0, iox);
                }
            }
        }

        public void progressNotify (int req, int pct, boolean done)
        {
            // Only the final notification opens the file, and only for writes created with open
            // true.
            if (done && file != null)
            {
                try
                {
                    BrowserUtil.gotoURL (file.toURI().toURL().toString());
                }
                catch (IOException iox)
                {
                    exceptionNotify (req, iox);
                }
            }
        }

        public void exceptionNotify (int req, IOException iox)
        {
            error (i18n.getString ("TransferBean.writeError", item.getName(), iox.getMessage()));
        }
    }

    private void error (String msg)
    {
        // Shown asynchronously with no timeout, so callers on any thread are not blocked.
        ModalDialog.showMessageDialogAsync (ModalDialog.NEVER_TIMEOUT, parent(), msg,
                                            i18n.getString ("TransferBean.title"),
                                            ModalDialog.ERROR_MESSAGE);
    }

    /**
     * The chair, and a participant the chair gives access, loads files; the chair, and the owner
     * of a file, removes it; a file is saved by anyone.
     */
    private void updateButtons()
    {
        ClientInfo me = clients.getMyClient();
        boolean chair = me != null && ChairProtocol.getChair (clients).isMe();
        // Loading needs a client and either the chair or the participant's own transfer access
        // property, which is false when unset.
        boolean load = files != null && (chair || (me != null && me.getProperty (TransferProtocol.PROPERTY, false)));
        int row = table.getSelectedRow();
        // A row of -1 (nothing selected) gives no item, which disables Save and Remove.
        FileTransferItem item = (row < 0) ? null : (FileTransferItem) rows.get (row);

        loadFileBtn.setEnabled (load);
        loadURLBtn.setEnabled (load);
        loadFileMenu.setEnabled (load);
        loadURLMenu.setEnabled (load);
        saveBtn.setEnabled (item != null);
        // Removal is allowed to the chair, or when the item's owner equals this participant's
        // name.
        removeBtn.setEnabled (item != null && (chair || item.getOwner().equals (clients.getMyName())));
    }

    public void propertyChange (PropertyChangeEvent evt)
    {
        // Property events may arrive off the Swing thread, so the button update is moved onto it.
        SwingUtilities.invokeLater (new Runnable()
        {
            public void run()
            { updateButtons(); }
        });
    }

    public void valueChanged (ListSelectionEvent evt)
    {
        // Selection events already come on the Swing thread, so this update runs directly.
        updateButtons();
    }

    public void fileAdded (final FileTransferItem file)
    {
        SwingUtilities.invokeLater (new Runnable()
        {
            public void run()
            {
                rows.add (file);
                // The new row is the last one, e.g. with 3 rows the insert is reported at index 2.
                model.fireTableRowsInserted (rows.size() - 1, rows.size() - 1);
            }
        });

        // Checked at once on the calling thread; items being uploaded are skipped, so only pushed
        // files that are not being uploaded are written and opened.
        if ("true".equals (file.getAttribute (PUSH)) && !file.isUploading())
            new Writing (file, true);
    }

    public void fileRemoved (final FileTransferItem file)
    {
        SwingUtilities.invokeLater (new Runnable()
        {
            public void run()
            {
                int row = rows.indexOf (file);

                // The item may not be in rows, in which case nothing changes.
                if (row < 0)
                    return;
                rows.remove (row);
                model.fireTableRowsDeleted (row, row);
                // Deleting a row can change the selection, so the button states are recomputed.
                updateButtons();
            }
        });
    }

    public void fileChanged (FileTransferItem file)
    {
        SwingUtilities.invokeLater (new Runnable()
        {
            // The whole table is repainted, since the changed item's row is not looked up.
            public void run()
            { table.repaint(); }
        });
    }

    public void transferError (FileTransferException e)
    {
        // Transfer failures and request failures are both shown to the user as their message only.
        error (e.getMessage());
    }

    public void notifyException (int req, FileTransferException e)
    {
        error (e.getMessage());
    }

    /**
     * Completion needs no action; new rows come through fileAdded instead.
     */
    public void notifyComplete (int req, int id)
    {
    }
}
