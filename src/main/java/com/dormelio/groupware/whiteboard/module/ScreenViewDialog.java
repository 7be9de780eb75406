/*
 * Shows a non-modal table with one row per conference participant, listing the whiteboard screens
 * each participant is currently viewing. A row stores only the participant's ClientInfo and
 * whiteboard client id. Screen names are looked up on every paint through the data exporter and
 * object manager, so view-change callbacks only need to repaint. setParticipants rebuilds all rows
 * and onClientID removes the row for one address. A chair change for the local client empties the
 * table and hides the dialog. A popup on a row lists the screens that participant views and moves
 * the local whiteboard to the chosen one.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.CDialog;
import java.awt.GridBagConstraints;
import com.dormelio.groupware.whiteboard.WhiteboardChairListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.conference.ViewedScreens;
import com.dormelio.groupware.whiteboard.conference.ViewedScreensListener;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.listeners.ClientIDListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxLabelProps;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ScreenViewDialog extends CDialog
                              implements ViewedScreensListener, ClientIDListener, WhiteboardChairListener
{
    private final static I18n i18n = new I18n(new Object() {});

    /**
     * Used both as JTable column indexes and as element indexes inside each row Vector of Model.
     */
    private final static int PARTICIPANT_COLUMN = 0;
    private final static int SCREEN_NAME_COLUMN = 1;

    private JTable screenTable;
    private Model model;
    private JScrollPane tableScroller;
    private JButton cancelButton;
    private ClientList clients;
    private WhiteboardContext context;
    private ViewedScreens viewedScreens;
    private JPopupMenu popup = new JPopupMenu();
    private LinkedList gotoItems = new LinkedList();
    /**
     * Row under the last popup trigger. rowAtPoint gives -1 when the pointer is below the last
     * row.
     */
    private int popupRow = 0;

    /**
     * The three tooltip texts are resolved once here so that mouse moves only pick one of them.
     */
    private String partTip;
    private String screenTip;
    private String noTip;

    public ScreenViewDialog(Frame frame, ClientList clients, WhiteboardContext thisContext)
    {
        super(frame, i18n.getString("ScreenViewDialog.title",
                                    JinxLabelProps.get(clients, "Label.Participants")), false);

        this.clients = clients;

        partTip = i18n.getString("ScreenViewDialog.participantTip",
                                 JinxLabelProps.get(clients, "Label.participant"));
        screenTip = i18n.getString("ScreenViewDialog.screenTip");
        noTip = i18n.getString("ScreenViewDialog.noScreenTip");

        context = thisContext;

        // build a table model, render the table in a scroller
        Object[] columnNames = { JinxLabelProps.get(clients, "Label.Participants"), i18n.getString("ScreenViewDialog.screenName") };
        // Model keeps a reference to this dialog to reach context when it converts client ids into
        // screen names.
        model = new Model(this, columnNames);

        screenTable = new JTable(model);
        screenTable.setRowSelectionAllowed(true);

        tableScroller = new JScrollPane(screenTable,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        getContentPane().add(tableScroller, BorderLayout.CENTER);

        cancelButton = new JButton(i18n.getString("ScreenViewDialog.cancel"));

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(cancelButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // The size must be set before centering, because the centering reads this dialog's own
        // bounds. For a parent at (100,100) sized 800x600, the dialog lands at (375,325).
        setSize(250, 150); // set some size limits
        Rectangle parent = context.getBean().getAppFrame().getBounds();
        Point loc = new Point(parent.x + (parent.width - getBounds().width)/2,
                              parent.y + (parent.height - getBounds().height)/2);
        setLocation(loc);

        // Registers the dialog for viewed-screen changes, client id events and, further down,
        // chair changes.
        viewedScreens = context.getDataExporter().getViewedScreens();
        viewedScreens.addViewedListener(this);
        context.getIDProcessor().addClientIDListener(this);

        // add context initiator for the associated callback method
        screenTable.addMouseListener(new MouseAdapter(){
            // managePopup runs on press, release and double click, and acts only when
            // Platform.isPopupTrigger accepts the event, so whichever of these events the trigger
            // arrives on is caught.
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                    managePopup(e);
            }
            public void mousePressed(MouseEvent e)
            {
                managePopup(e);
            }
            public void mouseReleased(MouseEvent e)
            {
                managePopup(e);
            }
        });

        // add a listener for chair administrative hi-jinx
        context.getChairManager().addChairListener(this);

        // add listeners for buttons
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Hides without disposing, so the table and all listener registrations stay in
                // place for when the dialog is shown again.
                hide();
            }
        });

        // add tip text
        cancelButton.setToolTipText(i18n.getString("ScreenViewDialog.cancelTip"));
        screenTable.addMouseMotionListener(new MouseMotionListener()
        {
            public void mouseMoved(MouseEvent e)
            {
                setTableTip(e);
            }
            public void mouseDragged(MouseEvent e)
            {
                setTableTip(e);
            }
        });
    }

    private void setTableTip(MouseEvent e)
    {
        // context sensitive help
        String tipText;
        int row = screenTable.rowAtPoint(e.getPoint());
        int column = screenTable.columnAtPoint(e.getPoint());

        // The participant column always gets its tip, even below the last row, because that test
        // comes before the range check.
        if (column == PARTICIPANT_COLUMN)
            tipText = partTip;
        else if (row < 0 || column < 0)
            tipText = noTip;
        else
        {
            // getValueAt resolves screen names each time it is called, so this lookup runs on
            // every mouse move. An empty string means no resolvable screen, which gives the
            // no-screen tip.
            Object obj = screenTable.getValueAt(row, column);
            if (obj != null && obj instanceof String && ((String) obj).length() > 0)
                tipText = screenTip;
            else
                tipText = noTip;
        }
        screenTable.setToolTipText(tipText);
    }

    /**
     * Initiates a context menu on mouse events forwarded from the screenTable.
     * Creation of menu items is dependent on the screens to which the participant
     * is viewing.
     * @param e     The mouse event from the screenTable listener.
     */
    final void managePopup(MouseEvent e)
    {
        if (Platform.isPopupTrigger(e))
        {
            // flush the popup list and fill the list according to the row we return to
            popup.removeAll();
            // Becomes true once at least one menu item was added; only then is the menu shown.
            boolean post = false;

            // don't allow the whiteboard context to popup if we are here
            if (context.getController().isRightButton(false, e))
                context.getController().consumeRightButton();

            // get the list of screens at this row
            popupRow = screenTable.rowAtPoint(e.getPoint());
            // A trigger outside any row shows nothing and leaves the old popup contents removed.
            if (popupRow < 0) return;
            List screens = model.getScreenListAt(popupRow);
            // A participant with no screen list from the data exporter gets no menu.
            if (screens == null) return;

            // add in menu items for each screen
            for (Iterator iter = screens.iterator(); iter.hasNext();)
            {
               // Entries in the list are screen UIDs, not ScreenModel objects.
               Long screenUID = (Long) iter.next();
               try
               {
                   // A UID that no longer resolves, whether it returns null or throws, is left out
                   // of the menu instead of ending the loop.
                   ScreenModel screen = (ScreenModel) context.getObjectManager().getObjectFromMap(screenUID);
                   if (screen != null)
                   {
                       // The item stores its UID, so the listener reads the target back from the
                       // event source.
                       GotoItem gotoItem = new GotoItem(this,
                                 i18n.getString("ScreenViewDialog.popup", screen.getScreenName()), screenUID);

                       // add the associated callback method
                       gotoItem.addActionListener(new ActionListener(){
                           public void actionPerformed(ActionEvent e)
                           {
                               GotoItem gotoItem = (GotoItem) e.getSource();
                               context.getController().gotoUIScreen(gotoItem.getUID(), false);
                           }
                       });
                       popup.add(gotoItem);
                       post = true;
                   }
               }
               catch (Exception ex)
               {
                   // continue on, just don't add it to the menu
               }
            }

            // post the menu on the parent component
            if (post)
            {
                // The menu is shown at the pointer inside the table, and the event is consumed
                // only when a menu actually appears.
                popup.show(screenTable, e.getPoint().x, e.getPoint().y);
                e.consume();
            }
        }
    }

    /**
     * @see com.dormelio.groupware.whiteboard.conference.ViewedScreensListener
     */
    public void setParticipants(ClientInfo[] who)
    {
        // Clearing and refilling happen under the dialog's lock, so a concurrent onClientID cannot
        // remove a row halfway through the rebuild.
        synchronized (this)
        {
            model.clear();
            for (int i = 0; i < who.length; i++)
            {
                model.addClient(who[i]);
            }
        }
        // show the changes
        repaint();
    }

    /**
     * @see com.dormelio.groupware.whiteboard.listeners.ClientIDListener
     */
    public void onClientID(int type, Short clientId, Short clientAddress)
    {
        synchronized (this)
        {
            // Removes a row only when the client list returns the very ClientInfo object stored in
            // it, because removeClient compares with ==.
            model.removeClient(context.getClientList().get(clientAddress.shortValue()));
        }
        // show the changes
        repaint();
    }

    /**
     * @see com.dormelio.groupware.whiteboard.WhiteboardChairListener
     */
    public void onWhiteboardChairChange(Short clientId, Short jinxAddress, boolean add, boolean chairOfRecord)
    {
        // Only chair changes for the local client are handled. For either add or remove, the table
        // is emptied and the dialog hidden.
        if (clientId.equals(ClientIdentification.CLIENT_LOCAL))
        {
            model.clear();
            hide();
        }
    }

    /**
     * @see com.dormelio.groupware.whiteboard.conference.ViewedScreensListener
     */
    public void onAddViewedScreensChange(Long screenUID, ViewedScreens.ScreenViewerList viewedScreensViewers, Short clientId)
    {
        // A repaint is enough, because the screen-name column is rebuilt from the data exporter on
        // each paint.
        screenTable.repaint();
    }

    /**
     * @see com.dormelio.groupware.whiteboard.conference.ViewedScreensListener
     */
    public void onRemoveViewedScreensChange(Long screenUID, ViewedScreens.ScreenViewerList viewedScreensViewers, Short clientId)
    {
      // Same as an addition: getValueAt will no longer find the removed screen.
      screenTable.repaint();
    }

    /**
     * @see com.dormelio.groupware.whiteboard.conference.ViewedScreensListener
     */
    public void onViewedChange()
    {
    }

    /**
     * Popup menu item that carries the UID of the screen it switches to.
     */
    static class GotoItem extends JMenuItem
    {
        Long uid;

        public GotoItem(ScreenViewDialog dialog, String text, Long screenUID)
        {
            super(text);
            uid = screenUID;
        }

        public Long getUID()
        {
            return uid;
        }
    }

    /**
     * Each row is a Vector of [ClientInfo, Short whiteboard client id]. getValueAt shows these as
     * a display name and a derived list of screen names.
     */
    static class Model extends DefaultTableModel
    {
        private final ScreenViewDialog dialog;

        public Model(ScreenViewDialog dialog, Object[] columnNames)
        {
            super(columnNames, 0);
            this.dialog = dialog;
        }

        public void clear()
        {
            // get rid of all references to currently watched screens
            dataVector.removeAllElements();
            // Tells the table that every row is gone so it drops its cached row count.
            fireTableDataChanged();
        }

        public void addClient(ClientInfo clientInfo)
        {
            // The participant's address, boxed as a Short because the ID processor looks ids up by
            // this key.
            Short clientAddress = new Short(clientInfo.getAddress());

            // look up the participant's whiteboard id
            Short clientId = dialog.context.getIDProcessor().getClientId(clientAddress);
            synchronized (dataVector)
            {
                // The raw ClientInfo and client id are stored; display text is produced later in
                // getValueAt.
                super.addRow(new Object[] { clientInfo, clientId });
            }
        }

        public void removeClient(ClientInfo clientInfo)
        {
            synchronized (dataVector)
            {
                // Scans from the end and removes only the first match, which is the last row
                // holding that ClientInfo.
                for (int row = dataVector.size() - 1; row >= 0; row--)
                {
                    if (((Vector) dataVector.elementAt(row)).firstElement() == clientInfo)
                    {
                        super.removeRow(row);
                        break;
                    }
                }
            }
        }

        /**
         * Column 0 gives the participant's display name. Column 1 turns the stored client id into
         * a comma-separated list of screen names, for example UIDs of screens "Intro" and "Plan"
         * give "Intro, Plan".
         */
        public Object getValueAt(int row, int column)
        {
            Vector rowVector = (Vector) dataVector.elementAt(row);
            Object obj = rowVector.elementAt(column);

            Object result;
            switch (column)
            {
                case PARTICIPANT_COLUMN:
                    result = ((ClientInfo) obj).getDisplayName();
                    break;
                case SCREEN_NAME_COLUMN:
                    // return a comma separated list of screen names
                    StringBuffer buf = new StringBuffer();
                    List list = dialog.context.getDataExporter().getClientsScreens((Short) obj);
                    if (list != null)
                    {
                        Iterator iter = list.iterator();
                        while (iter.hasNext())
                        {
                            Long uid = (Long) iter.next();
                            try
                            {
                                // result serves only as a temporary here and is overwritten with
                                // the joined names after the loop.
                                result = dialog.context.getObjectManager().getObjectFromMap(uid);
                                if (result instanceof ScreenModel)
                                {
                                    // A UID that fails to resolve, or that is not a ScreenModel,
                                    // is skipped without adding a separator.
                                    if (buf.length() > 0) buf.append(", ");
                                    buf.append(((ScreenModel) result).getScreenName());
                                }
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                    result = buf.toString();
                    break;
                default:
                    result = "";
                    break;
            }
            return result;
        }

        /**
         * Returns whatever the data exporter reports for this row's client id, which may be null,
         * as managePopup expects.
         */
        public List getScreenListAt(int row)
        {
            Vector rowVector = (Vector) dataVector.elementAt(row);
            Object obj = rowVector.elementAt(SCREEN_NAME_COLUMN);

            return dialog.context.getDataExporter().getClientsScreens((Short) obj);
        }

        /**
         * Reads the stored participant object directly, without converting it to a display name.
         */
        public ClientInfo getClientInfoAt(int row)
        {
            Vector rowVector = (Vector) dataVector.elementAt(row);
            return (ClientInfo) rowVector.elementAt(PARTICIPANT_COLUMN);
        }

        public boolean isCellEditable(int row, int column)
        {
            // this is here, because nothing in this model
            //  supports being changed in the intrinsic table model.
            return false;
        }
    }
}
