/*
 * Shows the session's recording status and, for the chair, the controls to start, stop and clear a
 * recording. Clicks and menu toggles ask for confirmation and then write the global recorder
 * enabled property or send a clear command. They do not touch the widgets themselves; the widgets
 * change only when the property changes come back through propertyChange, which redraws the light,
 * buttons and tooltips. Whether recording is actually in progress is judged by whether a client at
 * the recorder address is in the client list, not by the enabled property. A CLEAR_ERROR message
 * from the server produces an error dialog.
 */
package com.dormelio.groupware.recorder.module;

import java.awt.GridBagConstraints;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.recorder.RecorderProtocol;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * <p>Implement recorder functionality, including the manually
 * started and stopped mode.</p>
 *
 */
public class RecorderBean extends ApplicationBean
    implements ActionListener, ItemListener, ChannelDataListener,
    PropertyChangeListener
{
    private static I18n i18n = new I18n(new Object(){});
    /** On icon for the status light */
    private static ImageIcon recOn =
        i18n.getIcon("RecorderBean.recordingIcon");
    /** Off (blank) icon for the status light */
    private static ImageIcon recNone =
        i18n.getIcon("RecorderBean.blankIcon");
    /** Off icon for the status light */
    private static ImageIcon recOff =
        i18n.getIcon("RecorderBean.disabledIcon");

    /** Menu item to clear the existing recording */
    private JMenuItem clearMenuItem = null;
    /** Menu item to turn the recording on/off */
    private JCheckBoxMenuItem recordMenuItem = null;

    private GridBagLayout recordLayout = new GridBagLayout();
    /**
     * Starts blank; setImage, onAddClient or onRemoveClient later choose the recording, disabled
     * or blank icon.
     */
    private JLabel image = new JLabel(recNone);
    private JButton recordBtn =
        new JButton(i18n.getIcon("RecorderBean.recordIcon"));
    private JButton pauseBtn =
        new JButton(i18n.getIcon("RecorderBean.pauseIcon"));

    /**
     * Default constructor initializes UI
     */
    public RecorderBean()
    {
        try
        {
            // If building the UI throws, the trace is printed and construction continues, so some
            // widgets may be left unconfigured.
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Get the recording toggle menu item
     */
    public JMenuItem getRecordMenuItem()
    {
        return recordMenuItem;
    }

    /**
     * Get the clear menu item
     */
    public JMenuItem getClearMenuItem()
    {
        return clearMenuItem;
    }

    /**
     * Attach the client object to this module
     *
     * @param theClient  the client to attach
     */
    public void setClient(final Client theClient)
    {
        // Registers a default RecorderProtocol, which defines the recorder channel and both
        // recorder properties as disabled and unforced.
        super.setClient(theClient, new RecorderProtocol(), null, this, this);

        // Chair and session label changes are requested here; propertyChange also reacts to the
        // two recorder properties.
        clients.addPropertyChangeListener("chair", this);
        clients.addPropertyChangeListener("Label.session", this);
    }

    private void jbInit() throws Exception
    {
        clearMenuItem = new CMenuItem(i18n.getString("RecorderBean.clearMenu"));
        clearMenuItem.addActionListener(this);

        recordMenuItem =
            new CCheckBoxMenuItem(i18n.getString("RecorderBean.recording"));
        recordMenuItem.addItemListener(this);

        setLayout(recordLayout);

        recordBtn.setMargin(new java.awt.Insets(0,0,0,0));
        // Width is the icon width plus 6 pixels of padding, and height matches the recording icon
        // so the buttons line up with the status light; a 16-pixel icon gives a 22-pixel-wide
        // button.
        recordBtn.setPreferredSize(
            new Dimension(i18n.getIcon("RecorderBean.recordIcon")
                              .getIconWidth() + 6, recOn.getIconHeight()));
        RollOverBehavior.install(recordBtn);
        recordBtn.addActionListener(this);

        pauseBtn.setMargin(new java.awt.Insets(0,0,0,0));
        pauseBtn.setPreferredSize(
            new Dimension(i18n.getIcon("RecorderBean.pauseIcon")
                              .getIconWidth() + 6, recOn.getIconHeight()));
        RollOverBehavior.install(pauseBtn);
        pauseBtn.addActionListener(this);

        // One row of three cells: light in column 0, record in column 1, pause in column 2,
        // separated by 4-pixel gaps with an 8-pixel right margin after pause.
        add(image, new GridBagConstraints(0,0,1,1,0.0,0.0,
            GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
            new java.awt.Insets(1, 0, 1, 0), 0, 0));
        add(recordBtn, new GridBagConstraints(1,0,1,1,0.0,0.0,
            GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
            new java.awt.Insets(1, 4, 1, 0), 0, 0));
        add(pauseBtn, new GridBagConstraints(2,0,1,1,0.0,0.0,
            GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
            new java.awt.Insets(1, 4, 1, 8), 0, 0));

        // Hidden until setVisibility finds that this client is the chair and recording is not
        // forced.
        recordBtn.setVisible(false);
        pauseBtn.setVisible(false);
    }

    // implementation of ActionListener interface

    /**
     * Handle the clear menu item and the record and pause buttons
     */
    public void actionPerformed(final ActionEvent e)
    {
        // Only the chair may act; events from anyone else are dropped before any dialog appears.
        Chair chair = ChairProtocol.getChair(clients);

        if (!chair.isMe())
        {
            return;
        }

        if (e.getSource() == clearMenuItem)
        {
            // Confirmation text includes the current session label.
            int answer = ModalDialog.showConfirmDialog(getAppFrame(),
                i18n.getString("RecorderBean.clearConfirm",
                LabelProps.get(clients, "Label.session")),
                i18n.getString("RecorderBean.clearConfirmTitle"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);

            if (answer == JOptionPane.OK_OPTION)
            {
                // address 0 is the server
                ChannelDataEvent msg = ChannelDataEvent.getInstance(this,
                    JinxAddress.SERVER_ADDRESS,
                    RecorderProtocol.CLEAR_RECORDING);

                // Handed to this bean's channel. A failure to clear comes back from the server as
                // CLEAR_ERROR and is reported by onChannelData.
                getChannel().onChannelData(msg);
            }
        }
        else if (e.getSource() == recordBtn)
        {
            int answer = ModalDialog.showConfirmDialog(getAppFrame(),
                i18n.getString("RecorderBean.startConfirm",
                LabelProps.get(clients, "Label.session")),
                i18n.getString("RecorderBean.startConfirmTitle"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);

            if (answer == JOptionPane.OK_OPTION)
            {
                // Only the shared property is written here. Button enabling and the light change
                // later, when the change comes back through propertyChange.
                clients.setProperty(RecorderProtocol.ENABLED_PROPERTY,
                                    true);
            }

        }
        else if (e.getSource() == pauseBtn)
        {
            int answer = ModalDialog.showConfirmDialog(getAppFrame(),
                i18n.getString("RecorderBean.stopConfirm",
                LabelProps.get(clients, "Label.session")),
                i18n.getString("RecorderBean.stopConfirmTitle"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);

            if (answer == JOptionPane.OK_OPTION)
            {
                clients.setProperty(RecorderProtocol.ENABLED_PROPERTY,
                                    false);
            }
        }
    }

    // implement ItemListener interface

    /**
     * Handle the change of the status of the recorder toggle menu item
     */
    public void itemStateChanged(final ItemEvent e)
    {
        // setState from propertyChange or from a cancelled dialog also fires this listener. The
        // checks against the current property make those echoes return without showing a dialog.
        if (e.getSource() == recordMenuItem)
        {
            boolean enabled = clients.getProperty(
                RecorderProtocol.ENABLED_PROPERTY, false);

            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                // The property already matches the selection, so this event is a sync from
                // propertyChange and not a user request.
                if (enabled)
                {
                    return;
                }

                int answer = ModalDialog.showConfirmDialog(getAppFrame(),
                    i18n.getString("RecorderBean.startConfirm",
                    LabelProps.get(clients, "Label.session")),
                    i18n.getString("RecorderBean.startConfirmTitle"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);

                if (answer == JOptionPane.OK_OPTION)
                {
                    clients.setProperty(RecorderProtocol.ENABLED_PROPERTY,
                                        true);
                }
                else
                {
                    // Reverting fires a DESELECTED event, which returns early because enabled is
                    // still false.
                    recordMenuItem.setState(false);
                }
            }
            else
            {
                if (!enabled)
                {
                    return;
                }

                int answer = ModalDialog.showConfirmDialog(getAppFrame(),
                    i18n.getString("RecorderBean.stopConfirm",
                    LabelProps.get(clients, "Label.session")),
                    i18n.getString("RecorderBean.stopConfirmTitle"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);

                if (answer == JOptionPane.OK_OPTION)
                {
                    clients.setProperty(RecorderProtocol.ENABLED_PROPERTY,
                                        false);
                }
                else
                {
                    // Reverting fires a SELECTED event, which returns early because enabled is
                    // still true.
                    recordMenuItem.setState(true);
                }
            }
        }
    }

    /**
     * Handles a Channel event coming from the server.
     */
    public void onChannelData(final ChannelDataEvent e)
    {
        // address 0 is the server
        if (e.getSourceAddress() != JinxAddress.SERVER_ADDRESS)
        {
            // Only server messages matter; messages from other clients on the recorder channel are
            // ignored.
            return;
        }

        // CLEAR_ERROR is the only command handled; all others are ignored.
        if (e.getCommand() != RecorderProtocol.CLEAR_ERROR)
        {
            return;
        }

        // There was an error clearing the recording
        ModalDialog.showMessageDialogAsync(
            ModalDialog.NEVER_TIMEOUT,
            getAppFrame(),
            i18n.getString("RecorderBean.clearFailed"),
            i18n.getString("RecorderBean.clearFailedTitle"),
            JOptionPane.ERROR_MESSAGE);
    }


    /**
     * Handle changes to the chair, recorder and session label properties
     */
    public void propertyChange(final PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();

        if (prop.equals("chair"))
        {
            // Both values are wrapped as Chair so the code can test whether this client held the
            // chair before and after the change.
            Chair was = new Chair(client, e.getOldValue());
            Chair now = new Chair(client, e.getNewValue());
            isEnabled();
            isForced();

            // If the chair moved between two other clients, this client's view does not change, so
            // the refresh is skipped.
            if (was.isMe() == now.isMe())
            {
                return;
            }

            setImage();
            setVisibility();
            setToolTips();
        }
        else if (prop.equals(RecorderProtocol.ENABLED_PROPERTY))
        {
            // Syncs the checkbox with the property; the resulting item event returns early in
            // itemStateChanged.
            recordMenuItem.setState(isEnabled());
            setImage();
            setVisibility();
            setToolTips();
        }
        else if (prop.equals(RecorderProtocol.FORCED_PROPERTY))
        {
            setImage();
            setVisibility();
            setToolTips();
        }
        else if (prop.equals("Label.session"))
        {
            // The session label appears only in tooltip text.
            setToolTips();
        }
    }

    private void setImage()
    {
        // The icon update is scheduled through Debug.swingInvokeLater. Recording wins over every
        // other state, so the on icon shows even when the state is forced or this client is not
        // the chair.
        Debug.swingInvokeLater(
            new Runnable()
            {
                public void run()
                {
                    Chair chair = ChairProtocol.getChair(clients);

                    if (isRecording())
                    {
                        image.setIcon(recOn);
                    }
                    else if (chair.isMe() && !isForced())
                    {
                        // The disabled icon tells an unforced chair that recording is off and can
                        // be started.
                        image.setIcon(recOff);
                    }
                    else
                    {
                        image.setIcon(recNone);
                    }
                }
            }
        );
    }

    private void setVisibility()
    {
        Debug.swingInvokeLater(
            new Runnable()
            {
                public void run()
                {
                    Chair chair = ChairProtocol.getChair(clients);
                    boolean isChair = chair.isMe();
                    boolean recording = isRecording();
                    boolean forced = isForced();

                    // Both buttons are shown only to an unforced chair. When recording is forced,
                    // nobody sees them.
                    pauseBtn.setVisible(!forced && isChair);
                    recordBtn.setVisible(!forced && isChair);

                    // The two enabled flags are opposite. Example: an unforced chair with no
                    // recorder present sees both buttons, with record enabled and pause disabled.
                    pauseBtn.setEnabled(recording);
                    recordBtn.setEnabled(!recording);
                }
            }
        );
    }


    /**
     * Picks texts by the actual recording state. While recording, pause carries the "on" tip and
     * record has none; otherwise record carries the "off" tip and pause has none.
     */
    private void setToolTips()
    {
        Chair chair =  ChairProtocol.getChair(clients);
        String session = LabelProps.get(clients, "Label.session");
        String onTip = i18n.getString("RecorderBean.recordOnTip", session);
        String offTip = i18n.getString("RecorderBean.recordOffTip", session);

        clearMenuItem.setToolTipText(
            i18n.getString("RecorderBean.clearTip", session));

        if (isRecording())
        {
            recordMenuItem.setToolTipText(onTip);

            image.setToolTipText(i18n.getString(
                "RecorderBean.recordingTip", session));

            recordBtn.setToolTipText(null);
            pauseBtn.setToolTipText(onTip);
        }
        else
        {
            recordMenuItem.setToolTipText(offTip);

            // When not recording, only the chair gets a "paused" tip on the light, matching the
            // disabled icon only the chair can see.
            if (chair.isMe())
            {
                image.setToolTipText(i18n.getString(
                    "RecorderBean.pausedTip", session));
            }
            else
            {
                image.setToolTipText(null);
            }

            recordBtn.setToolTipText(offTip);
            pauseBtn.setToolTipText(null);
        }
    }

    /**
     * Handles adding of a compatible client module to the
     * client list.
     */
    public void onAddClient(final ClientEvent e)
    {
        // During playback this client itself holds the recorder address, so the light must not
        // react to recorder join events.
        if (isPlaying())
        {
            return;
        }

        // address 1 is the recorder
        if (e.getAddress() == JinxAddress.RECORDER_ADDRESS)
        {
            // Waits until the icon and tooltips are updated before returning. The light turns on
            // as soon as a client at the recorder address joins.
            Debug.swingInvokeAndWait(
                new Runnable()
                {
                    public void run()
                    {
                        image.setIcon(recOn);
                        setToolTips();
                    }
                }
            );
        }
    }

    /**
     * Handles removing a compatible client module from the
     * client list.
     */
    public void onRemoveClient(final ClientEvent e)
    {
        if (isPlaying())
        {
            return;
        }

        short addr = e.getAddress();

        // Either this client leaving or the recorder leaving ends recording as seen here. The icon
        // choice then follows setImage's rules for the case where nothing is recording.
        if (addr == client.getAddress() || addr == JinxAddress.RECORDER_ADDRESS)
        {
            Chair chair = ChairProtocol.getChair(clients);

            if (chair.isMe() && !isForced())
            {
                image.setIcon(recOff);
            }
            else
            {
                image.setIcon(recNone);
            }

            setToolTips();
        }
    }

    /**
     * Return the current recording state
     *
     * @return  if true, then the recording is in progress
     */
    public boolean isEnabled()
    {
        // Reports the requested state, which can differ from isRecording; for example, the
        // property may be true before the recorder client has joined. Returns false when there is
        // no client list or the property is absent.
        if (clients == null)
        {
            return(false);
        }
        else
        {
            return(clients.getProperty(
                RecorderProtocol.ENABLED_PROPERTY, false));
        }
    }

    /**
     * Return the recording forced state
     *
     * @return  if true, then the recording state cannot be changed by the
     *          Chair
     */
    public boolean isForced()
    {
        // Defaults to true when there is no list or no property, which keeps the chair controls
        // hidden.
        if (clients == null)
        {
            return(true);
        }
        else
        {
            return(clients.getProperty(
                RecorderProtocol.FORCED_PROPERTY, true));
        }
    }

    /**
     * Return the current status of the recording
     *
     * @return if true, then the session is currently being recorded
     */
    public boolean isRecording()
    {
        // Returns false until a client list is available.
        if (clients == null)
        {
            return(false);
        }

        if (isPlaying())
        {
            return(false);
        }

        // Recording means a client at the recorder address is present in the list.
        return(clients.get(JinxAddress.RECORDER_ADDRESS) != null);
    }

    /**
     * Return the playback state of a recording.  If the session is
     * playing a recording, then return true so there is no attempt
     * to obscure the state of the recording
     *
     * @return if true, then the current session is playing a recording
     *         back to the client.
     */
    public boolean isPlaying()
    {
        if (client == null)
        {
            return(false);
        }

        // A client whose own address is the recorder address is taking part in playback of a
        // recording.
        return(client.getAddress() == JinxAddress.RECORDER_ADDRESS);
    }
}
