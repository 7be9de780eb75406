package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.Mnemonic;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * A class that aggregates the other audio classes into a Jinx module.
 */
public class AudioModule
    extends ModuleAdapter
    implements ConnectionListener, ItemListener, ParticipantSelectionListener
{
	/** App-unique global identifier for the talk hot key */
	public static final String TALK_KEY = "talkHotKey";

	/** The icon that should be shown in column headers for the module */
    private ImageIcon hdr = null;

	/** The icon to be shown when access is granted but silence is in effect */
    private ImageIcon access = null;

	/** The icon to be shown when the user's mike is active */
    private ImageIcon active = null;

	/** The icon to use for the tool visibility item (menu, toolbar) */
    private ImageIcon tool = null;

	/** Icon for ... no access for quiescent user */
    private ImageIcon off = null;

	/** Icon for ... no access for (quiescent) active user */
    private ImageIcon offActive = null;

	/** Menu item to indicate tool visibility */
    private JCheckBoxMenuItem menuBtn = null;

	/** Button in the tool visibility toolbar */
    private JToggleButton toolBtn = null;

    /**
     * Status bar button for auxiliary microphone.  The button starts out
     * disabled.
     */
    private JToggleButton auxTalkBtn = null;

	/**
	 * Menu to adjust the local mike gain relatively, with key accelerators.
	 */
    private JMenu adjustMikeGain = null;

	/** Mike gain down menu item. */
	private JMenuItem adjustMikeGainDown = null;

	/** Mike gain up menu item. */
	private JMenuItem adjustMikeGainUp = null;

	/**
	 * Menu to adjust the local speaker volume relatively, with key
	 * accelerators.
	 */
    private JMenu adjustSpkrVolume = null;

	/** The Speaker gain down menu item. */
	private JMenuItem adjustSpkrVolumeDown = null;

	/** The speaker gain up menu item. */
	private JMenuItem adjustSpkrVolumeUp = null;

	/**
     * Menu item to display the additional gain dialog if Mike Boost is
     * supported.
	 */
    private JMenuItem boostMikeGain = null;

	/** The menu separator for the moderator options. */
    private JSeparator moderatorOptionsSep = new JSeparator();

	/** Menu item to display the mute when talking dialog. */
    private JMenuItem muteWhenTalking = null;

	/**
     * Menu item to select the audio input source, if audio source selection
     * is supported.
	 */
    private JMenuItem selectInput = null;

	/**
     * Menu item to display the maximum active talker count dialog to the
     * chair, initially not visible.
	 */
    private JMenuItem setMaxTalkers = null;

	/** Menu item to display the sample rate dialog. */
    private JMenuItem setSampRate = null;

	/** Menu item to display the silence suppression dialog. */
    private JMenuItem setSilenceSuppression = null;

	/** Menu item to configure audio components. */
    private JMenuItem setUpAudio = null;

	/** The menu separator for the tools. */
    private JSeparator toolsMenuSep = new JSeparator();

    /** Guard against re-entrant item event processing. */
    private boolean recursive = false;

    /** The bean implementation class. */
    private AudioBean bean = null;

    /** The top-level client list. */
    private ClientList clients = null;

    /** The client whose connection events this module listens to. */
    private Client connClient = null;

    /** A flag indicating the max talkers menu item is exposed. */
    private boolean exposingMaxTalkersUI = false;
	
	/** The i18n "context" for this class */
	private I18n i18n = new I18n(this);
    
	/** Saved parent frame when configured */
	private Frame appFrame = null;
    
    /**
     * Create an instance of the audio capture and play back module.
     */
    public AudioModule()
    {
        // The bean does not exist until one of the configure methods runs. Every menu, hot key and
        // listener action built here therefore checks bean for null, and does nothing when it is
        // absent.
        super("Audio");
        VersionManager.getInstance().registerComponent(this);

        registerModuleType(ModularApp.MOD_INTERACTION);
        registerTitleAndMnemonic(i18n.getString("AudioModule.moduleTitle"));
        registerSelectionListener(this);

        // Create display components.

        hdr = i18n.getIcon("AudioModule.headerIcon");
        access = i18n.getIcon("AudioModule.audioAccessIcon");
        active = i18n.getIcon("AudioModule.audioActiveIcon");
        off = i18n.getIcon("AudioModule.offIcon");
        offActive = i18n.getIcon("AudioModule.offActive");
        tool = i18n.getIcon("AudioModule.audioToolIcon");

        menuBtn = new JCheckBoxMenuItem(i18n.getString("AudioModule.menuText"));
        toolBtn = new JToggleButton(tool);
        toolBtn.setPreferredSize(new Dimension(28, 28));

        // Construct the menu items (other than the separator).

        adjustMikeGainDown = new JMenuItem();
        Mnemonic.setTextAndMnemonic(adjustMikeGainDown, i18n.getString("AudioModule.adjustMikeGainDown"));
        // Mike gain uses the menu shortcut key plus Shift with the arrow keys. Speaker volume uses
        // the same arrows without Shift, so the two menus never share an accelerator.
        adjustMikeGainDown.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|KeyEvent.SHIFT_MASK));
        adjustMikeGainDown.setToolTipText(i18n.getString("AudioModule.adjustMikeGainDownTip"));
        adjustMikeGainDown.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
                    if (bean != null) {
                        // Steps are multiplicative rather than fixed. One step down followed by
                        // one step up gives 0.9 * 1.1 = 0.99 of the starting gain, not exactly the
                        // original value.
                        bean.adjustLocalMikeGain(0.9f);
                    }
                }
            });

        adjustMikeGainUp = new JMenuItem();
        Mnemonic.setTextAndMnemonic(adjustMikeGainUp, i18n.getString("AudioModule.adjustMikeGainUp"));
        adjustMikeGainUp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|KeyEvent.SHIFT_MASK));
        adjustMikeGainUp.setToolTipText(i18n.getString("AudioModule.adjustMikeGainUpTip"));
        adjustMikeGainUp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
                    if (bean != null) {
                        bean.adjustLocalMikeGain(1.1f);
                    }
                }
            });

        // Create a cascading menu.

        adjustMikeGain = new JMenu();
        // Up is added before down, so it appears first in the cascading menu even though it was
        // built second.
        Mnemonic.setTextAndMnemonic(adjustMikeGain, i18n.getString("AudioModule.adjustMikeGain"));
        adjustMikeGain.add(adjustMikeGainUp);
        adjustMikeGain.add(adjustMikeGainDown);

        adjustSpkrVolumeDown = new JMenuItem();
        Mnemonic.setTextAndMnemonic(adjustSpkrVolumeDown, i18n.getString("AudioModule.adjustSpkrVolumeDown"));
        adjustSpkrVolumeDown.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        adjustSpkrVolumeDown.setToolTipText(i18n.getString("AudioModule.adjustSpkrVolumeDownTip"));
        adjustSpkrVolumeDown.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
                    if (bean != null) {
                        bean.adjustLocalSpkrVolume(0.9f);
                    }
                }
            });

        adjustSpkrVolumeUp = new JMenuItem();
        Mnemonic.setTextAndMnemonic(adjustSpkrVolumeUp, i18n.getString("AudioModule.adjustSpkrVolumeUp"));
        adjustSpkrVolumeUp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        adjustSpkrVolumeUp.setToolTipText(i18n.getString("AudioModule.adjustSpkrVolumeUpTip"));
        adjustSpkrVolumeUp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
                    if (bean != null) {
                        bean.adjustLocalSpkrVolume(1.1f);
                    }
                }
            });

        // Create a cascading menu.

        adjustSpkrVolume = new JMenu();
        Mnemonic.setTextAndMnemonic(adjustSpkrVolume, i18n.getString("AudioModule.adjustSpkrVolume"));
        adjustSpkrVolume.add(adjustSpkrVolumeUp);
        adjustSpkrVolume.add(adjustSpkrVolumeDown);

        boostMikeGain = new JMenuItem();
        Mnemonic.setTextAndMnemonic(boostMikeGain, i18n.getString("AudioModule.boostMikeGain"));
        boostMikeGain.setToolTipText(i18n.getString("AudioModule.boostMikeGainTip"));
        boostMikeGain.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev)
                {
                    if (bean != null) {
                        bean.showBoostMikeGainDialog();
                    }
                }
            });

        muteWhenTalking = new JMenuItem();
        Mnemonic.setTextAndMnemonic(muteWhenTalking, i18n.getString("AudioModule.muteWhenTalking"));
        muteWhenTalking.setToolTipText(i18n.getString("AudioModule.muteWhenTalkingTip"));
        muteWhenTalking.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev)
                {
                    if (bean != null) {
                        bean.showMuteWhenTalkingDialog();
                    }
                }
            });

        selectInput = new JMenuItem();
        Mnemonic.setTextAndMnemonic(selectInput, i18n.getString("AudioModule.inputSelect"));
        selectInput.setToolTipText(i18n.getString("AudioModule.inputSelectTip"));
        selectInput.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev)
                {
                    if (bean != null) {
                        bean.selectAudioSource();
                    }
                }
            });

        setMaxTalkers = new JMenuItem();
        Mnemonic.setTextAndMnemonic(setMaxTalkers, i18n.getString("AudioModule.setMaxTalkers"));
        setMaxTalkers.setToolTipText(i18n.getString("AudioModule.setMaxTalkersTip"));
        setMaxTalkers.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
                if (bean != null) {
                    bean.showMaxTalkersDialog();
                }
            }
        });

        setSampRate = new JMenuItem();
        Mnemonic.setTextAndMnemonic(setSampRate, i18n.getString("AudioModule.setSampRate"));
        setSampRate.setToolTipText(i18n.getString("AudioModule.setSampRateTip"));
        setSampRate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
                if (bean != null) {
                    bean.showSampRateDialog();
                }
            }
        });

        setSilenceSuppression = new JMenuItem();
        Mnemonic.setTextAndMnemonic(setSilenceSuppression, i18n.getString("AudioModule.setSilenceSuppression"));
        setSilenceSuppression.setToolTipText(i18n.getString("AudioModule.setSilenceSuppressionTip"));
        setSilenceSuppression.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
                if (bean != null) {
                    bean.showSilenceSuppressionDialog();
                }
            }
        });

        setUpAudio = new JMenuItem();
        Mnemonic.setTextAndMnemonic(setUpAudio, i18n.getString("AudioModule.setUpAudio"));
        setUpAudio.setToolTipText(i18n.getString("AudioModule.setUpTip"));
        setUpAudio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
                if (bean != null) {
                    bean.setUpAudio();
                }
            }
        });

        // Add the stuff we just constructed to the app model.

        registerIcon(tool);
        registerInterfaceItem(ModularApp.UI_MENU, ModularApp.UI_VISIBILITY_ITEM, menuBtn);
        // Both visibility controls report to itemStateChanged, but only after configure(Client,
        // Frame) adds the item listeners.
        registerInterfaceItem(ModularApp.UI_TOOLBAR, ModularApp.UI_VISIBILITY_ITEM, toolBtn);

        auxTalkBtn = new JToggleButton(i18n.getIcon("AudioModule.auxMikeIcon"));
        auxTalkBtn.setSelectedIcon(i18n.getIcon("AudioModule.auxMikeActiveIcon"));
        // Unlike the other buttons, this one starts disabled and is only handed out through
        // getAuxTalkButton.
        auxTalkBtn.setEnabled(false);
        registerInterfaceItem(ModularApp.UI_AUX_CON, ModularApp.UI_ACTION_ITEM, auxTalkBtn);

        Runnable action = new Runnable() {
            public void run()
            {
                if (bean != null) {
                    bean.talkHotKey();
                }
            }
        };

        // The default binding is Ctrl+F2, given with CTRL_MASK rather than the platform menu
        // shortcut mask used by the gain and volume items. getTalkHotKey looks the key up by the
        // same TALK_KEY id.
        registerHotKey(TALK_KEY,
                       i18n.getString("AudioModule.talkHotKeyDesc"),
                       action,
                       KeyEvent.VK_F2,
                       KeyEvent.CTRL_MASK);
    }

    /**
     * Create this modules Jinx Bean implementation class.
     */
    public void configure()
    {
        // This variant only creates and registers the bean. It does not initialise audio, attach a
        // client, add listeners or register the user info column.
        bean = new AudioBean();
        setBean(bean);
    }

    /**
     * Configure this modules Jinx Bean implementation class with the
     * provided connection.
     */
    public void configure(Client client, Frame top) throws ModuleException {
        // The bean gets its frame before audioInit and its client before being linked to this
        // module. Only InstantiationException is converted to a ModuleException; any other
        // exception propagates unchanged.
        try {
            bean = new AudioBean();
            appFrame = top;
            bean.setAppFrame(top);
            bean.audioInit();
            bean.setClient(client);
            bean.setModule(this);
            client.addConnectionListener(this);
            connClient = client;
            clients = client.getClientList();
            // clients is kept because propertyChange reads the current chair from it on every
            // change.
            clients.addPropertyChangeListener("chair",this);
            setBean(bean);

            AudioInfoColumn col = new AudioInfoColumn(i18n.getString("AudioModule.columnName"),
                    hdr, "audioFloor", "audioActive", top);
            col.setIcons(off, offActive, access, active, hdr);

            menuBtn.addItemListener(this);
            toolBtn.addItemListener(this);
            auxTalkBtn.addItemListener(this);
            registerUserInfoColumn(col);
        } catch (InstantiationException ex) {
            // Only the exception text is carried over; the original exception is not attached as a
            // cause.
            throw new ModuleException((ex.toString()));
        }
    }

    /**
     * Invoked when the state of the connection is changed.
     */
    public void connectionStatusChanged(ConnectionEvent e)
    {
        // Any action other than 2 counts as not connected. Address 1 is treated as playback.
        boolean connected = e.getAction() == ConnectionEvent.ENABLED;
        boolean playback = e.getAddress() == JinxAddress.RECORDER_ADDRESS;

        if (!connected)
        {
            // Hiding the max talkers items is posted through Debug.swingInvokeLater, while the
            // mike gain menu below is added or removed directly on the calling thread.
            Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        exposeMaxTalkersUI(false);
                    }
                });
        }

        // In playback mode the mike gain menu is taken away; on any other address it is added
        // back when an audio engine exists for the frame.
        if (playback)
        {
            super.app.removeInterfaceItem(this,
                                          ModularApp.UI_MENU,
                                          ModularApp.UI_ACTION_ITEM,
                                          adjustMikeGain);
        }
        else if (bean != null && AudioEngine.getInstance(bean.getAppFrame()) != null)
        {
            super.app.addInterfaceItem(this,
                                       ModularApp.UI_MENU,
                                       ModularApp.UI_ACTION_ITEM,
                                       adjustMikeGain);
        }
    }

    /**
     * Expose (or hide) the max talkers menu item and its separator for the
     * chair.
     */
    private void exposeMaxTalkersUI(boolean expose)
    {
        // exposingMaxTalkersUI mirrors what is currently in the menu. Without this check, repeated
        // chair events would add the separator and item twice, or remove items that were never
        // added.
        if (expose == exposingMaxTalkersUI)
        {
            return;
        }

        if (expose)
        {
            // The separator and the item are always added and removed together, so neither appears
            // without the other.
            super.app.addInterfaceItem(this,
                                       ModularApp.UI_MENU,
                                       ModularApp.UI_CONFIGURATION_ITEM,
                                       moderatorOptionsSep);

            super.app.addInterfaceItem(this,
                                       ModularApp.UI_MENU,
                                       ModularApp.UI_CONFIGURATION_ITEM,
                                       setMaxTalkers);
        }
        else
        {
            super.app.removeInterfaceItem(this,
                                          ModularApp.UI_MENU,
                                          ModularApp.UI_CONFIGURATION_ITEM,
                                          moderatorOptionsSep);

            super.app.removeInterfaceItem(this,
                                          ModularApp.UI_MENU,
                                          ModularApp.UI_CONFIGURATION_ITEM,
                                          setMaxTalkers);
        }
        // The flag is updated only after the menu has been changed.
        exposingMaxTalkersUI = expose;
    }

    /**
     * Return this module's modular app.
     */
    public ModularApp getApp()
    {
        return super.app;
    }

    /**
     * Return the button that represents the talk state of the auxiliary
     * microphone.
     *
     * @return the button on the status bar that indicates the aux mike's
     *         current status.
     */
    public JToggleButton getAuxTalkButton()
    {
        return auxTalkBtn;
    }

    /**
     * Return the talk hot key instance, which is registered with the Jinx
     * application model for this module.
     *
     * @return the {@link ManagedHotKey ManagedHotKey} instance that is the
     *         talk hot key.
     */
    ManagedHotKey getTalkHotKey()
    {
        return getHotKey(TALK_KEY);
    }

    /**
     * Invoked when this module instance is installed into the Jinx model.
     * This hook gives the module a chance to update the model to satisfy
     * specific needs.
     */
    public void installHook()
    {
        // configure must have run first; bean is dereferenced here without a null check.
        bean.moduleInstalled(this);

        // Audio menu items are added only when an audio engine exists for the frame. uninstallHook
        // repeats this test and the mike boost and source selection tests. It removes exactly what
        // was added here only if the answers have not changed in between.
        if (AudioEngine.getInstance(bean.getAppFrame()) != null)
        {
            super.app.addInterfaceItem(this,
                                       ModularApp.UI_MENU,
                                       ModularApp.UI_ACTION_ITEM,
                                       setUpAudio);

            super.app.addInterfaceItem(this,
                                       ModularApp.UI_MENU,
                                       ModularApp.UI_ACTION_ITEM,
                                       toolsMenuSep);

            super.app.addInterfaceItem(this,
                                       ModularApp.UI_MENU,
                                       ModularApp.UI_ACTION_ITEM,
                                       adjustMikeGain);

            super.app.addInterfaceItem(this,
                                       ModularApp.UI_MENU,
                                       ModularApp.UI_ACTION_ITEM,
                                       adjustSpkrVolume);

            if (bean.hasMikeBoost())
            {
                super.app.addInterfaceItem(this,
                                           ModularApp.UI_MENU,
                                           ModularApp.UI_CONFIGURATION_ITEM,
                                           boostMikeGain);
            }

            super.app.addInterfaceItem(this,
                                       ModularApp.UI_MENU,
                                       ModularApp.UI_CONFIGURATION_ITEM,
                                       muteWhenTalking);

            if (bean.isSourceSelectionSupported())
            {
                super.app.addInterfaceItem(this,
                                           ModularApp.UI_MENU,
                                           ModularApp.UI_CONFIGURATION_ITEM,
                                           selectInput);
            }

            super.app.addInterfaceItem(this,
                                       ModularApp.UI_MENU,
                                       ModularApp.UI_CONFIGURATION_ITEM,
                                       setSampRate);

            super.app.addInterfaceItem(this,
                                       ModularApp.UI_MENU,
                                       ModularApp.UI_CONFIGURATION_ITEM,
                                       setSilenceSuppression);
        }
    }

    /**
     * True if a non-linear meeting mode is in effect. An audio module will
     * return true when it is muted.
     */
    public boolean isNonLinear()
    {
        // Unlike setNonLinear, this method does not guard against a null bean. It must not be
        // called before configure or after unconfigure.
        return bean.isMuted();
    }

    /**
     * Handle menu item selection. Changes in visibility can be reported from
     * the menu. For these changes, the application is contacted to perform
     * the interface work.
     */
    public void itemStateChanged(ItemEvent e)
    {
        // The re-entry guard makes any ItemEvent raised while an earlier one is being handled be
        // ignored. An example is visibility handling changing the other button's selection. This
        // relies on all item events arriving on one thread.
        if (this.recursive) return;
        this.recursive = true;

        if (e.getSource() == menuBtn || e.getSource() == toolBtn)
        {
            visibilityItemStateChanged(e);
        }
        else if (e.getSource() == auxTalkBtn)
        {
        }

        this.recursive = false;
    }

    /**
     * Handle participant selection events.
     */
    public void participantSelectionChanged(ParticipantSelectionEvent e)
    {
        // Selection events can arrive before configure or after unconfigure; they are ignored
        // while there is no bean.
        if (bean == null)
        {
            return;
        }

        // Type 1 installs the event's participant selector, type 2 clears it, and type 3 forwards
        // the event itself. Any other type is ignored.
        switch (e.getType())
        {
            case 1:
            {
                bean.setParticipantSelector(e.getParticipantSelector());
                break;
            }
            case 2:
            {
                bean.setParticipantSelector(null);
                break;
            }
            case 3:
            {
                bean.selectionNotification(e);
                break;
            }
        }
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        // The chair is read again from the client list on each change rather than taken from the
        // event, so the menu matches the list's current chair.
        if (e.getPropertyName().equals("chair"))
        {
            Chair chair = ChairProtocol.getChair(clients);
            // The max talkers items are shown only while the local user is the chair, and hidden
            // when that changes.
            exposeMaxTalkersUI(chair.isMe());
        }
    }

    /**
     * Set the "nonlinear mode" or "meeting mode" for the audio module by
     * muting or unmuting the bean.
     */
    public void setNonLinear(boolean nonlinear)
    {
        if (bean != null)
        {
            bean.setMuted(nonlinear);
        }
    }

    /**
     * Clean up before being disposed.
     */
    public void unconfigure()
    {
        // After this the bean is null and the listeners are detached, but installHook,
        // uninstallHook and isNonLinear would throw.
        menuBtn.removeItemListener(this);
        toolBtn.removeItemListener(this);
        auxTalkBtn.removeItemListener(this);
        if (connClient != null)
        {
            connClient.removeConnectionListener(this);
            connClient = null;
        }
        if (clients != null)
        {
            clients.removePropertyChangeListener("chair", this);
            clients = null;
        }
        bean.close();
        bean = null;
    }

    /**
     * Invoked when this module instance is uninstalled from the Jinx model.
     * This hook gives the module a chance to update the model to satisfy
     * specific needs.
     */
    public void uninstallHook()
    {
        // The same tests as installHook decide which items to remove. The max talkers items are
        // also hidden here, since they may have been added by a chair change after installation.
        if (AudioEngine.getInstance(bean.getAppFrame()) != null)
        {
            super.app.removeInterfaceItem(this,
                                          ModularApp.UI_MENU,
                                          ModularApp.UI_ACTION_ITEM,
                                          setUpAudio);

            super.app.removeInterfaceItem(this,
                                          ModularApp.UI_MENU,
                                          ModularApp.UI_ACTION_ITEM,
                                          toolsMenuSep);

            super.app.removeInterfaceItem(this,
                                          ModularApp.UI_MENU,
                                          ModularApp.UI_ACTION_ITEM,
                                          adjustMikeGain);

            super.app.removeInterfaceItem(this,
                                          ModularApp.UI_MENU,
                                          ModularApp.UI_ACTION_ITEM,
                                          adjustSpkrVolume);

            if (bean.hasMikeBoost())
            {
                super.app.removeInterfaceItem(this,
                                              ModularApp.UI_MENU,
                                              ModularApp.UI_CONFIGURATION_ITEM,
                                              boostMikeGain);
            }

            super.app.removeInterfaceItem(this,
                                          ModularApp.UI_MENU,
                                          ModularApp.UI_CONFIGURATION_ITEM,
                                          muteWhenTalking);

            if (bean.isSourceSelectionSupported())
            {
                super.app.removeInterfaceItem(this,
                                              ModularApp.UI_MENU,
                                              ModularApp.UI_CONFIGURATION_ITEM,
                                              selectInput);
            }

            super.app.removeInterfaceItem(this,
                                          ModularApp.UI_MENU,
                                          ModularApp.UI_CONFIGURATION_ITEM,
                                          setSampRate);

            super.app.removeInterfaceItem(this,
                                          ModularApp.UI_MENU,
                                          ModularApp.UI_CONFIGURATION_ITEM,
                                          setSilenceSuppression);

            exposeMaxTalkersUI(false);
        }

        // The bean is told of the uninstall even when no audio engine exists and no menu items
        // were removed.
        bean.moduleUninstalled(this);
    }
}
