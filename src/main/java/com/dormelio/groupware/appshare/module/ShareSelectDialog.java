/*
 * Lets the user pick what to share, either one or more applications from a polled list or a screen
 * rectangle, and reports that choice to an AppShareController. show() reads the host's capability
 * number to cancel, to share the whole screen without showing, or to enable tabs, then starts a
 * LightweightTimer whose UpdaterTask polls the host for the visible tab's data and passes it to
 * the Swing thread through setApplications or setWindows. On the region tab, the RegionBrowser,
 * the four coordinate fields and the share-desktop checkbox are tied together through
 * regionChanged and the rgn*changed handlers. OK, Cancel, window closing, hide and dispose each
 * copy the controller reference and null it before calling selectApps, selectRegion or cancel, so
 * at most one of those calls reaches it. The last bounds and tab are kept in static fields and
 * reused by the next dialog.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.gui.CTable;
import com.dormelio.gui.EasyDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

/**
 * This dialog is used for selecting applications or regions for sharing.  It
 * is non-modal.  There are two tabs: one for applications and another for a
 * screen region.  A third option (share desktop) is present on the region tab
 * which will share the whole screen.  The controller gets the call backs when
 * a selection is made or cancelled.
 */
public class ShareSelectDialog
    extends EasyDialog
    implements RegionListener
{
    //~ Inner Classes ----------------------------------------------------------

    private static class AppListModel extends DefaultTableModel
    {
        //~ Instance Fields ----------------------------------------------------

        private final ShareSelectDialog owner;

        //~ Constructors -------------------------------------------------------

        public AppListModel(ShareSelectDialog dialog, Object[] columnNames)
        {
            // Starts with the given column headers and no rows; rows are added only by
            // setListData.
            super(columnNames, 0);
            owner = dialog;
        }

        //~ Methods ------------------------------------------------------------

        public boolean isCellEditable(int row, int col)
        {
            // Every cell is read-only, so the table acts purely as a selectable list.
            return false;
        }

        /**
         * Replaces all rows with one row per element of curApps. It keeps selected any row whose
         * value equals a value that was selected before, so a poll that returns the same entries
         * does not drop the user's choice. Example: rows A, B, C with B and C selected, then a new
         * list C, D, gives rows C, D with only row 0 selected.
         */
        public void setListData(Object[] curApps)
        {
            // Holds the lock on the row vector inherited from DefaultTableModel across the
            // capture, rebuild and restore steps.
            synchronized (dataVector)
            {
                // Figure out which, if any, are selected so we can prevent
                // selection changes caused by this update:
                int[] indices = owner.appList.getSelectedRows();
                // Captures values rather than indices because row positions shift when entries
                // appear or disappear between polls.
                Object[] selected = new Object[indices.length];

                for (int i = 0; i < indices.length; i++)
                    selected[i] = getValueAt(indices[i], 0);

                dataVector.removeAllElements();

                for (int i = 0; i < curApps.length; i++)
                {
                    // Each row is a one-element Vector, which matches the single column.
                    Vector v = new Vector(1);

                    v.addElement(curApps[i]);
                    dataVector.addElement(v);
                }

                // A whole-table change notice makes the JTable reset its selection, which is why
                // the values captured above are matched back afterwards.
                fireTableDataChanged();

                // Restore selection state:
                for (int ax = 0; ax < curApps.length; ax++)
                {
                    boolean     found = false;

                    for (int sx = 0; sx < selected.length; sx++)
                    {
                        // Matches by equals, so equal objects from a fresh poll keep their
                        // selection even when the array is new.
                        if (curApps[ax].equals(selected[sx]))
                        {
                            owner.appList.addRowSelectionInterval(ax, ax);
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                    {
                        // Deselects unmatched rows so that only rows holding a previously selected
                        // value end up selected.
                        owner.appList.removeRowSelectionInterval(ax, ax);
                    }
                }
            }
        }
    }

    /**
     * Tab content panel. Under the Aqua look and feel on Java 1.4 or later, it makes itself and
     * its non-text descendants non-opaque once it is added to a displayable hierarchy, so the tab
     * background shows through.
     */
    private static class TabPanel extends JPanel
    {
        //~ Instance Fields ----------------------------------------------------

        private final ShareSelectDialog owner;

        //~ Constructors -------------------------------------------------------

        private TabPanel(ShareSelectDialog dialog)
        {
            owner = dialog;
        }

        //~ Methods ------------------------------------------------------------

        public void addNotify()
        {
            super.addNotify();

            // Both conditions must hold; under other look and feels the panel keeps its default
            // opacity.
            if (UIManager.getLookAndFeel().getID().equals("Aqua") &&
                    Platform.checkJavaVersion("1.4+"))
            {
                setOpaque(false);
                setChildrenTransparent(this);
            }
        }

        /**
         * Walks the children of panel, making each non-text component non-opaque and recursing
         * into nested JPanels; text components keep their opacity. Children inside containers
         * other than JPanel are not visited.
         */
        private void setChildrenTransparent(JPanel panel)
        {
            Component[] comps = panel.getComponents();

            for (int i = 0; i < comps.length; i++)
            {
                if (!(comps[i] instanceof JTextComponent))
                    ((JComponent)comps[i]).setOpaque(false);

                // Recurse into nested panels:
                if (comps[i] instanceof JPanel)
                    setChildrenTransparent((JPanel)comps[i]);
            }
        }
    }

    /**
     * Polling job run by timer. Each run asks the host for the selected tab's data, hands the
     * result to the Swing thread, and reschedules itself one second later while running is true.
     * Two failed runs in a row cancel the timer.
     */
    class UpdaterTask
        implements Runnable
    {
        //~ Instance Fields ----------------------------------------------------

        private boolean failed = false;
        /**
         * Written by stop() and by show(), and read at the end of each run; volatile makes a write
         * from one thread visible to another.
         */
        private volatile boolean running = true;

        //~ Constructors -------------------------------------------------------

        private UpdaterTask()
        {
        }

        //~ Methods ------------------------------------------------------------

        void stop()
        {
            running = false;
        }

        public void run()
        {
            try
            {
                // Reads the selected tab on every tick, so switching tabs changes what is polled
                // without restarting the timer; any other index polls nothing.
                switch (tabs.getSelectedIndex())
                {
                case APPS_TAB:
                    updateApps();

                    break;

                case REGION_TAB:
                    updateRegion();

                    break;

                default:
                    break;
                }

                // A successful pass resets the flag, so only consecutive failures stop polling:
                // fail, succeed, fail keeps going, while fail, fail stops.
                failed = false;
            }
            catch (Throwable t)
            {
                Debug.exception(this, "run", t, true);

                // On the second failure in a row, the timer is cancelled; its cancel override also
                // calls stop(), so the running check below does not reschedule.
                if (failed)
                    timer.cancel();

                failed = true;
            }

            if (running)
            {
                // Polling interval of 1000 ms; show() schedules the first run after 250 ms.
                timer.scheduleIn(1000);
            }
        }

        private void updateRegion()
        {
            // The host is queried on the polling thread; only the browser update is deferred to
            // the event thread through Debug.swingInvokeLater.
            final Rectangle[] rects = host.getWindowRects();

            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    setWindows(rects);
                }
            });
        }

        private void updateApps()
        {
            // Passes the last list delivered, plus the parent frame's title, to the host.
            // setApplications skips the table update when the host hands back that same array
            // object.
            final Object[] curApps = host.getApplicationList(prevApps,
                    top.getTitle());

            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    setApplications(curApps);
                }
            });
        }
    }

    //~ Static Fields/Initializers ---------------------------------------------

    private static I18n i18n = new I18n(ShareSelectDialog.shareSelectDialogClass == null
                             ? (shareSelectDialogClass = loadClass("com.dormelio.groupware.appshare.module.ShareSelectDialog"))
                             : ShareSelectDialog.shareSelectDialogClass);
    /**
     * Header for the single table column; it needs i18n, which is initialised by the declaration
     * just before it.
     */
    private static final Object[] COLUMN_NAMES = new Object[]
        {
            i18n.getString("ShareSelectDialog.visAppsColumn")
        };

    /**
     * Tab indices follow the order in which jbInit adds the tabs: applications first, region
     * second.
     */
    private static final int APPS_TAB = 0;
    private static final int REGION_TAB = 1;
    /**
     * Sizes that the Small and Large zoom radio buttons hand to RegionBrowser.setZoomSize; the Off
     * button passes 0.
     */
    private static final int SMALL_ZOOM_SIZE = 64;
    private static final int LARGE_ZOOM_SIZE = 128;
    /**
     * Static, so all dialog instances share these. hide() stores the last bounds and tab, and the
     * constructor and show() reuse them. A value of -1 means no tab has been stored yet, which
     * selects the default branch in show().
     */
    private static Rectangle prevBounds = null;
    private static int prevTab = -1;
    /**
     * Has no initializer, so the class stored here by the i18n initializer above is not reset when
     * static initialisation reaches this declaration.
     */
    static Class shareSelectDialogClass;

    //~ Instance Fields --------------------------------------------------------

    JButton okBtn = new JButton();
    JButton cancelBtn = new JButton();
    JButton optionsBtn = new JButton();
    JPanel regionPanel = new TabPanel(this);
    BorderLayout regionLayout = new BorderLayout();
    JCheckBox desktop = new JCheckBox();
    JPanel regionBox = new JPanel();
    BorderLayout regionBoxLayout = new BorderLayout();
    RegionBrowser region = new RegionBrowser();
    JPanel browserPanel = new JPanel();
    BorderLayout browserLayout = new BorderLayout();
    JPanel coordPanel = new JPanel();
    JTextField rgnX = new JTextField();
    JTextField rgnY = new JTextField();
    JTextField rgnW = new JTextField();
    JTextField rgnH = new JTextField();
    GridBagLayout coordlayout = new GridBagLayout();
    /**
     * Results read through getRegion and getApplications after OK; doCancel clears returnRegion.
     */
    Rectangle returnRegion = null;
    Object[] returnApps = null;
    JLabel positionLabel = new JLabel();
    JLabel sizeLabel = new JLabel();
    AppSharingHost host = null;
    AppShareController ctl = null;
    /**
     * Last application array handed to the table. It is passed to the host on the next poll, and
     * setApplications compares new arrays to it by reference.
     */
    Object[] prevApps = null;
    /**
     * Parent frame; its title is sent to the host with every application poll.
     */
    Frame top = null;
    JTabbedPane tabs = new JTabbedPane();
    AppListModel model = null;
    CTable appList = new CTable();
    JScrollPane appScroller = new JScrollPane();
    JPanel appPanel = new TabPanel(this);
    BorderLayout appLayout = new BorderLayout();
    JCheckBox excludeMenuBar = new JCheckBox();
    ButtonGroup zoomGroup = new ButtonGroup();
    JRadioButton zoomOff = new JRadioButton();
    JRadioButton zoomSmall = new JRadioButton();
    JRadioButton zoomLarge = new JRadioButton();
    UpdaterTask timerTask = new UpdaterTask();
    /**
     * Timer that drives timerTask. cancel() is overridden to stop the task first, so a run already
     * in progress does not schedule itself again.
     */
    LightweightTimer timer =
        new LightweightTimer(timerTask)
        {
            public boolean cancel()
            {
                timerTask.stop();

                return super.cancel();
            }
        };

    //~ Constructors -----------------------------------------------------------

    /**
     * Create a non-modal dialog with the given title, set the host and
     * controller and connect the RegionListener to us.
     *
     * @param parent non-NULL parent
     * @param title  title for the dialog
     * @param host   the host for callbacks
     * @param ctl    the controller for callbacks
     */
    public ShareSelectDialog(Frame parent, String title,
        AppSharingHost host, AppShareController ctl)
    {
        // Non-modal, so show() returns at once and the result arrives through the controller
        // callbacks.
        super(parent, title, false);
        setResizable(true);
        top = parent;
        this.host = host;
        this.ctl = ctl;

        try
        {
            // Builds the whole UI; it reads ctl and host, so both must be assigned before this
            // call.
            jbInit();

            // Determine whether the Exclude Menu Bar checkbox is available
            // and, if so, whether it should be checked:
            excludeMenuBar.setVisible(host.isExcludeMenuBarSupported());
            // Mirrors the host's current setting. When the option is supported, the listener added
            // in jbInit fires here and writes the same value back to the host.
            excludeMenuBar.setSelected(host.getExcludeMenuBar());

            // Connect to the region browser:
            region.addRegionListener(this);

            // Bind region browser actions to the OK button:
            region.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // An action event from the region browser counts as OK and applies the
                        // current region.
                        doOk();
                    }
                });

            // Enable the OK button only if there's an app selected:
            appList.getSelectionModel().addListSelectionListener(new ListSelectionListener()
                {
                    public void valueChanged(ListSelectionEvent ev)
                    {
                        // Any selected row enables OK; doOkApply checks the selection again before
                        // applying it.
                        if (appList.getSelectedRow() == -1)
                        {
                            okBtn.setEnabled(false);
                        }
                        else
                        {
                            okBtn.setEnabled(true);
                        }
                    }
                });

            // Bind double-click to the OK button:
            appList.addMouseListener(new MouseAdapter()
                {
                    public void mouseClicked(MouseEvent me)
                    {
                        // A double-click confirms at once with whatever rows are currently
                        // selected.
                        if (me.getClickCount() == 2)
                            doOk();
                    }
                });

            // When the tab changes the OK button definitely needs to be
            // disabled until the user gets more input.  Also perform
            // housekeeping on the region browser.
            tabs.addChangeListener(new ChangeListener()
                {
                    public void stateChanged(ChangeEvent ev)
                    {
                        // Leaving a tab resets the input on both tabs, so OK can be enabled again
                        // only by a new selection on the tab now shown.
                        okBtn.setEnabled(false);
                        desktop.setSelected(false);
                        region.setRegion(new Rectangle());
                        appList.clearSelection();
                    }
                });
            // Sizes the dialog to its content; saved bounds applied below take precedence over
            // this.
            pack();
        }
        catch (Exception ex)
        {
            // A failure while building is logged, and construction continues with whatever parts
            // were built.
            Debug.exception(this, "ShareSelectDialog", ex, true);
        }

        if (prevBounds != null)
        {
            // Clips the saved bounds to the desktop; if nothing overlaps, the packed size and
            // position stay. Example: a desktop of 0,0,1920x1080 and saved bounds of
            // 1800,100,400x300 give 1800,100,120x300.
            Rectangle dt = Compatibility.getDesktopBounds();
            Rectangle r = dt.intersection(prevBounds);

            if (!r.isEmpty())
                setBounds(r);
        }
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Releases the region browser, stops the timer and cancels any pending
     * controller request.
     */
    public void dispose()
    {
        try
        {
            region.dispose();
            // Cancelling the timer also stops the task, so no further poll is queued.
            timer.cancel();

            if (ctl != null)
            {
                // The controller is nulled before cancel(), so hide() or any later path finds no
                // controller and does not notify it a second time.
                AppShareController tmp = ctl;

                ctl = null;
                tmp.cancel();
            }
        }
        finally
        {
            // super.dispose runs even if releasing the browser or notifying the controller throws.
            super.dispose();
        }
    }

    public void show()
    {
        // Capability levels as this method reads them: 0 cancels, 1 shares the whole screen
        // without showing the dialog, 2 or more enables the region tab, and 3 or more also enables
        // the applications tab.
        int capabilities = host.getCapabilities();

        // No capability flags? Just give up and cancel:
        if (capabilities == 0)
        {
            if (ctl != null)
            {
                AppShareController tmp = ctl;

                ctl = null;
                tmp.cancel();
            }

            return;
        }
        // If the host knows only to how to select a whole screen we don't
        // bother with the selector at all:
        else if (capabilities == 1)
        {
            if (ctl != null)
            {
                AppShareController tmp = ctl;

                ctl = null;
                // Reports the primary screen rectangle from getScreenRect and returns without
                // showing the dialog.
                tmp.selectRegion(getScreenRect());
            }

            return;
        }

        // Adjust the tabs based on capabilities:
        tabs.setEnabledAt(REGION_TAB, capabilities >= 2);
        tabs.setEnabledAt(APPS_TAB, capabilities >= 3);

        // Switch to the previously-selected tab if it is available:
        switch (prevTab)
        {
        case APPS_TAB:

            // A remembered tab is restored only when the current capabilities enable it; otherwise
            // the tab selection is left unchanged.
            if (capabilities >= 3)
                tabs.setSelectedComponent(appPanel);

            break;

        case REGION_TAB:

            if (capabilities >= 2)
                tabs.setSelectedComponent(regionPanel);

            break;

        default:

            // Default to first available tab:
            if (capabilities >= 3)
            {
                tabs.setSelectedComponent(appPanel);
            }
            else
            {
                tabs.setSelectedComponent(regionPanel);
            }

            break;
        }

        super.show();
        // Forgets the last list so the first poll after reopening rebuilds the table. It also
        // re-arms the task, which an earlier timer cancel had stopped.
        prevApps = null;
        timerTask.running = true;
        // First poll after 250 ms; UpdaterTask.run schedules each later poll 1000 ms after the
        // previous one.
        timer.scheduleIn(250);
    }

    public void hide()
    {
        Rectangle bounds = getBounds();

        super.hide();

        // Copies into the static rectangle the first time, so later changes to this window do not
        // alter the saved value; after that it is updated in place.
        if (prevBounds == null)
        {
            prevBounds = new Rectangle(bounds);
        }
        else
        {
            prevBounds.setBounds(bounds);
        }

        // Stores the tab so the next dialog opens on it, then stops polling.
        prevTab = tabs.getSelectedIndex();
        timer.cancel();

        // After OK, the controller has already been notified and nulled, so closing that way sends
        // no cancel; any other hide reports cancel.
        AppShareController tmp = ctl;

        if (tmp != null)
        {
            ctl = null;
            tmp.cancel();
        }
    }

    /**
     * Allows us to intercept the window close tool so we can notify the
     * controller we're done and hide the dialog.
     *
     * @param e the window event
     */
    protected void processWindowEvent(WindowEvent e)
    {
        // The superclass handles the event first; a close request then cancels, just as the Cancel
        // button does.
        super.processWindowEvent(e);

        if (e.getID() == WindowEvent.WINDOW_CLOSING)
            doCancel();
    }

    /**
     * Builds both tabs and the buttons and wires their listeners. It reads ctl to choose labels,
     * to decide which buttons exist and whether region input is enabled, and it reads host for the
     * exclude-menu-bar option.
     */
    void jbInit()
        throws Exception
    {
        // OK starts disabled until a row or a non-empty region is chosen.
        okBtn.setEnabled(false);
        okBtn.setText(i18n.getString("ShareSelectDialog.OK"));
        okBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    okBtn_actionPerformed(e);
                }
            });

        // Without a controller there is nothing to report, so the button gets the close label
        // instead of cancel.
        if (ctl == null)
        {
            cancelBtn.setText(i18n.getString("ShareSelectDialog.close"));
        }
        else
        {
            cancelBtn.setText(i18n.getString("ShareSelectDialog.cancel"));
        }

        cancelBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    cancelBtn_actionPerformed(e);
                }
            });

        optionsBtn.setText(i18n.getString("ShareSelectDialog.options"));
        optionsBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // Calls ctl directly; this button is added to the dialog only when ctl is
                    // non-null at build time.
                    ctl.showOptions(ShareSelectDialog.this);
                }
            });

        regionLayout.setVgap(6);
        regionPanel.setLayout(regionLayout);
        regionPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        desktop.setText(i18n.getString("ShareSelectDialog.shareDesktop"));
        desktop.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    desktop_itemStateChanged(e);
                }
            });

        browserLayout.setVgap(6);
        browserPanel.setLayout(browserLayout);

        // Without a controller there is nothing to report a selection to, so
        // the region browser is disabled.
        region.setEnabled(ctl != null);

        coordPanel.setLayout(coordlayout);

        positionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        positionLabel.setText(i18n.getString("ShareSelectDialog.position"));

        sizeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        sizeLabel.setText(i18n.getString("ShareSelectDialog.size"));

        // Create a panel to lay the share desktop checkbox out horizontally:
        JPanel dtPanel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.WEST;
        dtPanel.add(desktop, gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        // An empty label takes the remaining width, so the checkbox stays at the left edge.
        dtPanel.add(new JLabel(), gbc);
        regionPanel.add(dtPanel, BorderLayout.NORTH);

        // Create a panel to layout the zoom label and zoom radio buttons:
        JPanel zoomPanel = new JPanel(new GridBagLayout());
        JLabel zoomLabel =
            new JLabel(i18n.getString("ShareSelectDialog.zoomLabel"));

        zoomOff.setText(i18n.getString("ShareSelectDialog.zoomOff"));
        zoomSmall.setText(i18n.getString("ShareSelectDialog.zoomSmall"));
        zoomLarge.setText(i18n.getString("ShareSelectDialog.zoomLarge"));
        zoomGroup.add(zoomOff);
        zoomGroup.add(zoomSmall);
        zoomGroup.add(zoomLarge);

        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        zoomPanel.add(zoomLabel, gbc);

        // One row of radio buttons with 6-pixel horizontal gaps.
        JPanel    zoomChoicesPanel = new JPanel(new GridLayout(1, 0, 6, 0));

        zoomChoicesPanel.add(zoomOff);
        zoomChoicesPanel.add(zoomSmall);
        zoomChoicesPanel.add(zoomLarge);

        gbc.gridx = 1;
        gbc.insets.left = 6;
        zoomPanel.add(zoomChoicesPanel, gbc);

        gbc.gridx = 2;
        gbc.weightx = 1.0;
        zoomPanel.add(Box.createHorizontalGlue(), gbc);

        // Zoom starts off, which matches the selected Off button.
        zoomOff.setSelected(true);
        region.setZoom(false);

        ChangeListener zoomChanged =
            new ChangeListener()
            {
                public void stateChanged(ChangeEvent e)
                {
                    // Shared by all three buttons: Small passes 64, Large passes 128 and Off
                    // passes 0. Change events fire on any state change of a button, so one click
                    // may set the size more than once.
                    if (zoomSmall.isSelected())
                        region.setZoomSize(SMALL_ZOOM_SIZE);
                    else if (zoomLarge.isSelected())
                        region.setZoomSize(LARGE_ZOOM_SIZE);
                    else
                        region.setZoomSize(0);
                }
            };

        zoomOff.addChangeListener(zoomChanged);
        zoomSmall.addChangeListener(zoomChanged);
        zoomLarge.addChangeListener(zoomChanged);

        regionPanel.add(zoomPanel, BorderLayout.SOUTH);

        regionBox.setLayout(regionBoxLayout);
        regionBox.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
        regionBox.add(region, BorderLayout.CENTER);
        regionPanel.add(browserPanel, BorderLayout.CENTER);
        browserPanel.add(regionBox, BorderLayout.CENTER);
        browserPanel.add(coordPanel, BorderLayout.SOUTH);

        // Coordinate row: position label, x, y, size label, width, height. The text fields share
        // the extra width, while the labels keep their preferred size.
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        coordPanel.add(positionLabel, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.insets.left = 6;
        coordPanel.add(rgnX, gbc);

        gbc.gridx = 2;
        gbc.weightx = 1.0;
        gbc.insets.left = 6;
        coordPanel.add(rgnY, gbc);

        gbc.gridx = 3;
        gbc.weightx = 0.0;
        gbc.insets.left = 10;
        coordPanel.add(sizeLabel, gbc);

        gbc.gridx = 4;
        gbc.weightx = 1.0;
        gbc.insets.left = 6;
        coordPanel.add(rgnW, gbc);

        gbc.gridx = 5;
        gbc.weightx = 1.0;
        gbc.insets.left = 6;
        coordPanel.add(rgnH, gbc);

        rgnX.addFocusListener(new FocusAdapter()
            {
                public void focusGained(FocusEvent e)
                {
                    // A permanent focus gain selects the text so that typing replaces it; a
                    // temporary gain leaves the caret as it was.
                    if (!e.isTemporary())
                        rgnX.selectAll();
                }

                public void focusLost(FocusEvent e)
                {
                    // Leaving the field or pressing Enter both apply the typed value through
                    // rgnXchanged.
                    rgnXchanged();
                }
            });
        rgnX.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    rgnXchanged();
                }
            });
        // Same pattern as the X field: select on permanent focus gain, apply on focus loss or
        // Enter.
        rgnY.addFocusListener(new FocusAdapter()
            {
                public void focusGained(FocusEvent e)
                {
                    if (!e.isTemporary())
                        rgnY.selectAll();
                }

                public void focusLost(FocusEvent e)
                {
                    rgnYchanged();
                }
            });
        rgnY.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    rgnYchanged();
                }
            });
        rgnW.addFocusListener(new FocusAdapter()
            {
                public void focusGained(FocusEvent e)
                {
                    if (!e.isTemporary())
                        rgnW.selectAll();
                }

                public void focusLost(FocusEvent e)
                {
                    rgnWchanged();
                }
            });
        rgnW.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    rgnWchanged();
                }
            });
        rgnH.addFocusListener(new FocusAdapter()
            {
                public void focusGained(FocusEvent e)
                {
                    if (!e.isTemporary())
                        rgnH.selectAll();
                }

                public void focusLost(FocusEvent e)
                {
                    rgnHchanged();
                }
            });
        rgnH.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    rgnHchanged();
                }
            });

        appLayout.setVgap(6);
        appPanel.setLayout(appLayout);
        appPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        model = new AppListModel(this, COLUMN_NAMES);
        appList.setModel(model);
        appList.getColumnModel().getColumn(0).setResizable(false);
        appList.getTableHeader().setReorderingAllowed(false);
        appList.setIntercellSpacing(new Dimension(0, 1));
        appList.setGridColor(Color.white);
        // Several rows may be chosen; doOkApply passes the values of all selected rows to the
        // controller.
        appList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        appList.setPreferredScrollableViewportSize(new Dimension(100, 100));

        // Reached by reflection, and any failure is ignored, which leaves the table's own keys in
        // place. Passing null for the forward and backward sets makes the table inherit its
        // parent's traversal keys, so Tab moves focus out of the table. The ints 0 and 1 match
        // KeyboardFocusManager's forward and backward identifiers.
        if (Platform.checkJavaVersion("1.4+"))
        {
            try
            {
                Class       setClass =
                    Class.forName("java.util.Set");
                Method      setFocusTraversalKeysMethod =
                    appList.getClass().getMethod("setFocusTraversalKeys",
                        new Class[]{Integer.TYPE, setClass});
                int FORWARD_TRAVERSAL_KEYS = 0;
                int BACKWARD_TRAVERSAL_KEYS = 1;

                setFocusTraversalKeysMethod.invoke(appList,
                    new Object[]{new Integer(FORWARD_TRAVERSAL_KEYS), null});
                setFocusTraversalKeysMethod.invoke(appList,
                    new Object[]{new Integer(BACKWARD_TRAVERSAL_KEYS), null});
            }
            catch (Exception ex)
            {
                // Not a problem.
            }
        }

        // Enter on the focused table clicks the root pane's default button, if one is set.
        appList.registerKeyboardAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    JButton b = getRootPane().getDefaultButton();

                    if (b != null)
                    {
                        b.doClick();
                    }
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_FOCUSED);
        appScroller.setViewportView(appList);
        appScroller.setHorizontalScrollBarPolicy(
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        appScroller.setVerticalScrollBarPolicy(
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        // Propagate the background color of the table to its viewport:
        appScroller.getViewport().setBackground(appList.getBackground());

        // Clicking below the last row of the table clears the selection:
        appScroller.getViewport().addMouseListener(new MouseAdapter()
            {
                public void mousePressed(MouseEvent e)
                {
                    // Clear all selections and focus the table:
                    appList.clearSelection();
                    appList.requestFocus();
                }
            });

        // On Aqua, a null background of the scroller makes it use the
        // background color of its parent.
        if (UIManager.getLookAndFeel().getID().equals("Aqua"))
        {
            appScroller.setBackground(null);
            // Wraps the existing border in a 2-pixel empty margin.
            appScroller.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(2, 2, 2, 2),
                    appScroller.getBorder()));
        }

        appPanel.add(appScroller, BorderLayout.CENTER);

        excludeMenuBar.setText(i18n.getString("ShareSelectDialog.excludeMenuBar"));

        // The listener is attached only when the host supports the option; otherwise toggling the
        // box reaches nothing.
        if (host.isExcludeMenuBarSupported())
        {
            excludeMenuBar.addChangeListener(new ChangeListener()
                {
                    public void stateChanged(ChangeEvent ev)
                    {
                        // Do nothing if the checkbox is invisible.
                        if (excludeMenuBar.isVisible())
                            host.setExcludeMenuBar(excludeMenuBar.isSelected());
                    }
                });
        }

        appPanel.add(excludeMenuBar, BorderLayout.SOUTH);

        tabs.add(appPanel, i18n.getString("ShareSelectDialog.apps"));
        tabs.add(regionPanel, i18n.getString("ShareSelectDialog.region"));

        // Without a controller the coordinate fields are disabled too.
        rgnX.setEnabled(ctl != null);
        rgnY.setEnabled(ctl != null);
        rgnW.setEnabled(ctl != null);
        rgnH.setEnabled(ctl != null);

        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();

        // The browser asks for a quarter of the screen in each dimension; for example, 1920x1080
        // gives 480x270.
        scr.width /= 4;
        scr.height /= 4;
        region.setPreferredSize(scr);
        region.setBackground(Color.lightGray);

        setContent(tabs);

        // OK and Options exist only with a controller; the Cancel or Close button is added in both
        // cases.
        if (ctl != null)
        {
            addPassiveComponent(optionsBtn);
            addActionButton(okBtn, true);
        }

        addCancelButton(cancelBtn);

        setInitialFocus(appList);
    }

    /**
     * This handles updates from the RegionBrowser.  It shows the region in
     * the coordinate fields and enables the OK button for a non-empty region.
     *
     * @param e the region event
     */
    public void regionChanged(RegionEvent e)
    {
        // This local name hides the browser field within this method.
        Rectangle region = e.getRegion();
        boolean   zero = ((region.x == 0) && (region.y == 0) &&
                (region.width == 0) && (region.height == 0));

        // An all-zero region shows zeros and disables OK. Otherwise OK is enabled only when width
        // and height are both positive, because Rectangle.isEmpty is true when either is zero or
        // less.
        if (zero)
        {
            rgnX.setText("0");
            rgnY.setText("0");
            rgnW.setText("0");
            rgnH.setText("0");
            okBtn.setEnabled(false);
        }
        else
        {
            rgnX.setText(Integer.toString(region.x));
            rgnY.setText(Integer.toString(region.y));
            rgnW.setText(Integer.toString(region.width));
            rgnH.setText(Integer.toString(region.height));
            okBtn.setEnabled(!region.isEmpty());
        }
    }

    /**
     * Provide the info to the region browser which tells it what to draw in
     * the browser.
     *
     * @param windows the windows currently present
     */
    void setWindows(Rectangle[] windows)
    {
        region.setWindows(windows);
    }

    void setApplications(Object[] curApps)
    {
        // If the list object hasn't changed just ignore it.
        if (curApps == prevApps)
        {
            // Compared by reference: a host returning the same array object means no change, while
            // a new array with equal contents still rebuilds the table.
            return;
        }

        model.setListData(curApps);
        // Remembered so the next poll passes it to the host and the next comparison uses it.
        prevApps = curApps;
    }

    /**
     * The result: the region the user selected.
     *
     * @return the region
     */
    Rectangle getRegion()
    {
        return returnRegion;
    }

    Rectangle getScreenRect()
    {
        // Uses the default toolkit's screen size at origin 0,0, which covers the primary screen
        // only.
        Dimension   size = Toolkit.getDefaultToolkit().getScreenSize();

        return new Rectangle(0, 0, size.width, size.height);
    }

    /**
     * The result: the list of applications the user selected.
     *
     * @return the application list
     */
    Object[] getApplications()
    {
        return returnApps;
    }

    void okBtn_actionPerformed(ActionEvent e)
    {
        doOk();
    }

    void doOk()
    {
        // The dialog closes only when a selection was applied; otherwise it stays open for more
        // input.
        if (doOkApply())
        {
            setVisible(false);
        }
    }

    void cancelBtn_actionPerformed(ActionEvent e)
    {
        doCancel();
    }

    void doCancel()
    {
        // Clears the region result before reporting cancel.
        returnRegion = null;

        if (ctl != null)
        {
            AppShareController tmp = ctl;

            ctl = null;
            tmp.cancel();
        }

        // Hiding runs hide(), which finds ctl null and so sends no second cancel.
        setVisible(false);
    }

    void desktop_itemStateChanged(ItemEvent e)
    {
        // When checked, the browser and coordinate fields are locked and the region is set to the
        // full screen. When unchecked, input is re-enabled only if a controller exists, and the
        // region is cleared.
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            region.setEnabled(false);
            rgnX.setEnabled(false);
            rgnY.setEnabled(false);
            rgnW.setEnabled(false);
            rgnH.setEnabled(false);
            region.setRegion(getScreenRect());
        }
        else
        {
            region.setEnabled(ctl != null);
            rgnX.setEnabled(ctl != null);
            rgnY.setEnabled(ctl != null);
            rgnW.setEnabled(ctl != null);
            rgnH.setEnabled(ctl != null);
            region.setRegion(new Rectangle());
        }
    }

    /**
     * Applies the current tab's choice and reports it to the controller, returning true when
     * something was applied. Applications need at least one selected row; the region needs a
     * non-null, non-empty rectangle, which is the full screen when Share desktop is checked. Any
     * Throwable is logged and yields false, which keeps the dialog open.
     */
    boolean doOkApply()
    {
        try
        {
            int    index = tabs.getSelectedIndex();

            switch (index)
            {
            case APPS_TAB:

                if (appList.getSelectedRow() == -1)
                    return false;

                int[] indices = appList.getSelectedRows();

                // Builds a new array holding the selected rows' values in row order.
                returnApps = new Object[indices.length];

                for (int i = 0; i < indices.length; i++)
                    returnApps[i] = appList.getValueAt(indices[i], 0);

                if (ctl != null)
                {
                    AppShareController tmp = ctl;

                    ctl = null;
                    tmp.selectApps(returnApps);
                }

                break;

            case REGION_TAB:

                Rectangle tmpRegion = null;

                if (desktop.isSelected())
                {
                    tmpRegion = getScreenRect();
                }
                else
                {
                    tmpRegion = region.getRegion();
                }

                if ((tmpRegion == null) || tmpRegion.isEmpty())
                    return false;

                returnRegion = tmpRegion;

                if (ctl != null)
                {
                    AppShareController tmp = ctl;

                    ctl = null;
                    tmp.selectRegion(returnRegion);
                }

                return true;

            default:

                return false;
            }

            return true;
        }
        catch (Throwable t)
        {
            Debug.exception(this, "doOkApply", t, true);
        }

        return false;
    }

    /**
     * Applies the X field to the browser's region. A value at or beyond the screen width moves the
     * region so its right edge meets the screen edge; a smaller value that would overrun shrinks
     * the width instead. Example with screen width 1920 and region width 400: 2000 gives x 1520,
     * while 1700 keeps x and sets the width to 220.
     */
    void rgnXchanged()
    {
        Rectangle rgn = region.getRegion();

        // A null region from the browser is treated as an empty rectangle at the origin.
        if (rgn == null)
            rgn = new Rectangle(0, 0, 0, 0);

        int    x;

        // getValue returns -1 for invalid or negative text, which skips the update; an empty field
        // gives 0, which is applied.
        if ((x = getValue(rgnX, rgn.x)) >= 0)
        {
            Rectangle screen = getScreenRect();

            if (x >= screen.width)
            {
                x = screen.width - rgn.width;
            }
            else
            {
                if (x > (screen.width - rgn.width))
                    rgn.width = screen.width - x;
            }

            rgn.x = x;
            region.setRegion(rgn);
        }
    }

    /**
     * Same rules as rgnXchanged on the vertical axis, using the screen height and the region
     * height.
     */
    void rgnYchanged()
    {
        Rectangle rgn = region.getRegion();

        if (rgn == null)
            rgn = new Rectangle(0, 0, 0, 0);

        int    y;

        if ((y = getValue(rgnY, rgn.y)) >= 0)
        {
            Rectangle screen = getScreenRect();

            if (y >= screen.height)
            {
                y = screen.height - rgn.height;
            }
            else
            {
                if (y > (screen.height - rgn.height))
                    rgn.height = screen.height - y;
            }

            rgn.y = y;
            region.setRegion(rgn);
        }
    }

    /**
     * Clamps the height so the region ends no lower than the bottom of the screen; for example,
     * screen height 1080, y 900 and a typed 300 give height 180.
     */
    void rgnHchanged()
    {
        Rectangle rgn = region.getRegion();

        if (rgn == null)
            rgn = new Rectangle(0, 0, 0, 0);

        int    h;

        if ((h = getValue(rgnH, rgn.height)) >= 0)
        {
            Rectangle screen = getScreenRect();

            if (h > (screen.height - rgn.y))
                h = screen.height - rgn.y;

            rgn.height = h;
            region.setRegion(rgn);
        }
    }

    /**
     * Clamps the width to the space right of x; for example, screen width 1920, x 1800 and a typed
     * 500 give width 120.
     */
    void rgnWchanged()
    {
        Rectangle rgn = region.getRegion();

        if (rgn == null)
            rgn = new Rectangle(0, 0, 0, 0);

        int    w;

        if ((w = getValue(rgnW, rgn.width)) >= 0)
        {
            Rectangle screen = getScreenRect();

            if (w > (screen.width - rgn.x))
                w = screen.width - rgn.x;

            rgn.width = w;
            region.setRegion(rgn);
        }
    }

    /**
     * Parses fld as a decimal integer. Empty text returns 0 without touching the field. Unparsable
     * or negative text writes dft back into the field and returns -1, which callers treat as no
     * change; for example, "abc" with dft 50 shows 50 and returns -1.
     */
    int getValue(JTextField fld, int dft)
    {
        String text = fld.getText();
        int    value = -1;

        if ((text == null) || text.equals(""))
        {
            return 0;
        }

        try
        {
            value = Integer.parseInt(text, 10);
        }
        catch (Exception ex)
        {
            value = -1;
        }

        if (value < 0)
        {
            fld.setText(Integer.toString(dft));
        }

        return value;
    }

    /**
     * Load a class, converting exceptions to <code>NoClassDefFoundError</code>s.
     *
     * @param className  fully-qualified name of the class to load
     * @return  the specified class object
     */
    static Class loadClass(String className)
    {
        // The checked ClassNotFoundException becomes an Error, so the call can be used inside the
        // static initialiser expression for i18n.
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
