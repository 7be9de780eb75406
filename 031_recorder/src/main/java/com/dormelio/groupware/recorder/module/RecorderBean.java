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
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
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

public class RecorderBean
    extends ApplicationBean
    implements ActionListener, ItemListener, ChannelDataListener, PropertyChangeListener
{
    private static I18n i18n = new I18n(new Object()
    {
    });
    private static ImageIcon recOn = i18n.getIcon("RecorderBean.recordingIcon");
    private static ImageIcon recNone = i18n.getIcon("RecorderBean.blankIcon");
    private static ImageIcon recOff = i18n.getIcon("RecorderBean.disabledIcon");

    /**
     * MenuItem that can be used to clear recordings; exposed through
     * getClearMenuItem() so RecorderModule can put it in the app menu
     */
    private JMenuItem clearMenuItem = null;
    /**
     * CheckboxMenuItem that can be used to start/stop recording; exposed through
     * getRecordMenuItem() so RecorderModule can put it in the app menu
     */
    private JCheckBoxMenuItem recordMenuItem = null;
    private GridBagLayout recordLayout = new GridBagLayout();
    private JLabel image = new JLabel(recNone);
    private JButton recordBtn = new JButton(i18n.getIcon("RecorderBean.recordIcon"));
    private JButton pauseBtn = new JButton(i18n.getIcon("RecorderBean.pauseIcon"));


    /**
     * Constructor for RecorderBean.
     */
    public RecorderBean()
    {
        try
        {
            // Errors while building the GUI are printed and construction still completes.
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * @return CheckboxMenuItem that can be used to start and stop recording
     */
    public JMenuItem getRecordMenuItem()
    {
        return recordMenuItem;
    }


    /**
     * @return MenuItem that can be used to clear recordings
     */
    public JMenuItem getClearMenuItem()
    {
        return clearMenuItem;
    }


    /**
     * Set the client reference used for protocol communications.
     *
     * @param theClient client instance for the lifetime of the module
     */
    public void setClient(Client theClient)
    {
        // Installs a RecorderProtocol with both properties initially off, and makes this bean the
        // receiver of recorder channel data.
        setClient(theClient, new RecorderProtocol(), null, this, this);

        // The session label appears in every tooltip and confirmation text, so its changes are
        // watched too.
        clients.addPropertyChangeListener("chair", this);
        clients.addPropertyChangeListener("Label.session", this);
    }


    /**
     * Initialize the GUI
     *
     * @throws Exception unable to initialize GUI
     */
    private void jbInit()
        throws Exception
    {
        clearMenuItem = new CMenuItem(i18n.getString("RecorderBean.clearMenu"));
        clearMenuItem.addActionListener(this);

        recordMenuItem = new CCheckBoxMenuItem(i18n.getString("RecorderBean.recording"));
        recordMenuItem.addItemListener(this);

        this.setLayout(recordLayout);

        recordBtn.setMargin(new Insets(0, 0, 0, 0));
        // Buttons are 6 pixels wider than their icon and as tall as the recording icon, so they
        // line up with the status image. For example, a 16-pixel-wide icon gives a 22-pixel
        // button.
        recordBtn.setPreferredSize(new Dimension(i18n.getIcon(
            "RecorderBean.recordIcon").getIconWidth() + 6,
            recOn.getIconHeight()));
        RollOverBehavior.install(recordBtn);
        recordBtn.addActionListener(this);

        pauseBtn.setMargin(new Insets(0, 0, 0, 0));
        pauseBtn.setPreferredSize(new Dimension(i18n.getIcon(
            "RecorderBean.pauseIcon").getIconWidth() + 6,
            recOn.getIconHeight()));
        RollOverBehavior.install(pauseBtn);
        pauseBtn.addActionListener(this);

        // The status image, record and pause buttons sit in columns 0, 1 and 2 of one row. Only
        // the last has a right inset, of 8.
        this.add(image,
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.VERTICAL, new Insets(1, 0, 1, 0), 0, 0));

        this.add(recordBtn,
            new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.VERTICAL, new Insets(1, 4, 1, 0), 0, 0));

        this.add(pauseBtn,
            new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.VERTICAL, new Insets(1, 4, 1, 8), 0, 0));
        // Buttons start hidden. setVisibility shows them once a chair or recorder property change
        // arrives.
        recordBtn.setVisible(false);
        pauseBtn.setVisible(false);
    }


    /**
     * Handle an action event from a menu item or button. Shows a confirmation dialog for
     * both the clear action and for start/stop record actions.
     *
     * @param e action event to be handled
     */
    public void actionPerformed(ActionEvent e)
    {
        Chair chair = ChairProtocol.getChair(clients);

        // Only the chair may clear, start or stop recording. Events from anyone else are dropped
        // without a dialog.
        if (!chair.isMe())
        {
            return;
        }

        if (e.getSource() == clearMenuItem)
        {
            // Confirm clearing the recording
            int answer = ModalDialog.showConfirmDialog(this.getAppFrame(),
                    i18n.getString("RecorderBean.clearConfirm",
                    LabelProps.get(clients, "Label.session")),
                    i18n.getString("RecorderBean.clearConfirmTitle"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);

            if (answer == JOptionPane.OK_OPTION)
            {
                // Send a message number 1 on the recorder channel to address 0
                ChannelDataEvent msg =
                    ChannelDataEvent.getInstance(this, (short) 0,
                        RecorderProtocol.CLEAR_RECORDING);

                // The request goes out on this bean's channel. A failure comes back as a
                // CLEAR_ERROR message, handled in onChannelData.
                this.getChannel().onChannelData(msg);
            }
        }
        else if (e.getSource() == recordBtn)
        {
            int answer = ModalDialog.showConfirmDialog(this.getAppFrame(),
                    i18n.getString("RecorderBean.startConfirm",
                    LabelProps.get(clients, "Label.session")),
                    i18n.getString("RecorderBean.startConfirmTitle"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);

            if (answer == JOptionPane.OK_OPTION)
            {
                // Starting and stopping only change the shared recorder.enabled property. The
                // image, buttons and tips follow when that property's change event arrives.
                clients.setProperty(RecorderProtocol.ENABLED_PROPERTY, true);
            }
        }
        else if (e.getSource() == pauseBtn)
        {
            int answer = ModalDialog.showConfirmDialog(this.getAppFrame(),
                    i18n.getString("RecorderBean.stopConfirm",
                    LabelProps.get(clients, "Label.session")),
                    i18n.getString("RecorderBean.stopConfirmTitle"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);

            if (answer == JOptionPane.OK_OPTION)
            {
                clients.setProperty(RecorderProtocol.ENABLED_PROPERTY, false);
            }
        }
    }


    /**
     * Handle an item event from the record checkbox menu item. Confirms and applies
     * start/stop recording requests.
     *
     * @param e item event to be handled
     */
    public void itemStateChanged(ItemEvent e)
    {
        if (e.getSource() == recordMenuItem)
        {
            boolean enabled = clients.getProperty(RecorderProtocol.ENABLED_PROPERTY, false);

            // The guards below matter because propertyChange calls setState on this menu item to
            // follow recorder.enabled, and that fires this listener again. Because the state then
            // already matches the property, no second confirmation is shown.
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                // If enabled is true then nothing to do.
                if (enabled)
                {
                    return;
                }

                int answer =
                    ModalDialog.showConfirmDialog(this.getAppFrame(), i18n.getString(
                    "RecorderBean.startConfirm",
                    LabelProps.get(clients, "Label.session")),
                    i18n.getString("RecorderBean.startConfirmTitle"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);

                if (answer == JOptionPane.OK_OPTION)
                {
                    clients.setProperty(RecorderProtocol.ENABLED_PROPERTY, true);
                }
                else
                {
                    recordMenuItem.setState(false);
                }
            }
            else
            {
                // If not enabled then nothing to do.
                if (!enabled)
                {
                    return;
                }

                int answer =
                    ModalDialog.showConfirmDialog(this.getAppFrame(), i18n.getString(
                        "RecorderBean.stopConfirm",
                        LabelProps.get(clients, "Label.session")),
                        i18n.getString("RecorderBean.stopConfirmTitle"),
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE);

                if (answer == JOptionPane.OK_OPTION)
                {
                    clients.setProperty(RecorderProtocol.ENABLED_PROPERTY, false);
                }
                else
                {
                    recordMenuItem.setState(true);
                }
            }
        }
    }


    /**
     * Handle receipt of recorder channel data message. Currently we only respond to error
     * messages, which indicate that a clear operation failed.
     *
     * @param e received message
     */
    public void onChannelData(ChannelDataEvent e)
    {
        // Don't handle messages not from address 0.
        if (e.getSourceAddress() != 0)
        {
            return;
        }

        // Don't handle messages with the wrong message type.
        if (e.getCommand() != RecorderProtocol.CLEAR_ERROR)
        {
            return;
        }

        // If we get here, the clear failed.  Show a dialog to inform the user.
        ModalDialog.showMessageDialogAsync(-1, this.getAppFrame(),
            i18n.getString("RecorderBean.clearFailed"),
            i18n.getString("RecorderBean.clearFailedTitle"),
            JOptionPane.ERROR_MESSAGE);
    }


    /**
     * Handle property change events. We're watching the chair property, the
     * recorder.enabled and recorder.forced properties and the Label.session property.
     *
     * @param e property change event to be handled
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();
        if (prop.equals("chair"))
        {
            Chair was = new Chair(this.client, e.getOldValue());
            Chair now = new Chair(this.client, e.getNewValue());
            isEnabled();
            isForced();

            // Only a change in whether this client is the chair alters the image, buttons and
            // tips. A chair hand-off between two other clients is ignored.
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
            setToolTips();
        }
    }


    /** Set the status image for the current state */
    private void setImage()
    {
        // The icon is set later on the Swing event thread, so it may lag this call. setToolTips,
        // by contrast, runs on the calling thread.
        Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    Chair chair = ChairProtocol.getChair(clients);

                    if (isRecording())
                    {
                        image.setIcon(recOn);
                    }
                    else
                    {
                        // When not recording, the chair sees the disabled icon only if recording
                        // is not forced and so can be started. Everyone else sees the blank icon.
                        if (chair.isMe() && !isForced())
                        {
                            image.setIcon(recOff);
                        }
                        else
                        {
                            image.setIcon(recNone);
                        }
                    }
                }
            });
    }


    /**
     * Set the visibility and enabled state of the record and pause buttons depending on
     * the chair, forced and recording state
     */
    private void setVisibility()
    {
        Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    Chair chair = ChairProtocol.getChair(clients);
                    boolean isChair = chair.isMe();
                    boolean recording = isRecording();
                    boolean forced = isForced();

                    // Both buttons show only for the chair when recording is not forced. Exactly
                    // one of them is enabled: record while idle, pause while recording.
                    pauseBtn.setVisible(!forced && isChair);
                    recordBtn.setVisible(!forced && isChair);
                    pauseBtn.setEnabled(recording);
                    recordBtn.setEnabled(!recording);
                }
            });
    }


    /** Set the tool tip text for the components based on current states. */
    private void setToolTips()
    {
        Chair chair = ChairProtocol.getChair(clients);
        String session = LabelProps.get(clients, "Label.session");
        String onTip = i18n.getString("RecorderBean.recordOnTip", session);
        String offTip = i18n.getString("RecorderBean.recordOffTip", session);

        // Tooltips are rebuilt in full on each call, so a new session label reaches every
        // component.
        clearMenuItem.setToolTipText(i18n.getString("RecorderBean.clearTip", session));

        if (isRecording())
        {
            recordMenuItem.setToolTipText(onTip);
            image.setToolTipText(i18n.getString("RecorderBean.recordingTip",
                session));
            // While recording, record has no tip and pause carries the "on" tip. When idle it is
            // the reverse.
            recordBtn.setToolTipText(null);
            pauseBtn.setToolTipText(onTip);
        }
        else
        {
            recordMenuItem.setToolTipText(offTip);

            if (chair.isMe())
            {
                image.setToolTipText(i18n.getString("RecorderBean.pausedTip", session));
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
     * A client was added; detect if it is the recording client and set the default icon
     * for a client being recorded off if not in player mode
     *
     * @param e client event to be handled
     */
    public void onAddClient(ClientEvent e)
    {
        // In playback this client is itself at address 1, so join and leave events say nothing
        // about recording.
        if (isPlaying())
        {
            return;
        }

        // A client joining at address 1 means recording has started. invokeAndWait makes sure the
        // icon and tips are set before this handler returns.
        if (e.getAddress() == 1)
        {
            Debug.swingInvokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        image.setIcon(recOn);
                        setToolTips();
                    }
                });
        }
    }


    /**
     * A client was removed; if it was the recording client and this client is not in
     * player mode, then set the default icon for a client not being recorded
     *
     * @param e client event to be handled
     */
    public void onRemoveClient(ClientEvent e)
    {
        if (isPlaying())
        {
            return;
        }

        short addr = e.getAddress();
        // The departure of address 1 ends recording. This client's own removal is handled the same
        // way.
        if (addr == client.getAddress() || addr == 1)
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
     * @return true if the Recorder is enabled; false if the client list is currently null
     */
    public boolean isEnabled()
    {
        if (clients == null)
        {
            return false;
        }
        // A missing value reads as not enabled.
        return clients.getProperty(RecorderProtocol.ENABLED_PROPERTY, false);
    }


    /**
     * @return true if recording is forced or the client list is currently null
     */
    public boolean isForced()
    {
        if (clients == null)
        {
            return true;
        }
        // With no client list, or no value yet, recording is treated as forced, which keeps the
        // record and pause controls hidden.
        return clients.getProperty(RecorderProtocol.FORCED_PROPERTY, true);
    }


    /** isRecording - Checks if the client is actually recording */
    public boolean isRecording()
    {
        if (clients == null)
        {
            return false;
        }

        if (this.isPlaying())
        {
            return false;
        }

        // Recording counts as on while some client holds address 1. The exception is when this
        // client is itself at address 1, which is playback.
        return
                (clients.get((short) 1) != null);
    }


    /** isPlaying - Checks if we are in playback mode */
    public boolean isPlaying()
    {
        if (client == null)
        {
            return false;
        }
        // Playback means this client holds address 1, the same address whose presence otherwise
        // means recording is on.
        return ((client.getAddress() == 1));
    }
}
