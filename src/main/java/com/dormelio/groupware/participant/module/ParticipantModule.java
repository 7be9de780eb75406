package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;
import java.util.Iterator;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;

/**
 * Participant CModule.
 * 
 */
public class ParticipantModule extends ModuleAdapter implements ItemListener,
        PropertyChangeListener
{
    ImageIcon show = null;

    ImageIcon away = null;

    ImageIcon back = null;

    JToggleButton showTool = null;

    JCheckBoxMenuItem showMenu = null;

    JToggleButton awayTool = null;

    JCheckBoxMenuItem awayMenu = null;

    /**
     * Set while the away items are being changed from code, so the item events this triggers do
     * not write the stepped-away property back.
     */
    private boolean recursive = false;

    private I18n i18n = new I18n(this);

    private ClientList clients = null;

    private AwayAPI api = new AwayAPI();

    /**
     * Create a new ParticipantModule.
     */
    public ParticipantModule()
    {
        super("Participant Info"); //$NON-NLS-1$
        VersionManager.getInstance().registerComponent(this);

        show = i18n.getIcon("ParticipantModule.showToolIcon"); //$NON-NLS-1$
        away = i18n.getIcon("ParticipantModule.awayToolIcon"); //$NON-NLS-1$
        back = i18n.getIcon("ParticipantModule.backToolIcon"); //$NON-NLS-1$

        showTool = new JToggleButton(show);

        showMenu = new CCheckBoxMenuItem(i18n.getString("ParticipantModule.menuLabel"));
        showMenu.addItemListener(this);

        // Only the visibility items are registered here. The away items are added and removed
        // later by AwayAPI, once the local stepped-away property exists.
        registerInterfaceItem(ModularApp.UI_MENU, ModularApp.UI_VISIBILITY_ITEM, showMenu);

        showTool.addItemListener(this);
        registerInterfaceItem(ModularApp.UI_TOOLBAR, ModularApp.UI_VISIBILITY_ITEM, showTool);

        awayTool = new JToggleButton(away);
        // While selected, the toggle shows the back icon to mark the user as away.
        awayTool.setSelectedIcon(back);

        awayMenu = new CCheckBoxMenuItem(i18n.getString("ParticipantModule.awayLabel"));

        awayMenu.addItemListener(this);
        awayTool.addItemListener(this);

        awayTool.setPreferredSize(new Dimension(28, 28));
        showTool.setPreferredSize(new Dimension(28, 28));

        String awayTip = i18n.getString("ParticipantModule.awayTip"); //$NON-NLS-1$
        awayTool.setToolTipText(awayTip);
        awayMenu.setToolTipText(awayTip);


        registerModuleType(ModularApp.MOD_INTERACTION);

        registerTitleAndMnemonic(i18n.getString("ParticipantModule.title"));

    }

    public void configure()
    {
        setBean(new ParticipantInfoBean());
    }

    /**
     * The client must be a Connection. This variant listens for stepped-away property changes and
     * offers AwayAPI through Imps, whereas the plain configure() leaves clients null.
     */
    public void configure(Client client, Frame top)
    {
        ParticipantInfoBean pi = new ParticipantInfoBean();
        pi.setAppFrame(top);
        pi.setClient(client);

        clients = ((Connection)client).getClientList();
        setBean(pi);

        clients.addClientPropertyChangeListener("participant.steppedAway", this);

        Imps.provideAPI(SteppedAwayAPI.class, api);
    }

    /**
     * Process the start command for the module. Typically called after activating the
     * bean, after the client has connected, after the connection has been configured
     * as required by the modules registered with it.
     */
    public void start()
    {
        ParticipantInfoBean pi = (ParticipantInfoBean)getBean();
        pi.start();
    }

    /**
     * Process the stop command for the module. Typically called before passivating the
     * bean, before the client has disconnected.
     */
    public void stop()
    {
        ParticipantInfoBean pi = (ParticipantInfoBean)getBean();
        pi.stop();
    }

    /**
     * Update the look-and-feel (style) elements for this module.
     */
    public void updateLookAndFeel()
    {
        ParticipantInfoBean pi = (ParticipantInfoBean)getBean();
        pi.updateLookAndFeel();
    }
    
    /**
     * Invoked when an item has been selected/deselected.
     * The code written for this method performs the operations
     * that need to occur when an item is selected (or deselected).
     */
    public void itemStateChanged(ItemEvent e)
    {
        Object item = e.getSource();
        // Visibility items go to their own handler; every other source is treated as an away item.
        if (item == showMenu || item == showTool)
        {
            visibilityItemStateChanged(e);
        }
        else if (!recursive)
        {
            // Prevents this change from re-entering here while it is pushed into the property.
            recursive = true;
            ClientInfo ci = clients.getMyClient();
            boolean away = (e.getStateChange() == ItemEvent.SELECTED);

            if (away)
            {
                awayTool.setToolTipText(i18n.getString("ParticipantModule.rejoinTip")); //$NON-NLS-1$
                awayMenu.setToolTipText(i18n
                        .getString("ParticipantModule.rejoinTip")); //$NON-NLS-1$
            }
            else
            {
                awayTool.setToolTipText(i18n.getString("ParticipantModule.awayTip")); //$NON-NLS-1$
                awayMenu
                        .setToolTipText(i18n.getString("ParticipantModule.awayTip")); //$NON-NLS-1$
            }

            // The property is written only if it already exists on the local client. Without it, a
            // toggle changes only the tooltips.
            if ((ci != null)
                    && (((AbstractPropertyStore)ci)
                            .getProperty("participant.steppedAway") != null))
            {
                ((AbstractPropertyStore)ci)
                        .setProperty("participant.steppedAway", away);
            }
            recursive = false;
        }
    }

    /**
     * Property values have changed (or been added or deleted).
     * 
     */
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        if (e.getPropertyName().equals("participant.steppedAway"))
        {
            short owner = clients.getPropertyOwner(e.getSource());
            short me = clients.getMyAddress();

            // The property first appearing on the local client means stepped-away support is
            // ready, so the away items are shown.
            if (e.getOldValue() == null && (me == owner))
{
                api.setup();
} else
            {
                class AwayUI implements Runnable
                {
                    boolean away = false;

                    public AwayUI(boolean isAway)
                    {
                        away = isAway;
                    }

                    @Override
                    public void run()
                    {
                        // setSelected fires itemStateChanged; the flag stops that handler from
                        // writing the property back.
                        recursive = true;
                        awayMenu.setSelected(away);
                        awayTool.setSelected(away);
                        if (away)
                        {
                            awayTool.setToolTipText(i18n
                                    .getString("ParticipantModule.rejoinTip")); //$NON-NLS-1$
                            awayMenu.setToolTipText(i18n
                                    .getString("ParticipantModule.rejoinTip")); //$NON-NLS-1$
                        }
                        else
                        {
                            awayTool.setToolTipText(i18n
                                    .getString("ParticipantModule.awayTip")); //$NON-NLS-1$
                            awayMenu.setToolTipText(i18n
                                    .getString("ParticipantModule.awayTip")); //$NON-NLS-1$
                        }
                        recursive = false;
                    }
                }
                // Removal of the property from the local client hides the items and resets them to
                // present. Any other change, whatever its owner, resyncs both items from the local
                // client's current value.
                if (e.getNewValue() == null && (me == owner))
                {
                    api.shutdown();
                    Debug.swingInvokeLater(new AwayUI(false));
                }
                else
                {
                    ClientInfo ci = clients.getMyClient();
                    if (ci != null)
                    {
                        boolean away = ((AbstractPropertyStore)ci).getProperty(
                                "participant.steppedAway", false);
                        Debug.swingInvokeLater(new AwayUI(away));
                    }
                }
            }
        }
    }

    /**
     * Parse a command line argument and return if the argument is understood and
     * accepted by this module. Commonly a module will call argsIterator.remove() to
     * remove the argument from the arguments collection of the module is 'consuming'
     * the argument. If several sources ask for arguments the module needs to consume
     * the argument so that double actions do not occur.
     * <p>
     * This API is not compatible with arguments that take multiple arguments e.g.
     * -host would have "-host" and "somehost" as two different arguments. You will
     * likely have to write in some lookahead for those arguments and other advanced
     * features from the CLI.
     * 
     * @param arg the argument to be parsed
     * @param argsIterator the arguments source
     * @return true if supports or knows the argument and false otherwise
     * @throws IllegalArgumentException on unsupported things
     */
    public boolean checkArgument(String arg, Iterator argsIterator)
            throws IllegalArgumentException
    {
        boolean accepted = false;
        // The argument is compared against a localized string. argsIterator is not touched, so the
        // argument is not consumed.
        String hideParticipant = i18n.getString("ParticipantModule.hideArgument");

        if (arg.equals(hideParticipant))
        {
            setVisible(false);
            accepted = true;
        }

        return (accepted);
    }

    class AwayAPI implements SteppedAwayAPI
    {
        /**
         * Nesting count of takeControl calls; the away items stay hidden while it is above zero.
         */
        private int ctlCount = 0;

        private boolean isSetup = false;

        private boolean away = false;

        /**
         * Gets the tag name associated with the provider of this implementation
         */
        @Override
        public String getProvider()
        {
            return "Hand"; // $NON-NLS-1$
        }

        /**
         * Get the tier that an implementation comes from.
         * 
         * @return Tier
         */
        @Override
        public byte getTier()
        {
            return 32;
        }

        /**
         * Sets/clears whether the local user is in the process of setting up audio. If
         * set to <code>true</code> and stepped away state is also set, the local user
         * is considered "away"; when both are cleared, the local user is considered
         * "present".
         * 
         * @param state If <code>true</code>, user is in audio setup process.
         */
        @Override
        public void setSettingUpAudio(boolean state)
        {
            // The field is read once so that the null check and the later use see the same list.
            // Calls are ignored until setup has run.
            ClientList c = clients;
            if (c != null && isSetup == true)
            {
                ClientInfo ci = c.getMyClient();

                if (ci != null)
                {
                    ((AbstractPropertyStore)ci).setProperty(
                            "participant.settingUpAudio", state);
                }
            }
        }

        /**
         * Sets/clears whether the local user has stepped away. If set to
         * <code>true</code> and audio setup state is also set, the local user is
         * considered "away"; when both are cleared, the local user is considered
         * "present".
         * 
         * @param state If <code>true</code>, user has stepped away.
         * @see #setSettingUpAudio(boolean)
         */
        @Override
        public void setSteppedAway(boolean state)
        {
            ClientList c = clients;
            away = state;
            if (c != null && isSetup == true)
            {
                ClientInfo ci = c.getMyClient();

                if (ci != null)
                {
                    ((AbstractPropertyStore)ci).setProperty(
                            "participant.steppedAway", state);
                }
            }
        }

        /**
         * Indicates whether the local user is considered "away". If <code>true</code>,
         * the local user may be partially or fully away; if <code>false</code>, the
         * local user is considered "present".
         * 
         * @return Stepped away state.
         * @see #setSteppedAway(boolean)
         */
        @Override
        public boolean isSteppedAway()
        {
            ClientList c = clients;
            if (c != null && isSetup == true)
            {
                ClientInfo ci = c.getMyClient();

                if (ci != null)
                {
                    return ((AbstractPropertyStore)ci).getProperty(
                            "participant.steppedAway", false);
                }
            }
            return false;
        }

        /**
         * Takes control of the multi-access user interface away from SteppedAwayAPI. To
         * release control back to SteppedAwayAPI, call releaseControl.
         * 
         * Each call to takeControl must be matched with a call to releaseControl to
         * ensure that the user interface is properly updated.
         * 
         * @see #releaseControl()
         */
        @Override
        public void takeControl()
        {

            // Only the first take hides the items, and only after setup. For example, take, take,
            // release keeps the items hidden until the second release.
            if (ctlCount == 0 && isSetup == true)
            {
                hide();
            }
            ctlCount++;
        }

        /**
         * Releases control of the user interface back to SteppedAwayAPI; the away
         * items are shown again once every takeControl call has been released.
         */
        @Override
        public void releaseControl()
        {
            // Must follow a matching takeControl. The items come back only when the count returns
            // to zero.
            ctlCount--;
            if (ctlCount == 0 && isSetup == true)
            {
                show();
            }
        }

        /**
         * Shows the away items unless a holder of control is keeping them hidden.
         */
        void setup()
        {
            isSetup = true;
            if (ctlCount == 0)
            {
                show();
            }
        }

        /**
         * Hides the items only if no holder has already hidden them. isSetup is cleared last, so
         * later take and release calls only adjust the count.
         */
        void shutdown()
        {
            if (ctlCount == 0)
            {
                hide();
            }
            isSetup = false;
        }

        private void show()
        {
            // Does nothing until the module has an app to host its items.
            if (app != null)
            {
                app.addInterfaceItem(ParticipantModule.this,
                        ModularApp.UI_MENU,
                        ModularApp.UI_SESSION_ACTION_ITEM, awayMenu);
                app.addInterfaceItem(ParticipantModule.this,
                        ModularApp.UI_TOOLBAR,
                        ModularApp.UI_SESSION_ACTION_ITEM, awayTool);
            }
        }

        private void hide()
        {
            if (app != null)
            {
                app.removeInterfaceItem(ParticipantModule.this,
                        ModularApp.UI_MENU,
                        ModularApp.UI_SESSION_ACTION_ITEM, awayMenu);
                app.removeInterfaceItem(ParticipantModule.this,
                        ModularApp.UI_TOOLBAR,
                        ModularApp.UI_SESSION_ACTION_ITEM, awayTool);
            }
        }

    }
}
