package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;

/**
 * This module provides GUI interaction between the
 * ParticipantInfoBean and the main application GUI.
 */
public class ParticipantModule extends ModuleAdapter implements ItemListener,
        PropertyChangeListener {

    /**
     * Icons for the visibility toggle, and for the away button in its unselected (away) and
     * selected (back) states.
     */
    ImageIcon show = null;

    ImageIcon away = null;

    ImageIcon back = null;

    /**
     * Tool button that toggles visibility
     */
    JToggleButton showTool = null;

    /**
     * menu item that toggles visibilty
     */
    JCheckBoxMenuItem showMenu = null;

    /**
     * These controls are not registered in the constructor. AwayAPI adds and removes them through
     * show and hide.
     */
    JToggleButton awayTool = null;
    JCheckBoxMenuItem awayMenu = null;

    /**
     * Guards against reacting to our own updates of the away controls
     */
    private boolean recursive = false;

    private I18n i18n = new I18n(this);
    private ClientList clients = null;
    private AwayAPI api = new AwayAPI();

    /**
     * Creates a new ParticipantModule object.
     */
    public ParticipantModule() {
        super("Participant Info"); //$NON-NLS-1$
        VersionManager.getInstance().registerComponent(this);

        show = i18n.getIcon("ParticipantModule.showToolIcon"); //$NON-NLS-1$
        away = i18n.getIcon("ParticipantModule.awayToolIcon"); //$NON-NLS-1$
        back = i18n.getIcon("ParticipantModule.backToolIcon"); //$NON-NLS-1$

        showTool = new JToggleButton(show);
        showMenu = new CCheckBoxMenuItem(i18n.getString("ParticipantModule.menuLabel")); //$NON-NLS-1$
        showMenu.addItemListener(this);
        registerInterfaceItem(1, 1, showMenu);

        showTool.addItemListener(this);
        registerInterfaceItem(2, 1, showTool);

        awayTool = new JToggleButton(away);
        awayTool.setSelectedIcon(back);
        awayMenu = new CCheckBoxMenuItem(i18n.getString("ParticipantModule.awayLabel")); //$NON-NLS-1$

        awayMenu.addItemListener(this);
        awayTool.addItemListener(this);

        awayTool.setPreferredSize(new Dimension(28, 28));
        showTool.setPreferredSize(new Dimension(28, 28));

        String awayTip = i18n.getString("ParticipantModule.awayTip"); //$NON-NLS-1$

        awayTool.setToolTipText(awayTip);
        awayMenu.setToolTipText(awayTip);

        registerModuleType(5);
        registerTitleAndMnemonic(i18n.getString("ParticipantModule.title")); //$NON-NLS-1$
    }

    @Override
    public void configure() {
        setBean(new ParticipantInfoBean());
    }

    /**
     * @param client A GC client to work with
     * @param top    The top-level frame of the application the module is
     *               being added to
     */
    @Override
    public void configure(Client client, Frame top) {
        ParticipantInfoBean pi = new ParticipantInfoBean();

        pi.setAppFrame(top);
        pi.setClient(client);
        clients = client.getClientList();
        setBean(pi);
        // The listener fires for this property on every client. propertyChange distinguishes the
        // local client by owner address.
        clients.addClientPropertyChangeListener("participant.steppedAway", this); //$NON-NLS-1$
        // Published after the listener is attached, so property changes that follow a caller's
        // setSteppedAway are seen.
        Imps.provideAPI(SteppedAwayAPI.class, api);
    }

    @Override
    public void start() {
        ParticipantInfoBean pi = (ParticipantInfoBean) getBean();

        pi.start();
    }

    @Override
    public void stop() {
        ParticipantInfoBean pi = (ParticipantInfoBean) getBean();

        pi.stop();
    }

    @Override
    public void updateLookAndFeel() {
        ParticipantInfoBean pi = (ParticipantInfoBean) getBean();

        pi.updateLookAndFeel();
    }

    /**
     * @param e the event being processed
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        Object item = e.getSource();
        if ((item == showMenu) || (item == showTool)) {
            visibilityItemStateChanged(e);
        } else {
            // away choices
            if (recursive) {
                return;
            }
            // AwayUI sets recursive while it calls setSelected. Selection changes it makes
            // therefore do not write the property back.
            recursive = true;

            ClientInfo ci = clients.getMyClient();
            boolean away = (e.getStateChange() == ItemEvent.SELECTED);

            if (away) {
                awayTool.setToolTipText(i18n.getString("ParticipantModule.rejoinTip")); //$NON-NLS-1$
                awayMenu.setToolTipText(i18n.getString("ParticipantModule.rejoinTip")); //$NON-NLS-1$
            } else {
                awayTool.setToolTipText(i18n.getString("ParticipantModule.awayTip")); //$NON-NLS-1$
                awayMenu.setToolTipText(i18n.getString("ParticipantModule.awayTip")); //$NON-NLS-1$
            }

            // The property is written only if it already exists on the local client. Before that,
            // toggling changes only the tooltips.
            if ((ci != null) && (ci.getProperty("participant.steppedAway") != null)) //$NON-NLS-1$
            {
                ci.setProperty("participant.steppedAway", away); //$NON-NLS-1$
            }

            recursive = false;
        }
    }

    /**
     * Tracks changes of the stepped-away property.
     *
     * @param e the event being processed
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("participant.steppedAway")) //$NON-NLS-1$
        {
            short owner = clients.getPropertyOwner(e.getSource());
            short me = clients.getMyAddress();

            // The first appearance of the local stepped-away property shows the away controls.
            // That happens only if no other API holds control.
            if ((e.getOldValue() == null) && (me == owner)) {
                // we're just starting the meeting, we've already setup the api
                // just add our user controls
                api.setup();
            } else {
                class AwayUI implements Runnable {
                    boolean away = false;

                    public AwayUI(boolean away) {
                        this.away = away;
                    }

                    public void run() {
                        recursive = true;
                        awayMenu.setSelected(away);
                        awayTool.setSelected(away);

                        if (away) {
                            awayTool.setToolTipText(i18n.getString("ParticipantModule.rejoinTip")); //$NON-NLS-1$
                            awayMenu.setToolTipText(i18n.getString("ParticipantModule.rejoinTip")); //$NON-NLS-1$
                        } else {
                            awayTool.setToolTipText(i18n.getString("ParticipantModule.awayTip")); //$NON-NLS-1$
                            awayMenu.setToolTipText(i18n.getString("ParticipantModule.awayTip")); //$NON-NLS-1$
                        }

                        recursive = false;
                    }
                }

                // Removal of the local property hides the controls and resets them to not away.
                if ((e.getNewValue() == null) && (me == owner)) {
                    api.shutdown();
                    Debug.swingInvokeLater(new AwayUI(false));
                } else {
                    // otherwise just update the away state
                    ClientInfo ci = clients.getMyClient();

                    if (ci != null) {
                        boolean away = ci.getProperty("participant.steppedAway", false); //$NON-NLS-1$

                        Debug.swingInvokeLater(new AwayUI(away));
                    }
                }
            }
        }
    }

    /**
     * @param arg     the next option entered at the command line
     * @param argIter an iterator for the option arguments
     * @return true if we recognize and use the argument
     * @throws IllegalArgumentException on a bad argument.
     */
    @Override
    public boolean checkArgument(String arg, Iterator argIter) throws IllegalArgumentException {
        boolean accepted = false;
        String hideParticipant = i18n.getString("ParticipantModule.hideArgument"); //$NON-NLS-1$

        // The option name comes from the i18n resources, so it must match the localised string
        // exactly. No following arguments are consumed.
        if (arg.equals(hideParticipant)) {
            setVisible(false);
            accepted = true;
        }

        return accepted;
    }

    /**
     * Controls stay hidden while ctlCount is above zero. Only the first takeControl hides them and
     * only the matching last releaseControl shows them again. Both do this only between setup and
     * shutdown.
     */
    class AwayAPI implements SteppedAwayAPI {
        private int ctlCount = 0;
        private boolean isSetup = false;
        private boolean away = false;

        @Override
        public String getProvider() {
            return "Hand"; //$NON-NLS-1$
        }

        /** the GC SteppedAwayAPI has a measure that balances this api
         * against others that may want to take control of the display.
         */
        @Override
        public byte getTier() {
            return 32;
        }

        @Override
        public void setSettingUpAudio(boolean settingUpAudio) {
            // Does nothing until setup, or when the module was configured without a client.
            ClientList c = clients;

            if ((c != null) && isSetup) {
                ClientInfo ci = c.getMyClient();

                if (ci != null) {
                    ci.setProperty("participant.settingUpAudio", settingUpAudio);
                }
            }
        }

        /** tell the api that we stepping away or returning
         *
         * @param steppingAway true if we're stepping away
         */
        @Override
        public void setSteppedAway(boolean steppingAway) {
            ClientList c = clients;

            // The property is written only after setup. Calls made before that do not reach the
            // client.
            away = steppingAway;

            if ((c != null) && isSetup) {
                ClientInfo ci = c.getMyClient();

                if (ci != null) {
                    ci.setProperty("participant.steppedAway", steppingAway);
                }
            }
        }

        /** return the current away state
         *
         * @return true if we're stepped away
         */
        @Override
        public boolean isSteppedAway() {
            ClientList c = clients;

            if ((c != null) && isSetup) {
                ClientInfo ci = c.getMyClient();

                if (ci != null) {
                    return ci.getProperty("participant.steppedAway", false);
                }
            }

            // Reports not away before setup or when the local client is unknown.
            return false;
        }

        /** indicate to the api that we have control of something else
         * and we should hide our own controls.
         */
        @Override
        public void takeControl() {
            if ((ctlCount == 0) && isSetup) {
                hide();
            }

            ctlCount++;
        }

        /** indicate to the api that we have release control of something else
         * and we should show our own controls.
         */
        @Override
        public void releaseControl() {
            ctlCount--;

            if ((ctlCount == 0) && isSetup) {
                show();
            }
        }

        void setup() {
            isSetup = true;

            if (ctlCount == 0) {
                show();
            }
        }

        void shutdown() {
            // Hides only if currently shown. isSetup is cleared afterwards so that later
            // take/release calls do not show the controls.
            if (ctlCount == 0) {
                hide();
            }

            isSetup = false;
        }

        private void show() {
            // Uses the same placement codes as the constructor's registrations: 1 for the menu
            // item and 2 for the tool button.
            if (app != null) {
                app.addInterfaceItem(ParticipantModule.this, 1,
                        8, awayMenu);
                app.addInterfaceItem(ParticipantModule.this, 2,
                        8, awayTool);
            }
        }

        private void hide() {
            if (app != null) {
                app.removeInterfaceItem(ParticipantModule.this, 1,
                        8, awayMenu);
                app.removeInterfaceItem(ParticipantModule.this, 2,
                        8, awayTool);
            }
        }
    }
}
