/*
 * Builds a non-modal window that tallies the poll answers of the visible clients in the user's own
 * group, showing each answer as a coloured bar row with count, total and percentage text, and can
 * send that panel as an image to an ImageAcceptAPI provider if one is found. The constructor lays
 * out six rows, attaches the inner Listener to the client list and its connection, then paints
 * once through updateMode, updateTotal and updateValues. Listener callbacks only raise volatile
 * dirty flags and queue themselves with Debug.swingInvokeLater, so all component changes happen in
 * run. Rows 0–4 change icon and visibility with the group's polling mode; row 5 counts clients
 * with no answer.
 */
package com.dormelio.groupware.polling.module;

import java.awt.GridBagConstraints;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.groupware.polling.PollingProtocol;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.Iterator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class SummaryDialog extends EasyDialog
{
    /**
     * Fixed width in pixels; show, publishStats and updateMode keep the height that pack computes
     * but force this width.
     */
    private static final int WIDTH = 400;
    /**
     * One shared instance for all dialogs; it supplies every row icon below and every dialog
     * string.
     */
    private static I18n i18n = new I18n(new Object() {
    });
    /** Yes icon. */
    private static final ImageIcon YES = i18n.getIcon("PollInfoColumn.yesIcon");
    /** No icon */
    private static final ImageIcon NO = i18n.getIcon("PollInfoColumn.noIcon");
    /** A icon. */
    private static final ImageIcon A = i18n.getIcon("PollInfoColumn.aIcon");
    /** B icon */
    private static final ImageIcon B = i18n.getIcon("PollInfoColumn.bIcon");
    /** C icon. */
    private static final ImageIcon C = i18n.getIcon("PollInfoColumn.cIcon");
    /** D icon */
    private static final ImageIcon D = i18n.getIcon("PollInfoColumn.dIcon");
    /** E icon. */
    private static final ImageIcon E = i18n.getIcon("PollInfoColumn.eIcon");
    /** Faster icon */
    private static final ImageIcon FASTER = i18n.getIcon("PollInfoColumn.fasterIcon");
    /** Slower icon. */
    private static final ImageIcon SLOWER = i18n.getIcon("PollInfoColumn.slowerIcon");

    /**
     * Set once by the constructor; used for the user's own group, the own group ID and listener
     * registration.
     */
    ClientList clients = null;
    JButton publishButton = new JButton();
    JButton doneButton = new JButton();
    JPanel panel = new JPanel();
    GridBagLayout panelLayout = new GridBagLayout();
    JLabel r1Label = new JLabel();
    JLabel r1Stats = new JLabel();
    JProgressBar r1Value = new JProgressBar();
    JLabel r2Label = new JLabel();
    JLabel r2Stats = new JLabel();
    JProgressBar r2Value = new JProgressBar();
    JLabel r3Label = new JLabel();
    JLabel r3Stats = new JLabel();
    JProgressBar r3Value = new JProgressBar();
    JLabel r4Label = new JLabel();
    JLabel r4Stats = new JLabel();
    JProgressBar r4Value = new JProgressBar();
    JLabel r5Label = new JLabel();
    JLabel r5Stats = new JLabel();
    JProgressBar r5Value = new JProgressBar();
    JLabel r6Label = new JLabel();
    JLabel r6Stats = new JLabel();
    JProgressBar r6Value = new JProgressBar();
    /**
     * labels has five entries while stats and values have six, so the loops over labels in
     * updateMode never touch row six, whose label text is set once in jbInit; indexes in all three
     * arrays match the slots of the count array in updateValues.
     */
    JLabel[] labels = {r1Label, r2Label, r3Label, r4Label, r5Label};
    JLabel[] stats = {r1Stats, r2Stats, r3Stats, r4Stats, r5Stats, r6Stats};
    JProgressBar[] values = {
        r1Value, r2Value, r3Value, r4Value, r5Value, r6Value
    };
    /**
     * Null when Imps.findBest finds no provider; every publish-related method checks for null
     * before use.
     */
    ImageAcceptAPI publishAPI = null;
    ImageAcceptData publishData = null;
    /**
     * One instance serves as client, property and group listener, so its flags merge events of all
     * kinds into one pending update.
     */
    private Listener listener = new Listener();

    public SummaryDialog(Frame owner, ClientList clients, String title)
    {
        super(owner, title, false);
        this.clients = clients;
        // The Class argument comes from the static cache, which the ternary fills with
        // classForName on first use; later dialogs reuse the cached Class.
        this.publishAPI =
                (ImageAcceptAPI)Imps.findBest(
                imageAcceptAPIClass == null
                ? (imageAcceptAPIClass = classForName("com.dormelio.groupware.imps.ImageAcceptAPI"))
                : imageAcceptAPIClass);

        try
        {
            // A failure is logged through Debug.exception and then rethrown as a RuntimeException
            // with no message or cause, so the details appear only in that log.
            jbInit();
        }
        catch (Throwable t)
        {
            Debug.exception(this, "SummaryDialog", t, true);
            throw new RuntimeException();
        }

        // Listeners are attached only after jbInit has built every component; the three update
        // calls then paint the current state, since no event arrives until something changes.
        clients.addClientListener(listener);
        clients.addClientPropertyChangeListener("pollingValue", listener);
        clients.addGroupPropertyChangeListener("pollingMode", listener);
        clients.getConnection().addClientGroupListener(listener);
        updateMode();
        updateTotal();
        updateValues();
    }

    @Override
    public void show()
    {
        // pack gives the preferred height; only the width is overridden before the dialog appears.
        pack();
        Dimension s = getSize();

        setSize(WIDTH, s.height);

        super.show();
    }

    private void jbInit() throws Exception
    {
        panel.setLayout(panelLayout);
        // setProgressBarUI also sets a dark gray foreground, so the per-row colours below must
        // follow it or they would be overwritten.
        setProgressBarUI(r1Value);
        setProgressBarUI(r2Value);
        setProgressBarUI(r3Value);
        setProgressBarUI(r4Value);
        setProgressBarUI(r5Value);
        setProgressBarUI(r6Value);
        r1Value.setForeground(Color.magenta);
        r2Value.setForeground(Color.blue);
        r3Value.setForeground(Color.green);
        r4Value.setForeground(Color.yellow);
        r5Value.setForeground(Color.orange);
        r6Value.setForeground(Color.red);
        r6Label.setText(i18n.getString("SummaryDialog.noAnswer"));
        // Column 0 holds the label anchored east, column 1 the bar, which alone takes extra width
        // (weight 1.0), and column 2 the stats text; rows after the first get a 6-pixel top inset
        // and columns 1 and 2 a 6-pixel left inset.
        panel.add(r1Label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        panel.add(r1Value, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 6, 0, 0), 0, 0));
        panel.add(r1Stats, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 6, 0, 0), 0, 0));
        panel.add(r2Label, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 0, 0, 0), 0, 0));
        panel.add(r2Value, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 0), 0, 0));
        panel.add(r2Stats, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 0), 0, 0));
        panel.add(r3Label, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 0, 0, 0), 0, 0));
        panel.add(r3Value, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 0), 0, 0));
        panel.add(r3Stats, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 0), 0, 0));
        panel.add(r4Label, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 0, 0, 0), 0, 0));
        panel.add(r4Value, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 0), 0, 0));
        panel.add(r4Stats, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 0), 0, 0));
        panel.add(r5Label, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 0, 0, 0), 0, 0));
        panel.add(r5Value, new GridBagConstraints(1, 4, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 0), 0, 0));
        panel.add(r5Stats, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 0), 0, 0));
        panel.add(r6Label, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 0, 0, 0), 0, 0));
        panel.add(r6Value, new GridBagConstraints(1, 5, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 0), 0, 0));
        panel.add(r6Stats, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 0), 0, 0));
        doneButton.setText(i18n.getString("SummaryDialog.doneBtn"));
        doneButton.addActionListener(
                new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        });

        // The publish button exists only when a provider was found; its text includes the provider
        // returned by getProvider, and it then takes initial focus instead of the done button.
        if (publishAPI != null)
        {
            publishButton.setText(i18n.getString(
                    "SummaryDialog.publish", publishAPI.getProvider()));
            publishButton.addActionListener(
                    new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    publishStats();
                }
            });
            addPassiveComponent(publishButton);
        }

        // Bars paint no text of their own; the matching stats label carries the count and
        // percentage.
        for (int i = 0; i < values.length; i++)
        {
            values[i].setStringPainted(false);
        }

        addCancelButton(doneButton);
        // Closing only hides the window, so the same instance and its registered listeners stay
        // alive and the dialog can be shown again.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setContent(panel);
        setInitialFocus((publishAPI != null) ? publishButton : doneButton);
    }

    /**
     * Needs both a provider and isAccessible; publishStats itself checks only for a provider.
     */
    public boolean canPublish()
    {
        return (publishAPI != null) && publishAPI.isAccessible();
    }

    /**
     * Returns false without a provider or when the returned data holds an exception, after showing
     * that exception's message in an error box that never times out; otherwise true.
     */
    public boolean publishStats()
    {
        if (publishAPI == null)
        {
            return false;
        }

        // If the dialog is hidden, the panel is packed and sized here so it has real dimensions
        // before setImage renders it.
        panel.setVisible(true);

        if (!isVisible())
        {
            pack();

            Dimension s = getSize();

            setSize(WIDTH, s.height);
            validate();
        }

        // Asks for the image to be inserted after the current screen, centred and at default size;
        // the object returned by setImage replaces this request and is the one checked for an
        // exception.
        publishData = new ImageAcceptData(ImageAcceptData.INSERT_AFTER_CURRENT_SCREEN,
                ImageAcceptData.ORIENTATION_CENTER, ImageAcceptData.SIZE_TO_DEFAULT);
        publishData =
                publishAPI.setImage(panel, i18n.getString("SummaryDialog.pollingSummary"),
                publishData);

        if (publishData.getException() != null)
        {
            ModalDialog.showMessageDialogAsync(
                    ModalDialog.NEVER_TIMEOUT, this,
                    i18n.getString("SummaryDialog.cantPublishMsg",
                    publishData.getException().getMessage()),
                    i18n.getString("SummaryDialog.cantPublishTitle"),
                    JOptionPane.ERROR_MESSAGE);

            return false;
        }

        return true;
    }

    /**
     * Does nothing when there is no provider; otherwise passes the listener to it.
     */
    public void addImageAccessibilityListener(ImageAcceptAccessibleListener l)
    {
        if (publishAPI != null)
        {
            publishAPI.addAccessibleListener(l);
        }
    }

    /**
     * Does nothing when there is no provider; otherwise removes the listener from it.
     */
    public void removeImageAccessibilityListener(ImageAcceptAccessibleListener l)
    {
        if (publishAPI != null)
        {
            publishAPI.removeAccessibleListener(l);
        }
    }

    /**
     * Counts each visible client's answer into six slots and writes value and text per row;
     * invisible clients are skipped and not counted in the total. Example: four visible clients
     * answering 'y', 'y', 'n' and none give count[1]=2, count[0]=1, count[5]=1, total 4, so row 1
     * reads "2/4 (50%)" and row 0 "1/4 (25%)".
     */
    private void updateValues()
    {
        int[] count = new int[6];
        int total = 0;
        ClientGroup cg = clients.getMyGroup();

        // Without an own group nothing is updated and the rows keep their previous values.
        if (cg == null)
        {
            return;
        }

        for (Iterator i = cg.iterator(); i.hasNext();)
        {
            ClientInfo ci = (ClientInfo)i.next();

            if (!ci.isVisible())
            {
                continue;
            }

            // A missing property defaults to a space, so a client that has not answered lands in
            // the no-answer slot 5.
            char value = ci.getProperty("pollingValue", ' ');

            // Every visible client counts toward the total, including one whose character matches
            // no case and so adds to no slot.
            total++;

            // Slot 0 holds the NO, A and SLOWER icons and slot 1 the YES, B and FASTER icons in
            // updateMode, so 'n'/'a'/'<' and 'y'/'b'/'>' share those rows.
            switch (value)
            {
                case ' ':
                    count[5]++;

                    break;
                case 'y':
                case 'b':
                case '>':
                    count[1]++;

                    break;
                case 'n':
                case 'a':
                case '<':
                    count[0]++;

                    break;
                case 'c':
                    count[2]++;

                    break;
                case 'd':
                    count[3]++;

                    break;
                case 'e':
                    count[4]++;

                    break;
            }
        }

        for (int i = 0; i < values.length; i++)
        {
            values[i].setValue(count[i]);

            // A zero count clears the text; otherwise total is at least 1, so the division is
            // safe.
            if (count[i] == 0)
            {
                stats[i].setText(null);
            }
            else
            {
                // Integer division truncates, e.g. 1 of 3 gives 33 and 2 of 3 gives 66.
                int pct = (count[i] * 100) / total;
                String txt =
                        new StringBuffer()
                        .append(count[i]).append("/").append(total)
                        .append(" (").append(pct).append("%)")
                        .toString();

                stats[i].setText(txt);
            }
        }
    }

    /**
     * Sets every bar's maximum to the group's visible size, so a bar's fill is its count over that
     * size; run calls this before updateValues.
     */
    private void updateTotal()
    {
        ClientGroup cg = clients.getMyGroup();

        if (cg == null)
        {
            return;
        }

        int count = cg.getVisibleSize();

        for (int i = 0; i < values.length; i++)
        {
            values[i].setMaximum(count);
        }
    }

    /**
     * Hides rows 0–4, then shows only the rows the polling mode needs; row 5 is never hidden, so
     * with MODE_NONE or an unmatched mode only the no-answer row shows.
     */
    private void updateMode()
    {
        ClientGroup cg = clients.getMyGroup();

        if (cg == null)
        {
            return;
        }

        for (int i = 0; i < labels.length; i++)
        {
            labels[i].setIcon(null);
            labels[i].setText(null);
            labels[i].setVisible(false);
            stats[i].setVisible(false);
            values[i].setVisible(false);
        }

        // A group without the property reads as MODE_NONE, which matches no case.
        switch (cg.getProperty("pollingMode", PollingProtocol.MODE_NONE))
        {
            // There is no break: A-to-E adds row E and then runs the A-to-D and A-to-C code, so
            // five rows show; A-to-D shows four and A-to-C three.
            case PollingProtocol.MODE_A_TO_E:
                labels[4].setIcon(E);
                labels[4].setVisible(true);
                stats[4].setVisible(true);
                values[4].setVisible(true);
            case PollingProtocol.MODE_A_TO_D:
                labels[3].setIcon(D);
                labels[3].setVisible(true);
                stats[3].setVisible(true);
                values[3].setVisible(true);
            case PollingProtocol.MODE_A_TO_C:
                labels[2].setIcon(C);
                labels[2].setVisible(true);
                stats[2].setVisible(true);
                values[2].setVisible(true);
                labels[1].setIcon(B);
                labels[1].setVisible(true);
                stats[1].setVisible(true);
                values[1].setVisible(true);
                labels[0].setIcon(A);
                labels[0].setVisible(true);
                stats[0].setVisible(true);
                values[0].setVisible(true);

                break;
            // Yes goes in row 1 and No in row 0, matching the 'y' and 'n' slots.
            case PollingProtocol.MODE_YES_NO:
                labels[1].setIcon(YES);
                labels[1].setVisible(true);
                stats[1].setVisible(true);
                values[1].setVisible(true);
                labels[0].setIcon(NO);
                labels[0].setVisible(true);
                stats[0].setVisible(true);
                values[0].setVisible(true);

                break;
            // Slower takes row 0 and faster row 1, matching '<' and '>' in updateValues.
            case PollingProtocol.MODE_PACING:
                labels[0].setIcon(SLOWER);
                labels[0].setVisible(true);
                stats[0].setVisible(true);
                values[0].setVisible(true);
                labels[1].setIcon(FASTER);
                labels[1].setVisible(true);
                stats[1].setVisible(true);
                values[1].setVisible(true);

                break;
        }

        // The number of visible rows has changed, so the dialog is repacked for the new height at
        // the fixed width.
        pack();

        Dimension s = getSize();

        setSize(WIDTH, s.height);
        validate();
    }

    /**
     * Sets a basic progress bar UI with a thin gray border and gray colours; callers that want
     * other colours set them afterwards.
     */
    private static void setProgressBarUI(JProgressBar bar)
    {
        bar.setUI(new BasicProgressBarUI());
        bar.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
        bar.setForeground(Color.darkGray);
        bar.setBackground(Color.lightGray);
    }

    // Cached class lookup for ImageAcceptAPI
    static Class imageAcceptAPIClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so a missing class fails
     * the constructor with an Error.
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

    /**
     * Callbacks may come from any thread; each only raises flags and queues run on the Swing
     * thread, where the dialog is updated.
     */
    class Listener
            implements ClientListener, PropertyChangeListener, ClientGroupListener, Runnable
    {
        /**
         * The flags are volatile because event threads set them and the Swing thread reads them;
         * several events before run executes give one update.
         */
        private volatile boolean totalChanged = false;
        private volatile boolean modeChanged = false;
        private volatile boolean valuesChanged = false;

        public void onAddClient(ClientEvent e)
        {
            totalChanged = true;
            valuesChanged = true;

            Debug.swingInvokeLater(this);
        }

        public void onRemoveClient(ClientEvent e)
        {
            totalChanged = true;
            valuesChanged = true;

            Debug.swingInvokeLater(this);
        }

        /**
         * Any watched property event (a client's pollingValue or the group's pollingMode) marks
         * values dirty; only pollingMode also marks the mode.
         */
        public void propertyChange(PropertyChangeEvent e)
        {
            if (e.getPropertyName().equals("pollingMode"))
            {
                modeChanged = true;
            }

            valuesChanged = true;

            Debug.swingInvokeLater(this);
        }

        /**
         * Creating, deleting or renaming groups does not change the tallies, so these callbacks do
         * nothing.
         */
        public void clientGroupCreated(ClientGroupEvent e)
        {
        }

        public void clientGroupDeleted(ClientGroupEvent e)
        {
        }

        public void clientGroupRenamed(ClientGroupEvent e)
        {
        }

        /**
         * If the user's own client moved, the own group itself changed and everything is redone;
         * if any client entered or left the own group, the total and values change. A run is
         * queued even when neither test matches, and it then does nothing.
         */
        public void clientGroupChanged(ClientGroupEvent e)
        {
            if (e.getClient().isMe())
            {
                modeChanged = true;
                valuesChanged = true;
                totalChanged = true;
            }

            if (e.getGroupID() == clients.getMyGroupID() ||
                    e.getPreviousGroupID() == clients.getMyGroupID())
            {
                totalChanged = true;
                valuesChanged = true;
            }

            Debug.swingInvokeLater(this);
        }

        /**
         * Each flag is cleared before its update, so a change raised during the update sets it
         * again for the next queued run; the total comes first so bar maximums are set before
         * updateValues writes values.
         */
        public void run()
        {
            if (totalChanged)
            {
                totalChanged = false;
                updateTotal();
            }

            if (modeChanged)
            {
                modeChanged = false;
                updateMode();
            }

            if (valuesChanged)
            {
                valuesChanged = false;
                updateValues();
            }
        }
    }
}
