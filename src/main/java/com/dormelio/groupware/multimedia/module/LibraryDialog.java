package com.dormelio.groupware.multimedia.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.groupware.multimedia.MediaLibraryEntry;
import com.dormelio.groupware.multimedia.MultimediaProtocol;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

/**
 * The chair's window on the media library: the items with their size and how much of each has
 * come, and the buttons to play, stop, remove and load items, whose actions the bean supplies.
 * <p>
 * Play pressed while an item plays asks the bean to stop it; if another single item was
 * selected, that item is deferred, and it plays once the stop the chair confirmed has come
 * back (or the embedded browser has stopped).
 */
public class LibraryDialog extends CDialog
{
    private I18n i18n = new I18n(this);
    private ClientMediaLibrary lib;
    private MultimediaBean bean = null;

    /** The entries shown, in the order of their IDs. */
    private ArrayList rows = new ArrayList();

    private AbstractTableModel model = new AbstractTableModel()
    {
        public int getRowCount()
        {
            return rows.size();
        }

        public int getColumnCount()
        {
            return 3;
        }

        public String getColumnName(int col)
        {
            return i18n.getString("LibraryDialog.column" + col);
        }

        public Object getValueAt(int row, int col)
        {
            MediaLibraryEntry ent = (MediaLibraryEntry) rows.get(row);
            long len = ent.getLength();
            switch (col)
            {
                case 0:
                    return ent.getName();
                case 1:
                    return i18n.getString("LibraryDialog.size", Long.toString((len + 1023) / 1024));
                default:
                    return i18n.getString("LibraryDialog.received",
                        Long.toString(len <= 0 ? 100 : ent.getPosition() * 100 / len));
            }
        }
    };

    private JTable table = new JTable(model);
    private JButton playBtn = new JButton(i18n.getString("LibraryDialog.play"));
    private JButton stopBtn = new JButton(i18n.getString("LibraryDialog.stop"));
    private JButton removeBtn = new JButton(i18n.getString("LibraryDialog.remove"));
    private JButton loadFileBtn = new JButton(i18n.getString("LibraryDialog.loadFile"));
    private JButton loadURLBtn = new JButton(i18n.getString("LibraryDialog.loadURL"));

    /** Shows the library anew while the dialog is visible. */
    private Timer refresher = new Timer(500, new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            refresh();
        }
    });

    private boolean playing = false;
    private int playingId = MultimediaProtocol.NULL_ID;

    /** The item to play once the playing one has stopped, and whether its stop went out. */
    private int deferred = MultimediaProtocol.NULL_ID;
    private boolean cleared = false;

    public LibraryDialog(Frame owner, String title, ClientMediaLibrary lib)
    {
        super(owner, title, false);
        this.lib = lib;
        JPanel buttons = new JPanel();
        buttons.add(playBtn);
        buttons.add(stopBtn);
        buttons.add(removeBtn);
        buttons.add(loadFileBtn);
        buttons.add(loadURLBtn);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                if (bean != null)
                    bean.firePropertyChange(MultimediaBean.LIBRARY_VISIBLE_PROP, true, false);
            }
        });
        pack();
    }

    public void setBean(MultimediaBean bean)
    {
        this.bean = bean;
    }

    public void setLoadFileAction(ActionListener l)
    {
        loadFileBtn.addActionListener(l);
    }

    public void setLoadURLAction(ActionListener l)
    {
        loadURLBtn.addActionListener(l);
    }

    public void setRemoveMediaAction(ActionListener l)
    {
        removeBtn.addActionListener(l);
    }

    /**
     * The stop button stops without playing anything after it.
     */
    public void setStopMediaAction(final ActionListener l)
    {
        stopBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                deferred = MultimediaProtocol.NULL_ID;
                l.actionPerformed(e);
            }
        });
    }

    public void setPlayMediaAction(ActionListener l)
    {
        playBtn.addActionListener(l);
    }

    public void setVisible(boolean show)
    {
        if (show)
        {
            refresh();
            refresher.start();
        }
        else
            refresher.stop();
        super.setVisible(show);
    }

    /**
     * Returns the IDs of the items selected.
     */
    public int[] getIDSelection()
    {
        int[] sel = table.getSelectedRows();
        int[] ids = new int[sel.length];
        for (int i = 0; i < sel.length; i++)
            ids[i] = ((MediaLibraryEntry) rows.get(sel[i])).getID();
        return ids;
    }

    public boolean isPlaying()
    {
        return playing;
    }

    /**
     * An item starts playing, or the item playing stops (after which a deferred item plays).
     */
    public void setPlaying(boolean on, int id)
    {
        playing = on;
        playingId = on ? id : MultimediaProtocol.NULL_ID;
        if (!on)
            playDeferred();
    }

    /**
     * Play was pressed: true if the selection is to play now; false if an item is playing,
     * which is to stop first (a single other item selected then waits for the stop).
     */
    public boolean requestPlay()
    {
        if (!playing)
            return true;
        int[] ids = getIDSelection();
        deferred = (ids.length == 1 && ids[0] != playingId) ? ids[0] : MultimediaProtocol.NULL_ID;
        cleared = false;
        return false;
    }

    /**
     * The stop the chair confirmed goes out: the deferred item may play once it is back.
     */
    public void clearDeferredPlay()
    {
        cleared = true;
    }

    /**
     * The embedded browser has stopped.
     */
    public void onStop()
    {
        playDeferred();
    }

    private void playDeferred()
    {
        final int id = cleared ? deferred : MultimediaProtocol.NULL_ID;
        deferred = MultimediaProtocol.NULL_ID;
        cleared = false;
        if (id == MultimediaProtocol.NULL_ID || bean == null)
            return;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                refresh();
                for (int i = 0; i < rows.size(); i++)
                {
                    if (((MediaLibraryEntry) rows.get(i)).getID() == id)
                    {
                        table.setRowSelectionInterval(i, i);
                        bean.playSelectedMedia();
                    }
                }
            }
        });
    }

    /**
     * Shows the library as it is now, keeping the selection.
     */
    private void refresh()
    {
        ArrayList now = new ArrayList();
        for (Iterator i = lib.iterator(); i.hasNext();)
            now.add(i.next());
        Collections.sort(now, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                return ((MediaLibraryEntry) a).getID() - ((MediaLibraryEntry) b).getID();
            }
        });
        if (now.equals(rows))
        {
            if (!rows.isEmpty())
                model.fireTableRowsUpdated(0, rows.size() - 1);
            return;
        }
        int[] sel = getIDSelection();
        rows = now;
        model.fireTableDataChanged();
        for (int i = 0; i < rows.size(); i++)
        {
            for (int j = 0; j < sel.length; j++)
            {
                if (((MediaLibraryEntry) rows.get(i)).getID() == sel[j])
                    table.addRowSelectionInterval(i, i);
            }
        }
    }
}
